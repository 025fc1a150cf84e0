/*
 * Keeps the user's saved words in a single SQLite table, with one row per book id, track index and
 * word. The word is compared case-insensitively through its NOCASE collation. open must run before
 * any query or write; until then, each method returns its failure value (-1, false, 0 or null).
 * close nulls the helper, so this instance cannot be opened again and a new one has to be
 * constructed. updateVocabulary keeps one row per key by looking the key up before it inserts,
 * because the table itself has no unique constraint.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WordBankDAO {
    private static final String KEY_ID = "_id";
    private static final String BOOK_ID_COLUMN = "bookid";
    private static final String TRACK_INDEX_COLUMN = "trackindex";
    private static final String WORD_COLUMN = "word";
    private static final String EXPLANATION_COLUMN = "explanation";
    /**
     * Holds the 14-character text from getNowDateTime, whose fixed-width fields make string order
     * match time order.
     */
    private static final String UPDATETIME_COLUMN = "updatetime";

    // ME BOOK WORD Information
    public static final String RENBERIO_WORD_BOOKID = "mebookword";
    public static final int RENBERIO_WORD_TRACK_INDEX = 1;


    // Database table
    public static final String TABLE_NAME = "words";
    /**
     * Run by WordBankDatabaseHelper.onCreate. In SQLite, NOCASE folds only ASCII letters, so other
     * scripts still compare exactly.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + BOOK_ID_COLUMN + " TEXT NOT NULL, "
                        + TRACK_INDEX_COLUMN + " INTEGER, "
                        + WORD_COLUMN + " TEXT NOT NULL COLLATE NOCASE, "
                        + EXPLANATION_COLUMN + " TEXT NOT NULL, "
                        + UPDATETIME_COLUMN + " TEXT "
                        + ") ";

    private WordBankDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;
    /**
     * Set by every constructor call, so it refers to the newest instance and is null until the
     * first one is built.
     */
    private static WordBankDAO _sharedInstance = null;

    public static WordBankDAO getSharedInstance() {
        return _sharedInstance;
    }

    public WordBankDAO(Context context, String magazineId) {
        mDbHelper = new WordBankDatabaseHelper(context, magazineId);
        _sharedInstance = this;
    }

    public void open() {
        // Repeated calls reuse the already-open handle.
        if ((null != mDatabase) && mDatabase.isOpen())
            return;

        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        if (null != mDbHelper) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    public boolean isVocabularyExisting(String bookID, int trackIndex, String word) {
        long rowID = getVocabularyRowID(bookID, trackIndex, word);
        if (rowID >= 0)
            return true;
        else
            return false;
    }

    private long getVocabularyRowID(String bookID, int trackIndex, String word) {
        // Returns -1 when the database is closed, when an argument is empty, when no row matches,
        // or when the query throws.
        if ((null == mDatabase) || !mDatabase.isOpen())
            return -1;
        if ((null == bookID) || (bookID.length() == 0) || (null == word) || (word.length() == 0))
            return -1;

        String[] selectionArgs = {bookID, word};
        Cursor cursor = null;
        long rowID = -1;
        // trackIndex is formatted into the SQL with Locale.US so its digits stay ASCII, while
        // bookID and word are bound as arguments.
        String strSql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d AND %s = ?", KEY_ID, TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex, WORD_COLUMN);

        try {
            cursor = mDatabase.rawQuery(strSql, selectionArgs);
            if (cursor.moveToFirst())
                rowID = cursor.getInt(0);
            // The finally block still closes the cursor after this return.
            return rowID;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (null != cursor)
                cursor.close();
        }

        return -1;
    }

    public int getCount() {
        if ((null == mDatabase) || !mDatabase.isOpen())
            return 0;

        Cursor cursor = null;
        int count = 0;
        String strSql = String.format("SELECT COUNT(*) FROM %s", TABLE_NAME);

        try {
            cursor = mDatabase.rawQuery(strSql, null);
            // COUNT(*) always yields one row, so count stays 0 only on error or a closed database.
            if (cursor.moveToNext())
                count = cursor.getInt(0);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (null != cursor)
                cursor.close();
        }

        return count;
    }
    private String getNowDateTime() {
        Calendar cal = Calendar.getInstance();
        // Gives year, month, day, hour (24-hour), minute and second. Calendar.MONTH is zero-based,
        // hence the +1, and each field after the year is padded to two digits.
        String dateTime = String.format(Locale.getDefault(), "%4d%02d%02d%02d%02d%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
        return dateTime;
    }

    public boolean updateVocabulary(String bookID, int trackIndex, String word, String explanation) {
        if ((null == mDatabase) || !mDatabase.isOpen())
            return false;
        if ((null == bookID) || (bookID.length() == 0) || (null == word) || (word.length() == 0))
            return false;

        // Works as an upsert: it inserts when the key has no row, and otherwise changes only the
        // explanation and the timestamp.
        long rowID = getVocabularyRowID(bookID, trackIndex, word);
        if (rowID < 0) { // INSERT INTO ...
            // insert returns -1 on failure and a positive row id on success.
            if (insertVocabulary(bookID, trackIndex, word, explanation) > 0)
                return true;

        } else { // UPDATE
            String strWhere;
            strWhere = KEY_ID + '=' + rowID;
            ContentValues values = new ContentValues();
            values.put(EXPLANATION_COLUMN, explanation);
            values.put(UPDATETIME_COLUMN, getNowDateTime());
            // update returns the number of changed rows, which is 0 if the row vanished after the
            // lookup.
            if (mDatabase.update(TABLE_NAME, values, strWhere, null) > 0)
                return true;
        }

        return false;
    }

    private long insertVocabulary(String bookID, int trackIndex, String word, String explanation) {
        if ((null == mDatabase) || !mDatabase.isOpen())
            return -1;
        if ((null == bookID) || (bookID.length() == 0) || (null == word) || (word.length() == 0))
            return -1;

            ContentValues values = new ContentValues();
            values.put(BOOK_ID_COLUMN, bookID);
            values.put(TRACK_INDEX_COLUMN, trackIndex);
            values.put(WORD_COLUMN, word);
            values.put(EXPLANATION_COLUMN, explanation);
            values.put(UPDATETIME_COLUMN, getNowDateTime());

            return mDatabase.insert(TABLE_NAME, null, values);
    }

    public boolean removeVocabulary(String bookID, int trackIndex, String word) {
        if ((null == mDatabase) || !mDatabase.isOpen())
            return false;
        if ((null == bookID) || (bookID.length() == 0) || (null == word) || (word.length() == 0))
            return false;

        String[] whereConditions = {bookID, word};
        String conditionString = String.format(Locale.US, "%s = ? AND %s = %d AND %s = ?", BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex, WORD_COLUMN, word);
        // Deletes every matching row, and returns false when none matched.
        if (mDatabase.delete(TABLE_NAME, conditionString, whereConditions) > 0)
            return true;
        else
            return false;
    }

    public boolean removeAllVocabularies() {
        if ((null == mDatabase) || !mDatabase.isOpen())
            return false;

        // Also returns false on an already empty table, although nothing failed.
        if (mDatabase.delete(TABLE_NAME, null, null) > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns null when the database is closed, and an empty list when there are no rows or the
     * query throws.
     */
    public ArrayList<MyWordEntry> getArrayOfVocabularies() {
        if ((null == mDatabase) || !mDatabase.isOpen())
            return null;

        Cursor cursor = null;

        // Sorts by word through its NOCASE collation, then by the oldest timestamp first, so the
        // same word saved for several tracks stays grouped.
        String strSql = String.format("SELECT %s, %s, %s, %s FROM %s ORDER BY %s ASC, %s ASC", WORD_COLUMN, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, EXPLANATION_COLUMN, TABLE_NAME, WORD_COLUMN, UPDATETIME_COLUMN);
        ArrayList<MyWordEntry> arrayOfVocItem = new ArrayList<>();
        try {
            cursor = mDatabase.rawQuery(strSql, null);
            if (cursor.moveToFirst()) {
                do {
                    MyWordEntry vocItem = new MyWordEntry();
                    // The column indices follow the order of the SELECT list above.
                    vocItem.vocabulary = cursor.getString(0);
                    vocItem.bookID = cursor.getString(1);
                    vocItem.trackIndex = cursor.getInt(2);
                    vocItem.explanation = cursor.getString(3);
                    arrayOfVocItem.add(vocItem);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (null != cursor)
                cursor.close();
        }

        return arrayOfVocItem;
    }

} // class WordBankDAO {...}
