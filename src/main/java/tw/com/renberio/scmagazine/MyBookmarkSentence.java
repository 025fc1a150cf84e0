/*
 * Plain holder with package-private fields and no methods; values start at Java defaults.
 */
package tw.com.renberio.scmagazine;

public class MyBookmarkSentence {
    String bookID;
    int    trackIndex;
    int    sentenceIndex;
    int    tag;
    String sentenceText;
}
