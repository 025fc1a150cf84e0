/*
 * Downloads one icon with a plain GET on a worker thread, accepting only a 200 reply, and writes
 * it to a local path. doInBackground returns one of the DOWNLOAD_ codes and records the path in
 * mIconLocalPath only after a complete read. onPostExecute then calls the listener, which receives
 * neither the path nor a failure reason.
 */
package tw.com.renberio.scmagazine;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tw.com.ralvotra.utility.FileUtility;

public class DownloadIconAsyncTask extends AsyncTask<String, Integer, Integer> {
	private static final int DOWNLOAD_OK = 0;
	private static final int DOWNLOAD_CANCELLED = 1;
	private static final int DOWNLOAD_ERROR_URL = 2;
	private static final int DOWNLOAD_HTTP_CONNECTION_FAILURE = 3;
	private static final int DOWNLOAD_ERROR_EXCEPTION = 4;

	/**
	 * Set only after the body is fully read, so onPostExecute can check that the file exists.
	 */
	private String mIconLocalPath;
	private DownloadIconListener mDownloadListener;

	public interface DownloadIconListener {
		public void onDownloadIconComplete();
		public void onDownloadIconFailure();
	}

	/**
	 * The listener may be null, in which case results are dropped.
	 */
	public DownloadIconAsyncTask(DownloadIconListener listener) {
		mDownloadListener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... params) {
		String urlString = params[0];
		String localFile = params[1];
		URL url = null;
		long downloadedFileSize = 0;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;

		try {
			url = new URL(urlString);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			// No Range header is sent, so any status other than 200, 404 included, is reported as
			// DOWNLOAD_HTTP_CONNECTION_FAILURE.
			if (HttpURLConnection.HTTP_OK != responseCode) {
				return DOWNLOAD_HTTP_CONNECTION_FAILURE;
			}
			inputStream = urlConnection.getInputStream();

			BufferedInputStream bufferInputStream = new BufferedInputStream(inputStream);
			// Opened in overwrite mode. If a file already exists at the path, the new icon
			// replaces its old bytes.
			OutputStream outStream = new FileOutputStream(localFile, false);
			byte[] buff = new byte[1024];
			int len = 0;
			boolean doneDownload = false;
			// Content length is -1 when the server sends none; a zero total with bytes still
			// arriving throws ArithmeticException, which the outer catch turns into
			// DOWNLOAD_ERROR_EXCEPTION.
			long totalSize = urlConnection.getContentLength();

			try {
				while ((len = bufferInputStream.read(buff)) != -1) {
					// Write to file
					downloadedFileSize += len;
					int progress = (int) ((downloadedFileSize * 100) / totalSize);
					// Progress is published, but onProgressUpdate does nothing with it.
					publishProgress(Integer.valueOf(progress));
					// The chunk read when cancellation is seen is not written, and the partial
					// icon stays at the path until a later run overwrites it.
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

			if (doneDownload) {
				mIconLocalPath = localFile;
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
	}

	@Override
	protected void onCancelled(Integer result) {
	}

	@Override
	protected void onPostExecute(Integer result) {
		// DOWNLOAD_OK with no file at the path calls no listener method; every other code reports
		// failure.
		if (DOWNLOAD_OK == result.intValue()) {
			if ((null != mIconLocalPath) && FileUtility.isFileExist(mIconLocalPath)) {
				if (null != mDownloadListener) {
					mDownloadListener.onDownloadIconComplete();
				}
			}
		} else {
			if (null != mDownloadListener) {
				mDownloadListener.onDownloadIconFailure();
			}
		}
	}
}
