package tw.com.ralvotra.renberio;

import java.util.ArrayList;

/**
 * TAG_REC_MDB of Memobook
 * <p>
 * The structure is the typical structure of all contents of Multi-Language
 * Memobook.<P>
 * All of the contents are contained in it.TAG_REC_MDB could be found by their
 * nodIDs.
 * </p>
 * {@link SyMemoBook}
 */
public class SyContent {
	public ArrayList<SyChapter> mChapter  = new ArrayList<SyChapter>();
	// Article
	private ArrayList<SySentence> mArticle = null;
	public SyPostscript mPostscript = new SyPostscript();	
	public SyTime<Integer> mEosTime = new SyTime<Integer>(Integer.valueOf(0));

	/**
	 * The article list is created on the first sentence.
	 */
	public final void addSentence(SySentence st) {
		if (null == mArticle) {
			mArticle = new ArrayList<SySentence>();
		}
		mArticle.add(st);
	}

	/**
	 * Returns -1 when no sentence was added, and leaves an empty list so later calls return 0.
	 */
	public final int getTotalSentence() {
		int total = 0;
		if (null == mArticle) {
			mArticle = new ArrayList<SySentence>();
			total = -1;			
		}
		else {
			total = mArticle.size();
		}		
		return total;
	}
	
	/**
	 * st should be sized from getTotalSentence(). The article is released afterwards, so
	 * getTotalSentence() returns -1 again.
	 */
	public final void getSentenceArr(SySentence[] st) {
		mArticle.toArray(st);
		mArticle.clear();
		mArticle = null;
	}
	
	public final int getEosTime() {
		return mEosTime.getValue();
	}

}
