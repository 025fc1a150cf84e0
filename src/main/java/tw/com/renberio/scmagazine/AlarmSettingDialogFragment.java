/*
 * Dialog for managing daily or weekly study reminders. The user picks a day in the spinner and a
 * time in the TimePicker. Add stores a StudyAlarm, saves the whole list to a serialized file,
 * refreshes the list and schedules a repeating AlarmManager broadcast to AlarmBroadcastReceiver.
 * Each alarm's request code is derived from its day, hour and minute, and the same code builds the
 * PendingIntent when scheduling, cancelling and re-registering after boot. mArrayOfAlarms is the
 * source of truth; the adapter only mirrors it as strings, and row deletions come back through
 * onDeleteAlarmItem.
 */
package tw.com.renberio.scmagazine;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class AlarmSettingDialogFragment extends DialogFragment implements AlarmListAdapter.AlarmListDelegate {
    /**
     * Also read by AlarmBroadcastReceiver to reschedule alarms after boot.
     */
    public static final String ALARM_FILENAME = "alarmlist.ser";

    /**
     * Newest first, since Add inserts at index 0; replaced wholesale when the saved file loads.
     */
    private ArrayList<StudyAlarm> mArrayOfAlarms;
    AlarmListAdapter mAlarmListAdapter;

    public AlarmSettingDialogFragment() {
        super();

        mArrayOfAlarms = new ArrayList<StudyAlarm>();
        mAlarmListAdapter = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_alarm_setting, null);

        builder.setView(layout);
        builder.setTitle(getString(R.string.alarm_notification));

        final Spinner spinner = (Spinner)layout.findViewById(R.id.spinner_day_picker);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_of_days, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timepicker1);

        mAlarmListAdapter = new AlarmListAdapter(getActivity());
        final ListView listView = (ListView) layout.findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mAlarmListAdapter);
            View emptyListLayout = (View)layout.findViewById(R.id.emptyElement);
            listView.setEmptyView(emptyListLayout);
            mAlarmListAdapter.setDelegate(this);
        }

        // Loading must come before the refresh so saved alarms appear; a missing or unreadable
        // file leaves the list empty.
        loadAlarmList();
        refreshAlarmListAdapter();

        //  Add action buttons
        builder.setPositiveButton(R.string.add, null);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.explain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showAlarmExplanationMessage();
            }
        });

        final AlertDialog dialogAlarmSetting = builder.create();
        dialogAlarmSetting.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons exist only once it is shown, which is why the handler is
                // attached at this point.
                Button btnSettingAlarm = dialogAlarmSetting.getButton(AlertDialog.BUTTON_POSITIVE);
                btnSettingAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The spinner position is used directly as the day: 0 means every day, and
                        // other values are compared with Calendar.DAY_OF_WEEK in forday.
                        int day = spinner.getSelectedItemPosition();
                        int hour = timePicker.getHour();
                        int minute = timePicker.getMinute();

                        // If the same day and time is already listed, the method returns quietly;
                        // nothing is saved or scheduled.
                        for (StudyAlarm ec : mArrayOfAlarms) {
                            if ((day == ec.getDay()) && (hour == ec.getHour()) && (minute == ec.getMinute())) {
                                return;
                            }
                        }

                        //
                        // according to new study alarm
                        //
                        final StudyAlarm studyAlarm = new StudyAlarm();
                        studyAlarm.setDay(day);
                        studyAlarm.setHour(hour);
                        studyAlarm.setMinute(minute);

                        //
                        // use (day * 1440 + hour * 60 + minute) as request code
                        //
                        final int requestCode = day * 1440 + hour * 60 + minute;
                        // Each day/time pair gets its own code because hour is below 24 and minute
                        // below 60, e.g. day 2 at 08:30 gives 2*1440 + 8*60 + 30 = 3390.
                        studyAlarm.setRequestCode(requestCode);

                        mArrayOfAlarms.add(0, studyAlarm);
                        // The list is saved before scheduling, so the boot receiver can find the
                        // alarm later.
                        saveAlarmList();

                        refreshAlarmListAdapter();

                        setupAlarm(getActivity(), requestCode, day, hour, minute);
                    }
                });
            }
        });

        // Create the AlertDialog object and return it
        return dialogAlarmSetting;
    }

    private void showAlarmExplanationMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_alarm_explanation);

        builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDeleteAlarmItem(int index) {
        // The index comes from the adapter row, which matches list order because
        // refreshAlarmListAdapter adds the strings in the same order.
        StudyAlarm ec = mArrayOfAlarms.get(index);
        if (ec == null) {
            return;
        }

        final int requestCode = ec.getRequestCode();
        // Cancels with the stored request code, so the match is against the PendingIntent that
        // setupAlarm created.
        cancelAlarm(getActivity(), requestCode);

        // Remove, save, then refresh, so the file, the list and the UI end up agreeing.
        mArrayOfAlarms.remove(index);
        saveAlarmList();
        refreshAlarmListAdapter();
    }

    private String getAlarmListFilename() {
        String fileNameOfFolder = FileUtility.getExternalStoragePath(getActivity());
        String fullFileName = String.format("%s/%s", fileNameOfFolder, ALARM_FILENAME);

        return fullFileName;
    }

    /**
     * Returns true only when the file exists and was read; on success the whole list is replaced,
     * otherwise the current list stays as it was.
     */
    private boolean loadAlarmList() {
        String fullFileName = getAlarmListFilename();
        boolean isSuccessful = FileUtility.isFileExist(fullFileName);
        if (isSuccessful == false) {
            return false;
        }
        isSuccessful = false;

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(fullFileName);
            ois = openAlarmListStream(fis);
            mArrayOfAlarms = (ArrayList<StudyAlarm>)ois.readObject();

            isSuccessful = true;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isSuccessful;
    }

    /**
     * Accepts only the ArrayList and StudyAlarm class names; any other name raises
     * InvalidClassException, which loadAlarmList catches and logs.
     */
    private static ObjectInputStream openAlarmListStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!ArrayList.class.getName().equals(name) && !StudyAlarm.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in alarm list");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Overwrites the file with the whole list each time; failures are only logged, so the file and
     * the in-memory list can then differ.
     */
    private void saveAlarmList() {
        String fullFileName = getAlarmListFilename();

        FileOutputStream fos;

        try {
            fos = new FileOutputStream(fullFileName);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mArrayOfAlarms);
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void refreshAlarmListAdapter() {
        mAlarmListAdapter.clear();

        String[] arrayOfDays = getResources().getStringArray(R.array.array_of_days);
        for (StudyAlarm ec : mArrayOfAlarms) {
            int day = ec.getDay();
            int hour = ec.getHour();
            String cStr;
            // 12-hour display: hours 0-11 take AM unchanged, 12 stays 12 with PM, and 13-23 take
            // PM minus 12, e.g. 15:05 shows as PM 3 and 5.
            if (hour < 12) {
                cStr = getString(R.string.am);
            } else {
                cStr = getString(R.string.pm);
                if (hour > 12) {
                    hour -= 12;
                }
            }

            // A day index beyond the string array falls back to its first entry.
            String dayStr = (day < arrayOfDays.length) ? arrayOfDays[day] : arrayOfDays[0];
            // Concatenates day, AM/PM, hour, hour unit, minute and minute unit with no separators.
            String alarmString = String.format(Locale.getDefault(), "%s%s%d%s%d%s", dayStr, cStr, hour, getString(R.string.hour), ec.getMinute(), getString(R.string.minute));
            mAlarmListAdapter.addAlarmString(alarmString);
        }

        // The ListView redraws only after this notification, once the strings are rebuilt.
        mAlarmListAdapter.notifyDataSetChanged();
    }

    public static void setupAlarm(Context context, int requestCode, int day, int hour, int minute) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        // The request code distinguishes each alarm's PendingIntent; with UPDATE_CURRENT,
        // scheduling the same code again replaces the earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = forday(day, hour, minute);

        // Day 0 repeats every day; any other day repeats weekly.
        long AlarmRepeatTime = (day == 0) ? (AlarmManager.INTERVAL_DAY) : (AlarmManager.INTERVAL_DAY * 7);

        // RTC_WAKEUP counts in wall-clock time and wakes the device; the first trigger is the time
        // forday computes.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmRepeatTime, pi);
    }

    /**
     * The intent and request code here must equal those in setupAlarm, or the cancel matches no
     * scheduled PendingIntent.
     */
    public static void cancelAlarm(Context context, int requestCode) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Returns the next occurrence of hour:minute. Day 0 means today or tomorrow; days 1 to 7 are
     * compared with Calendar.DAY_OF_WEEK, where Sunday is 1.
     */
    public static Calendar forday(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();

        if (day == 0) {
            int reqMinutes = hour * 60 + minute;
            int curMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            // Only a time already past today moves one day ahead; the current minute stays today.
            if (reqMinutes < curMinutes) {
                cal.add(Calendar.DATE, +1);
            }
        } else {
            if (cal.get(Calendar.DAY_OF_WEEK) < day) {
                // The target is later this week, so advance by the difference, e.g. today 3 and
                // target 6 gives +3 days.
                cal.add(Calendar.DATE, day - cal.get(Calendar.DAY_OF_WEEK));
            } else if (cal.get(Calendar.DAY_OF_WEEK) == day) {
                int reqMinutes = hour * 60 + minute;
                int curMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                if (reqMinutes < curMinutes) {
                    // time already passed today: next occurrence is the same weekday next week
                    cal.add(Calendar.DATE, 7);
                }
            } else if (cal.get(Calendar.DAY_OF_WEEK) > day) {
                // The target is earlier in the week, so wrap to next week, e.g. today 5 and target
                // 2 gives 7 - (5 - 2) = 4 days.
                cal.add(Calendar.DATE, 7 - (cal.get(Calendar.DAY_OF_WEEK) - day));
            }
        }

        // The time fields are set after the date shift; seconds and milliseconds are zeroed so the
        // alarm fires at the start of the minute.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

}
