/*
 * Manages SQLite storage for purchases in two tables. The purchased table holds one row per book
 * ID, with an explaining flag and a bitmask of purchase sources. The bookid2sku table maps a book
 * ID to a SKU and a trial SKU. The constructor builds a PurchasedDatabaseHelper and registers
 * itself as the shared instance, and open must be called before any query. While no connection is
 * open, each public method returns false, null or -1 instead of touching the database. Lookups run
 * parameterized raw queries built from two format templates. Book IDs match case-insensitively
 * through the NOCASE collation. addPurchasedItem merges into an existing row instead of inserting
 * a second one.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class PurchasedDAO {
    public static final String KEY_ID = "_id";
    public static final String BOOK_ID_COLUMN = "bid";
    public static final String EXPLAINING_COLUMN = "explaining";
    public static final String SOURCE_FLAGS_COLUMN = "sourceflags";
    public static final String BOOK_RESERVE1_COLUMN = "reserve1";
    public static final String BOOK_RESERVE2_COLUMN = "reserve2";
    public static final String BOOK_RESERVE3_COLUMN = "reserve3";
    public static final String PURCHASED_TABLE_NAME = "purchased";
    /**
     * UNIQUE with COLLATE NOCASE makes "ABC" and "abc" the same book, so a second insert for
     * either fails. The reserve columns are created but never read or written here.
     */
    public static final String CREATE_PURCHASED_TABLE =
            "CREATE TABLE " + PURCHASED_TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, " +
                    EXPLAINING_COLUMN + " INTEGER, " +
                    SOURCE_FLAGS_COLUMN + " INTEGER, " +
                    BOOK_RESERVE1_COLUMN + " TEXT, " +
                    BOOK_RESERVE2_COLUMN + " INTEGER, " +
                    BOOK_RESERVE3_COLUMN + " TEXT " +
                    ") ";
    public static final String BOOKID2SKU_TABLE_NAME = "bookid2sku";
    public static final String SKU_COLUMN = "sku";
    public static final String TRIAL_SKU_COLUMN = "trialsku";
    /**
     * Uses the same unique, case-insensitive book ID as the purchased table, so each book has at
     * most one SKU pair.
     */
    public static final String CREATE_BOOKID2SKU_TABLE =
            "CREATE TABLE " + BOOKID2SKU_TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT UNIQUE NOT NULL COLLATE NOCASE, " +
                    SKU_COLUMN + " TEXT, " +
                    TRIAL_SKU_COLUMN + " TEXT " +
                    ") ";

    // columns, table, where-column
    private static final String SQL_SELECT_TABLE_WHERE_EQUAL = "SELECT %s FROM %s WHERE %s = ?";
    // columns, table, order-by column
    private static final String SQL_SELECT_TABLE_ORDER_BY_ASCENDING = "SELECT %s FROM %s ORDER BY %s ";

    /**
     * Stays null until open is called, and close sets it back to null.
     */
    private PurchasedDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Holds the most recently constructed instance. It is null until a constructor runs and is not
     * cleared by close.
     */
    private static PurchasedDAO _sharedInstance = null;

    public static PurchasedDAO getSharedInstance() {
        return _sharedInstance;
    }

    public PurchasedDAO(Context context, String dbName) {
        mDbHelper = new PurchasedDatabaseHelper(context, dbName);
        _sharedInstance = this;
    }

    /**
     * Reuses a connection that is still open. On first use, getWritableDatabase lets the helper
     * create both tables.
     */
    public void open() {
        if (mDatabase == null || !mDatabase.isOpen())
            mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the connection and drops both the connection and the helper references. The null
     * check makes a second close a no-op.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDatabase = null;
            mDbHelper = null;
        }
    }

    /**
     * True when a purchased row with this book ID exists under the case-insensitive match. Query
     * errors are printed and give false.
     */
    public boolean isBookExisting(String bookID) {
        if (mDatabase == null || !mDatabase.isOpen()) return false;
        if (bookID == null || bookID.length() == 0) return false;

        Cursor cursor = null;
        String sqlSelect = String.format(SQL_SELECT_TABLE_WHERE_EQUAL,
                KEY_ID + ", " + BOOK_ID_COLUMN,
                PURCHASED_TABLE_NAME,
                BOOK_ID_COLUMN);
        String[] selectionArgs = {bookID};
        boolean result = false;
        try {
            cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
            if (cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    public PurchasedItem getPurchasedItem(String bookID) {
        if (mDatabase == null || !mDatabase.isOpen()) return null;
        if (bookID == null || bookID.length() == 0) return null;

        Cursor cursor = null;
        // The column order here fixes the indexes read below: 0 is the book ID, 1 the explaining
        // flag, 2 the source flags and 3 the row ID.
        String sqlSelect = String.format(SQL_SELECT_TABLE_WHERE_EQUAL,
                BOOK_ID_COLUMN + ", " +
                EXPLAINING_COLUMN + ", " +
                SOURCE_FLAGS_COLUMN + ", " +
                KEY_ID,
                PURCHASED_TABLE_NAME,
                BOOK_ID_COLUMN);
        String[] selectionArgs = {bookID};
        PurchasedItem result = null;
        try {
            cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
            if (cursor.moveToFirst()) {
                result = new PurchasedItem();
                result.bookID = cursor.getString(0);
                // Any positive stored value counts as purchased. The code only writes 0 or 1.
                result.isExplainingPurchased = (cursor.getInt(1) > 0) ? true : false;
                result.sourceFlags = cursor.getInt(2);
                result.rowID = cursor.getInt(3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Inserts a new row, or merges into an existing one by ORing both the flag and the source
     * bits. For example, a stored row with flags 1 and explaining false, added with flags 4 and
     * explaining true, becomes flags 5 and explaining 1.
     */
    public boolean addPurchasedItem(String bookID, boolean isExplainingPurchased, int sourceFlags) {
        if (mDatabase == null || !mDatabase.isOpen()) return false;
        if (bookID == null || bookID.length() == 0) return false;

        long rowID;
        PurchasedItem item = getPurchasedItem(bookID);
        if (item == null) {
            // insert returns -1 on failure, so only a real row ID counts as success.
            rowID = insertPurchasedItem(bookID, isExplainingPurchased, sourceFlags);
            if (rowID > 0)
                return true;
            return false;
        }
        // book is existing; get the row ID, and then update isExplainingPurchased,
        //  logic OR with existing one, and source with additional new source
        String whereClause = KEY_ID + "=" + item.rowID;
        ContentValues contentValues = new ContentValues();
        contentValues.put(EXPLAINING_COLUMN, ((isExplainingPurchased | item.isExplainingPurchased) ? 1 : 0));
        contentValues.put(SOURCE_FLAGS_COLUMN, item.sourceFlags | sourceFlags);
        // update returns the number of affected rows, not a row ID, so a value above 0 means the
        // row was written.
        rowID = mDatabase.update(PURCHASED_TABLE_NAME, contentValues, whereClause, null);
        if (rowID > 0)
            return true;
        return false;
    }

    public boolean removePurchasedItem(String bookID) {
        if (mDatabase == null || !mDatabase.isOpen()) return false;
        if (bookID == null || bookID.length() == 0) return false;

        long rowID;
        String[] args = {bookID};
        // The default locale affects only formatting. The book ID is bound as an argument.
        String whereClause = String.format(Locale.getDefault(), "%s = ? ", BOOK_ID_COLUMN);

        rowID = mDatabase.delete(PURCHASED_TABLE_NAME, whereClause, args);
        if (rowID > 0)
            return true;
        return false;
    }

    /**
     * Overwrites the flag and the source bits with the item's values instead of merging them. The
     * item must come from a lookup so that rowID names an existing row; a negative rowID is
     * rejected early.
     */
    public boolean updatePurchasedItem(PurchasedItem item) {
        if (mDatabase == null || !mDatabase.isOpen()) return false;
        if (item == null) return false;
        if (item.rowID < 0) return false;
        long rowID;
        String whereClause = KEY_ID + "=" + item.rowID;
        ContentValues contentValues = new ContentValues();
        contentValues.put(EXPLAINING_COLUMN, (item.isExplainingPurchased ? 1 : 0));
        contentValues.put(SOURCE_FLAGS_COLUMN, item.sourceFlags);
        rowID = mDatabase.update(PURCHASED_TABLE_NAME, contentValues, whereClause, null);
        if (rowID > 0)
            return true;
        return false;
    }

    /**
     * Used by addPurchasedItem only after the lookup found no row, which keeps the unique book ID
     * from being hit.
     */
    private long insertPurchasedItem(String bookID, boolean isExplainingPurchased, int sourceFlags) {
        if (mDatabase == null || !mDatabase.isOpen())
            return -1;
        if (bookID == null || bookID.length() == 0)
            return -1;
        long rowID;
        ContentValues contentValues = new ContentValues();
        contentValues.put(BOOK_ID_COLUMN, bookID);
        contentValues.put(EXPLAINING_COLUMN, (isExplainingPurchased ? 1: 0));
        contentValues.put(SOURCE_FLAGS_COLUMN, sourceFlags);

        rowID = mDatabase.insert(PURCHASED_TABLE_NAME, null, contentValues);
        return rowID;
    }

    /**
     * Returns null when the database is not open, and an empty list when the table has no rows or
     * the query fails.
     */
    public ArrayList<PurchasedItem> getArrayOfAscendingPurchasedItems() {
        if (mDatabase == null || !mDatabase.isOpen())
            return null;

        ArrayList<PurchasedItem> resultArray = new ArrayList<>();
        Cursor cursor = null;
        // The book ID column carries NOCASE, so the ascending sort ignores letter case.
        String sqlSelect = String.format(Locale.getDefault(),
                SQL_SELECT_TABLE_ORDER_BY_ASCENDING,
                BOOK_ID_COLUMN + ", " +
                EXPLAINING_COLUMN + ", " +
                SOURCE_FLAGS_COLUMN + ", " +
                KEY_ID,
                PURCHASED_TABLE_NAME,
                BOOK_ID_COLUMN);
        try {
            cursor = mDatabase.rawQuery(sqlSelect, null);
            if (cursor.moveToFirst()) {
                do {
                    PurchasedItem item = new PurchasedItem();
                    item.bookID = cursor.getString(0);
                    item.isExplainingPurchased = (cursor.getInt(1) > 0) ? true : false;
                    item.sourceFlags = cursor.getInt(2);
                    item.rowID = cursor.getInt(3);
                    resultArray.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return resultArray;
    }

    /**
     * Returns the bookid2sku row ID, or -1 when the database is closed, the ID is empty, no row
     * matches or the query throws.
     */
    private long getBook2SkuRowID(String bookID) {
        long rowID = -1;
        if (mDatabase == null || !mDatabase.isOpen())
            return -1;
        if (bookID == null || bookID.length() == 0)
            return -1;

        String[] selectionArgs = {bookID};
        String sqlSelect = String.format(SQL_SELECT_TABLE_WHERE_EQUAL,
                KEY_ID,
                BOOKID2SKU_TABLE_NAME,
                BOOK_ID_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
            if (cursor.moveToFirst())
                rowID = cursor.getInt(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            rowID = -1;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return rowID;
    }

    public boolean isBook2SkuEntryAvailable(String bookID) {
        // AUTOINCREMENT row IDs start at 1, so any match gives a value of at least 0 and only the
        // -1 cases give false.
        return (getBook2SkuRowID(bookID) >= 0);
    }

    /**
     * Returns null both when no row exists and when the stored SKU is NULL.
     * isBook2SkuEntryAvailable tells these two cases apart.
     */
    public String getSkuFromBookID(String bookID) {
        if (mDatabase == null || !mDatabase.isOpen())
            return null;
        if (bookID == null || bookID.length() == 0)
            return null;
        String[] selectionArgs = {bookID};
        String sqlSelect = String.format(SQL_SELECT_TABLE_WHERE_EQUAL,
                SKU_COLUMN,
                BOOKID2SKU_TABLE_NAME,
                BOOK_ID_COLUMN);
        Cursor cursor = null;
        String sku = null;
        try {
            cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
            if (cursor.moveToFirst())
                sku = cursor.getString(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            sku = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return sku;
    }

    /**
     * Same lookup as getSkuFromBookID but for the trial column, with the same null ambiguity.
     */
    public String getTrialSkuFromBookID(String bookID) {
        if (mDatabase == null || !mDatabase.isOpen())
            return null;
        if (bookID == null || bookID.length() == 0)
            return null;

        String[] selectionArgs = {bookID};
        String sqlSelect = String.format(SQL_SELECT_TABLE_WHERE_EQUAL,
                TRIAL_SKU_COLUMN,
                BOOKID2SKU_TABLE_NAME,
                BOOK_ID_COLUMN);
        Cursor cursor = null;
        String sku = null;
        try {
            cursor = mDatabase.rawQuery(sqlSelect, selectionArgs);
            if (cursor.moveToFirst())
                sku = cursor.getString(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            sku = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return sku;
    }

    /**
     * Returns the new row ID, or -1 when the book ID already exists or the insert fails. A null
     * SKU or trial SKU is stored as NULL.
     */
    public long insertBook2SkuEntry(String bookID, String sku, String trialSku) {
        if (mDatabase == null || !mDatabase.isOpen())
            return -1;
        if (bookID == null || bookID.length() == 0)
            return -1;
        long rowID;
        ContentValues contentValues = new ContentValues();
        contentValues.put(BOOK_ID_COLUMN, bookID);
        contentValues.put(SKU_COLUMN, sku);
        contentValues.put(TRIAL_SKU_COLUMN, trialSku);

        rowID = mDatabase.insert(BOOKID2SKU_TABLE_NAME, null, contentValues);
        return rowID;
    }
}
