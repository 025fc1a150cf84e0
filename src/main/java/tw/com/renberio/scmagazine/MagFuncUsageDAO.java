/*
 * Appends one row per reading session to the FuncUsage SQLite table and later reads the rows back
 * or deletes them all. The constructor creates a MagFuncUsageDBHelper and registers itself as the
 * shared instance. open must be called before insertUsageItem, getArrayOfUsageItems or
 * removeAllUsageItems, which return -1, null or false while no open database is held. Times are
 * stored as "yyyy-MM-dd HH:mm:ss" text built by formatCalendarTime.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MagFuncUsageDAO
{
    /**
     * MagFuncUsageDBHelper creates this table and drops it on upgrade.
     */
    public static final String FUNC_USAGE_TABLE_NAME = "FuncUsage";
    public static final String KEY_ID = "_id"; // long
    public static final String BOOK_ID_COLUMN = "bid"; // String
    public static final String MAG_LESSON = "maglesson"; // int
    public static final String MAG_MODE = "magmode"; // int
    public static final String MAG_ORDER_TYPE = "ordertype"; // int
    public static final String BEGIN_TIME = "begintime"; // String
    public static final String ENTRY_TIME = "entrytime"; // String
    public static final String READING_TIME = "readingtime"; // int
    public static final String PLAYING_TIME = "playingtime"; // int
    public static final String SOURCE_TYPE = "sourcetype"; // int
    /**
     * The FUNC_n and SPEED_n columns exist in the schema, but insertUsageItem and
     * getArrayOfUsageItems never write or read them. Inserted rows therefore hold NULL in these
     * columns.
     */
    public static final String FUNC_1_COUNT = "func_repeaton"; // int
    public static final String FUNC_2_COUNT = "func_repeatoff"; // int
    public static final String FUNC_3_COUNT = "func_ab"; // int
    public static final String FUNC_4_COUNT = "func_bookmark"; // int
    public static final String FUNC_5_COUNT = "func_search"; // int
    public static final String FUNC_6_COUNT = "setting_repeaton"; // int
    public static final String FUNC_7_COUNT = "setting_repeatoff"; // int
    public static final String FUNC_8_COUNT = "setting_intervalon"; // int
    public static final String FUNC_9_COUNT = "setting_intervaloff"; // int
    public static final String FUNC_10_COUNT = "setting_clozeon"; // int
    public static final String FUNC_11_COUNT = "setting_clozeoff"; // int
    public static final String FUNC_12_COUNT = "func_oral_count"; // int
    public static final String FUNC_13_COUNT = "setting_loopingon"; // int
    public static final String FUNC_14_COUNT = "setting_loopingoff"; // int
    public static final String FUNC_15_COUNT = "setting_auto_fson"; // int
    public static final String FUNC_16_COUNT = "setting_auto_fsoff"; // int
    public static final String FUNC_17_COUNT = "setting_bkgnd_playon"; // int
    public static final String FUNC_18_COUNT = "setting_bkgnd_playoff"; // int
    public static final String FUNC_19_COUNT = "func_range_all"; // int
    public static final String SPEED_0_COUNT = "speed_0"; // int
    public static final String SPEED_1_COUNT = "speed_1"; // int
    public static final String SPEED_2_COUNT = "speed_2"; // int
    public static final String SPEED_3_COUNT = "speed_3"; // int
    public static final String SPEED_4_COUNT = "speed_4"; // int
    public static final String SPEED_5_COUNT = "speed_5"; // int
    public static final String SPEED_6_COUNT = "speed_6"; // int
    /**
     * bid has no UNIQUE constraint, so one book can have many session rows. NOCASE also governs
     * how getArrayOfUsageItems orders them by bid.
     */
    public static final String CREATE_USAGE_TABLE =
            "CREATE TABLE " + FUNC_USAGE_TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT NOT NULL COLLATE NOCASE, " +
                    MAG_MODE + " INTEGER, " +
                    MAG_LESSON + " INTEGER, " +
                    MAG_ORDER_TYPE + " INTEGER, " +
                    BEGIN_TIME + " TEXT, " + // yyyy-MM-dd HH:mm:ss
                    ENTRY_TIME + " TEXT, " + // yyyy-MM-dd HH:mm:ss
                    READING_TIME + " INTEGER, " +
                    PLAYING_TIME + " INTEGER, " +
                    SOURCE_TYPE + " INTEGER, " +
                    FUNC_1_COUNT + " INTEGER, " +
                    FUNC_2_COUNT + " INTEGER, " +
                    FUNC_3_COUNT + " INTEGER, " +
                    FUNC_4_COUNT + " INTEGER, " +
                    FUNC_5_COUNT + " INTEGER, " +
                    FUNC_6_COUNT + " INTEGER, " +
                    FUNC_7_COUNT + " INTEGER, " +
                    FUNC_8_COUNT + " INTEGER, " +
                    FUNC_9_COUNT + " INTEGER, " +
                    FUNC_10_COUNT + " INTEGER, " +
                    FUNC_11_COUNT + " INTEGER, " +
                    FUNC_12_COUNT + " INTEGER, " +
                    FUNC_13_COUNT + " INTEGER, " +
                    FUNC_14_COUNT + " INTEGER, " +
                    FUNC_15_COUNT + " INTEGER, " +
                    FUNC_16_COUNT + " INTEGER, " +
                    FUNC_17_COUNT + " INTEGER, " +
                    FUNC_18_COUNT + " INTEGER, " +
                    FUNC_19_COUNT + " INTEGER, " +
                    SPEED_0_COUNT + " INTEGER, " +
                    SPEED_1_COUNT + " INTEGER, " +
                    SPEED_2_COUNT + " INTEGER, " +
                    SPEED_3_COUNT + " INTEGER, " +
                    SPEED_4_COUNT + " INTEGER, " +
                    SPEED_5_COUNT + " INTEGER, " +
                    SPEED_6_COUNT + " INTEGER " + ") ";

    /**
     * Each new DAO replaces the static shared instance, so getSharedInstance returns the latest
     * one, or null if none has been built.
     */
    public MagFuncUsageDAO(Context context, String databaseName) {
        mDbHelper = new MagFuncUsageDBHelper(context, databaseName);
        _sharedInstance = this;
    }

    public static MagFuncUsageDAO getSharedInstance() {
        return _sharedInstance;
    }

    /**
     * This does nothing while a database is already open. On first use, getWritableDatabase makes
     * the helper run onCreate, which creates the table.
     */
    public void open()
    {
        if (mDatabase != null && mDatabase.isOpen())
            return;
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Afterwards mDbHelper is null, and open dereferences it, so a closed DAO should be replaced
     * by a new instance.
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
     * Both Calendar arguments are dereferenced by formatCalendarTime, so they must be non-null.
     * The magSequenceType argument lands in the ordertype column, and sourcetype is always written
     * as 0. Returns the new _id, or -1 when the book ID is empty, the database is closed, or
     * insert fails.
     */
    public long insertUsageItem(String bookID, int magLesson, int magMode, int magSequenceType, Calendar beginTime, Calendar entryTime,
                                int readingSeconds, int playingSeconds) {
        if (mDatabase == null || mDatabase.isOpen() == false || bookID == null || bookID.length() == 0)
            return -1;

        ContentValues initialValues = new ContentValues();
        initialValues.put(BOOK_ID_COLUMN, bookID);
        initialValues.put(MAG_LESSON, magLesson);
        initialValues.put(MAG_MODE, magMode);
        initialValues.put(MAG_ORDER_TYPE, magSequenceType);
        initialValues.put(BEGIN_TIME, formatCalendarTime(beginTime));
        initialValues.put(ENTRY_TIME, formatCalendarTime(entryTime));
        initialValues.put(READING_TIME, readingSeconds);
        initialValues.put(PLAYING_TIME, playingSeconds);
        initialValues.put(SOURCE_TYPE, 0);

        return mDatabase.insert(FUNC_USAGE_TABLE_NAME, null, initialValues);
    }

    /**
     * Passing a null where clause deletes every row. The result is false when the table was
     * already empty, as well as when the database is closed.
     */
    public boolean removeAllUsageItems() {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return false;
        int rows = mDatabase.delete(FUNC_USAGE_TABLE_NAME, null, null);
        if (rows > 0)
            return true;
        else
            return false;
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. HOUR_OF_DAY gives the 24-hour clock, so month 0,
     * day 5, hour 9, minute 7, second 3 gives "...-01-05 09:07:03". The zero padding keeps the
     * text sortable as a string.
     */
    private String formatCalendarTime(Calendar cal) {
        return String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    /**
     * Rows come back grouped by bid in case-insensitive order, but rows of the same book have no
     * defined order. Returns null only when the database is not open, and an empty list when the
     * table is empty or the query throws.
     */
    public ArrayList<MagFuncUsageItem> getArrayOfUsageItems() {
        if (mDatabase == null || mDatabase.isOpen() == false)
            return null;

        String sqlQuery = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s ",
                KEY_ID, BOOK_ID_COLUMN, MAG_LESSON, MAG_MODE, MAG_ORDER_TYPE,
                BEGIN_TIME, ENTRY_TIME, READING_TIME, PLAYING_TIME, FUNC_USAGE_TABLE_NAME, BOOK_ID_COLUMN);

        Cursor c = null;
        ArrayList<MagFuncUsageItem> _Array = new ArrayList<MagFuncUsageItem>();
        try {
            c = mDatabase.rawQuery(sqlQuery, null);
            if (c.moveToFirst()) {
                do {
                    MagFuncUsageItem item = new MagFuncUsageItem();
                    // These indices follow the SELECT list above. _id is read through getInt,
                    // which fits while row IDs stay within int range.
                    item.rowID = c.getInt(0);
                    item.bookID = c.getString(1);
                    item.magLesson = c.getInt(2);
                    item.magMode = c.getInt(3);
                    item.magOrderType = c.getInt(4);
                    item.beginTimeText = c.getString(5);
                    item.entryTimeText = c.getString(6);
                    item.readingSeconds = c.getInt(7);
                    item.playingSeconds = c.getInt(8);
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
     * This is the static slot that the constructor fills and getSharedInstance returns.
     */
    private static MagFuncUsageDAO _sharedInstance;
    private MagFuncUsageDBHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
}
