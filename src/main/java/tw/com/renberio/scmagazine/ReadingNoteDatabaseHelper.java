/*
 * Opens the named SQLite file and creates the notes table from ReadingNoteDAO's schema when the
 * file is first created.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database setup and open
 */
public class ReadingNoteDatabaseHelper extends SQLiteOpenHelper {
    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase;

    public ReadingNoteDatabaseHelper(Context aContext, final String aDBName) {
        super(aContext, aDBName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            db.execSQL(ReadingNoteDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all notes and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + ReadingNoteDAO.TABLE_NAME);
        onCreate(db);
    }

}
