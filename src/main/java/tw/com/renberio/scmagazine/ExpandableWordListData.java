/*
 * Sorts word entries into 26 sections by the first a–z letter of the trimmed, lowercased word and
 * hands them out as a map keyed "A" to "Z" for the word list adapter.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 依單字的第一個英文字母將單字分成A到Z的section
 */
public class ExpandableWordListData {
    private ArrayList<ArrayList<MyWordEntry>> mArrayOfWordList = new ArrayList<>();

    public ExpandableWordListData(ArrayList<MyWordEntry> mWordEntryList) {
        for (int i = 0; i < 26; i++) { mArrayOfWordList.add(i, new ArrayList<MyWordEntry>()); }
        if ((mWordEntryList == null) || (mWordEntryList.size() == 0)) return;

        for (MyWordEntry vocabulary : mWordEntryList) {
            if ((vocabulary.vocabulary == null) || (vocabulary.vocabulary.length() == 0)) continue;
            String str = vocabulary.vocabulary.trim().toLowerCase();
            if (str.length() == 0) continue;

            // Leading non-letters are skipped: "  3d Printer" becomes "3d printer", '3' falls
            // outside 0–25 and 'd' gives 3, so the word goes to section D; a word with no a–z
            // letter is dropped.
            int idx = -1;
            for (int i = 0; i < str.length(); i++) {
                idx = str.charAt(i) - 'a';
                if ((idx >= 0) && (idx < 26)) break;
            }
            if ((idx >= 0) && (idx < 26)) mArrayOfWordList.get(idx).add(vocabulary);
        }
    }

    /**
     * Only non-empty sections get a key, and a HashMap keeps no order, so the caller must build
     * its own title list to order the groups.
     */
    public HashMap<String, List<MyWordEntry>> getData() {
        if (mArrayOfWordList == null) return null;
        HashMap<String, List<MyWordEntry>> expandableListWordDetail = new HashMap<>();
        for (int i = 0; i < mArrayOfWordList.size(); i++) {
            ArrayList<MyWordEntry> sectionOfWords = mArrayOfWordList.get(i);
            if (sectionOfWords.size() <= 0) continue;
            String alphabet = String.format("%c", 'A' + i);
            expandableListWordDetail.put(alphabet, sectionOfWords);
        }
        return expandableListWordDetail;
    }
}
