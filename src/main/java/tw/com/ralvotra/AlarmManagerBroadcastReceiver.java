package tw.com.ralvotra;

import android.content.Context;

import tw.com.renberio.scmagazine.AlarmSettingDialogFragment;

/**
 * Sets and cancels the bookcase's study alarms through AlarmManager; hands on to the app's own
 * study alarms (AlarmSettingDialogFragment), whose receiver shows the reminder.
 */
public class AlarmManagerBroadcastReceiver {

	/**
	 * Sets the alarm for day (0 every day, 1..7 Sunday..Saturday) at hour:minute; it comes again
	 * each day or week, as the app's own study alarms do, whatever the last argument says.
	 */
	public void setOnetimeTimer(Context context, int requestCode, int day, int hour, int minute, boolean flag) {
		AlarmSettingDialogFragment.setupAlarm(context, requestCode, day, hour, minute);
	}

	/**
	 * Cancels the alarm set under this request code, so it must be the same code that
	 * setOnetimeTimer was given.
	 */
	public void CancelAlarm(Context context, int requestCode) {
		AlarmSettingDialogFragment.cancelAlarm(context, requestCode);
	}
}
