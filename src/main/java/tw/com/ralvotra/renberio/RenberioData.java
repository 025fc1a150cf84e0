/*
 * Abstract base for readers of book content. It keeps the encryption mode and the shared type
 * codes and entry names. The load methods and the stream getData are empty defaults, and only
 * getData by name and type must be implemented.
 */
package tw.com.ralvotra.renberio;

public abstract class RenberioData {
	public static final int DATA_UNKNOW = 0; 
	public static final int DATA_TXT = 1;
	public static final int DATA_IMG = 2;
	
	/**
	 * Set once by the constructor and passed to decryption by subclasses.
	 */
	int mEncMode;
	public static final int IMG_COUNT = 3;
	public static final String ARTICLE = "ARTICLE";
	public static final String FRAME_TABLE = "FRMTBL";
	
	public RenberioData(final int encmode){
	    mEncMode = encmode;
	}
	
	public void load(final String fileName, final long offset, final int type){
		
	}
	
	public void load(final SyInputStream is, final long offset, final int type){
		
	}
	
	public SyItem getData(final String fileName, final int type, final SyInputStream is) throws RenberioException{
		return null;
	}
	
	public abstract SyItem getData(final String fileName, final int type) throws RenberioException;
		
}
