/*
 * Plain holder with package-private fields and no methods; values start at Java defaults.
 */
package tw.com.renberio.scmagazine;

public class MyBookmarkEntry {
    String bookID;
    int    trackIndex;
    String bookmarks;
}
