package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the database file that holds the FuncUsage table.
 */
public class MagFuncUsageDBHelper extends SQLiteOpenHelper {

    public MagFuncUsageDBHelper(Context context, String databaseName) {
        super(context, databaseName, null, VERSION);
    }

    // called only when the database is created for the first time
    // Creation of data base tables happen here
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MagFuncUsageDAO.CREATE_USAGE_TABLE); // Create usage data table
    }

    // called when a newer version of your scheme is available
    // TODO Alter your list of data tables with the changes
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so every stored usage record that
        // has not yet been read out is lost.
        db.execSQL("DROP TABLE IF EXISTS " + MagFuncUsageDAO.FUNC_USAGE_TABLE_NAME);
        onCreate(db);
    }

    private static SQLiteDatabase myDataBase;
    /**
     * Raising this value wipes the usage table on existing installs.
     */
    public static final int VERSION = 1; //important to change every time you change your database structure
}
