/*
 * Holds a vocabulary word with its book ID and explanation, plus the group and child positions
 * passed to the constructor.
 */
package tw.com.renberio.scmagazine;

public class SpeakVoc {
    String vocabulary;
    String vocBookID;
    String vocExplanation;
    int groupPos;
    int childPos;
    SpeakVoc(String voc, String bookID, String explanation, int groupIndex, int childIndex) {
        vocabulary=voc;
        vocBookID=bookID;
        vocExplanation=explanation;
        groupPos=groupIndex;
        childPos=childIndex;
    }
}
