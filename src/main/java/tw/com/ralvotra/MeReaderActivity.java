package tw.com.ralvotra;

import android.app.Activity;

/**
 * The older version's reader settings screen, with only what its other screens name; the app's
 * own ReadingContentActivity keeps the reading settings.
 */
public class MeReaderActivity extends Activity {
	public static final SettingPref mSettingPref = new SettingPref();

	public static class SettingPref {
		/**
		 * Fixed at 22: there is no setter, so getFontSize always returns it.
		 */
		private int mFontSize = 22;

		public int getFontSize() {
			return mFontSize;
		}
	}
}
