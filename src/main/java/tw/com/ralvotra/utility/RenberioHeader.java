/*
 * Parses the fixed header at the start of a book file: a two-character tag, a content ID, version,
 * UI, encoding and trial fields, a chapter count, and the title, book and sub IDs. Both load
 * overloads do the same reads and set mDataPosition, the absolute offset where the item tree
 * begins, and return its distance from the start offset. One opens and closes its own stream; the
 * other reads from the caller's stream and leaves it open on success.
 */
package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RenberioHeader
{
	/** Chapter info block size */
	final static int CHAPTER_INFO_SIZE = 40;
	
	/** Public field length Constant */
	final static int CONTENTID_LENGTH = 10; 
	final static int TITLENAME_LENGTH = 48; 
	final static int BOOKID_LENGTH    = 12; 
	final static int SDSERIALNO_LENGTH = 8; 
	final static int SUBID_LENGTH     = 8; 

	/** SY Tag */
	final static String SY_TAG = "SY";  
	
	/** Total size of the SyBook header */
	final static int SIZE = 200;
	
	public long    mDataPosition;
	
	public String  mContentID;
	public int     mMajorVersion;
	public int     mMinorVersion;
	public int     mUIMode;
	public int     mEncodeMode;
	public int     mTrialDays;
	public int     mChapterCount;
	public String  mTitleName;
	public String  mBookID;
	public String  mSubID;
	
	/** Load the bytes above from the given file offset 
	 * @throws RenberioException */
	public long load( String filePath, long seeker ) throws RenberioException{
		SyInputStream sydStream;
		try {
			sydStream = new SyInputStream(filePath);
			sydStream.setCharsetName("US-ASCII");
			sydStream.seek( seeker );

			String inString = sydStream.readFixedString( SY_TAG.length() );
			// A wrong tag closes the stream and throws before any field is filled.
			if( 0 != inString.compareTo( SY_TAG ) ){
				sydStream.close();
				throw new RenberioException( "Not a Renberio" );
			}

			mContentID = sydStream.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = sydStream.readDigit(2);
			mMinorVersion = sydStream.readDigit(2);
			mUIMode = sydStream.readDigit(2);
			mEncodeMode = sydStream.readDigit(2);
			mTrialDays = sydStream.readDigit(2);
			sydStream.seek( sydStream.getFilePointer() + 4 );
			mChapterCount = sydStream.readDigit(4);
			mTitleName = sydStream.readFixedString2(TITLENAME_LENGTH);
			mBookID = sydStream.readFixedString(BOOKID_LENGTH);
			mSubID = sydStream.readFixedString(SUBID_LENGTH);
			
			// at least one chapter info block is present
			int chapterCount = ( 0 == mChapterCount ) ? 1 : mChapterCount;
			
			// Skips 62 bytes past the sub ID, then one 40-byte block per chapter. If each read
			// consumes its stated length, the fields span 98 bytes, so one chapter gives 98 + 62 +
			// 40 = 200, equal to SIZE, and three chapters give 280.
			mDataPosition = sydStream.getFilePointer() + 62 + chapterCount * CHAPTER_INFO_SIZE; 
			
			sydStream.close();
			return mDataPosition - seeker;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an I/O error the fields may be partly filled and 0 is returned in place of a header
		// length.
		return 0;
	}
	
	/** Load the bytes above from the given file offset 
	 * @throws RenberioException */
	public long load( SyInputStream sydStream, long seeker ) throws RenberioException{
		try {
			sydStream.setCharsetName("US-ASCII");
			sydStream.seek( seeker );

			String inString = sydStream.readFixedString( SY_TAG.length() );
			if( 0 != inString.compareTo( SY_TAG ) ){
				// This also closes the caller's stream, so that stream cannot be read after the
				// exception.
				sydStream.close();
				throw new RenberioException( "Not a Renberio" );
			}

			mContentID = sydStream.readFixedString(CONTENTID_LENGTH);
			mMajorVersion = sydStream.readDigit(2);
			mMinorVersion = sydStream.readDigit(2);
			mUIMode = sydStream.readDigit(2);
			mEncodeMode = sydStream.readDigit(2);
			mTrialDays = sydStream.readDigit(2);
			sydStream.seek( sydStream.getFilePointer() + 4 );
			mChapterCount = sydStream.readDigit(4);
			mTitleName = sydStream.readFixedString2(TITLENAME_LENGTH);
			mBookID = sydStream.readFixedString(BOOKID_LENGTH);
			mSubID = sydStream.readFixedString(SUBID_LENGTH);

			// at least one chapter info block is present
			int chapterCount = ( 0 == mChapterCount ) ? 1 : mChapterCount;

			mDataPosition = sydStream.getFilePointer() + 62 + chapterCount * CHAPTER_INFO_SIZE; 

			return mDataPosition - seeker;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
}
