package tw.com.ralvotra.renberio;

import java.io.FileNotFoundException;
import java.io.IOException;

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
	public void load(String filename, long fileOffset, int dataSize)
	{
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
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public SyItem getData(String project, int index) throws RenberioException {
		if(!((0==project.compareTo("ARTICLE")) && (1==index)))
		{
			throw new RenberioException();
		}
		return new SyItem(mData);
	}

}
