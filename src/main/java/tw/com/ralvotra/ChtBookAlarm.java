package tw.com.ralvotra;

import java.io.Serializable;

/**
 * One study alarm of the bookcase, saved in its alarm list file.
 */
public class ChtBookAlarm implements Serializable {

	private static final long serialVersionUID = 1L;
	// 0 means every day; 1..7 are Sunday..Saturday
	private int mDay;
	private int mHour;
	private int mMinute;
	// request code of the alarm's PendingIntent, needed to cancel it
	private int mRequestCode;

	public int getmDay() {
		return mDay;
	}
	public void setmDay(int day) {
		mDay = day;
	}
	public int getmHour() {
		return mHour;
	}
	public void setmHour(int hour) {
		mHour = hour;
	}
	public int getmMinute() {
		return mMinute;
	}
	public void setmMinute(int minute) {
		mMinute = minute;
	}
	public int getmRequestCode() {
		return mRequestCode;
	}
	public void setmRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}
}
