/*
 * Creates both tables from the DAO's SQL the first time the database is opened. When VERSION
 * increases, onUpgrade drops both tables and recreates them, which discards every stored purchase
 * and SKU mapping.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchasedDatabaseHelper extends SQLiteOpenHelper {
    public static final int VERSION = 1;
    private static SQLiteDatabase myDataBase;

    public PurchasedDatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PurchasedDAO.CREATE_PURCHASED_TABLE);
        db.execSQL(PurchasedDAO.CREATE_BOOKID2SKU_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sqlDrop = "DROP TABLE IF EXISTS " + PurchasedDAO.PURCHASED_TABLE_NAME;
        db.execSQL(sqlDrop);
        sqlDrop = "DROP TABLE IF EXISTS " + PurchasedDAO.BOOKID2SKU_TABLE_NAME;
        db.execSQL(sqlDrop);
        onCreate(db);
    }
}
