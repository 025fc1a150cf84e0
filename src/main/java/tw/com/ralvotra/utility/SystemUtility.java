package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SystemUtility {

	/**
	 * Decodes an image file; null when the file is missing or not an image.
	 */
	public static Bitmap loadBitmap( String path ) {
		// A missing file returns null before any decoding is tried.
		if( path == null || !FileUtility.isFileExist(path) )
			return null;
		return BitmapFactory.decodeFile(path);
	}
}
