/*
 * Keeps reading progress in a SQLite table, pdfprogress, where each row pairs a required book id
 * with a track index and a playback time.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PdfProgressDatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase;

    public PdfProgressDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pdfprogress (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "bookid TEXT NOT NULL, " +
                "trackindex INTEGER, " +
                "playbacktime INTEGER" +
                " ) ");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with every saved row and rebuilds it empty through
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS pdfprogress");
        onCreate(db);
    }
}
