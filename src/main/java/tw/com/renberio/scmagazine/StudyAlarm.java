package tw.com.renberio.scmagazine;

import java.io.Serializable;

/**
 * One weekly study reminder, saved in the alarm list file (alarmlist.ser). The fields are plain
 * ints, because the list is read back through a filter that admits only ArrayList and this class.
 */
public class StudyAlarm implements Serializable {

    /**
     * Fixed serial version so that saved alarm lists stay readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 means every day; 1..7 are Sunday..Saturday.
     */
    private int mDay;
    /**
     * The setters store values as given; nothing here checks the range of hour or minute.
     */
    private int mHour;
    private int mMinute;
    /**
     * Request code of the alarm's PendingIntent, needed to cancel it.
     */
    private int mRequestCode;

    public int getDay() {
        return mDay;
    }

    /**
     * Only 0 (every day) and 1..7 carry meaning, but any int is stored.
     */
    public void setDay(int day) {
        mDay = day;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Kept with the alarm so that the same PendingIntent can be named again to cancel it.
     */
    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }
}
