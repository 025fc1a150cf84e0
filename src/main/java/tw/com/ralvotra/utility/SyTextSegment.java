/*
 * One tappable range of character offsets, end exclusive, tagged with its sentence index and flag.
 */
package tw.com.ralvotra.utility;

public class SyTextSegment {
    public int startIndex;
    public int endIndex;
    public int sentenceIndex;
    public boolean isNosText;
    public SyTextSegment( int sntIndex, int start, int end, boolean isNosText ) {
        startIndex = start;
        endIndex = end;
        sentenceIndex = sntIndex;
        this.isNosText = isNosText;
    }
}
