/*
 * Downloads a zip file over HTTP to a local path, resuming from the size of any partial file
 * already there. It then extracts the archive either beside the zip or into a subfolder, and
 * deletes the zip. The network and file work runs in doInBackground on AsyncTask's background
 * thread, which publishes a percentage to the progress bar and returns one of the integer result
 * codes below. On the UI thread, onPostExecute turns that code into an alert dialog and a listener
 * callback, while onCancelled runs instead of it once the task has been cancelled. The bar can be
 * replaced through changeProgressBar while the task runs.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import tw.com.ralvotra.utility.FileUtility;

public class DownloadAndUnzipContentAsyncTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Result codes returned by doInBackground and read in onPostExecute. DOWNLOAD_ERROR_URL,
     * DOWNLOAD_ERROR_EXCEPTION and any unlisted value all get the generic download-failure
     * message, and DOWNLOAD_CANCELLED gets no dialog and no callback there.
     */
    private static final int DOWNLOAD_BAD_ZIPPED_FILE = 6;
    private static final int DOWNLOAD_ERROR_EXCEPTION = 5;
    private static final int DOWNLOAD_HTTP_URL_NOT_FOUND = 4;
    private static final int DOWNLOAD_HTTP_CONNECTION_FAILURE = 3;
    private static final int DOWNLOAD_ERROR_URL = 2;
    private static final int DOWNLOAD_CANCELLED = 1;
    private static final int DOWNLOAD_OK = 0;

    /**
     * Callbacks run on the UI thread and receive this task, so a caller can use getContentID to
     * tell which content the call is about. Completed fires only for DOWNLOAD_OK, Failure fires
     * after the error dialog is shown, and Cancelled fires from onCancelled.
     */
    public interface DownloadAndUnzipContentListener {
        public void onDownloadAndUnzipCompleted(DownloadAndUnzipContentAsyncTask updateContentAsyncTask);
        public void onDownloadAndUnzipCancelled(DownloadAndUnzipContentAsyncTask updateContentAsyncTask);
        public void onDownloadAndUnzipFailure(DownloadAndUnzipContentAsyncTask updateContentAsyncTask);
    }

    private Context mContext;
    private ProgressBar mProgressBar;
    private DownloadAndUnzipContentListener mListener;
    private String mContentID;
    /**
     * When true, unzipZippedFile extracts into a subfolder built from FileUtility.getPureFilename
     * of the zip path, rather than into the zip's own folder.
     */
    private boolean mCreateUnzipFolder;
    
    public DownloadAndUnzipContentAsyncTask(
        Context context,
        String contentID,
        boolean createUnzipFolder,
        ProgressBar progressBar,
        DownloadAndUnzipContentListener listener
    ) {
        mContext = context;
        mContentID = contentID;
        mCreateUnzipFolder = createUnzipFolder;
        mProgressBar = progressBar;
        mListener = listener;
    }

    /**
     * Progress updates and the final hide act on whichever bar is set at that moment. Passing null
     * turns all progress display off.
     */
    public void changeProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }
    
    public String getContentID() {
        return mContentID;
    }

    /**
     * Runs on the UI thread before doInBackground. With no bar set, there is nothing to prepare.
     */
    protected void onPreExecute() {
        if (null == mProgressBar) {
            return;
        }
        
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.bringToFront();
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
    }

    /**
     * Expects args[0] to be the URL and args[1] to be the local zip path.
     */
    protected Integer doInBackground(String... args) {
        int downloadResult = DOWNLOAD_OK;
        String strURL = args[0];
        String strZipFile = args[1];
        HttpURLConnection httpConnection = null;
        InputStream in = null;

        try {
            BufferedInputStream bin;
            OutputStream fout;
            URL url;

            long count;
            byte[] buf;
            long contentLength;
            File tempFile;
            int reads;

            tempFile = new File(strZipFile);
            // The length of the existing file is the resume offset. A missing file has length 0,
            // so the Range header asks for the whole file from byte 0.
            count = tempFile.length();
            url = new URL(strURL);
            httpConnection = (HttpURLConnection) url.openConnection();

            // format: Range: bytes=start-end
            httpConnection.setRequestProperty("Range", "bytes=" + String.valueOf(count) + "-");
            httpConnection.setReadTimeout(10000);
            httpConnection.setConnectTimeout(15000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoInput(true);
            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            // Only 200 and 206 open a stream. For 404 or any other code, in stays null and the
            // method returns early with that code, with the finally block still disconnecting.
            if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {
                in = httpConnection.getInputStream();
            } else if (404 == responseCode) {
                downloadResult = DOWNLOAD_HTTP_URL_NOT_FOUND;
            } else {
                downloadResult = DOWNLOAD_HTTP_CONNECTION_FAILURE;
            }
            if (null == in) {
                return downloadResult;
            }

            bin = new BufferedInputStream(in);
            // Opened in append mode only for a 206 reply, so resumed bytes follow what is already
            // on disk; a 200 reply that ignores Range overwrites the old bytes with the full copy.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // A 200 reply carries the whole file from the start, so counting restarts at zero
                // and the file is truncated rather than appended to.
                count = 0;
            }
            fout = new FileOutputStream(strZipFile, HttpURLConnection.HTTP_PARTIAL == responseCode);
            buf = new byte[1024];
            contentLength = httpConnection.getContentLength();
            while (true) {
                reads = bin.read(buf);
                if (-1 == reads) {
                    break;
                }

                count = count + reads;
                // Percentage of bytes seen so far. With contentLength 2048 and count 0, the first
                // 1024-byte read publishes 1024*100/2048 = 50.
                publishProgress((int) (count * 100 / contentLength));
                // Cancellation is checked after a chunk is counted but before it is written, so
                // that chunk is not saved. The bytes already written stay on disk for a later
                // Range resume, and unzipping is skipped.
                if (isCancelled()) {
                    downloadResult = DOWNLOAD_CANCELLED;
                    break;
                }
                fout.write(buf, 0, reads);
            }

            // The zip is fully flushed and closed before unzipZippedFile reads it back.
            fout.flush();
            fout.close();
            bin.close();

            // unzip downloaded compressed file
            if (DOWNLOAD_OK == downloadResult) {
                // The zip is deleted whether extraction succeeds or fails. On failure the result
                // becomes DOWNLOAD_BAD_ZIPPED_FILE, and the next run starts again from byte 0.
                if (unzipZippedFile(strZipFile, mCreateUnzipFolder)) {
                    FileUtility.deleteFile(strZipFile);
                } else {
                    FileUtility.deleteFile(strZipFile);
                    downloadResult = DOWNLOAD_BAD_ZIPPED_FILE;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadResult = DOWNLOAD_ERROR_URL;
        } catch (Exception e) {
            e.printStackTrace();
            downloadResult = DOWNLOAD_ERROR_EXCEPTION;
        } finally {
            // The connection is released on every path, including the early return. Closing in can
            // still throw after bin has closed it, and that failure turns the result into
            // DOWNLOAD_ERROR_EXCEPTION.
            if (null != httpConnection) {
                httpConnection.disconnect();
            }
            if (null != in) {
                try {

                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadResult = DOWNLOAD_ERROR_EXCEPTION;
                }
                in = null;
            }
        }

        return downloadResult;
    }

    protected void onProgressUpdate(Integer... progress) {
        // Updates are dropped while the bar is null or not visible, for example after
        // onPostExecute has hidden it.
        if ((null != mProgressBar) && (View.VISIBLE == mProgressBar.getVisibility())) {
            mProgressBar.setProgress(progress[0].intValue());
        }
    }

    /**
     * Runs only when the task was not cancelled. It hides the bar first, then either shows an
     * error dialog and calls onDownloadAndUnzipFailure, or calls onDownloadAndUnzipCompleted for
     * DOWNLOAD_OK.
     */
    protected void onPostExecute(Integer result) {
        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        String errMsg = null;
        if (DOWNLOAD_HTTP_CONNECTION_FAILURE == result) {
            errMsg = mContext.getString(R.string.msg_fail_to_connect);
        } else if (DOWNLOAD_HTTP_URL_NOT_FOUND == result) {
            errMsg = mContext.getString(R.string.msg_download_url_not_found);
        } else if (DOWNLOAD_BAD_ZIPPED_FILE == result) {
            errMsg = mContext.getString(R.string.msg_fail_to_unzip_content_file);
        } else if ((DOWNLOAD_CANCELLED != result) && (DOWNLOAD_OK != result)) {
            errMsg = mContext.getString(R.string.msg_fail_to_download_content_file);
        }

        if (null != errMsg) {
            new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.app_name))
                .setMessage(errMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .show();
            if (null != mListener) {
                mListener.onDownloadAndUnzipFailure(this);
            }
        } else if (DOWNLOAD_OK == result) {
            if (null != mListener) {
                mListener.onDownloadAndUnzipCompleted(this);
            }
        }
    }

    /**
     * Replaces onPostExecute after cancel(); the result value is ignored and no dialog is shown.
     */
    protected void onCancelled(Integer result) {
        if (null != mProgressBar) {
            mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        }
        if (null != mListener) {
            mListener.onDownloadAndUnzipCancelled(this);
        }
    }

    /**
     * Returns false if the zip is missing, the target folder cannot be created, or any stream or
     * zip error occurs. Otherwise it returns true, even when some entries were skipped. The target
     * folder always ends with "/", so entry names can be appended directly and the prefix check
     * below compares against a folder boundary.
     */
    public boolean unzipZippedFile(String srcZippedFilePathName, boolean makeFolder) {
        InputStream is;
        ZipInputStream zis;
        ZipEntry ze;
        String strPath;
        String strToFolder;

        if (!FileUtility.isFileExist(srcZippedFilePathName)) {
            return false;
        }
        
        strToFolder = FileUtility.getPath(srcZippedFilePathName);
        if (makeFolder) {
            strToFolder = String.format("%s/%s/", strToFolder, FileUtility.getPureFilename(srcZippedFilePathName));
            if (!FileUtility.isDirectoryExist(strToFolder)) {
                if (!new File(strToFolder).mkdirs()) {
                    return false;
                }
            }
        } else {
            strToFolder = String.format("%s/", strToFolder);
        }

        zis = null;
        try {
            is = new FileInputStream(srcZippedFilePathName);
            zis = new ZipInputStream(new BufferedInputStream(is));

            // Entries are read in archive order, and files already extracted stay on disk if a
            // later entry throws.
            while ((ze = zis.getNextEntry()) != null) {
                // Directory entries are skipped; only file entries are extracted
                if (ze.isDirectory()) {
                    continue;
                }

                strPath = ze.getName();
                // Avoid zipper vulnerabilities
                File file = new File(strToFolder, strPath);
                String dirs = file.getCanonicalPath();
                // An entry whose resolved canonical path does not begin with the target folder is
                // skipped silently. For example, a name such as "../x" resolves above the folder
                // and is never written.
                if (!dirs.startsWith(strToFolder)) {
                    continue;
                }

                byte[] buffer = new byte[4096];
                // Parent folders of an entry are created first, so an entry in a subfolder that has
                // no earlier directory entry is still extracted.
                file.getParentFile().mkdirs();
                String unzipFileName = strToFolder + strPath;
                // An existing file at this path is overwritten, so extracting twice replaces the
                // earlier copies.
                FileOutputStream fout = new FileOutputStream(unzipFileName);
                BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);
                int size;
                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, size);
                }
                bos.flush();
                bos.close();
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch(ZipException e) {
            e.printStackTrace();
            return false;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing the ZipInputStream also closes the buffered FileInputStream it wraps. A
            // failure to close is only logged and does not change the return value.
            if (null != zis) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                zis = null;
            }        
        }

        return true;
    }
}
