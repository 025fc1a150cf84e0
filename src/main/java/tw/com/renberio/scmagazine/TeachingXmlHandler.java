/*
 * SAX handler that turns an "all" document of "lecture" elements into a list of TeachingTrackItem
 * objects. Two flags record whether parsing is inside the root and inside a lecture. startElement
 * clears the text buffer for elements whose text matters, characters appends to it, and endElement
 * consumes it. A lecture's day is parsed as an integer. Each title starts a pending unit, and the
 * time that follows completes it and appends it to the current lecture. A finished lecture is
 * added to the list that getArrayOfTrackItems returns.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TeachingXmlHandler extends DefaultHandler 
{
	// XML format
	private static final String kRootEntry = "all";
	private static final String kTrackEntry = "lecture";
	private static final String kTrackDay = "day";
	private static final String kTeachingTitle = "title";
	private static final String kTeachingTime = "time";
	// private members
	private final boolean DEBUG = false;
	private String TAG = "TeachingXmlHandler";
	/**
	 * Text collected since the last relevant start tag. SAX may deliver one element's text over
	 * several characters calls, so the text is appended to rather than replaced.
	 */
	private String dataString;

	private boolean mIsInRootEntry;
	private boolean mIsInTrackEntry;
	private ArrayList<TeachingTrackItem> mArrayOfTrackItems;
	private TeachingTrackItem mCrrTrackItem;
	private TeachingUnit mCrrUnit;
	
	public TeachingXmlHandler() {
		mIsInRootEntry = false;
		mIsInTrackEntry = false;
		mArrayOfTrackItems = new ArrayList<TeachingTrackItem>();
		mCrrTrackItem = null;
		mCrrUnit = null;
	}
	
	public ArrayList<TeachingTrackItem> getArrayOfTrackItems() {
		return mArrayOfTrackItems;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
	}	

	@Override
	public void endDocument() throws SAXException 
	{
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException 
	{
		// Tag names are compared ignoring case, so "Lecture" and "LECTURE" also match.
		if (localName.equalsIgnoreCase(kRootEntry)) 
		{
			// 是 XML 根項目。
			mIsInRootEntry = true;
			return;
		}
		else if (mIsInRootEntry) 
		{
			if (localName.equalsIgnoreCase(kTrackEntry)) 
			{
				// 新的軌道項目開始
				mIsInTrackEntry = true;
				mCrrTrackItem = new TeachingTrackItem();
				// Each lecture gets its own fresh unit list, so units never carry over from the
				// previous lecture.
				mCrrTrackItem.mArrayOfUnits = new ArrayList<TeachingUnit>();
				return;
			}
			else if (mIsInTrackEntry) 
			{
				// 在軌道項目內
				if (localName.equalsIgnoreCase(kTrackDay) || 
						localName.equalsIgnoreCase(kTeachingTitle) ||
						localName.equalsIgnoreCase(kTeachingTime))
				{
					dataString = "";
					return;
				}
			}
			else
			{
				// 位於根項目內卻不是其他子項目
				dataString = "";
				return;
			}
		}		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{
		if (localName.equalsIgnoreCase(kRootEntry))
		{
			// 根項目結束
			mIsInRootEntry = false;
			return;
		}
		else if (mIsInRootEntry)
		{
			if (localName.equalsIgnoreCase(kTrackEntry)) 
			{
				// 軌道項目結束
				mIsInTrackEntry = false;
				// The null check covers a closing lecture tag with no matching open tag.
				if (mCrrTrackItem != null)
				{
					mArrayOfTrackItems.add(mCrrTrackItem);
					mCrrTrackItem = null;
				}
			}
			else if (mIsInTrackEntry) 
			{
				if (localName.equalsIgnoreCase(kTrackDay)) 
				{
					try {
						// A day that fails to parse leaves mTrackDay unchanged, which is 0 for a
						// new item.
						mCrrTrackItem.mTrackDay = Integer.parseInt(dataString);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else if (localName.equalsIgnoreCase(kTeachingTitle))
				{
					// A new title replaces any pending unit, so a title with no following time is
					// dropped.
					mCrrUnit = new TeachingUnit();
					mCrrUnit.unitTitle = dataString;
				}
				else if (localName.equalsIgnoreCase(kTeachingTime))
				{
					// A time with no pending titled unit is ignored. A time that fails to parse
					// still adds the unit, with a time of -1.
					if (mCrrUnit != null && mCrrUnit.unitTitle != null) {
						// 先前的標題可用。
						mCrrUnit.unitTime = this.parseTeachingUnitTime(dataString);
						mCrrTrackItem.mArrayOfUnits.add(mCrrUnit);
						mCrrUnit = null;
					}
				}
			}
		}
	}
	
	@Override
	public void characters(char ch[], int start, int length) 
	{
		if (ch == null) 
		{
			dataString = "" + dataString;
		} 
		else 
		{
			String line = new String(ch, start, length);
			dataString = dataString + line;
		}
	}
	
	// 將時間字串轉換成毫秒數
	// 教學課的時間字串格式為：MM:SS 分鐘與秒鐘的整數值。轉換後為毫秒數。
	private int parseTeachingUnitTime(String unitTimeString) {
		// Example: "3:05" gives (3 * 60 + 5) * 1000 = 185000. A missing colon, or one at index 0,
		// returns -1. "1:2:3" also returns -1 because the seconds part "2:3" is not a number.
		if (unitTimeString == null || unitTimeString.length() == 0)
		{
			return -1;
		}
		
		// 去除頭尾空白
		unitTimeString = unitTimeString.trim();
		int colonOffset = unitTimeString.indexOf(":", 0);
		if (colonOffset > 0)
		{
			// 第一個冒號前為分鐘，冒號後為秒鐘
			String minuteValueString = unitTimeString.substring(0, colonOffset).trim();
			int minuteValue = -1;
			try {
				minuteValue = Integer.valueOf(minuteValueString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}
			String secondValueString = unitTimeString.substring(colonOffset + 1).trim();
			int secondValue = -1;
			try {
				secondValue = Integer.valueOf(secondValueString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return -1;
			}
			
			int milliSecond = (minuteValue * 60 + secondValue) * 1000;
			return milliSecond;
		}
		return -1;
	}
}
