package tw.com.ralvotra.utility;

import java.util.ArrayList;

/*
 * A TreeNode can have as many children as it likes and children can be added at
 * any position in the children list.
 */
public class SyTreeNode<T> {
	/**
	 * Children list is created lazily; null means no children.
	 */
	T mData;
	ArrayList<SyTreeNode<T>> mChildren;
	SyTreeNode<T> mParent;
 
	public SyTreeNode(T data) {
		mData = data;
	}
 
	public void addChild(SyTreeNode<T> child) {
		if (mChildren == null)
			mChildren = new ArrayList<SyTreeNode<T>>();
 
		mChildren.add(child);
		// Parent link is set here, but removeChildAt does not clear it.
		child.setParent(this);
	}
 
	public void insertChildAt(int index, SyTreeNode<T> child) {
		// Appending at index equal to the child count also creates the list, so inserting into an
		// empty node works only at 0.
		if (index == getNumberOfChildren()) {
			// this is really an append
			addChild(child);
			return;
		} else {
			mChildren.add(index, child);
			child.setParent(this);
		}
	}
 
	public void removeChildAt(int index) {
		mChildren.remove(index);
	}
 
	public int getNumberOfChildren() {
		if (mChildren == null)
			return 0;
 
		return mChildren.size();
	}
 
	public final ArrayList<SyTreeNode<T>> getChildren() {
		// An empty node returns a fresh list, so adding to it does not change the node.
		if (mChildren == null)
			return new ArrayList<SyTreeNode<T>>();
 
		return mChildren;
	}
 
	public void setChildren(ArrayList<SyTreeNode<T>> children) {
		mChildren = children;
	}
 
	public void setParent(SyTreeNode<T> parent) {
		mParent = parent;
	}
 
	public final SyTreeNode<T> getParent() {
		return mParent;
	}
 
	public T getData() {
		return mData;
	}
 
	public final void setData(T data) {
		mData = data;
	}
}
