package tw.com.ralvotra.renberio;

/**
 * <h1>Vocabulary information</h1>
 * includes all the information in a {voc[otehrs]}
 * 
 */
public class SyVocInfo {
	//vocabulary
	public String mVoc;
	//other helper information
	public String mOthers;
	//highlight list
	public String[] mHlt;
	//phonetic info
	public String mPhonetic;
	//middle time
	public SyTime<Integer> mMiddleTime;
	//pronounce from
	public SyTime<Integer> mBeginTime;
	//pronounce end
	public SyTime<Integer> mEndTime;
	
	/**
	 * isValidTime是判斷單字的時間是否有效
	 */
	public boolean isValidTime()
	{
		// Both times must exist, begin must not be negative, and end must be strictly after begin.
		// Equal times are invalid.
		return ((null!=mBeginTime) && (mBeginTime.getValue()>=0)) &&
				((null!=mEndTime) && (mEndTime.getValue()>mBeginTime.getValue()));
	}
}
