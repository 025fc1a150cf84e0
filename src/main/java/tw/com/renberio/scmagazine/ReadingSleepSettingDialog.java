/*
 * Lets the user choose a sleep-learning length from a fixed list of minute values, then either
 * start listening or open play settings. The starting choice comes from the arguments and falls
 * back to the default index when it is out of range. The list click handler changes
 * mSleepTimeIndex, and the adapter reads it to show a check on the matching row. Start and
 * settings both close the dialog first and then call the delegate, and start passes both the index
 * and the minute value it maps to.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

public class ReadingSleepSettingDialog extends DialogFragment {
	
	public interface ReadingSleepSettingDelegate {
		public void startSleepLearning(int index, int minutes);
		public void showPlaySettings();
	}
	
	/**
	 * Index into _sleepMinutes; index 2 maps to 30.
	 */
	static final int SLEEP_TIME_DEFAULT_INDEX = 2;	// 30 minutes
	/**
	 * Minute options shown one per row; an index into this array is what is passed in, kept while
	 * the dialog is open, and reported back.
	 */
	private static final int[] _sleepMinutes = { 15, 20, 30, 40, 50, 60, 120 };
	
	private static final String SLEEP_TIME_INDEX_KEY = "SleepTimeIndex";
	
	private int mSleepTimeIndex = SLEEP_TIME_DEFAULT_INDEX;

	private ReadingSleepSettingDelegate mDelegate;

    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// An index outside 0..6, such as 7 or -1, falls back to 2. Without arguments the field
			// default stays.
			mSleepTimeIndex = args.getInt(SLEEP_TIME_INDEX_KEY, SLEEP_TIME_DEFAULT_INDEX);
			if (mSleepTimeIndex < 0 || mSleepTimeIndex >= _sleepMinutes.length)
				mSleepTimeIndex = SLEEP_TIME_DEFAULT_INDEX;
		}
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_reading_sleep_setting, null);
        builder.setCancelable(false);
        builder.setView(layout);
        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // Use transparent background
        final Window window = dialog.getWindow();
        if (window != null)
        	window.setBackgroundDrawableResource(android.R.color.transparent);
        // Setup button handlers
        Button cancelButton = (Button) layout.findViewById(R.id.btn_cancel);
        if (cancelButton != null)
        	cancelButton.setOnClickListener(new View.OnClickListener() {
            
    			@Override
    			public void onClick(View v) {
    				dismiss();
    			}
        	});
        final TimeListAdapter listAdapter = new TimeListAdapter(getActivity());
        final ListView listView = (ListView) layout.findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(listAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                	// Tapping the row that is already checked changes nothing. Any other row
                	// becomes the choice and the list redraws to move the check. The choice is not
                	// written back to the arguments, so a recreated dialog shows the index that
                	// was passed in.
                	if (position != mSleepTimeIndex) {
                		mSleepTimeIndex = position;
                    	listAdapter.notifyDataSetChanged();
                	}
                }
            });
        }
                
        Button startListeningButton = (Button) layout.findViewById(R.id.btn_start_listening);
        if (startListeningButton != null) {
        	startListeningButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mDelegate != null)
						mDelegate.startSleepLearning(mSleepTimeIndex, _sleepMinutes[mSleepTimeIndex]);
				}
			});
        }
        
        Button settingsButton = (Button) layout.findViewById(R.id.btn_settings);
        if (settingsButton != null) {
        	settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (mDelegate != null)
						mDelegate.showPlaySettings();
				}
			});
        }
        
        return dialog;
	}
	
	/**
	 * Not kept in the arguments, so it must be set again on a recreated fragment.
	 */
	void setDelegate(ReadingSleepSettingDelegate delegate) {
		mDelegate = delegate;
	}
    
    /**
     * Stores the index unchecked; onCreateDialog does the range check.
     */
    static ReadingSleepSettingDialog newInstance(int timeIndex) {
    	ReadingSleepSettingDialog fragment = new ReadingSleepSettingDialog();
        Bundle args = new Bundle();
        args.putInt(SLEEP_TIME_INDEX_KEY, timeIndex);
        fragment.setArguments(args);
        return fragment;
    }
    
	/**
	 * One row per entry in _sleepMinutes; it reads the dialog's current index to decide which row
	 * is checked.
	 */
	private class TimeListAdapter extends BaseAdapter {
		private final Context mContext;

		public TimeListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return _sleepMinutes.length;
		}

		@Override
		public Integer getItem(int position) {
			// The item is just its position, which is also the index into _sleepMinutes.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
		    	convertView = LayoutInflater.from(mContext).inflate(
		    			R.layout.list_cell_sleep_time, parent, false);

			final TextView timeText = (TextView) convertView.findViewById(R.id.textview_time);
			if (timeText != null)
				timeText.setText(String.format(Locale.getDefault(), "%d%s", _sleepMinutes[position],
						getString(R.string.minutes)));
			
			final ImageView checkbox = (ImageView) convertView.findViewById(R.id.image_checkbox);
			if (checkbox != null)
				checkbox.setVisibility(position == mSleepTimeIndex ? View.VISIBLE : View.INVISIBLE);
			
			return convertView;
		}
	}
}
