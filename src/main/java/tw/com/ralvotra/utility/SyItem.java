/*
 * Holds one tagged record of a binary file: its header fields and an optional payload in
 * mLeafData. The low four bits of mFlag give the payload type, which the static predicates test.
 * isValidate checks that a header is sane before its payload is used. toString, toDrawable and
 * toBitmap turn the payload into text or an image according to that type.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.UnsupportedEncodingException;

public class SyItem {

	/**
	 * Length of the fixed-size tag that is read into mID.
	 */
	final static int	SY_TAG_LEN		= 7;
	/**
	 * isValidate accepts an item only when its header-size byte equals this.
	 */
	final static int SY_HD_SIZE		= 24;
	
	/**
	 * Upper limit of mItem, checked only for node items.
	 */
	final static int	MAX_CHILD_ITEM	= 10000;			
	
	final static int TAG_FLAG_TYPE_NODE = 0;	
	final static int TAG_FLAG_TYPE_TXT = 1;	
	final static int TAG_FLAG_TYPE_WORD = 2;		
	final static int TAG_FLAG_TYPE_LONG = 3;			
	final static int TAG_FLAG_TYPE_WCHAR = 4;			
	final static int TAG_FLAG_TYPE_DIB = 5;			
	final static int TAG_FLAG_TYPE_BYTE = 6;			
	final static int TAG_FLAG_TYPE_STRUCT = 7;//0x07	
	final static int TAG_FLAG_TYPE_JPG = 8;
	final static int TAG_FLAG_TYPE_TABLE = 9;	
	public final static int TAG_FLAG_TYPE_BMP = 10;// 0x0a
	/**
	 * Keeps the low four bits, so mFlag 0x1A gives 10, a BMP item; any higher bits play no part in
	 * the type tests.
	 */
	final static int TAG_FLAG_TYPE_MASK = 15;	
	
    public int	mValue;
    
    public int		mHdSize;		// u8 head size
    public String	mID;			// tag
    public int 		mFlag;			// u32 flag
    public int		mItem;			// item	内码			
    public long		mPosition;		// file offset of the item data
    public int		mSize;		// u32 size for item data, not include size of item-head

    /**
     * Left out of Java serialization and not set here.
     */
    public transient int		mItemCount;		// item count

    public byte[] 	mLeafData;		// leaf payload
	   	
    public SyItem() {}
    /**
     * Bare bytes are treated as text.
     */
    public SyItem(byte[] data) { mLeafData = data;  mFlag = TAG_FLAG_TYPE_TXT; }
    /**
     * Copies only the type flag and item of rightItem, not its tag, size or position.
     */
    public SyItem(byte[] data, SyItem rightItem) { 
    	mLeafData = data;  
    	mFlag = rightItem.mFlag;
    	mItem = rightItem.mItem;
    }
    public SyItem(byte[] data, int dataFlag) { mLeafData = data;  mFlag = dataFlag; }
    public SyItem( int item ) { mItem = item; }
    
    public static int getSyType( SyItem syItem ) {
    	return syItem.mFlag & TAG_FLAG_TYPE_MASK;		// (mFlag&0x0f);
    }
    public static boolean isBmp ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_BMP;
    }
    public static boolean isDIB ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_DIB;
    }
    public static boolean isByte ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_BYTE;
    }
    public static boolean isJpg ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_JPG;
    }
    public static boolean isNode ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_NODE;
    }
    public static boolean isTxt ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_TXT;
    }
    public static boolean isType ( SyItem syItem, int type ) {
    	// The type is masked as well, so a flags word with option bits above the low four still
    	// compares only its type, as SyItemInputStream does.
    	return getSyType( syItem ) == (type&TAG_FLAG_TYPE_MASK);
    }
    public static boolean isWchar ( SyItem syItem ) {
    	return getSyType( syItem ) == TAG_FLAG_TYPE_WCHAR;
    }
    public static boolean isValidate( SyItem syItem ) {
    	return syItem.mHdSize == SY_HD_SIZE && 
    		   syItem.mItem >= 0 &&
    		   (!SyItem.isNode( syItem ) || syItem.mItem <= MAX_CHILD_ITEM ) &&
    		   syItem.mSize >=0;
    }
    @Override
    public final String toString() {
    	String toStrCharset;
    	// Text decodes as Big5 and wide-char items as UTF-16LE; any other type returns its tag
    	// instead.
    	if( !isWchar( this ) ) {
	    	if( !isTxt( this ) )
	    		return mID;
	    	toStrCharset = "Big5";
    	} else  toStrCharset = "UTF-16LE";
    	try {
			return new String( mLeafData, toStrCharset );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Gives null when the charset is not supported.
			return null;
		}	
    }
    
    public final BitmapDrawable toDrawable() throws RenberioException {
    	// Only JPG or BMP items with a non-empty payload are decoded; DIB and all other types, or
    	// an empty payload, throw RenberioException.
    	if( mLeafData.length > 0 &&
    		( isJpg( this ) ||
    		  isBmp( this ) )) {
    		// BitmapFactory returns null for bytes it cannot decode.
    		Bitmap bitmap = BitmapFactory.decodeByteArray(mLeafData, 0, mLeafData.length);
    		return new BitmapDrawable( bitmap );
    	}
    	else
    		throw new RenberioException();
    }
    public final Bitmap toBitmap() throws RenberioException {
    	// Same checks as toDrawable, but returns the bare Bitmap.
    	if( mLeafData.length > 0 &&
    		( isJpg( this ) || 
    		  isBmp( this ) ) ) {
    		return BitmapFactory.decodeByteArray(mLeafData, 0, mLeafData.length);
    	}
    	else
    		throw new RenberioException();

    }

    
}
