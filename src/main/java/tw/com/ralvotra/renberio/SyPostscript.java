/*
 * Maps postscript paragraph ids to their text; setData replaces earlier text for the same id, and
 * getData returns null for an id never set.
 */
package tw.com.ralvotra.renberio;

import java.util.HashMap;

/**
 * <h1>postscript data properties</h1>
 *
 */
public class SyPostscript {
	//paragraph id->data
	public HashMap<Integer,String>mData=new HashMap<Integer,String>();
	
	public final void setData(Integer Id, String data) {
		mData.put(Id, data);
	}

	public final String getData(Integer Id) {
		return mData.get(Id);
	}

}
