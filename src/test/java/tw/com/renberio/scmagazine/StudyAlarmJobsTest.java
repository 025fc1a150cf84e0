/*
 * Robolectric tests of the study alarms set from the drawer's alarm dialog. Each test starts the
 * MagazineServer on stubs/data, opens the shelf past the help, and adds alarms through the
 * dialog's day spinner and time picker. It then inspects the shadowed AlarmManager, telling alarms
 * apart by their PendingIntent request code. The assertions show that code equals day × 1440 +
 * minutes of the day, with day 0 for every day and Calendar's 1 to 7 for a weekday. Further checks
 * fire an alarm for the notification, send the boot broadcast to see saved alarms set again, and
 * check where a time already past lands.
 */
package tw.com.renberio.scmagazine;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Study alarms from the drawer: set, list, delete, the reminder and the boot. */
@RunWith(RobolectricTestRunner.class)
public class StudyAlarmJobsTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Drawer item 5 opens the dialog. Its fragment is looked up with the framework
     * getFragmentManager under the tag "alarm setting", and its dialog is an AlertDialog.
     */
    private static AlertDialog openAlarms(MainActivity activity) throws Exception {
        BookshelfSteps.drawer(activity, 5);
        AlarmSettingDialogFragment fragment = (AlarmSettingDialogFragment)
                activity.getFragmentManager().findFragmentByTag("alarm setting");
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * The spinner position is the day code: 0 for every day, otherwise a Calendar day-of-week such
     * as Calendar.TUESDAY (3). Pressing the positive button adds the alarm, and runFor lets it be
     * scheduled before the caller reads the AlarmManager.
     */
    private static void addAlarm(AlertDialog dialog, int day, int hour, int minute) throws Exception {
        ((Spinner) dialog.findViewById(R.id.spinner_day_picker)).setSelection(day);
        ((TimePicker) dialog.findViewById(R.id.timepicker1)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.timepicker1)).setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(Duration.ofMillis(300));
    }

    private static ShadowAlarmManager alarmManager(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The request code is read from the alarm's PendingIntent. It is the only value these tests
     * use to tell day and time apart.
     */
    private static int requestCode(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void alarmIsSetListedKeptAndDeleted() throws Exception {
        MainActivity activity = BookshelfSteps.startPastHelp();
        AlertDialog dialog = openAlarms(activity);
        addAlarm(dialog, Calendar.TUESDAY, 19, 30);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager(activity).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A weekday alarm repeats every seven days.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        // Tuesday 19:30 gives 3 × 1440 + 19 × 60 + 30 = 4320 + 1140 + 30 = 5490.
        assertEquals(3 * 1440 + 19 * 60 + 30, requestCode(alarm));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Calendar.TUESDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Closed and opened again, the list is read back from alarmlist.ser.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button leaves the list in renberio/alarmlist.ser under the app's
        // external files directory.
        assertTrue(new File(activity.getExternalFilesDir(null), "renberio/alarmlist.ser").exists());
        dialog = openAlarms(activity);
        ListView list = dialog.findViewById(R.id.listview1);
        assertEquals(1, list.getAdapter().getCount());
        // The row text gives the weekday and a 12-hour time with its half of the day.
        assertEquals("星期二下午7點30分", list.getAdapter().getItem(0));

        // Deleting removes both the row and the scheduled alarm. Reopening after closing shows the
        // deletion was saved as well.
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(alarmManager(activity).getScheduledAlarms().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(0, openAlarms(activity).<ListView>findViewById(R.id.listview1).getAdapter().getCount());
    }

    @Test
    public void firedAlarmPostsTheReminderAndBootSetsTheSavedAlarmsAgain() throws Exception {
        MainActivity activity = BookshelfSteps.startPastHelp();
        // Day 0 at 8:15 gives request code 0 × 1440 + 8 × 60 + 15 = 495, with a daily interval.
        addAlarm(openAlarms(activity), 0, 8, 15);
        ShadowAlarmManager alarms = alarmManager(activity);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        // fireAlarm sends the alarm's PendingIntent, and runFor lets the receiver post its
        // notification.
        alarms.fireAlarm(alarm);
        StartApp.runFor(Duration.ofMillis(300));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("該用「英語雜誌」學英文囉！", shadowOf(posted.get(0)).getContentText().toString());
        // The notification's content Intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A reboot loses the alarm; the boot broadcast sets the saved one again.
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Once cancelled, the alarm can only reappear through the boot broadcast that follows.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StartApp.runFor(Duration.ofMillis(300));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(8 * 60 + 15, requestCode(alarms.getScheduledAlarms().get(0)));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval);
    }

    @Test
    public void timeAlreadyPastIsSetForItsNextTurn() throws Exception {
        // If the test starts in the first minute of the day, it sleeps to 100 ms past the next
        // minute. For example, at 00:00:42.300 it waits 60100 − 42000 − 300 = 17800 ms, reaching
        // 00:01:00.100.
        Calendar now = Calendar.getInstance();
        // 00:00 is past today, except during the first minute of the day: wait for it to pass.
        if (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0)
            Thread.sleep(60_100 - now.get(Calendar.SECOND) * 1000L - now.get(Calendar.MILLISECOND));
        // now is read again after any sleep, so today and yesterday belong to the same instant the
        // alarms are added at.
        now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Saturday as 7, so the day before Sunday wraps from 1 to
        // 7.
        int yesterday = today == Calendar.SUNDAY ? Calendar.SATURDAY : today - 1;
        MainActivity activity = BookshelfSteps.startPastHelp();
        AlertDialog dialog = openAlarms(activity);
        addAlarm(dialog, 0, 0, 0);
        addAlarm(dialog, today, 0, 0);
        addAlarm(dialog, yesterday, 0, 0);

        // At 00:00 the minutes add nothing to the request code, so code / 1440 is exactly the day
        // code, 0 to 7. Eight slots cover every code.
        long[] triggerOfDay = new long[8];
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager(activity).getScheduledAlarms())
            triggerOfDay[requestCode(alarm) / 1440] = alarm.triggerAtTime;
        // Every day at a passed 00:00 goes to tomorrow, today's weekday goes seven days on, and
        // yesterday's weekday goes six days on.
        assertEquals(midnightIn(1), triggerOfDay[0]);          // every day: tomorrow
        assertEquals(midnightIn(7), triggerOfDay[today]);      // today's weekday: next week
        assertEquals(midnightIn(6), triggerOfDay[yesterday]);  // a weekday already past: next week
    }

    /**
     * Adds the days to the current date, then clears the time of day, giving local midnight that
     * many days ahead. Calendar.add carries across month and year ends.
     */
    private static long midnightIn(int days) {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, days);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }
}
