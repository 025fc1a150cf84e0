package tw.com.ralvotra;

import tw.com.renberio.scmagazine.StudyAlarm;

/**
 * One study alarm of the bookcase, saved in its alarm list file: the app's StudyAlarm under the
 * names the bookcase calls.
 */
public class ChtBookAlarm extends StudyAlarm {

	/**
	 * Fixed so that alarm lists saved under this class stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each m-named accessor passes straight to StudyAlarm, so both sets of names read and write
	 * the same fields.
	 */
	public int getmDay() {
		return getDay();
	}
	public void setmDay(int day) {
		setDay(day);
	}
	public int getmHour() {
		return getHour();
	}
	public void setmHour(int hour) {
		setHour(hour);
	}
	public int getmMinute() {
		return getMinute();
	}
	public void setmMinute(int minute) {
		setMinute(minute);
	}
	public int getmRequestCode() {
		return getRequestCode();
	}
	public void setmRequestCode(int requestCode) {
		setRequestCode(requestCode);
	}
}
