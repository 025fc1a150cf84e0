/*
 * Opens the SQLite file it is given by name and builds the readingflags table from
 * ReadingFlagsDAO's schema when the file is first created.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database setup and open
 */
public class ReadingFlagsDatabaseHelper extends SQLiteOpenHelper {
    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase;

    public ReadingFlagsDatabaseHelper(Context aContext, final String aDBName) {
        super(aContext, aDBName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            db.execSQL(ReadingFlagsDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all stored flags before recreating it empty.
        db.execSQL("DROP TABLE IF EXISTS " + ReadingFlagsDAO.TABLE_NAME);
        onCreate(db);
    }

}
