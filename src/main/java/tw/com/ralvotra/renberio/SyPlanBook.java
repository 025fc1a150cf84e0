/*
 * Holds one encrypted block read from a larger file: load reads dataSize bytes at fileOffset,
 * decrypts them in place with the mode given to the constructor, and keeps the result for getData.
 * getData hands that block out only for project "ARTICLE" with index 1.
 */
package tw.com.ralvotra.renberio;

import java.io.FileNotFoundException;
import java.io.IOException;
import tw.com.ralvotra.utility.RenberioData;
import tw.com.ralvotra.utility.RenberioException;
import tw.com.ralvotra.utility.SyDecrypt;
import tw.com.ralvotra.utility.SyInputStream;
import tw.com.ralvotra.utility.SyItem;

/**
 * the embedded plan book in Sy book
 *
 */
public class SyPlanBook extends RenberioData {
	byte [] mData;
	
	/**
	 * the constructor of SyPlanBook
	 */
	public SyPlanBook(int encMode) {
		super(encMode);
	}

	@Override
	public boolean load(String filename, long fileOffset, int dataSize)
	{
		// The base class records the location first; if the read then fails, load returns false
		// and mData stays as it was.
		super.load(filename, fileOffset,dataSize);
		
		//load data
		byte[] data=new byte[dataSize];
		
		try {
			SyInputStream syis=new SyInputStream(filename);
			
			syis.seek(fileOffset);
			syis.read(data);
			syis.close();
			SyDecrypt.decrypt(mEncMode, data);
			mData=data;
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public SyItem getData(String project, int index) throws RenberioException {
		// Any other project name or index throws RenberioException.
		if(!((0==project.compareTo("ARTICLE")) && (1==index)))
		{
			throw new RenberioException();
		}
		return new SyItem(mData);
	}

}
