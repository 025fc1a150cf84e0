/*
 * Serves a book's content from the tree kept by SyBook, with special handling for the article text
 * and the frame table. Each of these is found as a second-level node, read as leaf bytes, passed
 * to SyDecrypt.decrypt with the encryption mode and wrapped in a new SyItem together with the
 * original item. Every other request goes to the superclass.
 */
package tw.com.ralvotra.renberio;

import tw.com.ralvotra.utility.RenberioData;
import tw.com.ralvotra.utility.RenberioException;
import tw.com.ralvotra.utility.SyBook;
import tw.com.ralvotra.utility.SyDecrypt;
import tw.com.ralvotra.utility.SyInputStream;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;

public class BasicUnicode<T> extends SyBook<T>{
	static final String ARTICLE = "BAUNI";
	
	public BasicUnicode(final int enc_mode){
	    super(enc_mode); 
	}
	
	@Override
	public SyItem getData(final String fileName, final int type, final SyInputStream is) throws RenberioException{
	    SyItem item = null;
		// The request is matched on the shared ARTICLE name and the DATA_TXT type, but the node
		// looked up is this class's own ARTICLE name, "BAUNI".
		if((0 == fileName.compareTo(RenberioData.ARTICLE)) && (DATA_TXT == type)){
			SyTreeNode<T> node = findNode(ARTICLE, 2);
			if(null != node){
				SyItem itemTmp = (SyItem) node.getData();
				// Only leaf items carry bytes, so a match that is a tree node leaves item null.
				if(!SyItem.isNode(itemTmp)){ 
					byte[] buf = getLeafData(itemTmp, is);
					SyDecrypt.decrypt(mEncMode, buf);
					item = new SyItem(buf,itemTmp);
				}
			}			
		}else if(0 == fileName.compareTo(FRAME_TABLE)){
			SyTreeNode<T> node = findNode(FRAME_TABLE, 2);
			if(null != node){
				SyItem itemTmp = (SyItem) node.getData();
				if(!SyItem.isNode(itemTmp)){
					byte[] buf = getLeafData(itemTmp, is);
					// The frame table is decrypted only for modes 1 and 2, and any other mode
					// returns the raw bytes.
					if(mEncMode > 0 && mEncMode < 3){
							SyDecrypt.decrypt(mEncMode, buf);			
					}
					item = new SyItem(buf,itemTmp);
				}	
			}
			
		}else{
			item = super.getData(fileName, type, is);
		}
	    return item;		
	}
	
	@Override
	public SyItem getData(final String fileName, final int type) throws RenberioException{
	    SyItem item = null;
		if((0 == fileName.compareTo(RenberioData.ARTICLE)) && (DATA_TXT == type)){
			SyTreeNode<T> node = findNode(ARTICLE, 2);
			if(null != node){
				SyItem itemTmp = (SyItem) node.getData();
				if(!SyItem.isNode(itemTmp)){ 
					byte[] buf = getLeafData(itemTmp);
					SyDecrypt.decrypt(mEncMode, buf);
					item = new SyItem(buf,itemTmp);
				}
			}			
		}else{
			item = super.getData(fileName, type);
		}
	    return item;		
	}

	@Override
	protected T getT() {
		return null;
	}
}
