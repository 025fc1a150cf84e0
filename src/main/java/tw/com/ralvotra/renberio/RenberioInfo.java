/*
 * Carries the result of detecting a book: parallel lists of section sizes and header positions in
 * the order they were found, along with the type code, the file name, the IDs and title from the
 * header, a key state and a rating.
 */
package tw.com.ralvotra.renberio;

import java.util.ArrayList;

public class RenberioInfo {
	public static final String SUPER_KEY = "0000000000";
	public static final int KEY_OPEN_ID = 4;
	public static final int KEY_LOCK_ID = 5;
	
	static final String DVD2ME = "BK_DVD2ME";
	public static final int DVD2ME_ID = 1;
	
	static final String BOOK2ME = "BK_BK2ME";
	public static final int BOOK2ME_ID = 2;	
	
	static final String MUSIC2ME = "BK_MU2ME";
	public static final int MUSIC2ME_ID = 3;
	
	public static final String JP_BASIC = "BK_BASICU";

	public static final int UNKONW_ID = 0;
	
	public ArrayList<Long> mDataSize;
	/**
	 * Index i here pairs with index i in mDataSize. The trailer scan fills both from the end of
	 * the file backward.
	 */
	public ArrayList<Long> mHeaderPosition;
	public int mKeyState;
	public int mType;
	public String mFileName;
	public String mID;
	public String mBookID;
	public int	mRating;
	public String mTitle;
	
	public RenberioInfo(){
		mDataSize = new ArrayList<Long>();
		mHeaderPosition = new ArrayList<Long>();
		// The key state starts at -1, which differs from both KEY_OPEN_ID and KEY_LOCK_ID.
		mKeyState = -1;		
		mRating = 0;
	}
}
