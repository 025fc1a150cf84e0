package tw.com.renberio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

import tw.com.renberio.scmagazine.DownloadIconAsyncTask;

/**
 * Shows the covers of the older version's lists: the copy kept in the download folder, or the
 * placeholder while the app's DownloadIconAsyncTask fetches it there.
 */
public class ImageDownloader {
	/**
	 * CORRECT: a view that a list reuses shows the image of the last URL asked for.
	 */
	public enum Mode { CORRECT }

	private String mDlPath;
	/**
	 * Weak keys let image views that are no longer used be collected.
	 */
	private final Map<ImageView, String> mLastUrls = new WeakHashMap<ImageView, String>();

	/** CORRECT is the only mode, and download always works that way. */
	public void setMode(Mode mode) {
	}

	public void setDlPath(String path) {
		mDlPath = path;
	}

	public void download(final String url, final ImageView imageView, Bitmap placeholder) {
		// The local name is the URL's last segment, so two URLs that end alike share one file.
		final String localFile = mDlPath + url.substring(url.lastIndexOf('/') + 1);
		// Recorded first, so a pending download for an older URL will not cover the newer image in
		// a reused view.
		mLastUrls.put(imageView, url);
		Bitmap bitmap = BitmapFactory.decodeFile(localFile);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(placeholder);
		new DownloadIconAsyncTask(new DownloadIconAsyncTask.DownloadIconListener() {
			public void onDownloadIconComplete() {
				if (url.equals(mLastUrls.get(imageView))) {
					imageView.setImageBitmap(BitmapFactory.decodeFile(localFile));
				}
			}

			// On failure the placeholder stays.
			public void onDownloadIconFailure() {
			}
		}).execute(url, localFile);
	}
}
