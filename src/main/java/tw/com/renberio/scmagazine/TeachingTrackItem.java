/*
 * One parsed lecture: its day number and its units in document order.
 */
package tw.com.renberio.scmagazine;

import java.util.ArrayList;

// 教學課的軌道項目，每一項有日期與數個單元。

public class TeachingTrackItem {
	int mTrackDay;
	ArrayList<TeachingUnit> mArrayOfUnits;
}
