/*
 * Stores bookmark strings for each book id and track index, plus bookmarked sentence text for each
 * book, track and sentence index, in two SQLite tables opened through
 * ReadingBookmarkDatabaseHelper. Constructing an instance registers it as the shared instance but
 * does not touch the database; open() must run first, since every query method returns -1, null or
 * false while the handle is null or closed. updateBookmarks looks up the row id for a book and
 * track pair and updates that row or inserts a new one. createBookmarkText does the same lookup on
 * book, track and sentence but leaves an existing row unchanged.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class ReadingBookmarkDAO {

    /**
     * Holds the most recently constructed DAO; it is null until the first construction, and each
     * later construction replaces it.
     */
    private static ReadingBookmarkDAO _sharedInstance = null;
    public static ReadingBookmarkDAO getSharedInstance() { return _sharedInstance; }

    private static final String KEY_ID = "_id";
    private static final String BOOK_ID_COLUMN = "bookid";
    private static final String TRACK_INDEX_COLUMN = "trackindex";
    private static final String BOOKMARK_COLUMN = "bookmarks";
    private static final String SENTENCE_INDEX_COLUMN = "sentenceindex";
    private static final String SENTENCE_TEXT_COLUMN = "bktext";
    private static final String RESERVED1_TEXT_COLUMN = "reserved1";

    public static final String BOOKMARK_INDEX_TABLE_NAME = "bookmarks";
    public static final String BOOKMARK_TEXT_TABLE_NAME = "bookmarktext";
    /**
     * The table has no unique constraint on book id and track index, so the row-id lookups read
     * only the first matching row.
     */
    public static final String CREATE_BOOKMARK_INDEX_TABLE =
            "CREATE TABLE " + BOOKMARK_INDEX_TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT NOT NULL, " +
                    TRACK_INDEX_COLUMN + " INTEGER, " +
                    BOOKMARK_COLUMN + " TEXT " + ") ";
    /**
     * Rows are identified by book id, track index and sentence index; the reserved1 column is
     * created but never written by this class.
     */
    public static final String CREATE_BOOKMARK_TEXT_TABLE =
            "CREATE TABLE " + BOOKMARK_TEXT_TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT NOT NULL, " +
                    TRACK_INDEX_COLUMN + " INTEGER, " +
                    SENTENCE_INDEX_COLUMN + " INTEGER, " +
                    SENTENCE_TEXT_COLUMN + " TEXT, " +
                    RESERVED1_TEXT_COLUMN + " TEXT " + ") ";

    private ReadingBookmarkDatabaseHelper mDbHelper = null;
    /**
     * Set by open() and cleared by close(); each query method checks it before running.
     */
    private SQLiteDatabase mDatabase = null;

    /**
     * The helper only records the path here; the database file is opened or created later, when
     * open() asks for a writable database.
     */
    public ReadingBookmarkDAO(Context context, String dbPath) {

        super();

        mDbHelper = new ReadingBookmarkDatabaseHelper(context, dbPath);

        _sharedInstance = this;

    }

    public void open() {

        // An already open handle is reused, so repeated open() calls do no further work.
        if (mDatabase != null && mDatabase.isOpen()) {
            return;
        }

        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Both fields are cleared, so every query method afterwards finds no handle and returns its
     * failure value.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Returns the _id of the first row matching both keys, or -1 when no row matches, the input is
     * invalid or the query throws. For book id "b1" and track 3 the SQL is "SELECT _id FROM
     * bookmarks WHERE bookid = ? AND trackindex = 3", with "b1" bound to the placeholder.
     */
    public long getBookmarkRowID(String bookid, int track_index) {
        if (mDatabase == null || !mDatabase.isOpen() || bookid == null || bookid.length() == 0)
            return -1;

        String[] params = {
                bookid
        };

        // Locale.US keeps %d written as plain ASCII digits whatever the device locale, so the
        // formatted SQL stays valid.
        String query_format = "SELECT %s FROM %s WHERE %s = ? AND %s = %d";
        String query = String.format(Locale.US, query_format,
                KEY_ID, BOOKMARK_INDEX_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track_index);
        Cursor cursor = null;
        long row_no = -1;
        try {
            cursor = mDatabase.rawQuery(query, params);
            if (cursor.moveToFirst()) {
                row_no = cursor.getInt(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
            row_no = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return row_no;
    }
    /**
     * Returns the stored string of the first matching row, or null when no row matches, the input
     * is invalid, the query fails or the stored value is itself NULL.
     */
    public String getBookmarks(String bookid, int track_index) {
        if (mDatabase == null || !mDatabase.isOpen() || bookid == null || bookid.length() == 0)
            return null;

        String[] params = {
                bookid
        };

        String query_format = "SELECT %s FROM %s WHERE %s = ? AND %s = %d";
        String query = String.format(Locale.US, query_format,
                BOOKMARK_COLUMN, BOOKMARK_INDEX_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track_index);
        Cursor cursor = null;
        String bookmark = null;
        try {
            cursor = mDatabase.rawQuery(query, params);
            if (cursor.moveToFirst()) {
                bookmark = cursor.getString(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
            bookmark = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmark;
    }

    /**
     * Returns true when a new row was inserted or at least one existing row was updated. On the
     * insert path a null bookmark makes insertBookmarks return -1, so the call returns false; on
     * the update path a null bookmark is written as NULL.
     */
    public boolean updateBookmarks(String bookid, int track_index, String bookmark) {
        if (mDatabase == null || !mDatabase.isOpen() || bookid == null || bookid.length() == 0)
            return false;

        boolean ret = false;

        long row_no = getBookmarkRowID(bookid, track_index);

        if (row_no < 0) { // create new record
            long nrows = insertBookmarks(bookid, track_index, bookmark);
            ret = (nrows > 0);
        }
        else { // update existed record
            // row_no comes from the lookup as a number, so it can be placed in the WHERE clause
            // without a bound argument.
            String whereClauseUpdate = KEY_ID + "=" + row_no;
            ContentValues values = new ContentValues();
            values.put(BOOKMARK_COLUMN, bookmark);
            int nrows = mDatabase.update(BOOKMARK_INDEX_TABLE_NAME,
                    values, whereClauseUpdate, null);

            ret = (nrows > 0);

        }

        return ret;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, or -1
     * when the handle or an argument is missing.
     */
    private long insertBookmarks(String bookid,  int track_index, String bookmark) {

        if (mDatabase == null || !mDatabase.isOpen())
            return -1;

        if (bookid == null || bookmark == null)
            return -1;

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bookid);
        values.put(TRACK_INDEX_COLUMN, track_index);
        values.put(BOOKMARK_COLUMN, bookmark);

        long newRowId = mDatabase.insert(BOOKMARK_INDEX_TABLE_NAME, null, values);

        return newRowId;
    }

    /**
     * Clears only the bookmarks table; rows in bookmarktext stay. Returns false when the table was
     * already empty.
     */
    public boolean removeAllBookmarks() {
        if (mDatabase == null || !mDatabase.isOpen())
            return false;

        int nrows = mDatabase.delete(BOOKMARK_INDEX_TABLE_NAME, null, null);

        return (nrows > 0);
    }

    /**
     * Returns null when the database is not open, and an empty list when there are no rows or the
     * query throws. Book ids sort descending as text, then tracks ascending, so "b2" tracks 1 and
     * 2 come before "b1" track 1.
     */
    public ArrayList<MyBookmarkEntry> getAllBookmarksOrderByBookID() {
        if (mDatabase == null || !mDatabase.isOpen())
            return null;

        String query_format = "SELECT %s, %s, %s FROM %s ORDER BY %s DESC, %s ASC";
        
        String query = String.format(query_format,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, BOOKMARK_COLUMN, BOOKMARK_INDEX_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN);

        Cursor cursor = null;
        ArrayList<MyBookmarkEntry> bookmarkList = new ArrayList<MyBookmarkEntry>();
        
        try {
            cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    MyBookmarkEntry entry = new MyBookmarkEntry();
                    entry.bookID = cursor.getString(0);
                    entry.trackIndex = cursor.getInt(1);
                    entry.bookmarks = cursor.getString(2);
                    
                    bookmarkList.add(entry);
                } while (cursor.moveToNext());
            }
                
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return bookmarkList;
        
    }

    /**
     * Returns true either when a matching row already exists, leaving its text unchanged, or when
     * the insert produced a row id above zero.
     */
    public boolean createBookmarkText(String bookid, int track_index, int sentence_index, String text) {
        if (mDatabase == null || !mDatabase.isOpen() || bookid == null || bookid.length() == 0)
            return false;

        boolean ret = false;

        long row_no = getBookmarkTextRowID(bookid, track_index, sentence_index);

        if (row_no < 0) { // create new record
            long nrows = insertBookmarkText(bookid, track_index, sentence_index, text);
            ret = (nrows > 0);
        }
        else { // record already exists
            ret = true;
        }

        return ret;
    }

    public String getBookmarkText(String bookid, int track_index, int sentence_index) {
        if (mDatabase == null || !mDatabase.isOpen() || bookid == null || bookid.length() == 0)
            return null;

        String[] params = {
                bookid
        };

        // The book id is bound as a parameter; both integer indexes are formatted into the SQL.
        String query_format = "SELECT %s FROM %s WHERE %s = ? AND %s = %d AND %s = %d";
        String query = String.format(Locale.US, query_format,
                SENTENCE_TEXT_COLUMN, BOOKMARK_TEXT_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track_index,
                SENTENCE_INDEX_COLUMN, sentence_index);

        Cursor cursor = null;
        String bookmark = null;
        try {
            cursor = mDatabase.rawQuery(query, params);
            if (cursor.moveToFirst()) {
                bookmark = cursor.getString(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
            bookmark = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bookmark;
    }

    /**
     * Returns the _id of the first row matching all three keys, or -1 when none matches, the input
     * is invalid or the query throws.
     */
    private long getBookmarkTextRowID(String bookid, int track_index, int sentence_index) {
        if (mDatabase == null || !mDatabase.isOpen() || bookid == null || bookid.length() == 0)
            return -1;

        String[] params = {
                bookid
        };

        String query_format = "SELECT %s FROM %s WHERE %s = ? AND %s = %d AND %s = %d";
        String query = String.format(Locale.US, query_format,
                KEY_ID, BOOKMARK_TEXT_TABLE_NAME,
                BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, track_index,
                SENTENCE_INDEX_COLUMN, sentence_index);
        Cursor cursor = null;
        long row_no = -1;
        try {
            cursor = mDatabase.rawQuery(query, params);
            if (cursor.moveToFirst()) {
                row_no = cursor.getInt(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
            row_no = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return row_no;
    }

    /**
     * Unlike insertBookmarks, a null text is accepted and stored as NULL.
     */
    private long insertBookmarkText(String bookid,  int track_index, int sentence_index, String text) {

        if (mDatabase == null || !mDatabase.isOpen())
            return -1;

        if (bookid == null)
            return -1;

        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, bookid);
        values.put(TRACK_INDEX_COLUMN, track_index);
        values.put(SENTENCE_INDEX_COLUMN, sentence_index);
        values.put(SENTENCE_TEXT_COLUMN, text);

        long newRowId = mDatabase.insert(BOOKMARK_TEXT_TABLE_NAME, null, values);

        return newRowId;
    }

}
