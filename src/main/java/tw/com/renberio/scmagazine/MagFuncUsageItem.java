/*
 * Holds one FuncUsage row as read by getArrayOfUsageItems, with both times kept as their stored
 * text.
 */
package tw.com.renberio.scmagazine;

public class MagFuncUsageItem {
    long rowID;
    String bookID;
    int magLesson;
    int magMode;
    int magOrderType;
    String beginTimeText;
    String entryTimeText;
    int readingSeconds;
    int playingSeconds;
}
