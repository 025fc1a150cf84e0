/*
 * Base for book loaders. It keeps the encoding mode later passed to decryption, and its default
 * load methods return false and its stream-taking getData returns null until overridden. The DATA_
 * and IMG_COUNT values choose what getData returns.
 */
package tw.com.ralvotra.utility;

public abstract class RenberioData {
	/** Data type */
	public final static int DATA_UNKNOW = 0;
	public final static int DATA_TXT    = 1;
	public final static int DATA_IMG    = 2;
	
	/** IMage file count */
	public final static int IMG_COUNT = 3;
	
	/** Belonged table content */
	public final static String FRAME_TABLE = "FRMTBL";// renberio data
	public final static String ARTICLE 	   = "ARTICLE";// txt
	
	public int mEncMode = 0;
	
	public RenberioData( int encMode ){
		mEncMode = encMode;
	}
	
	public boolean load( String fileStream, long offset, int type ){
		return false;		
	}
	
	public boolean load( SyInputStream fileStream, long offset, int type ){
		return false;		
	}
	
	public SyItem getData( String string, int type, SyInputStream sydFileStream) throws RenberioException{
		return null;
	}
	
	public abstract SyItem getData( String string, int type) throws RenberioException;
}
