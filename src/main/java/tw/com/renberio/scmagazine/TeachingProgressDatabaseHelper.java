/*
 * Creates the teachingprogress table from TeachingProgressDAO.CREATE_TABLE when the named database
 * is first opened. When the version changes, it drops and recreates that table, which discards all
 * stored progress.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TeachingProgressDatabaseHelper extends SQLiteOpenHelper {

	public static final int VERSION = 1;
	private static SQLiteDatabase myDataBase;
	
	public TeachingProgressDatabaseHelper(Context context, String databaseName) {
		super(context, databaseName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TeachingProgressDAO.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TeachingProgressDAO.TABLE_NAME);
		onCreate(db);		
	}
}
