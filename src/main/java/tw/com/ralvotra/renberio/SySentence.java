package tw.com.ralvotra.renberio;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * <h1>Sentence properties</h1>
 * 
 */
public class SySentence {
	//id->data
	public HashMap<Integer,String>mData=new HashMap<Integer,String>();
	//ids that have data set
	public BitSet mFlag=new BitSet();
	//string highlight list
	public String[] mHlt;
	//sentence start time
	public SyTime< Integer> mBeginTime;
	//sentence end time
	public SyTime< Integer> mEndTime;
	//index of the chapter the sentence belongs to
	public int mChapterIndex;
	//vocabulary information
	public ArrayList<SyVocInfo>mVocInfo=new ArrayList<SyVocInfo>();
	//vocabulary information, for vo2
	public ArrayList<SyVocInfo>mVo2Info=new ArrayList<SyVocInfo>();
	
	/**
	 * Flags the id even for empty text, so isDataValid reports any id ever set.
	 */
	public final void setData(Integer ID, String data) {
		mData.put(ID, data);
		mFlag.set(ID);
	}
	
	public final boolean isDataValid(Integer ID) {
		return mFlag.get(ID);
	}

	/**
	 * mBeginTime must be set first, and mEndTime likewise for getEndTime.
	 */
	public final int getBeginTime() {
		return mBeginTime.getValue();
	}
	
	public final int getEndTime() {
		return mEndTime.getValue();
	}

	/**
	 * True when there is any vocabulary, or data for id 8, 9 or 10.
	 */
	public final boolean isValidExtInfo() {
		return 	(null != mVocInfo && mVocInfo.size()>0) ||
				(null != mVo2Info && mVo2Info.size()>0) ||
				true==isDataValid(8) ||
				true==isDataValid(9) ||
				true==isDataValid(10);
	}
	
	public final boolean isValidPic() {
		return true==isDataValid(6);
	}
	
	public SySentence()
	{
	}
}
