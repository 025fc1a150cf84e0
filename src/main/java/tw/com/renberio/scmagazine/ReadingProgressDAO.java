package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores the reading progress of text mode: the latest track per content ID, and the latest
 * sentence index per (content ID, track index) pair. Trial copies have their own content ID, so
 * they keep their own progress. Uniqueness is kept by update-before-insert.
 */
public class ReadingProgressDAO {
    public static final String KEY_ID  = "_id";

    public static final String LATEST_TRACK_TABLE_NAME = "latesttrack";
    public static final String SENTENCE_TABLE_NAME = "readingprogress";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String TRACK_INDEX_COLUMN = "trackindex";
    public static final String SENTENCE_INDEX_COLUMN = "sentenceindex";

    /**
     * There is no UNIQUE constraint; one row per content ID is kept only by updateLatestTrack's
     * select-then-update.
     */
    public static final String CREATE_LATEST_TRACK_TABLE =
            "CREATE TABLE " + LATEST_TRACK_TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BOOK_ID_COLUMN + " TEXT NOT NULL, "
                    + TRACK_INDEX_COLUMN + " INTEGER "
                    + ") ";

    /**
     * Likewise, one row per (content ID, track index) is kept only by
     * updateLatestReadingSentenceIndex.
     */
    public static final String CREATE_SENTENCE_TABLE =
            "CREATE TABLE " + SENTENCE_TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BOOK_ID_COLUMN + " TEXT NOT NULL, "
                    + TRACK_INDEX_COLUMN + " INTEGER, "
                    + SENTENCE_INDEX_COLUMN + " INTEGER "
                    + ") ";

    private ReadingProgressDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * The last constructed instance becomes the shared one. It stays null until a constructor
     * runs.
     */
    private static ReadingProgressDAO _sharedInstance = null;


    public static ReadingProgressDAO getSharedInstance() { return _sharedInstance; }

    public ReadingProgressDAO(Context context, String dbName) {
        mDbHelper = new ReadingProgressDatabaseHelper(context, dbName);

        // Each new DAO replaces the shared one, even while the previous one is still open.
        _sharedInstance = this;
    }

    public void open() {
        // Reopening a database that is already open is a no-op.
        if (mDatabase != null && mDatabase.isOpen())
            return;

        // On first use this creates both tables through the helper's onCreate.
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * After close() the helper is gone, so open() on this instance would throw; construct a new
     * DAO instead.
     */
    public void close() {
        // A second close() finds no helper and does nothing.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    private boolean isReady(String contentID) {
        // A null or empty content ID is refused just like a closed database: the getters return 0
        // and the updaters return false.
        return mDatabase != null && mDatabase.isOpen() && contentID != null && contentID.length() > 0;
    }

    /**
     * Runs a one-column query and returns its first value, or defaultValue when there is no row
     * or the query fails.
     */
    private long queryFirstLong(String strSQL, String[] arguments, long defaultValue) {
        long value = defaultValue;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(strSQL, arguments);
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
        } catch (Exception e) {
            value = defaultValue;
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return value;
    }

    /**
     * 最近閱讀的文章 (1-based track index). Returns 0 when none is saved.
     */
    public int getLatestTrack(String contentID) {
        if (!isReady(contentID))
            return 0;

        String strSQL = "SELECT " + TRACK_INDEX_COLUMN + " FROM " + LATEST_TRACK_TABLE_NAME
                + " WHERE " + BOOK_ID_COLUMN + " = ?";
        // The cast to int holds, because only int values are written to this column.
        return (int) queryFirstLong(strSQL, new String[] { contentID }, 0L);
    }

    /**
     * 最近閱讀的文章: one row per content ID, updated in place.
     */
    public boolean updateLatestTrack(String contentID, int trackIndex) {
        if (!isReady(contentID))
            return false;

        String strSQL = "SELECT " + KEY_ID + " FROM " + LATEST_TRACK_TABLE_NAME
                + " WHERE " + BOOK_ID_COLUMN + " = ?";
        // -1 means there is no row yet; a failed query also gives -1 and so leads to an insert.
        long rowID = queryFirstLong(strSQL, new String[] { contentID }, -1L);

        ContentValues data = new ContentValues();
        data.put(TRACK_INDEX_COLUMN, trackIndex);
        if (rowID < 0L) {
            data.put(BOOK_ID_COLUMN, contentID);
            // insert returns the new row ID, or -1 on failure.
            return mDatabase.insert(LATEST_TRACK_TABLE_NAME, null, data) > 0L;
        }

        return mDatabase.update(LATEST_TRACK_TABLE_NAME, data, KEY_ID + " = ?",
                new String[] { String.valueOf(rowID) }) > 0;
    }

    /**
     * 文章上次閱讀的句子. Returns 0 (the first sentence) when none is saved.
     */
    public int getLatestReadingSentenceIndex(String contentID, int track) {
        if (!isReady(contentID))
            return 0;

        String strSQL = "SELECT " + SENTENCE_INDEX_COLUMN + " FROM " + SENTENCE_TABLE_NAME
                + " WHERE " + BOOK_ID_COLUMN + " = ? AND " + TRACK_INDEX_COLUMN + " = ?";
        // The track goes in as text; the INTEGER column's affinity turns "3" into 3 for the
        // comparison.
        return (int) queryFirstLong(strSQL, new String[] { contentID, String.valueOf(track) }, 0L);
    }

    /**
     * 文章上次閱讀的句子: one row per (content ID, track index), updated in place.
     */
    public boolean updateLatestReadingSentenceIndex(String contentID, int track, int sentence) {
        if (!isReady(contentID))
            return false;

        String strSQL = "SELECT " + KEY_ID + " FROM " + SENTENCE_TABLE_NAME
                + " WHERE " + BOOK_ID_COLUMN + " = ? AND " + TRACK_INDEX_COLUMN + " = ?";
        // A failed lookup gives -1 and leads to an insert of a new pair row.
        long rowID = queryFirstLong(strSQL, new String[] { contentID, String.valueOf(track) }, -1L);

        ContentValues data = new ContentValues();
        data.put(SENTENCE_INDEX_COLUMN, sentence);
        if (rowID < 0L) {
            data.put(BOOK_ID_COLUMN, contentID);
            data.put(TRACK_INDEX_COLUMN, track);
            return mDatabase.insert(SENTENCE_TABLE_NAME, null, data) > 0L;
        }

        // update returns the number of changed rows, so 0 means nothing was saved.
        return mDatabase.update(SENTENCE_TABLE_NAME, data, KEY_ID + " = ?",
                new String[] { String.valueOf(rowID) }) > 0;
    }
}
