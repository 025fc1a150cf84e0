/*
 * Runs a full-screen count-up timer for a sleep-learning session, shows what is being played, and
 * when the chosen minutes have passed tells the delegate to cancel and closes itself. A Runnable
 * reposted on a Handler every 200 ms adds the wall-clock time since mCalBeginTime to
 * mElapseMilliSeconds and then moves mCalBeginTime forward. Pausing removes the pending Runnable,
 * and resuming resets mCalBeginTime, so time spent paused is not counted. The pause button, the
 * media play/pause key and the host (through pauseSleepPlaying and cancelSleepPlaying) drive pause
 * and cancel, and each path tells the delegate. onDestroyView removes any pending timer callback.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class ReadingSleepPlayingDialog extends DialogFragment {
	
	public interface ReadingSleepPlayingDelegate {
		public void pauseSleepLearning();
		public void resumeSleepLearning();
		public void cancelSleepLearning();
	}
	
	private static final String SLEEPING_MINUTES_KEY = "SleepingMinutes";
	/**
	 * Used when the arguments hold no duration; the field below starts with the same value.
	 */
	private static final int DEFAULT_SLEEPING_MINUTES = 15;	// minutes
	private static final String PLAY_WHOLE_BOOK_KEY = "IsWholeBook";
	private static final String PLAY_RANGE_KEY = "PlayRange";

	private TextView mTextViewCountdown;
	private Button	 mBtnPauseResume;
	
	private static final int UPDATE_TIMER_INTERVAL = 200; 	// 0.2 second
	
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that builds the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	private Runnable mUpdateTimer = new Runnable() {
		@Override
		public void run() {
			Calendar calNow = Calendar.getInstance();
			
			// Adds only the time since the last tick or resume. A tick 200 ms after mCalBeginTime
			// adds 200, and the begin time then moves to now.
			mElapseMilliSeconds += calNow.getTimeInMillis() - mCalBeginTime.getTimeInMillis();
			mCalBeginTime = calNow;
			
			int sec = (int) (mElapseMilliSeconds / 1000);

			// The count runs upward from 00:00. With 15 minutes the limit is 900 s, and 125000 ms
			// elapsed gives sec 125, which shows as "02:05".
			if (sec < mSleepingMinutes * 60) {
				int min = sec / 60;
				sec = sec % 60;

				if (mTextViewCountdown != null)
					mTextViewCountdown.setText(String.format(Locale.getDefault(), "%02d:%02d",
							min, sec));
				
				if (mHandler != null)
					mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_INTERVAL);
			}
			else {
				// At the limit the display shows the full length, such as "15:00", and the
				// Runnable is not posted again, which stops the timer.
				final int minutes = mSleepingMinutes;
				if (mTextViewCountdown != null)
					mTextViewCountdown.setText(String.format(Locale.getDefault(), "%02d:%02d",
							minutes, 0));
				if (mDelegate != null)
					mDelegate.cancelSleepLearning();
				
				// Once the fragment's state has been saved, a plain dismiss would fail its
				// fragment transaction, so the state-loss variant is used instead.
				if (isStateSaved())
					dismissAllowingStateLoss();
				else
					dismiss();
			}
		}
	};
	
	private Calendar mCalBeginTime;
	/**
	 * Total counted running time; intervals spent paused are left out.
	 */
	private long mElapseMilliSeconds;
	private int mSleepingMinutes = DEFAULT_SLEEPING_MINUTES;
	private boolean mPlayWholeBook = true;
	private boolean mIsPlayingPaused = false;
	/**
	 * Range code read from the arguments: 2 means bookmarks only, 1 means A->B only, and any other
	 * value means the whole range.
	 */
	private int mPlayRange;
	
	private ReadingSleepPlayingDelegate mDelegate;
	public void setDelegate(ReadingSleepPlayingDelegate delegate) {
		mDelegate = delegate;
		
	}
	
	public static ReadingSleepPlayingDialog newInstance(int sleepingMinutes, boolean isWholebook, int playRange) {
		ReadingSleepPlayingDialog fragment = new ReadingSleepPlayingDialog();
        Bundle args = new Bundle();
        args.putInt(SLEEPING_MINUTES_KEY, sleepingMinutes);
        args.putBoolean(PLAY_WHOLE_BOOK_KEY, isWholebook);
        args.putInt(PLAY_RANGE_KEY, playRange);
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Lets the host stop the session: stops the timer, tells the delegate, and closes the dialog.
	 */
	public void cancelSleepPlaying() {
		mHandler.removeCallbacks(mUpdateTimer);
		if (mDelegate != null)
			mDelegate.cancelSleepLearning();
		
		dismiss();
	}
	
	/**
	 * Only pauses; it does nothing if the session is already paused, and resuming happens only
	 * through togglePauseResume.
	 */
	public void pauseSleepPlaying() {
		if (!mIsPlayingPaused) {
			mHandler.removeCallbacks(mUpdateTimer);
			mIsPlayingPaused = true;
			
			if (mDelegate != null)
				mDelegate.pauseSleepLearning();
			
			if (mBtnPauseResume != null)
				mBtnPauseResume.setText(R.string.msg_resume_sleep_learning);
		}		
	}

    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			mSleepingMinutes = args.getInt(SLEEPING_MINUTES_KEY, DEFAULT_SLEEPING_MINUTES);
			// Missing values read as false and 0 here, unlike the field defaults. So the article
			// label is shown and the range shows as "all".
			mPlayWholeBook = args.getBoolean(PLAY_WHOLE_BOOK_KEY);
			mPlayRange = args.getInt(PLAY_RANGE_KEY);
		}
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_reading_sleep_playing, null);
        builder.setCancelable(false);
        builder.setView(layout);
        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // The back key is swallowed, so back cannot close the dialog. Media play/pause toggles
        // only on ACTION_DOWN but consumes the key-up as well, so one press toggles once.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				final int iKeyCode = event.getKeyCode();
				final int iAction = event.getAction();
				if (KeyEvent.KEYCODE_BACK == iKeyCode) {
					// do nothing
					return true;
				}
				else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == iKeyCode) {
					if (iAction == KeyEvent.ACTION_DOWN)
						togglePauseResume();
					return true;
				}
				return false;
			}
        });
        final Window window = dialog.getWindow();
        if (window != null)
        	window.setBackgroundDrawableResource(android.R.color.transparent);
        // Setup button handlers
        Button cancelButton = (Button) layout.findViewById(R.id.btn_cancel);
        if (cancelButton != null)
        	cancelButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				mHandler.removeCallbacks(mUpdateTimer);
    				if (mDelegate != null)
    					mDelegate.cancelSleepLearning();
    				
    				dismiss();
    			}
    		});
        
        TextView message = (TextView) layout.findViewById(R.id.textview_message);
        if (message != null) {
        	final String messageFormat = getString(R.string.msg_sleep_learning_message);
        	String playRangeTitle;
        	if (2 == mPlayRange)	// Bookmarks only
        		playRangeTitle = getString(R.string.msg_sleep_learning_range_bookmark);
        	else if (1 == mPlayRange)	// A->B only
        		playRangeTitle = getString(R.string.msg_sleep_learning_range_ab);
        	else
        		playRangeTitle = getString(R.string.msg_sleep_learning_range_all);
        	
        	// The format string has to take three arguments in this order: the book-or-article
        	// label, the minute count, and the range title.
        	final String messageText = String.format(Locale.getDefault(), messageFormat, 
        			getString(mPlayWholeBook ? R.string.msg_play_range_all : R.string.msg_play_range_article),
        		mSleepingMinutes,
        		playRangeTitle);
        	message.setText(messageText);
        }
        
        mTextViewCountdown = (TextView) layout.findViewById(R.id.textview_countdown);
        if (mTextViewCountdown != null) {
        	mTextViewCountdown.setText("00:00");
        	// The timer starts when the dialog is built with the count reset to zero, so a
        	// recreated dialog starts counting again from 00:00.
        	mCalBeginTime = Calendar.getInstance();
        	mElapseMilliSeconds = 0;
        	mIsPlayingPaused = false;
			mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_INTERVAL);
		}
        
        mBtnPauseResume = (Button) layout.findViewById(R.id.btn_pause);
        if (mBtnPauseResume != null) {
        	mBtnPauseResume.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePauseResume();
				}
			});
        }
        
        return dialog;
	}
	
	/**
	 * Flips the pause state. Pausing removes the pending tick. Resuming resets mCalBeginTime
	 * before posting again, so the first tick after resuming does not count the paused gap.
	 */
	private void togglePauseResume() {
		mIsPlayingPaused = !mIsPlayingPaused;
		if (mIsPlayingPaused) {	// to pause
			if (mDelegate != null)
				mDelegate.pauseSleepLearning();
			
			mBtnPauseResume.setText(R.string.msg_resume_sleep_learning);
			mHandler.removeCallbacks(mUpdateTimer);
		}
		else {			// to resume
			if (mDelegate != null)
				mDelegate.resumeSleepLearning();
			
			mBtnPauseResume.setText(R.string.msg_pause_sleep_learning);
			mCalBeginTime = Calendar.getInstance();
			mHandler.postDelayed(mUpdateTimer, UPDATE_TIMER_INTERVAL);
		}
	}

	@Override
	public void onDestroyView() {
		// Removes any pending tick so the Runnable does not keep running after the views are gone.
		mHandler.removeCallbacks(mUpdateTimer);
		super.onDestroyView();
	}

}
