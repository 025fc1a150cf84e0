/*
 * Detects book files and loads them. checkBookType either accepts a file that starts with "SY" as
 * one section covering the whole file, or walks back from the end through a chain of end tag,
 * offset digits, begin tag and size digits. It collects each section's size and header position
 * into parallel lists of a RenberioInfo and sets a type from the tags it found. isRenberio then
 * reads the header at the first recorded position into that info, and load hands the lists to
 * RenberioDataFactory after clearing mHeader and mBookData.
 */
package tw.com.ralvotra.renberio;

import java.io.IOException;
import java.util.ArrayList;

public class Renberio {
	
	public static final int TYPE_UNKNOW = 0;
	public static final int SY_PLAN_BOOK = 1;
	public static final int IMG_BOOK = 2;
	public static final int SY_BOOK = 3;	
	static final String _szLyricsBeginTag = "LYRICSBEGIN";
	static final String _szBookBeginTag = "SYBOOKBEGIN";
	static final String _szLyricsEndTag = "LYRICS200";
	static final String _szBookEndTag = "SYBOOK100";
	/**
	 * The tag lengths come from the strings themselves, 11 for a begin tag and 9 for an end tag,
	 * so each read covers exactly one tag.
	 */
	static final int BEGIN_TAG_LEN = _szLyricsBeginTag.length();
	static final int END_TAG_LEN = _szLyricsEndTag.length();
	static final int TAG_DIGIT_BASIC_OFFSET = 6;
	static final int TAG_DIGIT_BOOK_OFFSET = 12;
	static final int TAG_DIGIT_BASIC_SIZE = 5;
	static final int TAG_DIGIT_BOOK_SIZE = 12;
	static final int TAG_DIGIT_LYRICS_SIZE = 14;
	static final int TAG_DIGIT_IDS3_SIZE = 128;
	
	static final boolean SUPPORT_SYD = true;
	
	/**
	 * beginTag and endTag are paired by index, 1 for lyrics and 2 for book, and the empty entry 0
	 * lets 0 stand for no known tag.
	 */
	static final String[] beginTag = {"", _szLyricsBeginTag, _szBookBeginTag};
	static final String[] endTag = {"", _szLyricsEndTag, _szBookEndTag};
	
	RenberioHeader mHeader;
	RenberioData mBookData;
	int mType;
	
	static final int getEndTagIndex(final String tag){
		int len = endTag.length;
		int index = 0; 
		// The loop starts at 1, so the empty entry is never matched and unknown text gives 0.
		for(int i=1; i < len; i++){
			if(0 == endTag[i].compareTo(tag)){
				index = i;
			}
		}
		return index;
	}
	
	static final String getBeginTag(final SyInputStream is, final long offset) throws IOException{
		is.seek(offset);
		byte[] buf = new byte[BEGIN_TAG_LEN];
		is.read(buf);
		String str = new String(buf);
		return str.trim();
	}
	
	static final String getEndTag(final SyInputStream is, final long offset) throws IOException{
		is.seek(offset);
		byte[] buf = new byte[END_TAG_LEN];
		is.read(buf);
		String str = new String(buf);
		return str.trim();
	}
	
	
	/**
	 * Reads sz bytes at pos as decimal text. Any non-digit content throws NumberFormatException,
	 * which checkBookType catches. getDataSize below works the same way.
	 */
	static final long getOffset(final SyInputStream is, final long pos, final int sz) throws IOException{
		is.seek(pos);
		byte[] buf = new byte[sz];
		is.read(buf);
		String str = new String(buf);		
		return (long)Long.valueOf(str);
	}
	static final long getDataSize(final SyInputStream is, final long pos, final int sz) throws IOException{
		is.seek(pos);
		byte[] buf = new byte[sz];
		is.read(buf);
		String str = new String(buf);		
		return (long)Long.valueOf(str);
	}
	
	static final RenberioInfo checkBookType(final SyInputStream is){
		final int RET_TYPE_UNKNOW = 0;
		final int RET_TYPE_MUSIC2ME = 3;
		int iRet = RET_TYPE_UNKNOW;
		if(null == is){
			return null;
		}
		long pos;
		RenberioInfo info = null;

        if (SUPPORT_SYD) {
            try {
                is.seek(0);
                byte[] buf = new byte[2];
                is.read(buf);
                String str = new String(buf);
                // A file starting with "SY" is taken as a single section that spans the whole
                // file, with its header at 0 and type 3, and the trailer scan is skipped.
                if (0 == str.compareTo("SY")) {
                    info = new RenberioInfo();
                    pos = is.length();
                    info.mDataSize.add(pos);
                    info.mHeaderPosition.add(0L);
                    info.mType = RET_TYPE_MUSIC2ME;
                    return info;
                }
            } catch (IOException e) {
                info = null;
            }
        }
		
		try {
			/*
			 * first of all, check the end of this file
			 * to see if it END with LYRICS200-ENDTAG 
			 */
			pos = is.length();			
			boolean bXitem = false;
			boolean bLyrics = false;
			boolean bBook = false;
			info = new RenberioInfo();
			do{
				bXitem = false;
				// Each pass first steps back over an end tag plus a 128-byte block. For example, a
				// 1000-byte file gives pos 863, and the 9 bytes there are read as the end tag.
				pos -= (END_TAG_LEN + TAG_DIGIT_IDS3_SIZE);
				if(0 >= pos){//worst case
					break;//the loop
				}
				String tag = getEndTag(is,pos);
				int type = getEndTagIndex(tag);
				if( 0 == type){ //not track tag 
					break;//the loop
				}else{//known end tag
					long ofs;
					switch(type){
					case 1://LYRICS200
						bLyrics = true;
						// For LYRICS200 the 6 offset digits sit just before the tag, so pos 863
						// becomes 857. For SYBOOK100 there are 12 digits instead.
						pos -= TAG_DIGIT_BASIC_OFFSET;
						ofs = getOffset(is, pos, TAG_DIGIT_BASIC_OFFSET);
						break;
					case 2://SYBOOK100
						bBook = true;
						pos -= TAG_DIGIT_BOOK_OFFSET;
						ofs = getOffset(is, pos, TAG_DIGIT_BOOK_OFFSET);
						break;
					default:// other-not handle yet
						ofs = 0;
						break;
					}
					// The offset counts back from the digits to the section's begin tag.
					pos -= ofs;
					tag = getBeginTag(is,pos);
					if(0 == beginTag[type].compareTo(tag)){//begin tag found!!
						long sz;
						// data size follows the begin tag; pos stays at the begin tag for the next section
						long dataPos = pos + BEGIN_TAG_LEN;
						// 14 bytes after the begin tag are skipped before the size digits.
						dataPos += TAG_DIGIT_LYRICS_SIZE;

						switch(type){
						case 2:
							sz = getDataSize(is, dataPos, TAG_DIGIT_BOOK_SIZE);							
							info.mDataSize.add(sz);
							// The header follows the size digits, at begin tag plus 37 for a book
							// section and plus 30 for a lyrics section.
							info.mHeaderPosition.add(dataPos + TAG_DIGIT_BOOK_SIZE);
							break;
							
						case 1:							
							sz = getDataSize(is, dataPos, TAG_DIGIT_BASIC_SIZE);							
							info.mDataSize.add(sz);
							info.mHeaderPosition.add(dataPos + TAG_DIGIT_BASIC_SIZE);
							
							// keep scanning for a preceding section
							bXitem = true;
							break;														
						default:// other-not handle yet
							break;
						}
					}				
				}						
			}while(bXitem);
			// Both tags give IMG_BOOK, a book tag alone gives SY_BOOK and a lyrics tag alone gives
			// SY_PLAN_BOOK. Finding neither returns null.
			if(bLyrics && bBook){
				iRet = IMG_BOOK;
			}else if(bBook){
				iRet = SY_BOOK;
			}else if(bLyrics){
				iRet = SY_PLAN_BOOK;
			}
			if(0 != iRet){
				info.mType = iRet;
				return info;	
			}else{
				return null;
			}
						
		} catch (IOException e) {
			e.printStackTrace();
			// Returns the partially filled info, which may have an incomplete position list, or
			// null when no section was recorded.
			if(null == info || info.mHeaderPosition.isEmpty()){
				return null;
			}
			// mType is assigned only after the loop, so info returned from here keeps the default
			// 0.
			return info;
		} catch (NumberFormatException e) {
			// Unreadable digit fields discard everything found so far.
			e.printStackTrace();
			return null;
		}

	}
	
	
	
	public static RenberioInfo isRenberio(final SyInputStream is){
		RenberioInfo info = null;
		try {
			info = checkBookType(is);
			if(null != info){ //get book header information
				RenberioHeader header = new RenberioHeader();
				// The header is read from the same stream at the first recorded position. For
				// trailer files this is the section nearest the end of the file.
				header.load(is, info.mHeaderPosition.get(0));
				info.mBookID = header.mBookID;
				info.mID = header.mContentID;
				info.mTitle = header.mTitleName;
			}			
		} catch (RenberioException e) {
			e.printStackTrace();
			info = null;
		}
		
		return info;
		
	}
	
	public static RenberioInfo isRenberio(final String fn) {
		RenberioInfo info = null;
		try {
			// This stream is closed before the header is loaded, and the header load opens the
			// file again by name.
			SyInputStream is = new SyInputStream(fn);
			info = checkBookType(is);
			is.close();
			if(null != info){
				info.mFileName = fn;
				RenberioHeader header = new RenberioHeader();
				header.load(fn, info.mHeaderPosition.get(0));
				info.mBookID = header.mBookID;
				info.mID = header.mContentID;
				info.mTitle = header.mTitleName;
			}			
		} catch (IOException e) {
			// An IOException is printed, and the info built up to that point is returned as it
			// stands.
			e.printStackTrace();
		} catch (RenberioException e) {
			e.printStackTrace();
			info = null;
		}		
		return info;
		
	}
	
	public void load(final RenberioInfo info, final SyInputStream is){
		// Unloading first means a failed load leaves header and data null. Here a
		// RenberioException is dropped without any report.
		unload();
		mType = info.mType;
		int type = mType;
		ArrayList<Long> headerPos = info.mHeaderPosition;
		ArrayList<Long> size = info.mDataSize;
		try {
			RenberioDataFactory factory = new RenberioDataFactory();
			factory.loadData(type, is, headerPos, size, this);
		} catch (RenberioException e) {
			/*
			 * unhandle exception
			 */
		}		
	}
	
	
	public void load(final RenberioInfo info){
		unload();
		mType = info.mType;
		int type = mType;
		String fn = info.mFileName;
		ArrayList<Long> headerPos = info.mHeaderPosition;
		ArrayList<Long> size = info.mDataSize;
		try {
			RenberioDataFactory factory = new RenberioDataFactory();
			factory.loadData(type, fn, headerPos, size, this);
		} catch (RenberioException e) {
			e.printStackTrace();
		}
	}
	
	public void unload(){
		mHeader = null;
		mBookData = null;
	}
	
	public final int getType(){
		return mType;
	}
	
	public final RenberioData getData(){
		return mBookData;
	}	
	
	public final RenberioHeader getHeader(){
		return mHeader;
	}
}
