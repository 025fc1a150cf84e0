/*
 * Serializable pair of a sentence index and an integer tag for one bookmark.
 */
package tw.com.renberio.scmagazine;

import java.io.Serializable;

public class ReadingBookmarkInfo implements Serializable {

    private static final long serialVersionUID = 20180124L;
    
    public int tag;
    public int sentenceIndex;

}
