/*
 * Parses a book header written in big5 text. It checks for an "SY" tag, then reads the content ID,
 * five 2-digit numbers, a 4-digit chapter count after skipping 4 bytes, the title, the book ID and
 * the sub ID. Both load overloads read the same layout: one uses the caller's stream and leaves it
 * open on success, and the other opens the named file itself and closes it. Each returns the
 * distance from offset to mDataPosition, or 0 after an IOException.
 */
package tw.com.ralvotra.renberio;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RenberioHeader {
	static final int CONTENTID_LENGTH = 10;
	static final int BOOKID_LENGTH = 12;
	static final int TITLENAME_LENGTH = 48;
	static final int SUBID_LENGTH = 8;
	static final int SDSERIALNO_LENGTH = 8;
	static final int CHAPTER_INFO_SIZE = 40;
	static final int SIZE = 200;
	
	static final String SY_TAG = "SY";
	public String 	mContentID;
	public int		mMajorVersion;
	public int		mMinorVersion;
	public int		mUIMode;
	public int		mEncodeMode;
	public int		mTrialDays;
	public int		mChapterCount;
	public String	mTitleName;
	public String	mBookID;
	public String	mSubID;
	public long		mDataPosition;// file open and seek operation's base position
	
	public RenberioHeader(){
		
	}
	
	public long load(final SyInputStream is, final long offset) throws RenberioException{
		try {
			// The charset is changed on the caller's stream and stays big5 after this call.
			is.setCharsetName("big5");
			is.seek(offset);
			String tag = is.readFixedString(SY_TAG.length());
			if(0 != tag.compareTo(SY_TAG) ){
				// A wrong tag closes the caller's stream before throwing, so that stream cannot be
				// used again.
				is.close();
				throw new RenberioException("Not a Renberio");
			}
			mContentID = is.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = is.readDigit(2);
			mMinorVersion = is.readDigit(2);
			mUIMode = is.readDigit(2);
			mEncodeMode = is.readDigit(2);
			mTrialDays = is.readDigit(2);
			long nextpos = is.getFilePointer();
			// The 4 bytes after the trial days are skipped before the chapter count.
			nextpos += 4;
			//seek to next
			is.seek(nextpos);
			mChapterCount = is.readDigit(4);
			mTitleName = is.readFixedString2(TITLENAME_LENGTH);
			mBookID = is.readFixedString(BOOKID_LENGTH);
			mSubID = is.readFixedString(SUBID_LENGTH);
			//at least one exist
			int _UI_k = mChapterCount == 0 ? 1 : mChapterCount;
			// Data starts 62 bytes after the sub ID plus 40 bytes per chapter. With the pointer at
			// p and 3 chapters this gives p + 182, and with 0 chapters it gives p + 102.
			mDataPosition = is.getFilePointer() + 62 + _UI_k * CHAPTER_INFO_SIZE;
			
			// The result is the header length measured from offset.
			return (mDataPosition - offset);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// After an IO failure the fields read so far stay set and 0 is returned.
		return 0;
	}
	
	public long load(final String fn, final long offset) throws RenberioException{
		try {
			SyInputStream is = new SyInputStream(fn);
			is.setCharsetName("big5");
			is.seek(offset);
			String tag = is.readFixedString(SY_TAG.length());
			if(0 != tag.compareTo(SY_TAG) ){
				is.close();
				throw new RenberioException("Not a Renberio");
			}
			mContentID = is.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = is.readDigit(2);
			mMinorVersion = is.readDigit(2);
			mUIMode = is.readDigit(2);
			mEncodeMode = is.readDigit(2);
			mTrialDays = is.readDigit(2);
			long nextpos = is.getFilePointer();
			nextpos += 4;
			//seek to next
			is.seek(nextpos);
			mChapterCount = is.readDigit(4);
			mTitleName = is.readFixedString2(TITLENAME_LENGTH);
			mBookID = is.readFixedString(BOOKID_LENGTH);
			mSubID = is.readFixedString(SUBID_LENGTH);
			//at least one exist
			int _UI_k = mChapterCount == 0 ? 1 : mChapterCount;
			mDataPosition = is.getFilePointer() + 62 + _UI_k * CHAPTER_INFO_SIZE;
			// This overload owns its stream and closes it before returning the length.
			is.close();
			return (mDataPosition - offset);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
}
