/*
 * Pairs a sentence index with a match type value, both set once by the constructor.
 */
package tw.com.renberio.scmagazine;

public class SearchResultInfo {
    public int sentenceIndex;
    public int matchType;
    public SearchResultInfo(int sentenceIdx, int matchPos) {
        sentenceIndex=sentenceIdx;
        matchType=matchPos;
    }
}
