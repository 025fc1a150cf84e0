package tw.com.ralvotra.renberio;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SyItemInputStream extends SyInputStream {
	public SyItemInputStream(String fileName) throws FileNotFoundException {
		super(fileName);
	}
	
	/** For getting a TAG.
	 *  @param type AVAILABLE CHOICES are BT_HEAD_ONLY, BT_ALL, BT_DATA_INCLUDE/BT_DATA_EXCLUDE
	 *  @return true - success, or, false */
	boolean readSyItem(SyItem data, int type) throws IOException {
		try {
			data.mID = readFixedString(SyItem.SY_TAG_LEN);		
			if (null == data.mID || data.mID.length() == 0) {
				return false;
			}
			
			data.mHdSize = read();
			data.mFlag = swabInt(readInt());
			data.mItem = swabInt(readInt());
			data.mValue = swabInt(readInt());
			data.mSize = swabInt(readInt());
			data.mPosition = getFilePointer();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		if (! SyItem.isValidate(data)) {
			return false;
		}
		
		if (! SyItem.isNode(data)) {
			// The leaf data must lie inside the file
			if (skipBytes(data.mSize) != data.mSize) {
				return false;
			}
			seek(data.mPosition);
			
			// BT_HEAD_ONLY is tested first, so it overrides the other flags.
			if ((type & SyBook.BT_HEAD_ONLY) != 0) {
				skipBytes(data.mSize);
			}
			else if (((type & SyBook.BT_ALL) != 0) ||
					((type & SyBook.BT_DATA_INCLUDE) != 0 && SyItem.isType(data, type)) ||
					((type & SyBook.BT_DATA_EXCLUDE) !=0 && ! SyItem.isType(data, type))) {
				// Read the data of the wanted TAG types
				data.mLeafData = new byte[data.mSize];				
				read(data.mLeafData);
			}
			else {
				skipBytes(data.mSize);
			}
		}
		return true;
	} 
	
	/**
	 * Reverses the byte order, so 0x11223344 becomes 0x44332211. The parts never overlap, so XOR
	 * acts as OR.
	 */
	static public final int swabInt(int i) {
		return (i << 24) ^ 
				((i & 0x0000ff00) << 8) ^
				((i & 0x00ff0000) >> 8) ^ 
				(i >>> 24);
	}	
}
