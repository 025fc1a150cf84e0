/*
 * Holds one opened book file as a process-wide shared instance. openSydFile reads the header,
 * builds the item tree from the header's data offset, then reads and decrypts the TINFO and BAUNI
 * leaves up front so that their text getters need no further file reads. The input stream stays
 * open from a successful open until closeSydFile, which releases it and puts a fresh, empty shared
 * instance in place. getWordBook and the text getters return null until a file is opened.
 */
package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ReadingSydWrapper {
	public static final String TAG_TINFO  = "TINFO";
	public static final String TAG_BAUNI  = "BAUNI";
	public static final int RWF_TYPE_MASK = 0x000F;
	public static final int RWF_TYPE_ALL = 0;
	public static final int RWF_TYPE_HEAD_ONLY = 1;
	public static final int RWF_TYPE_DATA_ONLY = 2;

	
	/**
	 * Created eagerly. closeSydFile replaces it with a new empty wrapper, so callers should fetch
	 * it through getSharedInstance rather than keep a reference across a close.
	 */
	private static ReadingSydWrapper _sharedInstance = new ReadingSydWrapper();

	public static ReadingSydWrapper getSharedInstance() {
		return _sharedInstance;
	}
	
	private SyInputStream mInputStream = null;
	private boolean mIsSydOpened = false;
	private SyWordBook<SyItem> mWordBook =null;
	
	private SyTreeNode<SyItem> mGlobalTInfoNode = null;
	private SyTreeNode<SyItem> mBasicUnicodeNode = null;
	
	private String mSydFilename = null;
	
	public boolean isSydOpened(){
		return mIsSydOpened;
	}
	
	public SyWordBook<SyItem> getWordBook() {
		return mWordBook;
	}
	
	public boolean openSydFile(String filename){
		if(filename==null)
			return false;
		
		// close previous opened file
		if(this.isSydOpened()){
			// closeSydFile swaps in a fresh shared instance, so the current reference is saved and
			// restored to keep the same object shared after reopening.
			ReadingSydWrapper shared = _sharedInstance;
			this.closeSydFile();
			_sharedInstance = shared;
		}
		
		boolean status = false;
		try {
			
			mInputStream = new SyInputStream(filename);
			
			// read book header
			RenberioHeader header = new RenberioHeader();
			// The header result is not checked; a bad tag surfaces as RenberioException below.
			header.load(mInputStream, 0);
			// buildTree casts every T it gets from getT to SyItem, so this subclass must create
			// SyItem objects.
			SyWordBook<SyItem> sybook = new SyWordBook<SyItem>(header.mEncodeMode){
				@Override
				public SyItem getT(){
					return new SyItem();
				}
			};
			// Only the tree load decides success. The header supplies the encoding mode and the
			// byte offset where the tree starts.
			status = sybook.load(mInputStream,header.mDataPosition,0);
			if(status){
				mWordBook = sybook;
				
				// try pre-load(decrypt) magic node(TINFO and BAUNI)
				mGlobalTInfoNode = mWordBook.findNode(TAG_TINFO, SyBook.FIND_LEAF);
				if(mGlobalTInfoNode!=null){
					SyItem gti = mGlobalTInfoNode.getData();
					byte[] gtid = mWordBook.getLeafData(gti, mInputStream);
					if(gtid!=null && gtid.length>0)
						SyDecrypt.decrypt(mWordBook.mEncMode, gtid);
					// The decrypted bytes are stored on the item so getGlobalTInfoData can decode
					// them without rereading the file, which is why this comes before that call.
					gti.mLeafData = gtid;
					
					// parse the global TINFO
					String gtiString = getGlobalTInfoData();
					if(gtiString!=null)
						parseTInfoData(gtiString);
				}
				
				// pre-load basic unicode table
				mBasicUnicodeNode = mWordBook.findNode(TAG_BAUNI, SyBook.FIND_LEAF);
				if(mBasicUnicodeNode!=null){
					SyItem gbu = mBasicUnicodeNode.getData();
					byte[] gbud = mWordBook.getLeafData(gbu, mInputStream);
					if(gbud!=null && gbud.length>0)
						SyDecrypt.decrypt(mWordBook.mEncMode, gbud);
					gbu.mLeafData = gbud;
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (RenberioException e) {
			e.printStackTrace();
		}
		
		if(status){
			mIsSydOpened = true;
			mSydFilename = new String(filename);
		}
		
	    return status;
	}
	
	public void closeSydFile(){
		mIsSydOpened = false;
		mSydFilename = null;
		mWordBook = null;
		
		// close the file stream
		if(mInputStream!=null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
		
		// reset the shared instance
		_sharedInstance = new ReadingSydWrapper();
	}
	
	public String getSydFilename(){
		return mSydFilename;
	}
	
	public String getBookID(){
		if(mSydFilename==null)
			return null;
		
		int start = mSydFilename.lastIndexOf(".");
		int end   = mSydFilename.lastIndexOf("/");
		// Takes the text between the last slash and the last dot, so "/books/AB12.syd" gives
		// "AB12".
		return mSydFilename.substring(end+1, start);
	}
	
	public String getGlobalTInfoData(){
		if(mGlobalTInfoNode==null)
			return null;
		
		try {
			SyItem gti = mGlobalTInfoNode.getData();
			return new String(gti.mLeafData,"Big5");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void parseTInfoData(String tInfoString){
		if(tInfoString==null)
			return;
	}
	
	public String getBasicUnicodeText(){
		if(mBasicUnicodeNode==null)
			return null;
		
		try {
			SyItem gbu = mBasicUnicodeNode.getData();
			return new String(gbu.mLeafData,"UTF-16LE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
