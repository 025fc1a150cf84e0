/*
 * Keeps one note text per pair of book ID and track index in an SQLite table opened through
 * ReadingNoteDatabaseHelper. getSharedInstance returns the most recently constructed instance.
 * open must be called before reads, writes or deletes, or they return -1, null or false.
 * updateNote looks up the pair's row ID and updates that row, or inserts one when none exists, and
 * removeNote deletes by the same pair.
 */
package tw.com.renberio.scmagazine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

/**
 * Shared DAO class for sqlite table notes
 *
 *      _id : row id
 *      bookid : book ID
 *      trackindex : which file
 *      notetext : note text of the track
 */


public class ReadingNoteDAO {
    public static final String TABLE_NAME 			= "notes";
    public static final String KEY_ID 				= BaseColumns._ID;
    public static final String BOOK_ID_COLUMN       = "bookid";
    public static final String TRACK_INDEX_COLUMN	= "trackindex";
    public static final String NOTE_TEXT_COLUMN	    = "notetext";
    /**
     * Nothing enforces one row per book and track; that holds only while notes are written through
     * updateNote, which looks the row up before inserting.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BOOK_ID_COLUMN + " TEXT NOT NULL, " +
                    TRACK_INDEX_COLUMN + " INTEGER, " +
                    NOTE_TEXT_COLUMN + " TEXT " +
                    ") ";

    private ReadingNoteDatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDatabase = null;

    /**
     * Replaced on every constructor call, so the newest DAO wins; null before any is built.
     */
    private static ReadingNoteDAO _sharedInstance = null;
    public static ReadingNoteDAO getSharedInstance() {
        return _sharedInstance;
    }

    public ReadingNoteDAO(final Context aContext, final String aDBName) {
        mDbHelper = new ReadingNoteDatabaseHelper(aContext, aDBName);
        _sharedInstance = this;
    }

    /**
     * Returns early when already open; the first getWritableDatabase on a new file runs the
     * helper's onCreate, which builds the table.
     */
    public void open() {
        if(mDatabase != null && mDatabase.isOpen()) {
            return;
        }
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Clears both the helper and the database, after which reads, writes and deletes return their
     * failure values.
     */
    public void close() {
        if(mDbHelper != null) {
            mDbHelper.close();

            mDbHelper = null;
            mDatabase = null;
        }
    }

    private long getNoteRowID(final String aBookID, final int aTrackIndex) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return -1;
        }

        final String[] args = {aBookID};
        // Only the book ID is bound as a parameter; the track index is formatted into the SQL with
        // Locale.US so its digits stay ASCII.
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
                // Takes the first matching row; -1 stands for no row, no open database, an empty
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

    public String getNoteText(final String aBookID, final int aTrackIndex) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return null;
        }

        final String[] args = {aBookID};
        final String whereClause = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ? AND %s = %d",
                NOTE_TEXT_COLUMN,
                TABLE_NAME,
                BOOK_ID_COLUMN,
                TRACK_INDEX_COLUMN,
                aTrackIndex);

        String ret = null;
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(whereClause, args);
            if (cursor.moveToFirst()) {
                // null is returned for a missing row, an error or a stored NULL alike.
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

    public boolean updateNote(final String aBookID, final int aTrackIndex, final String aNoteText) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return false;
        }

        // For example, saving a note for track 2 twice inserts a row the first time and rewrites
        // that row's text the second time.
        final long rowID = getNoteRowID(aBookID, aTrackIndex);
        if(rowID < 0) {
            return insertNote(aBookID, aTrackIndex, aNoteText) > 0;
        }

        final String whereClause = KEY_ID + "=" + rowID;
        ContentValues initialValues = new ContentValues();
        initialValues.put(NOTE_TEXT_COLUMN, aNoteText);

        // true only when a row changed; a null note is stored as NULL on this path, while
        // insertNote stores an empty string instead.
        if(mDatabase.update(TABLE_NAME, initialValues, whereClause, null) > 0) {
            return true;
        }
        return false;
    }

    public boolean removeNote(final String aBookID, final int aTrackIndex) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return false;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return false;
        }
        final String[] args = {aBookID};
        // Matches every row for the pair, so any duplicates are removed together; true when at
        // least one row was deleted.
        final String whereClause = String.format(Locale.US, "%s = ? AND %s = %d ",
                BOOK_ID_COLUMN,
                TRACK_INDEX_COLUMN,
                aTrackIndex);

        if(mDatabase.delete(TABLE_NAME, whereClause, args) > 0) {
            return true;
        }

        return false;
    }

    private long insertNote(final String aBookID, final int aTrackIndex, final String aNoteText) {
        if(mDatabase == null || !mDatabase.isOpen()) {
            return -1;
        }
        if(aBookID == null || aBookID.length() == 0) {
            return -1;
        }

        // A null note is stored as an empty string on first insert.
        final String noteText = aNoteText == null ? "" : aNoteText;

        final ContentValues initialValues = new ContentValues();
        initialValues.put(BOOK_ID_COLUMN, aBookID);
        initialValues.put(TRACK_INDEX_COLUMN, aTrackIndex);
        initialValues.put(NOTE_TEXT_COLUMN, noteText);

        // Returns the new row ID, or -1 when SQLite reports an error, which updateNote turns into
        // false.
        return mDatabase.insert(TABLE_NAME, null, initialValues);
    }

}
