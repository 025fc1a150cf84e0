/*
 * Builds and queries an in-memory tree of items read from a book file's data section. Loading
 * reads items in order through buildTree, which keeps open nodes on a stack with their remaining
 * child counts so each new item is attached to the right parent. The build stops at end of input
 * or once the root's subtree is complete. getData finds the image directory node, caches it in
 * mImgRoot, then reads, decrypts and, for DIB leaves, wraps image bytes as BMP.
 */
package tw.com.ralvotra.utility;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public abstract class SyBook<T> extends RenberioData{	
	private SyTreeNode<T> mRoot;
	
	/** Book material file name */
	private String mBookFileName;	
	
	/** Expect node name */
	final static String T_NODE_IMG = "NDIMG";
	final static String T_NODE_PIC = "NDPIC";		
		
	/** Node search flags */
	final static int FIND_NODE = 0x01;
	final static int FIND_LEAF = 0x02;
	final static int FIND_ALL  = 0x04;	
	
	/** Tree build modes */
	final static int BT_ALL          = 0x100;
	final static int BT_HEAD_ONLY    = 0x200;
	final static int BT_DATA_INCLUDE = 0x400;
	final static int BT_DATA_EXCLUDE = 0x800;
	
	
	/**
	 * Passes only if the leaf lies wholly inside the file. With a 1000-byte file at position 900,
	 * size 100 passes and size 101 fails; negative values or a null name fail.
	 */
	private static boolean isLeafInFile( SyItem leaf, String fileName ){
		if( leaf.mSize < 0 || leaf.mPosition < 0 || null == fileName ){
			return false;
		}
		long fileLength = new File( fileName ).length();
		return leaf.mSize <= fileLength - leaf.mPosition;
	}
	
	/**
	 * Returns null when the leaf is null or already holds its bytes, and an empty array when it
	 * falls outside the file. Otherwise it returns mSize bytes read at mPosition, which moves the
	 * shared stream's pointer.
	 */
	protected final byte[] getLeafData( SyItem leaf, SyInputStream sydStream ){
		byte[] leafData = null;
		if( null != leaf && null == leaf.mLeafData ){
			if( !isLeafInFile( leaf, sydStream.mFileName ) ){
				return new byte[0];
			}
			try {
				leafData = new byte[leaf.mSize];
				sydStream.seek( leaf.mPosition );
				sydStream.read(leafData);
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		return leafData;
	}
	
	/**
	 * Opens its own stream on mBookFileName, which only load(String) sets. With no name the file
	 * check fails and an empty array is returned.
	 */
	protected final byte[] getLeafData( SyItem leaf ){
		byte[] leafData = null;
		if( null != leaf && null == leaf.mLeafData ){
			if( !isLeafInFile( leaf, mBookFileName ) ){
				return new byte[0];
			}
			try {
				leafData = new byte[leaf.mSize];
				SyInputStream sydStream = new SyInputStream(mBookFileName );
				sydStream.seek( leaf.mPosition );
				sydStream.read(leafData);
				sydStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		
		return leafData;
	}
	
	final public SyTreeNode<T> getRootNode(){
		return mRoot;
	}
	
	/**
	 * Depth-first over the parent's children, never the parent itself. An ID is compared only when
	 * the child's kind matches the flags. With FIND_ALL a node is searched right after its own
	 * check, so the first match in tree order wins; without it only direct children are searched.
	 */
	final public SyTreeNode<T> findNode( SyTreeNode<T> syNodeParent, String string, int type ){
		
		SyTreeNode<T> wi = null;
		if( null != syNodeParent ){
			@SuppressWarnings("unchecked")
			List<SyTreeNode<T>> list = syNodeParent.getChildren();
			for( SyTreeNode<T> t : list ){
				
				wi = t;
				@SuppressWarnings("unchecked")
				SyItem tItem = (SyItem) t.getData();
				
				boolean isNode = SyItem.isNode(tItem);
				if( (((type & FIND_NODE) != 0) && isNode) || (((type & FIND_LEAF) != 0) && !isNode) ){
					if( 0 == tItem.mID.compareTo( string ) ){
						return wi;
					}
				}
					
				if( ((type & FIND_ALL) != 0) && isNode ){
					if( null != (wi = findNode( t, string, type )) ){
						return wi;
					}
				}
				
			}
		}
		return null;
	}
	
	final public SyTreeNode<T> findNode( String string, int type ){
		return findNode( mRoot, string, type );
	}

	private final void pushStack(Stack<SyTreeNode<T>> wiStack, SyTreeNode<T> inWItem ){	
		@SuppressWarnings("unchecked")
		SyItem tItem = (SyItem) inWItem.getData();
		tItem.mItemCount = tItem.mItem;
		wiStack.push( inWItem );
	}
	
	/**
	 * Runs as each item completes. It decrements the top node's remaining count, and at zero pops
	 * that node and repeats, because a finished node is one completed child of its parent.
	 * Example: a root with 2 children, the first a node with 1 leaf: that leaf takes the node from
	 * 1 to 0, which pops it and takes the root from 2 to 1. An empty stack ends through the caught
	 * exception.
	 */
	private final void checkStackAndPop( Stack<SyTreeNode<T>> wiStack ){
		try{
			SyTreeNode<T> peekItem = wiStack.peek();
			
			if( null != peekItem ){
				@SuppressWarnings("unchecked")
				SyItem tItem = (SyItem) peekItem.getData();
				--tItem.mItemCount;
				if( 0 == tItem.mItemCount ){
					wiStack.pop();
					this.checkStackAndPop(wiStack);
				}
			}
		}catch( EmptyStackException e ){
			// nothing
		}
	}	
	
	public SyBook(int encMode) {
		super(encMode);
	}	
	
	@Override
	public SyItem getData(String id, int type, SyInputStream sydStream )throws RenberioException{
		
		SyItem imgItem = null;		
		// Article text is refused with an exception; other requests of this type return null.
		if( DATA_TXT==type && 0 == SyBook.ARTICLE.compareTo( id ) ){
			throw new RenberioException();
		}else if( DATA_IMG==type ){
			// Only the root's direct children are searched for NDIMG, then NDPIC. A match is
			// cached until the next load.
			SyTreeNode<T> imgLeaf = mImgRoot;
			if( null == imgLeaf ){
				if( null == (imgLeaf = findNode( T_NODE_IMG, FIND_NODE )) ){
					imgLeaf = findNode( T_NODE_PIC, FIND_NODE );
				}
				if(null != imgLeaf)
					mImgRoot = imgLeaf;
			}
			
			if( null != imgLeaf && null != (imgLeaf = findNode( imgLeaf, id, FIND_LEAF )) ){
				@SuppressWarnings("unchecked")
				SyItem item = (SyItem)imgLeaf.getData();
				byte[] img = getLeafData(item, sydStream);
				if( 0 < mEncMode && 3 > mEncMode )
					SyDecrypt.decrypt( mEncMode, img );
				// Only modes 1 and 2 are decrypted above. DIB leaves then get a 14-byte BMP file
				// header.
				if( SyItem.isDIB(item) ){
					try {
						img = BMPGenerator.encodeBMP( img );
					} catch (IOException e) {
						e.printStackTrace();
					}
					imgItem = new SyItem(img, 10);
				}else{
					imgItem = new SyItem(img, item);
				}
			}
		}
		
		return imgItem;
	}
	
	@Override
	public SyItem getData(String ID, int type )throws RenberioException{
		
		SyItem imgItem = null;		
		if( DATA_TXT==type ){			
			if( 0 == SyBook.ARTICLE.compareTo( ID ) ){
				throw new RenberioException();
			}
			
		}else if( DATA_IMG==type ){
			SyTreeNode<T> imgLeaf = mImgRoot;
			if( null == imgLeaf ){
				if( null == (imgLeaf = findNode( T_NODE_IMG, FIND_NODE )) ){
					imgLeaf = findNode( T_NODE_PIC, FIND_NODE );
				}
				if(null != imgLeaf)
					mImgRoot = imgLeaf;
			}
			
			if( null != imgLeaf && null != (imgLeaf = findNode( imgLeaf, ID, FIND_LEAF )) ){
				@SuppressWarnings("unchecked")
				SyItem item = (SyItem)imgLeaf.getData();
				byte[] img = getLeafData(item);
				if( 0 < mEncMode && 3 > mEncMode )
					SyDecrypt.decrypt( mEncMode, img );
				if( SyItem.isDIB(item) ){
					try {
						img = BMPGenerator.encodeBMP( img );
					} catch (IOException e) {
						e.printStackTrace();
					}
					imgItem = new SyItem(img, 10);
				}else{
					imgItem = new SyItem(img, item);
				}
			}
		}else if( IMG_COUNT==type ){
			SyTreeNode<T> imgLeaf = mImgRoot;
			if( null == imgLeaf ){
				if( null == (imgLeaf = findNode( T_NODE_IMG, FIND_NODE )) ){
					imgLeaf = findNode( T_NODE_PIC, FIND_NODE );
				}
				if(null != imgLeaf)
					mImgRoot = imgLeaf;
			}
			
			// Counts only leaf children directly under the image directory; with no directory the
			// count is 0.
			if( null != imgLeaf ){
				@SuppressWarnings("unchecked")
				List<SyTreeNode<T>> list = imgLeaf.getChildren();
				int c = 0; // counter
				for(SyTreeNode<T> t : list){
					if( !SyItem.isNode((SyItem)t.getData()) )
						c++;
				}
				imgItem = new SyItem(c);
			}else{
				imgItem = new SyItem(0);
			}
		}
		
		return imgItem;
	}
	
	/**
	 * The first item read becomes the root, and each later item is added to the node on top of the
	 * stack. The loop leaves only through a break with isEof set, so a normal return is always
	 * true, both at end of input and when an item follows a completed root.
	 */
	boolean buildTree(SyItemInputStream sydStream, int allowCount) throws IOException{

		boolean isEof = false;	
		Stack<SyTreeNode<T>>wiStack = new Stack<SyTreeNode<T>>();
		
		T t;
		SyTreeNode<T> wi;
		
		SyItem tmp;
		while( true ){
			t = getT();
			tmp = (SyItem) t;
			isEof = !sydStream.readSyItem( tmp, allowCount );				
			if( isEof ) break;			
			wi = new SyTreeNode<T>(t);
			
			if( mRoot == null ){
				mRoot = wi;			
			}else{
				// Items after the root is complete end the build.
				if( wiStack.empty() ){
					isEof = true;
					break;
				}else{
					wiStack.peek().addChild(wi);
				}
			}			
			
			// a node with children becomes the new parent
			if( SyItem.isNode(tmp) && tmp.mItem > 0 ){				
				pushStack( wiStack, wi );
			}else{				
				checkStackAndPop( wiStack );	
			}
		}		
		
	 	return isEof;	
	}
	
	protected abstract T getT();
	
	@Override
	public boolean load(String sydStream, long seeker, int type) {
		super.load(sydStream, seeker, type);
		boolean isEofOrFinishLoad = false;
		try {
			SyItemInputStream istream = new SyItemInputStream(sydStream);
			
			istream.setCharsetName("UTF-16LE");
			istream.seek( seeker );
			// The root must be cleared first, because a non-null root makes every item read a
			// child.
			mRoot = null;
			isEofOrFinishLoad = buildTree(istream, BT_HEAD_ONLY);
			istream.close();
			// Keeps the name for the single-argument getLeafData and drops the cached image
			// directory, which pointed into the old tree.
			mBookFileName = sydStream;
			mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return isEofOrFinishLoad;
	}
	
	@Override
	public boolean load(SyInputStream sydStream, long seeker, int type) {		
		boolean isEofOrFinishLoad = false;
		try {
			// Reads through a separate stream on the same file, so the caller's stream position is
			// left as it was.
			SyItemInputStream istream = new SyItemInputStream(sydStream.mFileName);
			
			istream.setCharsetName("big5");
			istream.seek( seeker );
			mRoot = null;
			isEofOrFinishLoad = buildTree(istream, BT_HEAD_ONLY);
			istream.close();
			mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return isEofOrFinishLoad;
	}
	
	/**
	 * Image directory node cached by getData and cleared on each load.
	 */
	SyTreeNode<T> mImgRoot = null;
}
