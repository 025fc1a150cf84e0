/*
 * Builds an in-memory tree of item headers from a book file and then serves image leaves on
 * demand, reading, decrypting and converting their bytes. load() seeks to an offset and calls
 * buildTree(), which reads headers in file order and nests them with a stack driven by each node's
 * child count. getData() mode 2 finds a leaf under the NDIMG or NDPIC node, cached in mImgRoot,
 * and mode 3 counts that node's leaves. getT() must return a new T that can be cast to SyItem.
 * getData(id, mode) reopens the file named by mBookFileName, so load(String, ...) must run first.
 */
package tw.com.ralvotra.renberio;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

public abstract class SyBook<T> extends RenberioData{
	/**
	 * Passed to readSyItem: BT_HEAD_ONLY skips leaf bytes, and the other flags choose which leaves
	 * get their bytes read into mLeafData.
	 */
	static final int BT_HEAD_ONLY  = 0x200;
	static final int BT_ALL = 0x100;				// read all data to T.data
	static final int BT_DATA_INCLUDE = 0x400;	// include by type
	static final int BT_DATA_EXCLUDE = 0x800;	// exclude by type
	
	/**
	 * Name of the node that holds the image leaves; NDIMG is searched first and NDPIC only if it
	 * is absent.
	 */
	static final String T_NODE_IMG 	= "NDIMG";
	static final String T_NODE_PIC 	= "NDPIC";
	private String mBookFileName;				// The file name used for load()
	/**
	 * Image node found by the first mode 2 or mode 3 request; each load resets it to null.
	 */
	SyTreeNode<T> mImgRoot = null;
	
	/**
	 * Bit flags that can be combined; FIND_ALL makes findNode descend into child nodes.
	 */
	static final int FIND_NODE = 1;
	static final int FIND_LEAF = 2;
	static final int FIND_ALL = 4;
	
	/** NOTE : T.data != null */
	protected abstract T getT();
	
	private SyTreeNode<T> mRoot;

	/**
	 * Returns null when t is null or already holds mLeafData; otherwise reads mSize bytes at
	 * mPosition from the caller's stream, which stays open.
	 */
	final byte[] getLeafData(SyItem t, SyInputStream is) {
		byte[] data = null;		
		if (null != t && null == t.mLeafData) {
			try {
				data = new byte[t.mSize];
				is.seek(t.mPosition);
				is.read(data);				
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Same as the stream variant, but opens and closes its own stream on mBookFileName.
	 */
	final byte[] getLeafData(SyItem t) {
		byte[] data = null;		
		if (null != t && null == t.mLeafData) {
			try {
				data = new byte[t.mSize];
				SyInputStream is = new SyInputStream(mBookFileName);
				is.seek(t.mPosition);
				is.read(data);
				is.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
		return data;
	}
	
	public final SyTreeNode<T> findNode(String name, int type) {
		return findNode(mRoot, name, type);
	}	
	
	/** Find Node or Leaf from a subling TreeNode. */
	public final SyTreeNode<T> findNode(SyTreeNode<T> node, String name, int type) {
		SyItem t;
		boolean isNode;
		SyTreeNode<T> rs;
		Iterable<SyTreeNode<T>> iterable;
		
		if (null != node) {
			iterable = node.getChildren();				
			for (SyTreeNode<T> n : iterable) {							
				t = (SyItem)n.getData();
				isNode = SyItem.isNode(t);				
				if (((type & FIND_NODE) != 0 && isNode) || ((type & FIND_LEAF) != 0 && ! isNode))
				{
					if (t.mID.compareTo(name) == 0) {
						return n;
					}
				}

				// Recursion happens before the next sibling is tested, so a match deep in an
				// earlier child wins over a later sibling.
				if (((type & FIND_ALL) != 0) && isNode) {
					rs = findNode(n, name, type);					
					if (null != rs) {
						return rs;
					}
				}			
			}			
		}
		return null;	
	}
	
	/** buildTree() : method */
	private final void pushStack(Stack<SyTreeNode<T>> stack, SyTreeNode<T> item) {
		SyItem t = (SyItem)item.getData();
		t.mItemCount = t.mItem;
		if (0 == t.mItem) {
			checkStackAndPop(stack);
			return;
		}
		stack.push(item);
	}
	
	/** buildTree() : method */
	private final  void checkStackAndPop(Stack<SyTreeNode<T>> stack) {
		SyTreeNode<T> last;
		SyItem item;
		
		try {		
			last = (SyTreeNode<T>)stack.peek();
			if (null != last) {
				item = (SyItem)last.getData();
				--item.mItemCount;
				if (0 == item.mItemCount) {
					stack.pop();
					// recursive
					checkStackAndPop(stack);				
				}				
			}
		}
		catch (EmptyStackException e) {}	
	}

	public SyBook(int encryptMode) {
		super(encryptMode);
	}

	/**
	 *Get Tag member data. such as TAG_REC_IMG_BG.
	 *@param id - Tag's ID 
	 *@param mode - 2 reads an image leaf
	 *@param srcData - Stream the leaf data is read from.
	 *@return SyItem */
	@Override
	public SyItem getData(String id, int mode, SyInputStream srcData)  throws RenberioException {
		// A null result means the image node or the leaf was not found, or mode is not 2.
		SyItem t = null, rs = null;
		SyTreeNode<T> node, imgRoot = null;
		byte[] cd;
		
		// The article is unavailable for SyBook
		if (1 == mode && id.compareTo("ARTICLE") == 0) {
			throw new RenberioException();
		}
		
		if (2 == mode) {
			imgRoot = mImgRoot;
			if (null == imgRoot) {
				// Uses FIND_NODE without FIND_ALL, so the image node must be a direct child of the
				// root.
				imgRoot = findNode(T_NODE_IMG, FIND_NODE);
				if (null == imgRoot) {
					imgRoot = findNode(T_NODE_PIC, FIND_NODE);
				}
				if (null != imgRoot) {
					mImgRoot = imgRoot;
				}
			}

			if (null != imgRoot) {
				node = findNode(imgRoot, id, FIND_LEAF);
				if (null != node) {					
					t = (SyItem)node.getData();
					cd = getLeafData(t, srcData);
					// Only modes 1 and 2 are decrypted at this step.
					if (mEncMode > 0 && mEncMode < 3) {
						SyDecrypt.decrypt(mEncMode, cd);
					}
					// DIB leaves become BMP bytes flagged TAG_FLAG_TYPE_BMP, which toBitmap
					// accepts. If encodeBMP fails, the decrypted raw bytes are kept under that
					// flag.
					if (SyItem.isDIB(t)) {
						try {
							cd = BMPGenerator.encodeBMP(cd);
						} catch (IOException e) {
							e.printStackTrace();
						}					
						rs = new SyItem(cd, SyItem.TAG_FLAG_TYPE_BMP);
					}
					else {
						rs = new SyItem(cd, t);
					}
				}
			}
			
		}		
		
		return rs;
	}

	/**
	 *Get Tag member data. such as TAG_REC_IMG_BG.
	 *@param id - Tag's ID 
	 *@param mode - 2 reads an image leaf, 3 counts the image leaves
	 *@return SyItem */
	@Override
	public SyItem getData(String id, int mode) throws RenberioException {
		// Mode 2 works like the stream variant, but reads from mBookFileName. Mode 3 returns the
		// leaf count in mItem.
		SyItem t = null, rs = null;		
		SyTreeNode<T> node, imgRoot = null;
		Iterable<SyTreeNode<T>> iterable;		
		int cnt = 0;
		byte[] cd;
		
		// The article is unavailable for SyBook
		if (1 == mode && id.compareTo("ARTICLE") == 0) {
			throw new RenberioException();
			}
		
		if (2 == mode) {
			imgRoot = mImgRoot; // For optimizing
			if (null == imgRoot) {
				imgRoot = findNode(T_NODE_IMG, FIND_NODE);				
				if (null == imgRoot) { // For backward compatip 
					imgRoot = findNode(T_NODE_PIC, FIND_NODE);					
				}
				if (null != imgRoot) {
					mImgRoot = imgRoot;
				}
			}
			
			if (null != imgRoot) {
				node = findNode(imgRoot, id, FIND_LEAF);
				if (null != node) {					
					t = (SyItem)node.getData();
					cd = getLeafData(t);
					if (mEncMode > 0 && mEncMode < 3) {
						SyDecrypt.decrypt(mEncMode, cd);
					}
					if (SyItem.isDIB(t)) {
						try {
							cd = BMPGenerator.encodeBMP(cd);
						} catch (IOException e) {
							e.printStackTrace();
						}					
						rs = new SyItem(cd, SyItem.TAG_FLAG_TYPE_BMP);
					}
					else {
						rs = new SyItem(cd, t);
					}
				}				
			}
		}
		else if (3 == mode) {
			imgRoot = mImgRoot;
			if (null == imgRoot) {
				imgRoot = findNode(T_NODE_IMG, FIND_NODE);
				if (null == imgRoot) {
					imgRoot = findNode(T_NODE_PIC, FIND_NODE);
				}
				if (null != imgRoot) {
					mImgRoot = imgRoot;
				}
			}

			if (null == imgRoot) {
				rs = new SyItem(0);
			}
			else {					
				iterable = imgRoot.getChildren();
				// Counts only direct leaf children and skips nested nodes. Three leaves plus one
				// node holding two leaves gives 3.
				for (SyTreeNode<T> n : iterable) {
					t = (SyItem)n.getData();				
					if (! SyItem.isNode(t)) {						
						++cnt;	
					}
				}
				rs = new SyItem(cnt);
			}			
		}		
		return rs;
	};
	
	/**
	 * Items are stored in pre-order, and each new item becomes the last child of the innermost
	 * open node on the stack. Reading stops when readSyItem returns false. If items remain after
	 * the root is complete, peek on the empty stack throws EmptyStackException.
	 */
	boolean buildTree(SyItemInputStream srcData, int type) throws IOException {		
		SyTreeNode<T> item, tmp = null; //temp pointer, not own it if not build the mRoot
		SyItem t = null;
		Stack<SyTreeNode<T>> stack = new Stack<SyTreeNode<T>>(); // for detect the level of items
		T data;

		while (true) {				
			// A new T is needed for every item because each tree node keeps its own data object.
			data =  getT();
			t = (SyItem)data;
			if (srcData.readSyItem(t, type)) {
				item = new SyTreeNode<T>(data);
				if (null == mRoot) {
					mRoot = item;
				}
				else {
					tmp = (SyTreeNode<T>)stack.peek();
					if (null == tmp) {
						break; // Must not be happen
					}
					tmp.addChild(item);
				}				
					
				if (SyItem.isNode(t)) {
					pushStack(stack, item);
				}
				else {
					checkStackAndPop(stack);
				}
			}
			else {
				break;
			}			
		}		
		return true;
	}
	
	@Override
	public void load(String bookName, long offs, int itemType) {
		super.load(bookName, offs, itemType);
		SyItemInputStream sf;
		
		try {
			// Only headers are read here, so leaf bytes are fetched later by getLeafData.
			sf = new SyItemInputStream(bookName);
			sf.seek(offs);
			buildTree(sf, BT_HEAD_ONLY);
			sf.close();
			// Used by getLeafData(SyItem) when caller invokes getData(name, mode)
			mBookFileName = bookName;
			mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void load(SyInputStream is, long offs, int itemType) {		
		SyItemInputStream sf;
		try {
			sf = new SyItemInputStream(is.mFileName);
			sf.seek(offs);
			buildTree(sf, BT_HEAD_ONLY);
			sf.close();
			mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
