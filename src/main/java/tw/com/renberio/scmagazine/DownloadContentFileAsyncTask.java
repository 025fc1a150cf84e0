/*
 * Downloads a zipped content file for one book over HTTP, resuming from the bytes already at the
 * local path, then unpacks it into a folder beside the archive and deletes the archive.
 * doInBackground does the transfer and the unzip on a worker thread and returns one of the
 * DOWNLOAD_ codes. onProgressUpdate, onCancelled and onPostExecute run on the UI thread: they
 * drive the optional progress bar and turn that code into at most one listener callback. The
 * progress bar field is read by these UI callbacks and can be swapped while the task runs.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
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

public class DownloadContentFileAsyncTask extends AsyncTask<String, Integer, Integer> {
	/**
	 * Codes returned by doInBackground and read only by onPostExecute; callers never see them,
	 * only the listener callbacks and the message text chosen from them.
	 */
	private static final int DOWNLOAD_OK = 0;
	private static final int DOWNLOAD_CANCELLED = 1;
	private static final int DOWNLOAD_ERROR_URL = 2;
	private static final int DOWNLOAD_HTTP_CONNECTION_FAILURE = 3;
	private static final int DOWNLOAD_HTTP_URL_NOT_FOUND = 4;
	private static final int DOWNLOAD_ERROR_EXCEPTION = 5;
	private static final int DOWNLOAD_BAD_ZIPPED_FILE = 6;

	private String mBookID;
	private Context mContext;
	private ProgressBar mProgressBar;
	/**
	 * May be null, in which case the task still downloads and unzips but reports nothing.
	 */
	private DownloadContentFileListener mDownloadListener;

	/**
	 * At most one method is called per run: Completed for DOWNLOAD_OK, Failure with a localized
	 * message for an error code, Cancelled when the task was cancelled.
	 */
	public interface DownloadContentFileListener {
		public void onDownloadContentFileCompleted(DownloadContentFileAsyncTask downloadTask);
		public void onDownloadContentFileFailure(DownloadContentFileAsyncTask downloadTask, String reason);
		public void onDownloadContentFileCancelled(DownloadContentFileAsyncTask downloadTask);
	}

	public DownloadContentFileAsyncTask(Context context, String bookID,
			ProgressBar progressBar, DownloadContentFileListener listener) {
		mContext = context;
		mBookID = bookID;
		mProgressBar = progressBar;
		mDownloadListener = listener;
	}

	/**
	 * Later progress updates and the final hide go to the new bar, and each update makes it
	 * visible, but the bring-to-front and the maximum of 100 from onPreExecute are not applied to
	 * it.
	 */
	public void changeProgressBar(ProgressBar progressBar) {
		mProgressBar = progressBar;
	}

	public String getBookID() {
		return mBookID;
	}

	@Override
	protected void onPreExecute() {
		if (null == mProgressBar) {
			return;
		}
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.bringToFront();
		mProgressBar.setProgress(0);
		// Progress values are percentages, so the maximum is 100.
		mProgressBar.setMax(100);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// params[0] is the download URL and params[1] the local path of the zip; both are read
		// before the try, so fewer than two params throws out of doInBackground instead of
		// returning a code.
		String urlString = params[0];
		String localFile = params[1];
		URL url = null;
		long downloadedFileSize = 0;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;

		try {
			// File.length() is 0 when the file does not exist, so a first run asks for bytes=0-,
			// the whole file.
			downloadedFileSize = new File(localFile).length();
			url = new URL(urlString);

			urlConnection = (HttpURLConnection) url.openConnection();
			// set http header for downloading remaining file
			urlConnection.setRequestProperty("Range", "bytes=" + String.valueOf(downloadedFileSize) + "-");
			// Timeouts are in milliseconds; a timeout throws an IOException, and both the outer
			// and inner catches map it to DOWNLOAD_ERROR_EXCEPTION.
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			// 206 answers the range request. 200 is also accepted, and then the whole body
			// replaces the bytes already on disk.
			if ((HttpURLConnection.HTTP_OK != responseCode) && (HttpURLConnection.HTTP_PARTIAL != responseCode)) {
				// Only 404 gets its own code; any other status, such as 416 when the range starts
				// at or past the end, reports a connection failure.
				if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
					return DOWNLOAD_HTTP_URL_NOT_FOUND;
				} else {
					return DOWNLOAD_HTTP_CONNECTION_FAILURE;
				}
			}
			inputStream = urlConnection.getInputStream();

			BufferedInputStream bufferInputStream = new BufferedInputStream(inputStream);
			// Append mode pairs with a 206 reply to the Range header. Leftover bytes from an earlier
			// run stay in front of the new data; a 200 reply starts the file over.
			if (HttpURLConnection.HTTP_OK == responseCode) {
				downloadedFileSize = 0;
			}
			OutputStream outStream = new FileOutputStream(localFile, HttpURLConnection.HTTP_PARTIAL == responseCode);
			byte[] buff = new byte[1024];
			int len = 0;
			boolean doneDownload = false;
			// The bytes already on disk plus the length of the part to come (on a 206 the remaining
			// part); the length is -1 when the server sends no length.
			long totalSize = downloadedFileSize + urlConnection.getContentLength();

			try {
				// Example: 500 bytes kept and a 206 with 1500 to come give a total of 2000; after
				// the first 1024-byte read the count is 1524 and the bar shows 152400 / 2000 = 76.
				while ((len = bufferInputStream.read(buff)) != -1) {
					// Write to file
					downloadedFileSize += len;
					// The share of the whole file, bytes kept from an earlier run included. A zero
					// total throws ArithmeticException, which the outer catch turns into
					// DOWNLOAD_ERROR_EXCEPTION.
					int progress = (int) ((downloadedFileSize * 100) / totalSize);
					publishProgress(Integer.valueOf(progress));
					// Cancellation is checked after a chunk is read and reported but before it is
					// written, so that chunk is dropped and the file ends where the next run's
					// Range header will start.
					if (isCancelled()) {
						break;
					}
					outStream.write(buff, 0, len);
				}

				// Reading until -1 means the whole file was downloaded
				if (-1 == len) {
					doneDownload = true;
				}

				outStream.flush();
				outStream.close();
				bufferInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return DOWNLOAD_ERROR_EXCEPTION;
			}

			// A cancelled run leaves the partial zip on disk for the next run to continue; a
			// finished one deletes the zip whether or not it unpacked.
			if (doneDownload) {
				if (unzipZippedFile(localFile)) {
					FileUtility.deleteFile(localFile);
				} else {
					FileUtility.deleteFile(localFile);
					return DOWNLOAD_BAD_ZIPPED_FILE;
				}
			} else {
				return DOWNLOAD_CANCELLED;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return DOWNLOAD_ERROR_URL;
		} catch (Exception e) {
			e.printStackTrace();
			return DOWNLOAD_ERROR_EXCEPTION;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					return DOWNLOAD_ERROR_EXCEPTION;
				}
			}
		}

		return DOWNLOAD_OK;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread once for each publishProgress call; values[0] is the percentage.
		if (null != mProgressBar) {
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(values[0].intValue());
		}
	}

	@Override
	protected void onCancelled(Integer result) {
		if (null != mProgressBar) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		if (null != mDownloadListener) {
			mDownloadListener.onDownloadContentFileCancelled(this);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (null != mProgressBar) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		// Codes with their own text are matched first; DOWNLOAD_ERROR_URL and
		// DOWNLOAD_ERROR_EXCEPTION share the generic download failure text, while OK and CANCELLED
		// leave message null.
		String message = null;
		if (DOWNLOAD_HTTP_CONNECTION_FAILURE == result.intValue()) {
			message = mContext.getString(R.string.msg_fail_to_connect);
		} else if (DOWNLOAD_HTTP_URL_NOT_FOUND == result.intValue()) {
			message = mContext.getString(R.string.msg_download_url_not_found);
		} else if (DOWNLOAD_BAD_ZIPPED_FILE == result.intValue()) {
			message = mContext.getString(R.string.msg_fail_to_unzip_content_file);
		} else if ((DOWNLOAD_OK != result.intValue()) && (DOWNLOAD_CANCELLED != result.intValue())) {
			message = mContext.getString(R.string.msg_fail_to_download_content_file);
		}
		// A DOWNLOAD_CANCELLED result that reaches this point calls no listener method.
		if ((null != message) && (null != mDownloadListener)) {
			mDownloadListener.onDownloadContentFileFailure(this, message);
		} else if (DOWNLOAD_OK == result.intValue() && (null != mDownloadListener)) {
			mDownloadListener.onDownloadContentFileCompleted(this);
		}
	}

	/**
	 * Unpacks the archive into a folder built from its path and pure filename, returning false if
	 * the archive is missing, the folder cannot be made, or any read or write fails. Files written
	 * before a failure stay in place, and entries whose canonical path falls outside the folder
	 * are skipped without making the result false.
	 */
	public boolean unzipZippedFile(String filePathName) {
		if (!FileUtility.isFileExist(filePathName)) {
			return false;
		}

		// unzip to zipped filename directory
		String targetDirectory = String.format("%s/%s/",
				FileUtility.getPath(filePathName), FileUtility.getPureFilename(filePathName));
		if (!FileUtility.isDirectoryExist(targetDirectory)) {
			if (!new File(targetDirectory).mkdirs()) {
				return false;
			}
		}

		ZipInputStream zipInputStream = null;

		try {
			zipInputStream = new ZipInputStream(
					new BufferedInputStream(new FileInputStream(filePathName)));
			// Directory entries are skipped; their folders are created when a file inside them is
			// written.
			for (ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null;) {
				if (!zipEntry.isDirectory()) {
					String entryName = zipEntry.getName();
					// checking could avoid malicious zip file to create any
					// other files in user device
					String canonicalPath = new File(targetDirectory, entryName)
							.getCanonicalPath();
					if (canonicalPath.startsWith(targetDirectory)) {
						byte[] buff = new byte[4096];
						int len = 0;
						String newFilePath = targetDirectory + entryName;
						// The entry is written to its raw name, not the canonical path. Parent
						// folders of nested entries are created before the file is opened.
						new File(newFilePath).getParentFile().mkdirs();
						OutputStream outStream = new BufferedOutputStream(new FileOutputStream(newFilePath), 4096);

						// ZipInputStream.read returns -1 at the end of the current entry, not of
						// the archive, so each pass of this loop copies one entry.
						while ((len = zipInputStream.read(buff, 0, 4096)) != -1) {
							outStream.write(buff, 0, len);
						}
						outStream.flush();
						outStream.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// A failure to close is only logged and does not change the result.
			try {
				if (null != zipInputStream) {
					zipInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return true;
	}
}
