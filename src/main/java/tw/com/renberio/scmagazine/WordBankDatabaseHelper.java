/*
 * Opens one SQLite database file per magazine id, using the id as the file name, and creates the
 * words table from WordBankDAO's schema.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WordBankDatabaseHelper extends SQLiteOpenHelper {
    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase;

    public WordBankDatabaseHelper(Context context, String magazineId) {
        super(context, magazineId, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WordBankDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every saved word before it is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS "+WordBankDAO.TABLE_NAME);
        onCreate(db);
    }

} // class WordBankDatabaseHelper {...}
