/*
 * Wraps a root SyTreeNode; the tree counts as empty exactly when no root is set.
 */
package tw.com.ralvotra.renberio;

import tw.com.ralvotra.utility.SyTreeNode;

/**
 * <h1>tree class</h1>
 */
public class SyTree<T>
{
	public SyTreeNode<T> mRoot;
	
	public boolean isEmpty()
	{
		return null==mRoot;
	}
	
	public void setRoot(SyTreeNode<T> root)
	{
		mRoot=root;
	}
}
