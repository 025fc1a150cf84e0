/*
 * Carries one MagAccess row's fields between MagAccessDAO and its callers.
 */
package tw.com.renberio.scmagazine;

public class MagAccessItem {
    long rowID;
    String bookID;
    String downloadedTime;
    int openCount;
    String latestOpenTime;
    int updateFlag;
}
