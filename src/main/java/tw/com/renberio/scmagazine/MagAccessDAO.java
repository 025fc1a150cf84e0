/*
 * Keeps one row per book in the MagAccess SQLite table, recording when the book was downloaded,
 * how often and when it was last opened, and an update flag. The constructor builds a
 * MagAccessDBHelper and registers itself as the shared instance. open must run before the query
 * and write methods, which return -1, null or false while no open database is held.
 * updateDownloadTime and increaseOpeningCount insert a row the first time they see a book ID and
 * otherwise set the flag to 1 on update. getArrayOfUpdateAccessItems collects the flagged rows,
 * and resetAllUpdateFlag or resetUpdateFlag clear them.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MagAccessDAO
{
    /**
     * MagAccessDBHelper uses this name to create the table and to drop it on upgrade.
     */
    public static final String ACCESS_TABLE_NAME = "MagAccess";
    public static final String KEY_ID = "_id"; // long
    public static final String BOOK_ID_COLUMN = "bid"; // String
    public static final String DOWNLOADED_TIME_COLUMN = "downloadtime"; // String
    public static final String OPEN_COUNT_COLUMN = "opencount"; // int
    public static final String LATEST_OPEN_TIME_COLUMN = "latesttime"; // String
    public static final String UPDATE_FLAG_COLUMN = "updateflag"; // int
    public static final String BOOK_RESERVE1_COLUMN = "reserve1"; // String
    public static final String BOOK_RESERVE2_COLUMN = "reserve2"; // int
    public static final String BOOK_RESERVE3_COLUMN = "reserve3"; // String
    /**
     * Because bid is UNIQUE and COLLATE NOCASE, the "bid = ?" lookups below match regardless of
     * letter case. An insert of an ID that differs from a stored one only in case fails the
     * constraint. None of the methods here read or write the reserve columns.
     */
    public static final String CREATE_ACCESS_TABLE =
            "CREATE TABLE " + ACCESS_TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, " +
                    DOWNLOADED_TIME_COLUMN + " TEXT, " +
                    OPEN_COUNT_COLUMN + " INTEGER, " +
                    LATEST_OPEN_TIME_COLUMN + " TEXT, " +
                    UPDATE_FLAG_COLUMN + " INTEGER, " + BOOK_RESERVE1_COLUMN + " TEXT, " +
                    BOOK_RESERVE2_COLUMN + " INTEGER, " + BOOK_RESERVE3_COLUMN + " TEXT " + ") ";

    /**
     * Each construction overwrites the static shared instance, so getSharedInstance returns the
     * most recently built DAO, or null if none has been built.
     */
    public MagAccessDAO(Context context, String databaseName) {
        mDbHelper = new MagAccessDBHelper(context, databaseName);
        _sharedInstance = this;
    }

    public static MagAccessDAO getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * Repeated calls are harmless while the database stays open. On first use, getWritableDatabase
     * runs MagAccessDBHelper.onCreate, which creates the table.
     */
    public void open()
    {
        if (mDatabase != null && mDatabase.isOpen())
            return;
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Both references are dropped here, and open dereferences mDbHelper. After close, build a new
     * DAO rather than reopening this one.
     */
    public void close()
    {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Binds the book ID as a parameter instead of splicing it into the SQL. Returns the _id of the
     * matching row, or -1 when the ID is empty, the database is not open, no row matches, or the
     * query throws.
     */
    public long getRowID(String bookID)
    {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return -1;

        String[] selectionArgs = new String[] { bookID };
        String sqlQuery = String.format("SELECT %s, %s FROM %s WHERE %s = ?", KEY_ID, BOOK_ID_COLUMN, ACCESS_TABLE_NAME, BOOK_ID_COLUMN);
        Cursor c = null;
        try {
            c = mDatabase.rawQuery(sqlQuery, selectionArgs);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
        finally {
            if (c != null)
                c.close();
        }
        return -1;
    }

    /**
     * The cursor indices 0 to 5 follow this SELECT list, not the table's column order; for example
     * _id is index 4 here. Returns null when no row matches or on error, and a caught exception
     * also leaves item null.
     */
    public MagAccessItem getAccessItem(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return null;

        String[] selectionArgs = new String[] { bookID };
        String sqlQuery = String.format("SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
                BOOK_ID_COLUMN, DOWNLOADED_TIME_COLUMN, OPEN_COUNT_COLUMN,
                LATEST_OPEN_TIME_COLUMN, KEY_ID, UPDATE_FLAG_COLUMN, ACCESS_TABLE_NAME, BOOK_ID_COLUMN);
        Cursor c = null;
        MagAccessItem item = null;
        try {
            c = mDatabase.rawQuery(sqlQuery, selectionArgs);
            if (c.moveToFirst()) {
                item = new MagAccessItem();
                item.bookID = c.getString(0);
                item.downloadedTime = c.getString(1);
                item.openCount = c.getInt(2);
                item.latestOpenTime = c.getString(3);
                item.rowID = c.getInt(4);
                item.updateFlag = c.getInt(5);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (c != null)
                c.close();
        }
        return item;
    }

    /**
     * Returns null only when the database is not open. Otherwise it returns a list, which is empty
     * when no row has a nonzero flag or the query throws.
     */
    public ArrayList<MagAccessItem> getArrayOfUpdateAccessItems() {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;

        String sqlQuery = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s <> 0",
                BOOK_ID_COLUMN, DOWNLOADED_TIME_COLUMN, OPEN_COUNT_COLUMN,
                LATEST_OPEN_TIME_COLUMN, KEY_ID, ACCESS_TABLE_NAME, UPDATE_FLAG_COLUMN);

        Cursor c = null;
        ArrayList<MagAccessItem> _Array = new ArrayList<MagAccessItem>();
        try {
            c = mDatabase.rawQuery(sqlQuery, null);
            if (c.moveToFirst()) {
                do {
                    MagAccessItem item = new MagAccessItem();
                    item.bookID = c.getString(0);
                    item.downloadedTime = c.getString(1);
                    item.openCount = c.getInt(2);
                    item.latestOpenTime = c.getString(3);
                    item.rowID = c.getInt(4);
                    // Every selected row has a nonzero flag, so 1 is assigned rather than reading
                    // the column, which this SELECT leaves out.
                    item.updateFlag = 1;
                    _Array.add(item);
                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (c != null)
                c.close();
        }
        return _Array;
    }

    /**
     * Returns false when the database is closed, and also when no row was flagged, because update
     * then reports zero rows changed.
     */
    public boolean resetAllUpdateFlag() {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;

        String whereClause = String.format("%s <> 0", UPDATE_FLAG_COLUMN);
        ContentValues initialValues = new ContentValues();
        initialValues.put(UPDATE_FLAG_COLUMN, new Integer(0));

        int rows = mDatabase.update(ACCESS_TABLE_NAME, initialValues, whereClause, null);
        if (rows > 0)
            return true;
        else
            return false;
    }

    /**
     * Resolves the row through getRowID first, so an unknown book gives false without touching the
     * table.
     */
    public boolean resetUpdateFlag(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return false;

        long rowID = getRowID(bookID);
        if (rowID < 0)
            return false;

        String whereClause = KEY_ID + "=" + rowID;
        ContentValues initialValues = new ContentValues();
        initialValues.put(UPDATE_FLAG_COLUMN, new Integer(0));

        int rows = mDatabase.update(ACCESS_TABLE_NAME, initialValues, whereClause, null);
        if (rows > 0)
            return true;
        else
            return false;
    }

    /**
     * For a book with no row, the inserted row gets the current download time but an update flag
     * of 0. Only an existing row is flagged 1 here. insert returns -1 on failure, which fails the
     * "> 0" check.
     */
    public boolean updateDownloadTime(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return false;

        MagAccessItem item = getAccessItem(bookID);
        if (item == null) {
            if (insertAccessItem(bookID) > 0)
                return true;
            else
                return false;
        }

        // rowID is a number, so concatenating it into the where clause needs no bound arguments.
        String whereClause = KEY_ID + "=" + item.rowID;
        ContentValues initialValues = new ContentValues();
        initialValues.put(DOWNLOADED_TIME_COLUMN, GlobalHelper.getNowDateTime());
        initialValues.put(UPDATE_FLAG_COLUMN, new Integer(1));

        int rows = mDatabase.update(ACCESS_TABLE_NAME, initialValues, whereClause, null);
        if (rows > 0)
            return true;
        else
            return false;
    }

    /**
     * Starts a row with an open count of 0, an empty latest-open time and an unflagged state. The
     * return value is the new _id, or -1 from insert when, for example, the UNIQUE bid constraint
     * rejects the row.
     */
    private long insertAccessItem(String bookID) {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return -1;

        ContentValues initialValues = new ContentValues();
        initialValues.put(BOOK_ID_COLUMN, bookID);
        initialValues.put(DOWNLOADED_TIME_COLUMN, GlobalHelper.getNowDateTime());
        initialValues.put(OPEN_COUNT_COLUMN, new Integer(0));
        initialValues.put(LATEST_OPEN_TIME_COLUMN, "");
        initialValues.put(UPDATE_FLAG_COLUMN, new Integer(0));

        return mDatabase.insert(ACCESS_TABLE_NAME, null, initialValues);
    }

    /**
     * A book seen for the first time is inserted with a count of 0 and then updated to 1. An
     * existing row with openCount 3 is written as 4, with a fresh latest-open time and the flag
     * set to 1.
     */
    public boolean increaseOpeningCount(String bookID)
    {
        if (bookID == null || bookID.length() == 0)
            return false;
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;

        long rowID;
        int openCount;
        MagAccessItem item = getAccessItem(bookID);
        if (item != null) {
            rowID = item.rowID;
            openCount = item.openCount;
        }
        else {
            // On a failed insert it returns false before building the update, which would
            // otherwise target _id -1 and change nothing.
            rowID = insertAccessItem(bookID);
            if (rowID < 0) {
                return false;
            }
            openCount = 0;
        }

        String whereClause = KEY_ID + "=" + rowID;
        ContentValues initialValues = new ContentValues();
        initialValues.put(OPEN_COUNT_COLUMN, new Integer(openCount + 1));
        initialValues.put(LATEST_OPEN_TIME_COLUMN, GlobalHelper.getNowDateTime());
        initialValues.put(UPDATE_FLAG_COLUMN, new Integer(1));
        int rows = mDatabase.update(ACCESS_TABLE_NAME, initialValues, whereClause, null);
        if (rows > 0)
            return true;
        else
            return false;
    }

    /**
     * This is the static slot read by getSharedInstance and set by the constructor.
     */
    private static MagAccessDAO _sharedInstance;
    private MagAccessDBHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
}
