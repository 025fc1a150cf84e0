/*
 * Opens or creates the SQLite database at the given path and builds both tables from the SQL
 * strings in ReadingBookmarkDAO. When VERSION is raised, onUpgrade drops both tables and recreates
 * them, which discards every stored bookmark and sentence text.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReadingBookmarkDatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase;


    public ReadingBookmarkDatabaseHelper(Context context, String dbPath) {
        // context, database name, cursorfactory, version
        super(context, dbPath, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingBookmarkDAO.CREATE_BOOKMARK_INDEX_TABLE);
        db.execSQL(ReadingBookmarkDAO.CREATE_BOOKMARK_TEXT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ReadingBookmarkDAO.BOOKMARK_INDEX_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ReadingBookmarkDAO.BOOKMARK_TEXT_TABLE_NAME);
        onCreate(db);
    }

}
