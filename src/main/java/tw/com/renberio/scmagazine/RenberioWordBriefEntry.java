/*
 * Holds a word with two explanation strings and an int test mode.
 */
package tw.com.renberio.scmagazine;

public class RenberioWordBriefEntry {
    String entryWord;
    String fExplain;
    String sExplain;
    int testMode;

}
