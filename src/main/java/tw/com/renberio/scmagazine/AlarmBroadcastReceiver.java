/*
 * Handles two kinds of broadcast. After a device boot it reads the serialized alarm list that
 * AlarmSettingDialogFragment writes and registers every alarm again through that class's
 * setupAlarm, since AlarmManager alarms are cleared on reboot. Any other intent, such as a fired
 * study alarm, posts a notification that opens MainActivity. The list is read through a stream
 * that accepts only ArrayList and StudyAlarm class descriptors.
 */
package tw.com.renberio.scmagazine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID_DEFAULT = "default";
	/**
	 * A fixed ID, so each new alarm notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID=1;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) == true) {
			// Same path the settings dialog saves to: the external storage path joined with
			// ALARM_FILENAME.
			String filename = String.format("%s/%s", FileUtility.getExternalStoragePath(context), AlarmSettingDialogFragment.ALARM_FILENAME);
			if (FileUtility.isFileExist(filename) == true) {
				ArrayList<StudyAlarm> arrayOfAlarms = null;
				ObjectInputStream ois = null;

				try {
					FileInputStream fis = new FileInputStream(filename);

					ois = openAlarmListStream(fis);
					// Any read failure leaves arrayOfAlarms null, so nothing is rescheduled; the
					// errors are only logged.
					arrayOfAlarms = (ArrayList<StudyAlarm>)ois.readObject();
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

				if (arrayOfAlarms != null) {
					for (StudyAlarm ec : arrayOfAlarms) {
						// Each saved alarm keeps its request code, so re-registering builds the
						// same PendingIntent it had before the reboot.
						AlarmSettingDialogFragment.setupAlarm(context, ec.getRequestCode(), ec.getDay(), ec.getHour(), ec.getMinute());
					}
				}
			}
		} else {
			// The channel must exist before posting on CHANNEL_ID_DEFAULT on API 26 and later.
			createNotificationChannelForAndroid8(context);

			Intent intentToStartMainActivity = new Intent(context, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity forward by closing activities above it,
			// instead of starting another copy.
			intentToStartMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// API 31 and later require mutability to be declared, hence FLAG_IMMUTABLE;
			// UPDATE_CURRENT reuses the single request-code-0 PendingIntent.
			PendingIntent pi = PendingIntent.getActivity(context, 0, intentToStartMainActivity, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT);
			String application_name = context.getResources().getString(R.string.app_name);
			String content = String.format(context.getResources().getString(R.string.msg_alarm_notification), application_name);

			NotificationCompat.Builder mNotification = new NotificationCompat.Builder(context, CHANNEL_ID_DEFAULT)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle(application_name)
					.setContentText(content)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pi)
					.setAutoCancel(true);

			// Auto-cancel removes the notification once the user taps it.
			NotificationManagerCompat.from(context).notify(NOTIFICATION_ID,mNotification.build());
		}
	}

	private static ObjectInputStream openAlarmListStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Any other class name is rejected with InvalidClassException, which onReceive
				// catches as an IOException.
				if (!ArrayList.class.getName().equals(name) && !StudyAlarm.class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in alarm list");
				}
				return super.resolveClass(desc);
			}
		};
	}

	private void createNotificationChannelForAndroid8(Context context) {
		CharSequence name = context.getString(R.string.alarm_notification);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_DEFAULT, name, importance);
		mChannel.setDescription(name.toString());
		// Register the channel with the system. You can't change the importance
		// or other notification behaviors after this.
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(mChannel);
	}
}
