/*
 * Keeps one flags text per pair of book ID and track index in an SQLite table opened through
 * ReadingFlagsDatabaseHelper. Each constructor call registers itself for getSharedInstance. open
 * must run before any query or write, or they return -1, null or false. updateReadingFlags looks
 * up the pair's row ID first and then updates that row or inserts a new one.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

/**
 * Shared DAO class for sqlite table readingflags
 *
 *      _id : row id
 *      bookid : book ID
 *      trackindex : which file
 *      flags : flags text of the track
 */



public class ReadingFlagsDAO {
    public static final String TABLE_NAME 			= "readingflags";
    public static final String KEY_ID 				= BaseColumns._ID;
    public static final String BOOK_ID_COLUMN       = "bookid";
    public static final String TRACK_INDEX_COLUMN	= "trackindex";
    public static final String FLAGS_COLUMN    	    = "flags";
    /**
     * No unique constraint covers book ID and track index; one row per pair holds only because
     * writes go through updateReadingFlags, which looks the row up first.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT NOT NULL, " +
                    TRACK_INDEX_COLUMN + " INTEGER, " +
                    FLAGS_COLUMN + " TEXT " +
                    ") ";

    private ReadingFlagsDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Set by each constructor call, so the most recently built DAO wins; null until one is built.
     */
    private static ReadingFlagsDAO _sharedInstance = null;
    public static ReadingFlagsDAO getSharedInstance() {
        return _sharedInstance;
    }

    public ReadingFlagsDAO(final Context aContext, final String aDBName) {
        mDbHelper = new ReadingFlagsDatabaseHelper(aContext, aDBName);
        _sharedInstance = this;
    }

    /**
     * Does nothing when already open; getWritableDatabase runs the helper's onCreate to build the
     * table the first time the file is created.
     */
    public void open() {
        if(mDatabase != null && mDatabase.isOpen()) {
            return;
        }
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Drops both the helper and the database, so later reads and writes see no open database and
     * return their failure values.
     */
    public void close() {
        if(mDbHelper != null) {
            mDbHelper.close();

            mDbHelper = null;
            mDatabase = null;
        }
    }

    private long getReadingFlagsRowID(final String aBookID, final int aTrackIndex) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return -1;
        }

        final String[] args = {aBookID};
        // The book ID is bound as a parameter while the track index is formatted into the SQL;
        // Locale.US keeps its digits ASCII.
        final String whereClause = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                KEY_ID,
                TABLE_NAME,
                BOOK_ID_COLUMN,
                TRACK_INDEX_COLUMN,
                aTrackIndex);

        long ret = -1;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(whereClause, args);
            if (cursor.moveToFirst()) {
                // Only the first matching row is used; -1 means no row, no open database, an empty
                // book ID or a query error.
                ret = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    public String getReadingFlags(final String aBookID, final int aTrackIndex) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return null;
        }

        final String[] args = {aBookID};
        final String whereClause = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                FLAGS_COLUMN,
                TABLE_NAME,
                BOOK_ID_COLUMN,
                TRACK_INDEX_COLUMN,
                aTrackIndex);

        String ret = null;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(whereClause, args);
            // null covers no row, an error and a stored NULL alike, so callers cannot tell them
            // apart.
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    public boolean updateReadingFlags(final String aBookID, final int aTrackIndex, final String aFlagsString) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return false;
        }

        // For example, the first call for track 3 finds no row and inserts; the next call for
        // track 3 updates only that row's flags.
        final long rowID = getReadingFlagsRowID(aBookID, aTrackIndex);
        if(rowID < 0) {
            return insertReadingFlags(aBookID, aTrackIndex, aFlagsString) > 0;
        }

        final String whereClause = KEY_ID + "=" + rowID;
        ContentValues initialValues = new ContentValues();
        initialValues.put(FLAGS_COLUMN, aFlagsString);

        // true only when a row changed; a null flags value is written as NULL on this path, while
        // insertReadingFlags refuses null.
        if(mDatabase.update(TABLE_NAME, initialValues, whereClause, null) > 0) {
            return true;
        }
        return false;
    }

    private long insertReadingFlags(final String aBookID, final int aTrackIndex, final String aFlagsString) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return -1;
        }

        final String flagsString = aFlagsString;
        // Null flags are refused, so the first write for a pair needs a non-null value.
        if(aFlagsString == null) {
            return -1;
        }

        final ContentValues initialValues = new ContentValues();
        initialValues.put(BOOK_ID_COLUMN, aBookID);
        initialValues.put(TRACK_INDEX_COLUMN, aTrackIndex);
        initialValues.put(FLAGS_COLUMN, flagsString);

        // Returns the new row ID, or -1 when SQLite reports an error.
        return mDatabase.insert(TABLE_NAME, null, initialValues);
    }

}
