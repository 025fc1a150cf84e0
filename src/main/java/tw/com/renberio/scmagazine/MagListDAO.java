/*
 * Stores one row per magazine year in a SQLite table, with the year's list text, an obtain date
 * and a finished flag. MagListDatabaseHelper opens the file and builds the table from
 * CREATE_MAG_LIST_TABLE on first use. open() must run first, because each read and write returns
 * -1, null or false while no open database is held. Reads, updates and deletes find the row by
 * year through getMagListRowID, and updateMagList inserts a row when that lookup finds none, so it
 * acts as an upsert.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class MagListDAO {
    // DB
    private MagListDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    public final static String KEY_ID = "_id";

    public final static String MAG_LIST_TABLE_NAME = "magazinelistdata";
    public final static String MAG_YEAR_COLUMN = "magyear";
    public final static String MAG_LIST_COLUMN = "maglist";
    public final static String OBTAIN_DATE_COLUMN = "obtaindate";
    public final static String IS_FINISHED_COLUMN = "isfinished";

    /**
     * magyear is UNIQUE NOT NULL and obtaindate NOT NULL, so a second row for the same year, or a
     * row with a null year or date, makes insert return -1 instead of adding a row.
     */
    public final static String CREATE_MAG_LIST_TABLE = "CREATE TABLE "+MAG_LIST_TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ MAG_YEAR_COLUMN+" TEXT UNIQUE NOT NULL, "+ OBTAIN_DATE_COLUMN+" TEXT NOT NULL, "+ IS_FINISHED_COLUMN+" INTEGER, "+ MAG_LIST_COLUMN+" TEXT ) ";

    public MagListDAO(Context context, String dbPath) {
        mDbHelper = new MagListDatabaseHelper(context, dbPath);
    }

    /**
     * Keeps the held database while it is still open; otherwise asks the helper for a writable
     * one, which creates the file and table the first time.
     */
    public void open() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return;
        }
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper and drops both references, so later queries see a null database
     * and return their failure values.
     */
    public void close() {
        if(mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Returns the _id of the row for magYear, or -1 when the database is not open, the year is
     * null or empty, no row matches, or the query throws; magyear is unique, so at most one row
     * can match.
     */
    public long getMagListRowID(String magYear) {
        if (mDatabase == null || !mDatabase.isOpen() || magYear == null || magYear.length() == 0) {
            return -1;
        }
        long ret = -1;
        String whereArgs[] = new String[1];
        whereArgs[0] = magYear;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", KEY_ID, MAG_LIST_TABLE_NAME, MAG_YEAR_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, whereArgs);
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Builds a record from the row for magYear, turning any isfinished value above zero into true;
     * returns null when the database is closed, the year is empty, no row matches or the query
     * throws.
     */
    public MagListRecord getMagListRecord(String magYear) {
        if (mDatabase == null || !mDatabase.isOpen() || magYear == null || magYear.length() == 0) {
            return null;
        }
        MagListRecord ret = null;
        String whereArgs[] = new String[1];
        whereArgs[0] = magYear;
        String query = String.format(Locale.getDefault(), "SELECT %s, %s, %s FROM %s WHERE %s = ?",
                MAG_LIST_COLUMN, OBTAIN_DATE_COLUMN, IS_FINISHED_COLUMN, MAG_LIST_TABLE_NAME, MAG_YEAR_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(query, whereArgs);
            if (cursor.moveToFirst()) {
                ret = new MagListRecord();
                ret.magYear = magYear;
                ret.magList = cursor.getString(0);
                ret.obtainDate = cursor.getString(1);
                ret.isFinished = (cursor.getInt(2) <= 0) ? false : true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns the new row ID, or -1 when the database is closed, record is null or the insert
     * fails, for example for a year already stored.
     */
    public long insertMagList(MagListRecord record) {
        if (mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }
        if (record == null) {
            return -1;
        }
        ContentValues magListValues = new ContentValues();
        magListValues.put(MAG_YEAR_COLUMN, record.magYear);
        magListValues.put(MAG_LIST_COLUMN, record.magList);
        magListValues.put(OBTAIN_DATE_COLUMN, record.obtainDate);
        magListValues.put(IS_FINISHED_COLUMN, record.isFinished);
        return mDatabase.insert(MAG_LIST_TABLE_NAME, null, magListValues);
    }

    /**
     * The insert path counts success as a row ID above zero, since insert returns -1 on failure
     * and AUTOINCREMENT IDs start at 1; the update path counts success as at least one changed
     * row.
     */
    public boolean updateMagList(String magYear, String obtainDate, String magList, boolean isFinished) {
        if (mDatabase == null || !mDatabase.isOpen() || magYear == null || magYear.length() == 0) {
            return false;
        }
        long rowID = getMagListRowID(magYear);
        if (rowID < 0) {
            MagListRecord record = new MagListRecord();
            record.magYear = magYear;
            record.magList = magList;
            record.obtainDate = obtainDate;
            record.isFinished = isFinished;
            return insertMagList(record) > 0 ? true : false;
        }
        String whereFilter = KEY_ID+"="+rowID;
        ContentValues magListValues = new ContentValues();
        magListValues.put(MAG_LIST_COLUMN, magList);
        magListValues.put(OBTAIN_DATE_COLUMN, obtainDate);
        // The flag is written as 1 or 0, which getMagListRecord reads back with its
        // greater-than-zero test.
        magListValues.put(IS_FINISHED_COLUMN, isFinished ? 1 : 0);
        int count = mDatabase.update(MAG_LIST_TABLE_NAME, magListValues, whereFilter, null);
        return count > 0 ? true : false;
    }
    public boolean removeMagList(String magYear) {
        if (mDatabase == null || !mDatabase.isOpen() || magYear == null || magYear.length() == 0) {
            return false;
        }
        long rowID = getMagListRowID(magYear);
        if (rowID < 0) {
            return false;
        }
        // %d is formatted in Locale.US, so a locale with non-ASCII digits still gives a filter that
        // matches the row.
        String whereFilter = String.format(Locale.US, "%s = %d", KEY_ID, rowID);
        int deleteCount = mDatabase.delete(MAG_LIST_TABLE_NAME, whereFilter, null);
        return deleteCount > 0 ? true : false;
    }
}
