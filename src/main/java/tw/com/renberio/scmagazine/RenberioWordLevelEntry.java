/*
 * Holder that getWordLevelEntry fills with a word's three level columns.
 */
package tw.com.renberio.scmagazine;

public class RenberioWordLevelEntry {
    int gept;
    int ceec;
    int toeic;
}
