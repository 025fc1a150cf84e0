package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import tw.com.ralvotra.ChtBookCaseActivity;

/**
 * Preference, storage and stream helpers of the older version's screens; each hands on to
 * ChtBookCaseActivity, which holds that logic.
 */
public class AndroidLibrary {

	public static String LoadPreferences(Context context, String name, String key) {
		// The helper takes key, default and file name in that order; "" is passed as the default.
		return ChtBookCaseActivity.SpGetStiring(context, key, "", name);
	}

	public static void SavePreferences(Context context, String name, String key, String value) {
		// The helper takes key, value and file name in that order.
		ChtBookCaseActivity.SpSetStirng(context, key, value, name);
	}

	/**
	 * The bookcase's storage folder, ending in "/"; context is the bookcase screen, whose folder is
	 * always named "renberio".
	 */
	public static String getExternalStoreageName(Context context, String folder) {
		// folder is not used. The cast fails unless context is a ChtBookCaseActivity.
		return ((ChtBookCaseActivity) context).getExternalStoreageName();
	}

	/**
	 * The stream's text (UTF-8), or null when it can't be read.
	 */
	public static String convertStreamToString(InputStream is) {
		try {
			return ChtBookCaseActivity.readIt(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
