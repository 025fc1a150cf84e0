package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the database file that holds the MagAccess table.
 */
public class MagAccessDBHelper extends SQLiteOpenHelper {

    public MagAccessDBHelper(Context context, String databaseName) {
        super(context, databaseName, null, VERSION);
    }

    // called only when the database is created for the first time
    // Creation of data base tables happen here
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MagAccessDAO.CREATE_ACCESS_TABLE); // Create access data table
    }

    // called when a newer version of your scheme is available
    // TODO Alter your list of data tables with the changes
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so all access history stored on the
        // device is lost.
        db.execSQL("DROP TABLE IF EXISTS " + MagAccessDAO.ACCESS_TABLE_NAME);
        onCreate(db);
    }

    private static SQLiteDatabase myDataBase;
    /**
     * Raising this value makes onUpgrade run on existing installs, which wipes the table.
     */
    public static final int VERSION = 1; //important to change every time you change your database structure
}
