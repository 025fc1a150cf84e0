/*
 * Opens the SQLite file at the given path for MagListDAO and creates the magazine list table on
 * first use. On a version change onUpgrade drops the table and recreates it, so stored rows are
 * lost.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagListDatabaseHelper extends SQLiteOpenHelper {
    public static final int VERSION = 1;

    private static SQLiteDatabase myDataBase = null;

    public MagListDatabaseHelper(Context context, String dbPath) {
        super(context, dbPath, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MagListDAO.CREATE_MAG_LIST_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + MagListDAO.MAG_LIST_TABLE_NAME);
        onCreate(db);
    }
}
