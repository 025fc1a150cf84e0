package tw.com.ralvotra.renberio;

/**
 * What the open book hands to its search, word-bank and explaining screens.
 */
public class RenberioHelper {
	// the open book's sentences
	public static SySentence[] mSentenceArr;
	// whether the open book is a Japanese one
	public static boolean mIsJpBook;
	// the explaining audio file chosen last
	public static String mExplainFullPath;
}
