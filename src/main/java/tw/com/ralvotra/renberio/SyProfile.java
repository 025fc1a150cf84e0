/*
 * Loads a profile file and checks a machine ID or a content ID against the lists it holds. load
 * reads the whole file into mData at file offsets: a 40-byte header, then mTotalSerialNo serial
 * records of 11 bytes, a valid table of one byte per entry, and mTotalEntryNo content-ID records
 * of 10 bytes. Each record is XOR-decoded before it is compared. load must succeed before either
 * check; until then both return INVALID_PROFILE.
 */
package tw.com.ralvotra.renberio;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import tw.com.ralvotra.utility.RenberioException;

/**
 * SyProfile class
 */
public class SyProfile {
	public static final String SY_PRO_TAG="VRPF";
	private final static String TAG="SyProfile";
	private static boolean DEBUG=false;
	
	//error code
	public static final int OK=0;
	public static final int INVALID_PROFILE=1;
	public static final int INVALID_SERIAL_NO=2;
	public static final int INVALID_CONTENT_ID=3;
	
	public static final int TAG_SIZE=4;			//size of tag "VRPF"
	static final int HEADER_SIZE=40;
	static final int SERIALNO_LENGTH=11;
	static final int CONTENTID_LENGTH=10;
	
	public SyProfileHeader mHeader;
	public byte[] mData;
	public int mSerIDBegin;
	public int mValiadTableBegin;
	public int mContentIDBegin;
	
	public SyProfile() {
		mHeader=new SyProfileHeader();
	}

	/**
	 * Drops the last character of the input as its check code and compares the rest with each
	 * decoded serial record in order, returning OK on the first match.
	 */
	public int checkMachineIDWithinProfile(String machineIdWithChkcode) {
		boolean ok=false;
		int serNo;
		
		if(null==mData)return INVALID_PROFILE;			//no existing profile was loaded yet!
		
		serNo=mSerIDBegin;
		
		int count=mHeader.mTotalSerialNo;
		byte[] currId=new byte[SERIALNO_LENGTH];
		String machineId=machineIdWithChkcode.substring(0, machineIdWithChkcode.length()-1);			//remove the check code
		
		for(int i=0;i<count;++i)
		{
			System.arraycopy(mData, serNo, currId, 0, SERIALNO_LENGTH);
			
			if(0==SyProfile.decodeID(currId).compareTo(machineId))			//equal
			{
				ok=true;
				break;
			}
			
			serNo+=SERIALNO_LENGTH;
		}
		
		return (ok)?OK:INVALID_SERIAL_NO;
	}
	
	public int checkContentIDWithinProfile(String contentID) {
		if(null==mData)return INVALID_PROFILE;			//no existing profile was loaded yet!
		
		int count=mHeader.mTotalEntryNo;
		int contentIdIndex=mContentIDBegin;
		byte[] currId=new byte[CONTENTID_LENGTH];
		int vt=mValiadTableBegin;
		int vl=mHeader.mValidValue;
		boolean ok=false;
		
		// Only entries whose valid-table byte equals mValidValue are compared, but contentIdIndex
		// advances for every entry so records stay aligned with the table.
		for(int i=0;i<count;++i)
		{
			if(vl==mData[vt+i])
			{
				System.arraycopy(mData, contentIdIndex, currId, 0, CONTENTID_LENGTH);
				if(DEBUG)
				{
					Log.d(TAG, "contentIdIndex:"+contentIdIndex);
				}
				if(0==SyProfile.decodeID(currId).compareTo(contentID))
				{
					ok=true;
					break;
				}
			}
			
			contentIdIndex+=CONTENTID_LENGTH;
		}
		
		return (ok)?OK:INVALID_CONTENT_ID;
	}

	/**
	 * True only when the first four bytes read as the tag; a missing or unreadable file gives
	 * false.
	 */
	public static boolean isSyProfile(String fileName)
	{
		boolean rtn=false;
		
		try {
			FileInputStream is=new FileInputStream(fileName);
			byte[] buff=new byte[TAG_SIZE];
			
			is.read(buff);
			is.close();
			if(0==(new String(buff)).compareTo(SY_PRO_TAG))
			{
				rtn=true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	public boolean load(String fileName)
	{
		boolean rtn=false;
		
		try {
			// A profile loads only once; a second call returns false and keeps the loaded data.
			if(null!=mData)return false;
				
			FileInputStream is=new FileInputStream(fileName);
			SyProfileHeader header=mHeader;
			
			header.load(is);
			
			int fileSize=(int)(new File(fileName)).length();
			// Computed in long so large header counts cannot overflow; for example 2 serials and 3
			// entries need 40+22+33 = 95 bytes.
			long dataEnd=(long)HEADER_SIZE+(long)header.mTotalSerialNo*SERIALNO_LENGTH+(long)header.mTotalEntryNo*(1+CONTENTID_LENGTH);
			
			if(fileSize<HEADER_SIZE || 0>header.mTotalSerialNo || 0>header.mTotalEntryNo || dataEnd>fileSize)
			{
				is.close();
				throw new RenberioException("Invalid SyProfile size");
			}
			
			mData=new byte[fileSize];
			// The header load already consumed the first HD_SIZE bytes, so the rest is read at
			// that same offset and mData indices equal file offsets; the first HD_SIZE bytes of
			// mData stay zero.
			is.read(mData, SyProfileHeader.HD_SIZE, mData.length-SyProfileHeader.HD_SIZE);
			is.close();
			mSerIDBegin=HEADER_SIZE;				//offset of serial IDs
			mValiadTableBegin=mSerIDBegin+header.mTotalSerialNo*SERIALNO_LENGTH;				//offset of valid table
			// For the example above the three offsets are 40, 62 and 65.
			mContentIDBegin=mValiadTableBegin+header.mTotalEntryNo;			//offset of content IDs
			rtn=true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RenberioException e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	//XOR decoding of a stored ID
	static final String decodeID( byte[] encoded ) {
		// Each byte is XORed with the key character at the same position modulo the key length, so
		// the key repeats along the record; the result is read with the platform default charset.
		char strKey[]="VICTORCHRIS".toCharArray();
		int keyLength=strKey.length;
		int length=encoded.length;
		byte []decoded=new byte[length];
		int key;

		for( int i=0; i<length; i++ ) {
			key=strKey[ i%keyLength];
			decoded[i]=(byte)((encoded[i]^key)&0xffL);
		}
		
		return new String(decoded);
	}
}
