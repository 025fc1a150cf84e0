/*
 * Stores one progress integer per teaching ID in a SQLite table created by
 * TeachingProgressDatabaseHelper. A caller constructs the DAO, which also becomes the shared
 * instance, and calls open to get a writable database. It then reads with getTeachingProgress and
 * writes with updateTeachingProgress. updateTeachingProgress first looks up an existing row ID,
 * then either inserts a new row or updates that one. Every data method first checks that the
 * database is open and the ID is non-empty, and returns a default value otherwise.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class TeachingProgressDAO {

	public static final String TABLE_NAME = "teachingprogress";
	public static final String KEY_ID = "_id";
	public static final String TEACHING_ID_COLUMN = "teachingid";
	public static final String TEACHING_PROGRESS_COLUMN = "progress";
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            + TEACHING_ID_COLUMN + " TEXT NOT NULL, "
            + TEACHING_PROGRESS_COLUMN + " INTEGER " 
            + ") ";
	
	/**
	 * Holds whichever instance was constructed most recently; it stays null until the first
	 * construction.
	 */
	private static TeachingProgressDAO _sharedInstance;
	private TeachingProgressDatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDatabase = null; 

	public static TeachingProgressDAO getSharedInstance() {
		return _sharedInstance;
	}

	public TeachingProgressDAO(Context context, String databaseName) {
		mDbHelper = new TeachingProgressDatabaseHelper(context, databaseName);
		mDatabase = null;
		_sharedInstance = this;
	}
	
	/**
	 * Does nothing when a database is already open, so repeated calls are harmless.
	 */
	public void open() {
		if (mDatabase != null && mDatabase.isOpen() == true) {
			return;
		}
		mDatabase = mDbHelper.getWritableDatabase();
	}

	/**
	 * Releases the helper as well as the database, so this instance cannot be opened again; a new
	 * DAO has to be constructed.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
			mDatabase = null;
		}
	}

	/**
	 * Returns the _id of the first row whose teachingid matches. It returns -1 when the database
	 * is closed, the ID is empty, no row matches or the query throws.
	 */
	private long getTeachingProgressRowID(String teachingID) {
		long rowID = -1;

		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return rowID;
		}

		String[] selectionArgs = new String[] { teachingID };
		String sqlSelect = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ",
				TeachingProgressDAO.KEY_ID, 
				TeachingProgressDAO.TABLE_NAME,
				TeachingProgressDAO.TEACHING_ID_COLUMN);
		Cursor cursor = null;
		try 
		{
			cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
			if (cursor.moveToFirst() == true) {
				int index = 0;
				rowID = cursor.getInt(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rowID = -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return rowID;
	}

	/**
	 * Returns 0 both when nothing is stored and when the stored progress is 0, so callers cannot
	 * tell those two cases apart.
	 */
	public int getTeachingProgress(String teachingID) {
		
		int progress = 0;
		
		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return progress;
		}
		
		String[] selectionArgs = new String[] { teachingID };
		String sqlSelect = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ",
				TeachingProgressDAO.TEACHING_PROGRESS_COLUMN, 
				TeachingProgressDAO.TABLE_NAME,
				TeachingProgressDAO.TEACHING_ID_COLUMN);
		Cursor cursor = null;
		try 
		{
			cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
			if (cursor.moveToFirst() == true) {
				int index = 0;
				progress = cursor.getInt(index);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			progress = 0;
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return progress;
	}

	public boolean updateTeachingProgress(String teachingID, int progress) {
		boolean success = false;

		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return success;
		}

		// 先查詢 rowid，若沒有記錄則新增，否則更新既有記錄。
		long repoRowId = getTeachingProgressRowID(teachingID);
		if (repoRowId < 0) 
		{
			// 第一次，直接新增記錄，不必做更新工作。
			long id = insertTeachingProgress(teachingID,progress);
			// SQLiteDatabase.insert returns -1 on failure, so a positive ID means the new row was
			// written.
			return (id > 0);
		}
		else 
		{
			// 已有記錄，進行更新工作。
			String where = KEY_ID + "=" + repoRowId;
			ContentValues cv = new ContentValues();
			cv.put(TEACHING_PROGRESS_COLUMN, progress);
			// The update matches on the numeric _id found above and changes only the progress
			// column; success means at least one row changed.
			int rowCount = mDatabase.update(TABLE_NAME, cv, where, null); 
			if (rowCount > 0) 
			{
				success = true;
			}
		} 

		return success;
		
	}
	private long insertTeachingProgress(String teachingID, int progress) {
		long rowId = -1;
		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return rowId;
		}

		ContentValues cv = new ContentValues();
		cv.put(TEACHING_ID_COLUMN, teachingID);
		cv.put(TEACHING_PROGRESS_COLUMN, progress);
		rowId = mDatabase.insert(TABLE_NAME, null, cv);

		return rowId;
	}
}
