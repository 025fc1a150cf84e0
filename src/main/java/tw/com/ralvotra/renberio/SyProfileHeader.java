/*
 * Reads the fixed header at the start of a profile stream. The first four bytes must match
 * SyProfile's tag, or RenberioException is thrown. The bytes after the tag hold the entry and
 * serial counts, the valid-table marker and version fields. The stream is left just past the
 * header for SyProfile.load.
 */
package tw.com.ralvotra.renberio;

import java.io.FileInputStream;
import java.io.IOException;
import tw.com.ralvotra.utility.RenberioException;

/**
 * SyProfileHeader class
 */
public class SyProfileHeader {
	static final int HD_SIZE=14;	//the header size in byte
	//header is 14 bytes
	int mTotalEntryNo;
	int mValidEntryNo;
	int mTotalSerialNo;
	int mValidValue;
	int mProfileVersion;
	int mProfileSerialNo;
	
	public SyProfileHeader()
	{
		
	}
	
	final void load(FileInputStream fis) throws RenberioException, IOException {
		byte[] buff=new byte[HD_SIZE];
		
		fis.read(buff);
		
		byte []magic=new byte[4];
		
		System.arraycopy(buff, 0, magic, 0, magic.length);			//magic code is VRPF
		if(0!=(new String(magic)).compareTo(SyProfile.SY_PRO_TAG))throw new RenberioException("Not a SyProfile");
		
		// Each count is two bytes used as decimal digits, so bytes 1 and 2 give 12.
		mTotalEntryNo=buff[4]*10+buff[5];
		mValidEntryNo=buff[6]*10+buff[7];
		mTotalSerialNo=buff[8]*10+buff[9];
		mValidValue=buff[0x0a];
		mProfileVersion=buff[0x0b];
		mProfileSerialNo=buff[0xd]<<8|buff[0xc];
	}
}
