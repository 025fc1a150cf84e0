/*
 * Gives access to a read-only SQLite word dictionary that ships in the app assets. The constructor
 * records the app data directory and stores itself as the shared instance. createDataBase copies
 * the asset file into that directory when no openable copy exists yet, and openDataBase then opens
 * the file read-only into mDatabase. Every query method returns null, 0 or false while mDatabase
 * is null, so the intended order is constructor, createDataBase, openDataBase, queries, close.
 * Lookups match the lower-cased word against LOWER(Entry) in Wordlist, and getSExplainOfWord falls
 * back to the Form table to map a derived word to its original.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class RenberioWordDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set by each constructor call, so the most recently constructed helper wins; null until one
     * is constructed.
     */
    private static RenberioWordDatabaseHelper sharedInstance;
    public static RenberioWordDatabaseHelper getSharedInstance() { return sharedInstance; }

    private static String FORM_TABLE_NAME = "Form";
    /**
     * Only the count queries use this name; the other queries spell Wordlist out in their SQL, so
     * renaming the table means editing both.
     */
    private static String WORD_TABLE_NAME = "Wordlist";
    private static String DB_NAME = "RenberioWord.sqlite";
    /**
     * Static and set by every constructor; each path is built as DB_PATH + DB_NAME.
     */
    private static String DB_PATH;
    private final Context mContext;
    /**
     * Set only by openDataBase; this is the handle that all the query methods use.
     */
    private SQLiteDatabase mDatabase;

    public RenberioWordDatabaseHelper(Context context) {
        // Version 1 with empty onCreate and onUpgrade, so the helper never builds a schema; all
        // content comes from the copied asset.
        super(context, DB_NAME, null, 1);
        mContext = context;
        DB_PATH = context.getApplicationInfo().dataDir + "/";
        sharedInstance = this;
    }

    /**
     * Copies the bundled database to system folder unless a usable copy is already there.
     * @return boolean
     * @throws IOException
     */
    public boolean createDataBase() throws IOException {
        // An existing openable copy is kept as is, so a newer asset file is not copied over it.
        boolean dbExist = checkDataBase();
        if(dbExist)
        {
            return true;
        }
        else
        {
            //create db to system folder
            getReadableDatabase();

            // An IOException thrown during the copy is rethrown as a new IOException with a fixed
            // message.
            try
            {
                // False means the asset could not be opened or the output file could not be
                // created; those cases return false rather than throwing.
                boolean copyResult = copyDataBase();

                return copyResult;

            } catch (IOException e) {
                throw new IOException("Error occurs when copying database to system folder");
            }
        }
    }

    /**
     * Checks database is in system folder and can be opened.
     * @return boolean
     */
    private boolean checkDataBase()
    {
        SQLiteDatabase checkDB = null;

        String checkDBPath = DB_PATH + DB_NAME;

        // Returns false without trying to open the file when FileUtility reports it absent.
        if(!FileUtility.isFileExist(checkDBPath))
            return false;

        try
        {
            // A SQLiteException, such as one from an unreadable file, is swallowed and leaves
            // checkDB null, so the method returns false and createDataBase copies the asset again.
            checkDB = SQLiteDatabase.openDatabase(checkDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e)
        {

        }

        if(checkDB != null)
        {
            // The handle only proves that the file opens, so it is closed at once.
            checkDB.close();
        }
        return checkDB != null ? true : false;
    }

    /**
     * Copies database from assets folder to system folder.
     * @return boolean
     * @throws IOException
     */
    private boolean copyDataBase() throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = mContext.getAssets().open(DB_NAME);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String outputFileName = DB_PATH + DB_NAME;

        try {
            outputStream = new FileOutputStream(outputFileName);
        } catch (FileNotFoundException e) {

            e.printStackTrace();

            if (inputStream != null) {
                inputStream.close();
            }

            return false;
        } catch (SecurityException e) {
            e.printStackTrace();

            if (inputStream != null) {
                inputStream.close();
            }

            return false;
        }

        // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as 1024,
        // 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int length;

        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        outputStream.flush();
        outputStream.close();

        inputStream.close();

        return true;
    }

    /**
     * Returns null without throwing when the file is absent; otherwise a SQLiteException from
     * opening passes to the caller.
     */
    public SQLiteDatabase openDataBase() throws SQLException  {
        String openDBPath = DB_PATH + DB_NAME;
        if (!FileUtility.isFileExist(openDBPath))
            return null;

        mDatabase =
                SQLiteDatabase.openDatabase(openDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                        SQLiteDatabase.OPEN_READONLY);
        return mDatabase;
    }

    public boolean isDataBaseOpened() {
        return mDatabase != null && mDatabase.isOpen();
    }

    public SQLiteDatabase getDataBase() {
        return mDatabase;
    }

    @Override
    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)  {}

    /**
     * The word must be non-null, because it is lower-cased before the try block. When several
     * entries differ only in case, ORDER BY Entry picks the first in binary order, so "Polish"
     * comes before "polish". Any query error is printed and null is returned.
     */
    public RenberioWordBriefEntry getBriefDataOfWord(String word) {
        if (mDatabase == null)
            return null;

        Cursor existCursor = null;
        String[] selection = new String[] {
                word.toLowerCase()
        };

        ////////////////////////////////////
        // check word in Wordlist
        RenberioWordBriefEntry existEntry = null;
        try {
            existCursor = mDatabase.rawQuery("SELECT Entry, [Explain], SExplain, TestMode FROM Wordlist " +
                     "WHERE LOWER(Entry) = ? ORDER BY Entry", selection);
            if (existCursor.moveToFirst()) {
                existEntry = new RenberioWordBriefEntry();
                existEntry.entryWord = existCursor.getString(0);
                existEntry.fExplain = existCursor.getString(1);
                existEntry.sExplain = existCursor.getString(2);
                existEntry.testMode = existCursor.getInt(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (existCursor != null)
                existCursor.close();
        }

        return existEntry;
    }

    /**
     * Looks the word up directly first; only on a miss does it consult Form. For example, if Form
     * maps "went" to "go", then "went" returns the SExplain of "go".
     */
    public String getSExplainOfWord(String word) {
        if (mDatabase == null)
            return null;

        Cursor existCursor = null;
        String[] selection = new String[]{
                word.toLowerCase()
        };

        ////////////////////////////////////
        // check word in Wordlist
        String sExplain = null;
        try {
            existCursor = mDatabase.rawQuery("SELECT SExplain FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry",
                    selection);
            if (existCursor.moveToFirst())
                sExplain = existCursor.getString(0);

            ////////////////////////////////////
            // check in Form table
            else {
                // Each earlier cursor is closed before it is replaced. The last cursor
                // is closed in finally.
                existCursor.close();
                // Only the first matching Form row is used.
                existCursor = mDatabase.rawQuery("SELECT Derivative, Original FROM Form " +
                                "WHERE LOWER(Derivative) = ? ORDER BY Derivative",
                        selection);
                if (existCursor.moveToFirst()) {
                    // Get first entry and then query original word.
                    String origWord = existCursor.getString(1);

                    // When the original word is null or empty, the method returns null.
                    if (origWord != null && origWord.length() > 0) {
                        // The original word is lower-cased, because the query compares it
                        // against LOWER(Entry).
                        selection = new String[]{
                                origWord.toLowerCase()
                        };

                        existCursor.close();
                        existCursor = mDatabase.rawQuery("SELECT SExplain FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry",
                                selection);
                        if (existCursor.moveToFirst()) {
                            sExplain = existCursor.getString(0);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (existCursor != null)
                existCursor.close();
        }

        return sExplain;
    }

    /**
     * Joins the entry, "\r\nKK [..]", "\r\nIPA [..]" and a blank line plus the explanation,
     * skipping empty parts; entry "go" with KK "go", no IPA and explanation "to move" gives
     * "go\r\nKK [go]\r\n\r\nto move".
     */
    public String getCompleteExplainOfWord(String word) {
        if (mDatabase == null)
            return null;

        Cursor dataCursor = null;

        String completeExplain = null;
        // The word is lower-cased like the others, so matching ignores case.
        String[] selection = new String[] { word.toLowerCase() } ;

        try {
            dataCursor = mDatabase.rawQuery(
                    "SELECT Entry, KK, [Explain], IPA, GEPT, CEEC, TOEIC, WF FROM Wordlist " +
                            "WHERE LOWER(Entry) = ? ORDER BY Entry",
                    selection);
            if (dataCursor.moveToFirst()) {
                String entry; String kk; String explain; String ipa;
                int gept; int ceec; int toeic; int wf;

                entry = dataCursor.getString(0);
                kk = dataCursor.getString(1);
                explain = dataCursor.getString(2);
                ipa = dataCursor.getString(3);

                gept = dataCursor.getInt(4);
                ceec = dataCursor.getInt(5);
                toeic = dataCursor.getInt(6);
                wf = dataCursor.getInt(7);

                completeExplain = entry;

                if (kk != null && kk.length() > 0)
                    completeExplain += String.format("\r\nKK [%s]", kk);

                if (ipa != null && ipa.length() > 0)
                    completeExplain += String.format("\r\nIPA [%s]", ipa);

                if (explain != null && explain.length() > 0)
                    completeExplain += String.format("\r\n\r\n%s", explain);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataCursor != null)
                dataCursor.close();
        }

        return completeExplain;
    }

    /**
     * Returns a holder with the three level columns of the first matching row, or null when there
     * is no match or the query fails.
     */
    public RenberioWordLevelEntry getWordLevelEntry(String word) {
        if (mDatabase == null)
            return null;

        Cursor existCursor = null;
        String[] selection = new String[]{
                word.toLowerCase()
        };

        ////////////////////////////////////
        // check word in Wordlist
        RenberioWordLevelEntry levelEntry = null;
        try {
            existCursor = mDatabase.rawQuery("SELECT GEPT, CEEC, TOEIC FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry",
                    selection);
            if (existCursor.moveToFirst()) {
                levelEntry = new RenberioWordLevelEntry();
                levelEntry.gept = existCursor.getInt(0);
                levelEntry.ceec = existCursor.getInt(1);
                levelEntry.toeic = existCursor.getInt(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (existCursor != null)
                existCursor.close();
        }

        return levelEntry;
    }

    /**
     * Formats level with Locale.US so the digits in the SQL are always ASCII. A return of 0 can
     * mean no rows, no open database, or a failed query.
     */
    public int getNumberOfGeptWords(int level) {
        if (mDatabase == null)
            return 0;

        int count = 0;
        String querySql = String.format(Locale.US,
                "SELECT COUNT(*) FROM %s WHERE GEPT = %d",
                WORD_TABLE_NAME, level);

        Cursor countCursor = null;
        try {
            countCursor = mDatabase.rawQuery(querySql, null);
            // On a fresh cursor, moveToNext lands on the single COUNT row, just as moveToFirst
            // would.
            if (countCursor.moveToNext())
                count = countCursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (countCursor != null)
                countCursor.close();
        }

        return count;
    }

    /**
     * Same counting as the GEPT method, but on the CEEC column.
     */
    public int getNumberOfCeecWords(int level) {
        if (mDatabase == null)
            return 0;

        int count = 0;
        String querySql = String.format(Locale.US,
                "SELECT COUNT(*) FROM %s WHERE CEEC = %d",
                WORD_TABLE_NAME, level);

        Cursor countCursor = null;
        try {
            countCursor = mDatabase.rawQuery(querySql, null);
            if (countCursor.moveToNext())
                count = countCursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (countCursor != null)
                countCursor.close();
        }

        return count;
    }

    /**
     * Takes no level and counts every row with a nonzero TOEIC; rows where TOEIC is NULL are not
     * counted, because NULL <> 0 is not true in SQL.
     */
    public int getNumberOfToeicWords() {
        if (mDatabase == null)
            return 0;

        int count = 0;
        String querySql = String.format("SELECT COUNT(*) FROM %s WHERE TOEIC <> 0", WORD_TABLE_NAME);

        Cursor countCursor = null;
        try {
            countCursor = mDatabase.rawQuery(querySql, null);
            if (countCursor.moveToNext())
                count = countCursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (countCursor != null)
                countCursor.close();
        }

        return count;
    }

    /**
     * True when at least one row has this GEPT level and a case-insensitive Entry match; no
     * ordering is needed because only existence matters.
     */
    public boolean isGeptWordOfLevel(String word, int level) {
        if (mDatabase == null)
            return false;

        Cursor existCursor = null;
        String[] selection = new String[]{
                word.toLowerCase()
        };

        String querySql = String.format(Locale.US,
                "SELECT Entry FROM Wordlist WHERE GEPT = %d AND LOWER(Entry) = ? ", level);

        boolean isGeptWord;
        try {
            existCursor = mDatabase.rawQuery(querySql, selection);
            isGeptWord = existCursor.moveToFirst() ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            isGeptWord = false;
        } finally {
            if (existCursor != null)
                existCursor.close();
        }

        return isGeptWord;
    }

    /**
     * Same existence test as isGeptWordOfLevel, but on the CEEC column.
     */
    public boolean isCeecWordOfLevel(String word, int level) {
        if (mDatabase == null)
            return false;

        Cursor existCursor = null;
        String[] selection = new String[]{
                word.toLowerCase()
        };

        String querySql = String.format(Locale.US,
                "SELECT Entry FROM Wordlist WHERE CEEC = %d AND LOWER(Entry) = ? ", level);

        boolean isWord;
        try {
            existCursor = mDatabase.rawQuery(querySql, selection);
            isWord = existCursor.moveToFirst() ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            isWord = false;
        } finally {
            if (existCursor != null)
                existCursor.close();
        }

        return isWord;
    }
}
