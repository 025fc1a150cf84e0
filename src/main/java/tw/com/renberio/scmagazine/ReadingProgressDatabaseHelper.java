/*
 * Creates and upgrades the SQLite file whose name the caller passes for ReadingProgressDAO:
 * onCreate runs the DAO's two CREATE TABLE statements, and onUpgrade drops both tables and runs
 * onCreate again.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReadingProgressDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper; a file made with a lower value goes through onUpgrade when
     * opened.
     */
    public static final int VERSION = 1;

    public ReadingProgressDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ReadingProgressDAO.CREATE_LATEST_TRACK_TABLE);
        db.execSQL(ReadingProgressDAO.CREATE_SENTENCE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the tables, so all saved reading progress is lost whenever VERSION goes
        // up.
        db.execSQL("DROP TABLE IF EXISTS " + ReadingProgressDAO.LATEST_TRACK_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ReadingProgressDAO.SENTENCE_TABLE_NAME);
        onCreate(db);
    }
}
