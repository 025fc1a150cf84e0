/*
 * Keeps one recent-time integer per teaching ID in a SQLite table built by
 * TeachingRecentDatabaseHelper. Constructing the DAO also sets the shared instance; the caller
 * then calls open and uses getTeachingRecentTime to read and updateTeachingRecentTime to write.
 * The update first looks for an existing row by teaching ID, then inserts or updates. Each data
 * method returns a default when the database is not open or the ID is null or empty.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class TeachingRecentDAO {
	
	public static final String TABLE_NAME = "teachingrecent";
	public static final String KEY_ID = "_id";
	public static final String TEACHING_ID_COLUMN = "teachingid";
	public static final String TEACHING_RECENT_TIME_COLUMN = "recenttime";
	public static final String TEACHING_RESERVE1_COLUMN = "reserve1";
	public static final String TEACHING_RESERVE2_COLUMN = "reserve2";
	/**
	 * teachingid carries no uniqueness constraint. One row per ID holds only because
	 * updateTeachingRecentTime inserts just when no matching row is found.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
            + TEACHING_ID_COLUMN + " TEXT NOT NULL, "
            + TEACHING_RECENT_TIME_COLUMN + " INTEGER, " 
            + TEACHING_RESERVE1_COLUMN + " TEXT, " 
            + TEACHING_RESERVE2_COLUMN + " INTEGER " 
            + ") ";
	
	/**
	 * Set by each constructor call to the newest instance; null before any construction.
	 */
	private static TeachingRecentDAO _sharedInstance;
	private TeachingRecentDatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDatabase = null; 
	
	public static TeachingRecentDAO getSharedInstance() {
		return _sharedInstance;
	}	

	public TeachingRecentDAO(Context context, String databaseName) {
		mDbHelper = new TeachingRecentDatabaseHelper(context, databaseName);
		mDatabase = null;
		_sharedInstance = this;
	}
	
	/**
	 * Returns at once when a database is already open, so calling it twice reuses the same handle.
	 */
	public void open() {
		if (mDatabase != null && mDatabase.isOpen() == true) {
			return;
		}
		mDatabase = mDbHelper.getWritableDatabase();
	}

	/**
	 * After this the helper is gone, so open cannot be used on this instance again; construct a
	 * new DAO instead.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
			mDatabase = null;
		}
	}	
	
	/**
	 * Looks up the _id of the first row for the teaching ID. It gives -1 when nothing matches, the
	 * database is closed, the ID is empty or the query fails.
	 */
	private long getTeachingRecentRowID(String teachingID) {
		long rowID = -1;

		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return rowID;
		}

		String[] selectionArgs = new String[] { teachingID };
		String sqlSelect = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ",
				TeachingRecentDAO.KEY_ID, 
				TeachingRecentDAO.TABLE_NAME,
				TeachingRecentDAO.TEACHING_ID_COLUMN);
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
	 * Returns the stored recenttime of the first matching row. It returns 0 when no row exists,
	 * the database is closed or the query throws.
	 */
	public int getTeachingRecentTime(String teachingID) {
		
		int recentTimeMilliSecond = 0;
		
		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return recentTimeMilliSecond;
		}
		
		String[] selectionArgs = new String[] { teachingID };
		String sqlSelect = String.format(Locale.getDefault(), "SELECT %s FROM %s WHERE %s = ? ",
				TeachingRecentDAO.TEACHING_RECENT_TIME_COLUMN, 
				TeachingRecentDAO.TABLE_NAME,
				TeachingRecentDAO.TEACHING_ID_COLUMN);
		Cursor cursor = null;
		try 
		{
			cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
			if (cursor.moveToFirst() == true) {
				int index = 0;
				recentTimeMilliSecond = cursor.getInt(index);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			recentTimeMilliSecond = 0;
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return recentTimeMilliSecond;
	}
	
	public boolean updateTeachingRecentTime(String teachingID, int recentTime) {
		boolean success = false;

		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return success;
		}

		// 先查詢 rowid，若沒有記錄則新增，否則更新既有記錄。
		long repoRowId = getTeachingRecentRowID(teachingID);
		// A negative row ID means no row exists yet or the lookup failed, so a new row is inserted
		// instead of updated.
		if (repoRowId < 0)
		{
			// 第一次，直接新增記錄，不必做更新工作。
			long id = insertTeachingRecentRecord(teachingID,recentTime);
			return (id > 0);
		} 
		else 
		{
			// 已有記錄，進行更新工作。
			String where = KEY_ID + "=" + repoRowId;
			ContentValues cv = new ContentValues();
			cv.put(TEACHING_RECENT_TIME_COLUMN, recentTime);
			// Only the recenttime column of the row with that _id changes; the teaching ID stays
			// as first inserted.
			int rowCount = mDatabase.update(TABLE_NAME, cv, where, null); 
			if (rowCount > 0) {
				success = true;
			}
		} 

		return success;
	}	
	
	/**
	 * Returns the new row's ID, or -1 when the preconditions fail or SQLiteDatabase.insert reports
	 * an error.
	 */
	private long insertTeachingRecentRecord(String teachingID, int recentTime) {
		long rowId = -1;
		if (mDatabase == null || mDatabase.isOpen() == false || teachingID == null
				|| teachingID.length() == 0) {
			return rowId;
		}

		ContentValues cv = new ContentValues();
		cv.put(TEACHING_ID_COLUMN, teachingID);
		cv.put(TEACHING_RECENT_TIME_COLUMN, recentTime);
		rowId = mDatabase.insert(TABLE_NAME, null, cv);

		return rowId;
	}
}
