/*
 * Collects stateless static helpers for an Android app: blocking OK dialogs, package and installer
 * lookups, local time stamps, a connectivity check, asset loading, regex-based stripping of
 * marked-up text, reading the wlan0 hardware address, and splitting a sentence into English words
 * and digit groups. The methods share no state, and the one public static flag is not read in this
 * class. Lookups that hit an exception print its stack trace and fall back to null, 0 or an empty
 * string instead of throwing.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GlobalHelper {
    public static boolean MAG_ACCESS_DATA_ENABLED = true;
    
    /**
     * id is a string resource id; setCancelable(false) keeps back presses and outside touches from
     * closing the dialog, so only the OK button, whose listener dismisses it, closes it.
     */
    public static void showMessage(Context context, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(id);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        } );
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Same dialog as showMessage, but with literal message text instead of a resource id.
     */
    public static void showMessageString(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        } );
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Same as the two-argument version, except the button label is the given text rather than the
     * R.string.ok resource.
     */
    public static void showMessageString(Context context, String message, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(buttonText, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        } );
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Reads the versionName of this app's own package; null is returned when the package lookup
     * throws NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns 0 as the fallback when the package lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * A null context gives null instead of a NullPointerException; the installer name comes from
     * the platform package manager for this app's own package.
     */
    public static String getAppInstallerPackageName(Context context)
    {
        if (null == context)
            return null;

        PackageManager manager = context.getPackageManager();
        String installer = manager.getInstallerPackageName(context.getPackageName());
        return installer;
    }
    
    public static String getAppPackageName(Context context)
    {
        if (null == context)
            return null;
        
        return context.getPackageName();
    }
    
    /**
     * Performs the same lookup as getAppInstallerPackageName, with the same null-context guard.
     */
    public static String getApkInstaller(Context context) {
        if (null == context)
            return null;
        
        PackageManager pm = context.getPackageManager();
        return pm.getInstallerPackageName(context.getPackageName());
        
    }
    

    /**
     * Calendar months are 0-based, hence the +1; the result is an 8-digit zero-padded
     * year-month-day string in the device's default time zone.
     */
    public static String getNowDate() {
        Calendar c = Calendar.getInstance();
        
        // concatenate the date string
        String date = String.format(Locale.getDefault(), "%04d%02d%02d", 
                c.get(Calendar.YEAR), 
                c.get(Calendar.MONTH) + 1, 
                c.get(Calendar.DAY_OF_MONTH));
        
        return date;
    }
    
    /**
     * Gives 14 zero-padded digits, year down to second with a 24-hour hour field, so two such
     * strings sort lexically in time order.
     */
    public static String getNowDateTime() {
        Calendar c = Calendar.getInstance();
        
        // concatenate the date string
        String date = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d", 
                c.get(Calendar.YEAR), 
                c.get(Calendar.MONTH) + 1, 
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
        
        return date;
    }

    
    /**
     * Reports available only when there is an active network and it says it is connected; a null
     * context also gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (null == context)
            return false;
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected())
            return false;

        return true;
    }


    /**
     * Reads the whole asset as UTF-8; readLine drops line terminators, so lines are joined with
     * nothing between them. Any IOException, including a missing asset, gives null.
     */
    public static String loadAssetFile(Context context, String filename) {
        StringBuilder buf = new StringBuilder();
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null)
                buf.append(str);
            in.close();

            return buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Removes every <...> tag but keeps the text between tags: "a <b>c</b>" becomes "a c".
     */
    public static String stripBracketContent(String token) {
        if (token == null)
            return null;
        return token.replaceAll("<([^>]+)>", "");
    }
    
    /**
     * Replaces each phonetic element, its inner text included, with one space; the pattern matches
     * only when that inner text contains no '<'.
     */
    public static String stripPhoneticContent(String content) {
        if (content == null)
            return null;

        return content.replaceAll("<phonetic>([^<]*)</phonetic>", " ");
    }
    
    /**
     * The reluctant .*? ends each match at the first ')', so "a(b)c(d)" becomes "ac"; the
     * parentheses are deleted along with their content.
     */
    public static String stripBraceContent(String content) {
        if (content == null)
            return null;

        return content.replaceAll("[(](.*?)[)]", "");
    }
    
    /**
     * Unlike stripBraceContent, each [...] span becomes a single space instead of nothing: "a[b]c"
     * becomes "a c".
     */
    public static String stripSquareBracketContent(String content) {
        if (content == null)
            return null;

        return content.replaceAll("[\\[](.*?)[\\]]", " ");
    }
    
    /**
     * Looks only at the interface named wlan0, ignoring case, and formats its address as
     * colon-separated uppercase hex pairs; "" comes back when there is no such interface, no
     * address, or any exception.
     */
    public static String getWifiMacAddress() {
       try {
       List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
          for (NetworkInterface intf : interfaces) {
             if (!intf.getName().equalsIgnoreCase("wlan0"))
                 continue;
    
             byte[] mac = intf.getHardwareAddress();
             if (mac==null)
                 return "";
             
             StringBuilder buf = new StringBuilder();
             for (byte aMac : mac) 
                 buf.append(String.format("%02X:",aMac));  
             // Each byte appends "XX:", so this removes the colon left after the last pair: bytes
             // 0x0A, 0x1B give "0A:1B".
             if (buf.length()>0) 
                 buf.deleteCharAt(buf.length()-1);
             return buf.toString();
          }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return "";
    }
    
    /**
     * Splits sentence into runs of letters and runs of digits; every other character separates
     * tokens and is dropped. With bDiscardOptionalPortion, the placeholder tokens V, Ving, V-ing,
     * N and adj are skipped, and sb, sb's, sth and sth's in any case are expanded. Example with
     * discarding on: "sb V-ing 1,000 adj" gives ["somebody", "1,000"]. Null or empty input gives
     * null; otherwise the list may be empty.
     */
    public static ArrayList<String> extractEnglishWords(String sentence, boolean bDiscardOptionalPortion) {
        if (sentence == null || sentence.length() == 0)
            return null;

        ArrayList<String> wordArray = new ArrayList<String>();

        // bEnd records that a run reached the end of the string, where the scan must stop instead
        // of stepping past it.
        boolean bEnd = false;
        // the character that ends a word or number is skipped as well
        for (int i = 0; i < sentence.length(); i++) {
            char ch = sentence.charAt(i);
            if (isMyAlphabet(ch, false)) {
                int j = i;
                while (isMyAlphabet(ch, false)) {
                    j++;
                    if (j >= sentence.length()) {
                        bEnd = true;
                        break;
                    }

                    ch = sentence.charAt(j);
                }

                String word = sentence.substring(i, j);
                // "V" stops at '-' because dashes are not letters here, so this joins a following
                // "-ing" into one V-ing token.
                if (bDiscardOptionalPortion && word.equals("V") && sentence.startsWith("-ing", j)) {
                    j += 4;
                    word = "V-ing";
                    // Recomputed because the jump past "-ing" may land exactly at the end of the
                    // string.
                    bEnd = j >= sentence.length();
                }
                if (!bDiscardOptionalPortion || (
                    word.compareTo("V") != 0 && 
                    word.compareTo("Ving") != 0 && 
                    word.compareTo("V-ing") != 0 && 
                    word.compareTo("N") != 0 && 
                    word.compareTo("adj") != 0)) {

                    if (bDiscardOptionalPortion && word.compareToIgnoreCase("sb") == 0) 
                        wordArray.add("somebody");
                    else if (bDiscardOptionalPortion && word.compareToIgnoreCase("sb's") == 0) 
                        wordArray.add("somebody's");
                    else if (bDiscardOptionalPortion && word.compareToIgnoreCase("sth") == 0) 
                        wordArray.add("something");
                    else if (bDiscardOptionalPortion && word.compareToIgnoreCase("sth's") == 0) 
                        wordArray.add("something's");
                    else 
                        wordArray.add(word);
                }

                if (bEnd)
                    break;
                
                i = j;
            } else if (isMyDigit(ch)) {
                int j = i;
                // Commas stay inside a digit run, so "1,000" is one token; a comma right after
                // digits is kept too, as in "5, x" giving "5,".
                while (isMyDigit(ch) || ',' == ch) {
                    j++;
                    if (j >= sentence.length()) {
                        bEnd = true;
                        break;
                    }

                    ch = sentence.charAt(j);
                }
                
                wordArray.add(sentence.substring(i, j));
                
                if (bEnd)
                    break;
                
                i = j;
            }
        }

        return wordArray;
}
    
    /**
     * Apostrophe counts as a letter so "sb's" stays one word, and the U+0080 to U+00FF range keeps
     * accented Latin-1 letters inside words. Every call here passes allowDash false, so '-' always
     * separates.
     */
    private static boolean isMyAlphabet(char ch, boolean allowDash) {
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || '\'' == ch || 
                (ch >= '\u0080' && ch < '\u0100')) { 
            return true;
        }
        
        if (allowDash && '-' == ch) 
            return true;
        return false;
    }
    
    private static boolean isMyDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }
}
