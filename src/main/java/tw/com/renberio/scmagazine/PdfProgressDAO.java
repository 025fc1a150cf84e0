/*
 * Keeps a reading position for each book and track in an SQLite table. Each constructor call makes
 * the new object the shared instance. open() must run before any read or write, because every
 * query returns 0, -1 or false while the database is not open. updateLatestPdfPlaybackTime finds
 * the row for the book and track and updates it, or inserts one when none exists.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class PdfProgressDAO {
    public static final String KEY_ID  = "_id";

    public static final String PROGRESS_TABLE_NAME = "pdfprogress";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String TRACK_INDEX_COLUMN = "trackindex";
    public static final String PLAYBACK_TIME_COLUMN = "playbacktime";

    /**
     * No unique constraint covers book and track; one row per pair holds only while writes go
     * through updateLatestPdfPlaybackTime, which updates an existing row instead of adding
     * another.
     */
    public static final String CREATE_PROGRESS_TABLE =
            "CREATE TABLE " + PROGRESS_TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BOOK_ID_COLUMN + " TEXT NOT NULL, "
                    + TRACK_INDEX_COLUMN + " INTEGER, "
                    + PLAYBACK_TIME_COLUMN + " INTEGER "
                    + ") ";

    private PdfProgressDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Last-constructed instance; null until a constructor has run.
     */
    private static PdfProgressDAO _sharedInstance = null;


    public static PdfProgressDAO getSharedInstance() { return _sharedInstance; }

    public PdfProgressDAO(Context context, String dbName) {
        mDbHelper = new PdfProgressDatabaseHelper(context, dbName);

        _sharedInstance = this;
    }

    /**
     * Calling this again while the database is open keeps the existing connection.
     */
    public void open() {
        if (mDatabase != null && mDatabase.isOpen())
            return;

        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        if (mDbHelper != null) {
            // The helper reference is dropped, so a new instance is needed after closing.
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Returns the _id of the first row for the book and track. It returns -1 when the database is
     * closed, the book ID is null or empty, no row matches, or the query throws.
     */
    private long getPdfProgressRowID(String bookId, int trackIndex) {
        if (mDatabase == null || !mDatabase.isOpen())
            return -1L;

        if (bookId == null || bookId.length() == 0)
            return -1L;

        long rowID;
        String[] argument = new String[] { bookId };
        // The book ID is bound as a parameter, and the track index is formatted with Locale.US so
        // %d emits ASCII digits.
        String strSQL = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d", KEY_ID, PROGRESS_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(strSQL, argument);
            if (cursor.moveToFirst()) {
                rowID = cursor.getInt(0);
            } else {
                rowID = -1L;
            }
        } catch (Exception e ) {
            rowID = -1L;
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return rowID;
    }

    /**
     * PDF上次閱讀位置
     */
    public int getLatestPdfPlaybackTime(String bookId, int trackIndex) {
        // Returns 0 for a stored position of 0 and also when no row exists, the database is
        // closed, or the query throws.
        if (mDatabase == null || !mDatabase.isOpen())
            return 0;

        if (bookId == null || bookId.length() == 0)
            return 0;

        int playbackTime;

        String[] argument = new String[] { bookId };
        String strSQL = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d", PLAYBACK_TIME_COLUMN, PROGRESS_TABLE_NAME, BOOK_ID_COLUMN, TRACK_INDEX_COLUMN, trackIndex);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(strSQL, argument);
            if (cursor.moveToFirst()) {
                playbackTime = cursor.getInt(0);
            } else {
                playbackTime = 0;
            }
        } catch (Exception e ) {
            playbackTime = 0;
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return playbackTime;
    }

    /**
     *  PDF上次閱讀位置
     */
    public boolean updateLatestPdfPlaybackTime(String bookId, int trackIndex, int playbackTime) {
        if (mDatabase == null || !mDatabase.isOpen())
            return false;

        if (bookId == null || bookId.length() == 0)
            return false;

        // get record id
        long rowID = getPdfProgressRowID(bookId, trackIndex);
        // insert
        if (rowID < 0L) {
            // insert returns the new row ID, or -1 on failure; AUTOINCREMENT IDs start at 1, so
            // any positive value means success.
            return insertLatestPlaybackTime(bookId, trackIndex, playbackTime) > 0L;
        } else {
            // Only the playback time is written; the book and track already match the row that was
            // found.
            String strWhere = KEY_ID + "=" + rowID;

            ContentValues data = new ContentValues();
            data.put(PLAYBACK_TIME_COLUMN, playbackTime);

            int affectedColumns = mDatabase.update(PROGRESS_TABLE_NAME, data, strWhere, null);
            // Returns false if no row was changed.
            if (affectedColumns > 0)
                return true;
        }

        return false;
    }

    private long insertLatestPlaybackTime(String bookId, int trackIndex, int playbackTime) {
        if (mDatabase == null || !mDatabase.isOpen())
            return -1L;

        if (bookId == null || bookId.length() == 0)
            return -1L;

        // insert new
        ContentValues data = new ContentValues();
        data.put(BOOK_ID_COLUMN, bookId);
        data.put(TRACK_INDEX_COLUMN, trackIndex);
        data.put(PLAYBACK_TIME_COLUMN, playbackTime);
        long currentRow = mDatabase.insert(PROGRESS_TABLE_NAME, null, data);

        return currentRow;
    }
}
