/*
 * Plain holder that MetaXmlHandler fills, field by field, for each track element.
 */
package tw.com.renberio.scmagazine;

public class MetaXmlTrackItem {
    int mTrackIndex;
    String mTitleName;
    String mSubTitleName;
    String mDays;
    int mContentLevel;
}
