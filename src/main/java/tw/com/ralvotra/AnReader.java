package tw.com.ralvotra;

import android.app.Activity;

/**
 * The older version's book reader, with only what its other screens name; the app's own
 * ReadingCatalogActivity and ReadingContentActivity do the reading.
 */
public class AnReader extends Activity {
	// the audio file of the book that is open
	public static String mp3FullFilename;
}
