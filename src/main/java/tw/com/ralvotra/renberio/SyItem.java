package tw.com.ralvotra.renberio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.UnsupportedEncodingException;

/** User Data Tag info */
public class SyItem {
	/**
	 * A tag id is 7 bytes.
	 */
	static final int SY_TAG_LEN = 7;
	/**
	 * Header of 24 bytes: 7 id bytes, 1 size byte, and four 4-byte ints (7 + 1 + 16).
	 */
	static final int SY_HD_SIZE = 24;
	/**
	 * The type is the low four bits of mFlag.
	 */
	static final int TAG_FLAG_TYPE_MASK = 0xF;// last byte
	static final int TAG_FLAG_TYPE_NODE = 0x0;
	static final int TAG_FLAG_TYPE_TXT = 0x1;
	static final int TAG_FLAG_TYPE_WORD = 0x2; //INT
	static final int TAG_FLAG_TYPE_LONG = 0x3;
	static final int TAG_FLAG_TYPE_WCHAR = 0x4;
	static final int TAG_FLAG_TYPE_DIB = 0x5;
	static final int TAG_FLAG_TYPE_BYTE = 0x6;//CHAR
	static final int TAG_FLAG_TYPE_STRUCT = 0x7;
	static final int TAG_FLAG_TYPE_JPG = 0x8;
	static final int TAG_FLAG_TYPE_TABLE = 0x9;
	public static final int TAG_FLAG_TYPE_BMP = 0xA;
	/**
	 * Upper bound on a node's child count accepted by isValidate().
	 */
	static final int MAX_CHILD_ITEM = 10000;
	
	public String mID;				/** The tag-id of the data buffer */
	public int mHdSize;     		/** The size of the tag header, always be 24 */
	public int mFlag;     			/** For setting the data type and status */
	public int mItem;       		/** The children number if is a node */
	public int mValue;      		/** The value of the operation */
	public int mSize;       		/** The size of the data */
	public long mPosition;      	/** The file position of the data */
	public transient int mItemCount;               	// for build tree
	
	public byte[] mLeafData;		// not NULL for leaf(Myself). 	
	
	public static int getSyType(SyItem t) {
		return t.mFlag & TAG_FLAG_TYPE_MASK;
	}
	
	public static boolean isNode(SyItem t) {
		return TAG_FLAG_TYPE_NODE == getSyType(t);
	}		
	
	public static boolean isTxt(SyItem t) {
		return TAG_FLAG_TYPE_TXT == getSyType(t);
	}
	
	public static boolean isWchar(SyItem t) {
		return TAG_FLAG_TYPE_WCHAR == getSyType(t);
	}	
	
	public static boolean isByte(SyItem t) {
		return TAG_FLAG_TYPE_BYTE == getSyType(t);
	}	

	public static boolean isJpg(SyItem t) {
		return TAG_FLAG_TYPE_JPG == getSyType(t);
	}
	
	public static boolean isBmp(SyItem t) {
		return TAG_FLAG_TYPE_BMP == getSyType(t);
	}
	
	public static boolean isDIB(SyItem t) {
		return TAG_FLAG_TYPE_DIB == getSyType(t);
	}	
	
	/**
	 * Only the low four bits of type are compared, so BT_ flags may ride along. For example, 0x408
	 * compares as 8, JPG.
	 */
	public static boolean isType(SyItem t, int type) {
		return getSyType(t) == (type & 0xF);
	}
	
	/**
	 * Only nodes have their child count capped.
	 */
	public static boolean isValidate(SyItem t) {
		if (t.mHdSize != SY_HD_SIZE) {
			return false;
		}
		if (t.mItem < 0) {
			return false;
		}
		if (SyItem.isNode(t)) {
			if (t.mItem > MAX_CHILD_ITEM) {
				return false;
			}
		}		
		if (t.mSize < 0) {
			return false;
		}
		return true;
	}
	
	public SyItem() {

	}
	
	/**
	 * Copies the type and child count, but not the ID, size or position.
	 */
	public SyItem(byte[] data, SyItem t) {
		mLeafData = data;
		mFlag = t.mFlag;
		mItem = t.mItem;
	}
		
	// Just for "SyItem.mLeafData != null"
	public SyItem(byte[] data) {
		mLeafData = data;
		mFlag = TAG_FLAG_TYPE_TXT;
	}
	
	public SyItem(byte[] data, int mode) {
		mLeafData = data;
		mFlag = mode;
	}	
	
	// Used by getData(name, mode) to return a count
	public SyItem(int n) {		
		mItem = n;		
	}
	
	/**
	 * WCHAR is decoded as UTF-16LE and TXT as Big5. Any other type returns mID, which is null for
	 * items built from byte arrays.
	 */
	@Override
	public final String toString() {
		String str = null;
		String cs;
		if (SyItem.isWchar(this)) {
			cs = "UTF-16LE";
		}
		else if (SyItem.isTxt(this)) {
			cs = "Big5";
		}
		else {
			return mID;
		}
		try {
			str = new String(mLeafData, cs);				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/** Generate the drawable from leaf data
	 * @return the drawable */
	public final BitmapDrawable toDrawable() throws RenberioException {
		byte[] data = mLeafData;
		Bitmap bitmap;
		BitmapDrawable drawable;
		
		if (data.length <= 0) {				
			throw new RenberioException();
		}
		
		if (SyItem.isJpg(this) || SyItem.isBmp(this)) {			
			// BitmapFactory returns null when the bytes cannot be decoded.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			drawable = new BitmapDrawable(bitmap);			
		}			
		else {
			throw new RenberioException();
		}
		return drawable;
	}
	
	public final Bitmap toBitmap() throws RenberioException {
		byte[] data = mLeafData;
		Bitmap bitmap;
		
		if (data.length <= 0) {				
			throw new RenberioException();
		}
		
		if (SyItem.isJpg(this) || SyItem.isBmp(this)) {			
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}			
		else {
			throw new RenberioException();
		}
		return bitmap;
	}
}
