/*
 * download starts a background thread that streams the URL set by setDLUrl into a ".part" file in
 * the folder set by setDLPath, renames it to the target name and, when asked, unpacks it. report
 * posts every state change to the main thread, which writes it into the arrays given by
 * setOutputData and onto the row's first ProgressBar. setDLUrl and setDLPath must be called before
 * download.
 */
package tw.com.renberio.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.ralvotra.ChtBookCaseAdapter.DL_STATE;
import tw.com.renberio.scmagazine.DownloadAndUnzipContentAsyncTask;

/**
 * Downloads a book or explaining zip of the older version's lists into a folder. The zip is kept:
 * the lists take it as the mark of a finished download; an explaining zip is also unpacked beside
 * it. Each row's state and percentage go into the arrays its list reads, and onto the row's
 * progress bar.
 */
public class BookDownloader {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private DL_STATE[] mStates;
	private int[] mProgs;
	private String mUrl;
	private String mPath;

	public BookDownloader(Context context) {
		mContext = context;
	}

	public void setOutputData(DL_STATE[] states, int[] progs) {
		mStates = states;
		mProgs = progs;
	}

	public void setDLUrl(String url) {
		mUrl = url;
	}

	public void setDLPath(String path) {
		mPath = path;
	}

	public void download(final String name, String ext, final View row, final int index, final boolean unzip) {
		// The URL and folder are taken now, so a later setDLUrl or setDLPath call does not change
		// a download already running.
		final String url = mUrl;
		final File file = new File(mPath, name + ext);
		// Bytes go to ".part" first, so a half-written file never carries the zip name that the
		// lists take as a finished download.
		final File part = new File(mPath, name + ext + ".part");
		report(row, index, DL_STATE.DLING, 0);
		new Thread(new Runnable() {
			public void run() {
				boolean done = false;
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// getContentLength is -1 when the server sends no length; then no percentage
					// is reported until the end.
					long total = connection.getContentLength();
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[8192];
						long count = 0;
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							count += len;
							if (total > 0) {
								// count is a long, so count * 100 does not overflow; e.g. 4096 of
								// 8192 bytes reports 50.
								report(row, index, DL_STATE.DLING, (int) (count * 100 / total));
							}
						}
					} finally {
						connection.disconnect();
					}
					// done holds only when the rename succeeds and, for an explaining zip,
					// unpacking succeeds too.
					done = part.renameTo(file) && (!unzip || new DownloadAndUnzipContentAsyncTask(mContext, name, false, null, null).unzipZippedFile(file.getPath(), false));
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On any failure both files are removed, so the row does not look downloaded.
				if (!done) {
					part.delete();
					file.delete();
				}
				report(row, index, done ? DL_STATE.DLED : DL_STATE.NOACT, done ? 100 : 0);
			}
		}).start();
	}

	private void report(final View row, final int index, final DL_STATE state, final int progress) {
		mHandler.post(new Runnable() {
			public void run() {
				// Bounds are checked against mStates only, so mProgs must be at least as long.
				if (mStates != null && index < mStates.length) {
					mStates[index] = state;
					mProgs[index] = progress;
				}
				ProgressBar bar = findProgressBar(row);
				if (bar != null) {
					// The bar is visible only while downloading and hidden once DLED or NOACT is
					// reported.
					bar.setVisibility(DL_STATE.DLING == state ? View.VISIBLE : View.INVISIBLE);
					bar.setProgress(progress);
				}
			}
		});
	}

	/**
	 * Depth-first search that returns the first ProgressBar found under the view, or null.
	 */
	private static ProgressBar findProgressBar(View view) {
		if (view instanceof ProgressBar) {
			return (ProgressBar) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i) {
				ProgressBar bar = findProgressBar(group.getChildAt(i));
				if (bar != null) {
					return bar;
				}
			}
		}
		return null;
	}
}
