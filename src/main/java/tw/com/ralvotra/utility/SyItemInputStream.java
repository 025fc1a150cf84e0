/*
 * Reads one item header, then loads or skips its payload according to the flags. A node's payload
 * is neither read nor skipped, so the next read starts right after its header.
 */
package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SyItemInputStream extends SyInputStream {

	public SyItemInputStream( String fileName ) throws FileNotFoundException {
		super(fileName);
	}

	/**
	 * Returns false on an empty tag, an IO error, an invalid header or a payload larger than the
	 * rest of the file; mPosition records where the payload begins.
	 */
	public boolean readSyItem( SyItem syItem, int flags ) throws IOException {
		try {
			syItem.mID 		= readFixedString( SyItem.SY_TAG_LEN );
			if( syItem.mID == null || syItem.mID.length() == 0 )
				return false;
			syItem.mHdSize 	= read();
			syItem.mFlag 	= readInt();
			syItem.mItem 	= readInt();		// 内码;
			syItem.mValue   = readInt();
			syItem.mSize 	= readInt();

			syItem.mPosition = getFilePointer();
			
		} catch( IOException e ) {
			e.printStackTrace();
			return false;
		}
		if( !SyItem.isValidate( syItem  ) ) 
			return false;

		if(!SyItem.isNode( syItem ) ) {

			// 0x200: skip data, 0x100: always read, 0x400/0x800: read by type match/mismatch
			if( (flags&0x200)!=0 ) {
				skipBytes( syItem.mSize );
			} 
			else if( (flags&0x100) == 0 && 
					(((flags&0x400) == 0) || !SyItem.isType( syItem, flags ) ) &&
					(((flags&0x800) == 0) || SyItem.isType( syItem, flags ) ) ){
				skipBytes( syItem.mSize );
			}
			else {
				if( syItem.mSize > length() - syItem.mPosition )
					return false;
				syItem.mLeafData = new byte[syItem.mSize];
				read( syItem.mLeafData );
			}
		}
		return true;
	}

	public static final int swabInt( int v ) {
		// Reverses the byte order: 0x11223344 becomes 0x44332211.
		return 	v>>>24 |
				v<<24 | 
				v<<8 & 0x00FF0000 | 
				v>>8 & 0x0000FF00;		
	}
	
}
