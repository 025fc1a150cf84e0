/*
 * Keeps the user's storage choice as an int in private SharedPreferences and turns it into a
 * directory path. An index of 0, which is also the default when nothing is saved, uses
 * FileUtility's external storage path. Any larger index uses the second app-specific external
 * files directory when one exists and is mounted. Otherwise it falls back to the same FileUtility
 * path, so a path is returned in every case.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

import tw.com.ralvotra.utility.FileUtility;

public class StorageHelper {

    static public String STORAGE_OPTIONS="StorageOptions";
    static public String STORAGE_OPTION_KEY="StorageOptionKey";
    static public String getAppStoragePath(Context ctx) {
        String storagePath;
        int optionIdx = getAppStorageIndex(ctx);
        // Any positive index means secondary storage; the value itself is not checked beyond that.
        if (optionIdx>0) {
            // Entry 0 is primary storage and later entries are removable volumes; an entry can be
            // null when its volume is unavailable, hence the null check.
            File[] fileList = ContextCompat.getExternalFilesDirs(ctx, null);
            if (fileList.length>1) {
                File file = fileList[1];
                if (file != null && "mounted".equals(Environment.getExternalStorageState(file))) {
                    storagePath = fileList[1].getAbsolutePath();
                } else {
                    // 第二儲存裝置不可用
                    storagePath = FileUtility.getExternalStoragePath(ctx);
                }
            }
            else {
                // 沒有第二儲存裝置
                storagePath = FileUtility.getExternalStoragePath(ctx);
            }
        }
        else {
            storagePath = FileUtility.getExternalStoragePath(ctx);
        }
        return storagePath;
    }

    static public boolean isSecondaryStorageAvailable(Context ctx) {
        File[] fileList = ContextCompat.getExternalFilesDirs(ctx, null);
        boolean available=false;
        if (fileList.length > 1) {
            File file = fileList[1];
            // Uses the same rule as getAppStoragePath: a second entry that is non-null and reports
            // "mounted".
            if (file != null && "mounted".equals(Environment.getStorageState(file))) {
                available=true;
            }
        }
        return available;
    }

    static public int getAppStorageIndex(Context ctx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);
        return sharedPref.getInt(STORAGE_OPTION_KEY, 0);
    }

    static public void setAppStorageIndex(Context ctx, int idx) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(STORAGE_OPTIONS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(STORAGE_OPTION_KEY, idx);
        // commit writes synchronously, so the new index is stored before this method returns.
        editor.commit();
    }

}
