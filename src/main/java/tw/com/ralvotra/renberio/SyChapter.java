package tw.com.ralvotra.renberio;

/**
 * TAG_REC_MDB_CHAPTER
 * <p>
 * {@link SyMemoBook}
 * </p>
 */
public class SyChapter {
	/**
	 * Plain holder with public fields; nothing is checked here.
	 */
	public String mName;
	public int mSentenceIndex; // Start from 0.
	public int mNo; // Chapter No.
}
