/*
 * A generic tree node holding a value, a parent link and an ordered child list that is created on
 * the first add. Adding or inserting a child through this node also sets the child's parent to
 * this node.
 */
package tw.com.ralvotra.renberio;

import java.util.ArrayList;

/**
 * <h1>tree node class</h1>
 * a node in tree data structure
 *
 * @param <T>
 */
public class SyTreeNode<T> {
	ArrayList<SyTreeNode<T>> mChildren;
	SyTreeNode<T> mParent;
	T mData;

	public SyTreeNode(T data)
	{
		mData=data;
	}
	
	
	void addChild(SyTreeNode<T> child)
	{
		if(null==mChildren)
		{
			mChildren=new ArrayList<SyTreeNode<T>>();
		}
		mChildren.add(child);
		child.setParent(this);
	}

	/**
	 * With no children a new empty list is returned, so adding to that list attaches nothing to
	 * this node.
	 */
	final ArrayList<SyTreeNode<T>> getChildren() {
		if(null==mChildren)
		{
			return new ArrayList<SyTreeNode<T>>();
		}
		else
		{
			return mChildren;
		}
	}

	T getData() {
		return mData;
	}

	int getNumberOfChildren() {
		if(null==mChildren)
		{
			return 0;
		}
		else
		{
			return mChildren.size();
		}
	}

	final SyTreeNode<T> getParent() {
		return mParent;
	}

	/**
	 * An index equal to the child count appends through addChild, which also creates the list; any
	 * other index goes straight to the existing list.
	 */
	void insertChildAt(int index, SyTreeNode<T> child) {
		if(index==getNumberOfChildren())
		{
			addChild(child);
		}
		else
		{
			mChildren.add(index, child);
		}
		child.setParent(this);
	}

	void removeChildAt(int index) {
		mChildren.remove(index);
	}

	void setChildren(ArrayList<SyTreeNode<T>> children) {
		mChildren=children;
	}

	final void setData(T data) {
		mData=data;
	}

	void setParent(SyTreeNode<T> parent) {
		mParent=parent;
	}
}
