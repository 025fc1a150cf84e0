/*
 * Holds one sentence's original and translated text, timing, chapter index and two vocabulary
 * lists.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

public class SentenceInfo {
    String orgText;	// 原文
    String trlText;	// 翻譯內容
    float sentenceBeginTime;
    float sentenceEndTime;
    int chapterIndex;

    ArrayList<VocTextInfo> arrayOfVocs;
    ArrayList<VocTextInfo> arrayOfVo2s;

}
