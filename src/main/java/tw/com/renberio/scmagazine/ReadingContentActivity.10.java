package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;
import tw.com.ralvotra.utility.SyEditText;

/**
 * Reading screen: plays a track's sentence audio and a separate teaching audio, and keeps
 * per-sentence read flags and bookmarks for the current book content and track.
 */
public class ReadingContentActivity extends AppCompatActivity
		implements SyEditText.ClickTextSegment,
		           ReadingBookmarkDialog.ReadingBookmarkDelegate,
		           ReadingWordBankDialog.ReadingWordBankDelegate,
		           ReadingSearchDialog.ReadingSearchDelegate,
		           ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
		           ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
		           ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
		           ReadingNoteDialog.ReadingNoteDelegate {
	/**
	 * Playback speed choices indexed by mTeachingSpeedIndex; the default index 3 selects 1.0f,
	 * normal speed.
	 */
	private static final float[] _speedFactor = {0.66f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f};
	/**
	 * Skip lengths in seconds, indexed by mTeachingSkipTimeIndex and persisted under
	 * "TeachingSkipTime"; a stored index must stay below this array's length.
	 */
	private static final int[] _teachingSkipTimes = {5, 10, 20, 30, 40, 50, 60};

	private String mBookContentID;
	private String mCrrTeachingID;
	private boolean mShouldAutoLooping;
	private boolean mShouldAutoMoveToNextArticle;
	private boolean mShouldBkgndPlaying;
	private SeekBar mTeachingSeekBar;
	private ImageButton mBtnTeachingAudioPlayPause;
	private int mTrackIndex = 1;
	private int mTeachingSkipTimeIndex;
	private boolean mTeachingAutoLooping;
	private ArrayList<SentenceInfo> mArrayOfSentenceInfos = new ArrayList<SentenceInfo>();
	private TeachingRecentDAO mTeachingRecentDAO = null;
	private MediaPlayer mMediaPlayer = null;
	private boolean mIsPlayingAudio = false;
	private int mAudioBeginTime = 0;
	private int mAudioBaseTime = 0;
	private boolean mPlayCurrentSentenceOnceOnly = false;
	AudioManager mAudioManager = null;
	AudioAttributes mAudioAttributes = null;
	AudioFocusRequest mAudioFocusRequest = null;
	boolean mIsAudioFocusGained = false;
	private int mPlayRange = 0;
	private ReadingBookmarkDAO mBookmarkDAO = null;
	private BitSet mBookmarkSet = new BitSet();
	private StringBuilder mReadFlags = null;
	private boolean mIsAnyReadFlagChanged = false;
	private MediaPlayer mTeachingAudioPlayer = null;
	private boolean mIsPlayingTeachingAudio = false;
	private String mCrrTeachingAudioFile = null;
	private int mTeachingSpeedIndex = 3;
	private boolean mIsAutoTeachingAudioPaused;
	private boolean mScreenAlwaysOn;
	private boolean mIsSleepLearning = false;
	private int mSelectSkipTimeIndex;

	private final TeachingHandler mTeachingHandler = new TeachingHandler(this);

	/**
	 * The dialog edits a scratch index so that Cancel leaves mTeachingSkipTimeIndex and the stored
	 * preference unchanged.
	 */
	private void onSelectTeachingSkipTime(final TextView textViewSkipTime) {
		mSelectSkipTimeIndex = mTeachingSkipTimeIndex;

		int length = _teachingSkipTimes.length;
		String[] skipTimeTexts = new String[length];
		for ( int i = 0; i < length; i++ ) {
			skipTimeTexts[i] = String.format(Locale.getDefault(), getString(R.string.number_of_seconds), _teachingSkipTimes[i]);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.teaching_skip_time);
		builder.setCancelable(false);
		builder.setSingleChoiceItems(skipTimeTexts, mSelectSkipTimeIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mSelectSkipTimeIndex = i;
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The choice is committed and saved only on OK.
				mTeachingSkipTimeIndex = mSelectSkipTimeIndex;
				SharedPreferences sharedPref = getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putInt("TeachingSkipTime", mTeachingSkipTimeIndex);
				editor.apply();
				if ( textViewSkipTime != null ) {
					String formatString = getString(R.string.number_of_seconds);
					String s = String.format(Locale.getDefault(), formatString, _teachingSkipTimes[mTeachingSkipTimeIndex]);
					textViewSkipTime.setText(s);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Returns false on an empty name or when the data source cannot be set; playback starts later
	 * from the prepared callback, not from this method.
	 */
	private boolean initTeachingAudioPlayer(String teachingAudioFilename) {
		if ( teachingAudioFilename == null || teachingAudioFilename.length() == 0 ) {
			return false;
		}

		// An existing player is reset and reused, so only one teaching player exists at a time.
		if ( mTeachingAudioPlayer != null ) {
			mTeachingAudioPlayer.reset();
		}
		else {
			mTeachingAudioPlayer = new MediaPlayer();
		}
		mTeachingAudioPlayer.setAudioAttributes(mAudioAttributes);

		try {
			mTeachingAudioPlayer.setDataSource(teachingAudioFilename);
			mTeachingAudioPlayer.prepareAsync();
		}
		catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
			e.printStackTrace();
			return false;
		}

		// The listeners are set after prepareAsync; this relies on preparation finishing on a
		// later callback rather than during the call.
		mTeachingAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// The current file is recorded only once preparation succeeds.
				mCrrTeachingAudioFile = teachingAudioFilename;
				int resumeTime = 0;
				if ( mTeachingRecentDAO != null ) {
					// Resumes from the saved position for mCrrTeachingID, in milliseconds; with no
					// DAO it starts at 0.
					resumeTime = mTeachingRecentDAO.getTeachingRecentTime(mCrrTeachingID);
				}
				mTeachingAudioPlayer.seekTo(resumeTime);
				refreshTeachingSeekBar();
				showTeachingCurrentTime(resumeTime / 1000.0f);
				showTeachingDurationTime(getTeachingAudioDuration() / 1000.0f);
				// mIsPlayingTeachingAudio is normally false here, so this toggle starts playback.
				onTeachingAudioPlayPause();
			}
		});

		mTeachingAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// start followed by pause leaves the player paused rather than completed, so a
				// later start resumes from the beginning.
				mTeachingAudioPlayer.start();
				mTeachingAudioPlayer.pause();
				mIsPlayingTeachingAudio = false;
				mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_play);
				// Message 201 drives the periodic teaching progress update; it is removed here and
				// sent again only if looping restarts playback.
				mTeachingHandler.removeMessages(201);
				if ( mTeachingSeekBar != null ) {
					mTeachingSeekBar.setProgress(0);
				}
				showTeachingCurrentTime(0.0f);
				if ( mTeachingAutoLooping ) {
					mIsPlayingTeachingAudio = true;
					mTeachingAudioPlayer.start();
					mTeachingHandler.sendEmptyMessage(201);
					mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_pause);
				}
			}
		});

		return true;
	}

	/**
	 * Changes speed only while playing; when paused the call does nothing, which is why
	 * onTeachingAudioPlayPause applies the speed again right after start.
	 */
	private void setTeachingPlayerSpeed(float speed) {
		if ( mTeachingAudioPlayer == null ) {
			return;
		}

		PlaybackParams playbackParams = mTeachingAudioPlayer.getPlaybackParams();
		// Skips the call when the speed is already set, avoiding a redundant setPlaybackParams.
		if ( Float.compare(playbackParams.getSpeed(), speed) == 0 ) {
			return;
		}

		if ( mTeachingAudioPlayer.isPlaying() ) {
			playbackParams.setSpeed(speed);
			try {
				mTeachingAudioPlayer.setPlaybackParams(playbackParams);
			}
			catch (IllegalStateException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private int getTeachingAudioDuration() {
		if ( mTeachingAudioPlayer == null ) {
			return 0;
		}

		return mTeachingAudioPlayer.getDuration();
	}

	/**
	 * Toggles teaching playback based on mIsPlayingTeachingAudio, not on the player state;
	 * starting first requests audio focus and does nothing if focus is refused.
	 */
	private void onTeachingAudioPlayPause() {
		if ( mTeachingAudioPlayer == null ) {
			return;
		}

		if (mIsPlayingTeachingAudio) {
			mIsPlayingTeachingAudio = false;
			mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_play);
			if ( mTeachingAudioPlayer.isPlaying() ) {
				mTeachingAudioPlayer.pause();
				mTeachingHandler.removeMessages(201);
			}
		}
		else if ( mTeachingAudioPlayer != null ) {
			if ( !mIsAudioFocusGained ) {
				int res = mAudioManager.requestAudioFocus(mAudioFocusRequest);
				if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					return;
				}
				mIsAudioFocusGained = true;
			}
			mIsPlayingTeachingAudio = true;
			mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_pause);
			// Pausing first, if the player is somehow already playing, keeps only one 201 message
			// cycle running.
			if ( mTeachingAudioPlayer.isPlaying() ) {
				mTeachingAudioPlayer.pause();
				mTeachingHandler.removeMessages(201);
			}
			mTeachingAudioPlayer.start();
			mTeachingHandler.sendEmptyMessage(201);
			setTeachingPlayerSpeed(_speedFactor[mTeachingSpeedIndex]);
		}
	}

	/**
	 * Remembers that the pause was automatic, so autoTeachingAudioResume resumes only what this
	 * method paused and never playback the user stopped.
	 */
	private void autoTeachingAudioPause() {
		if ( mIsPlayingTeachingAudio ) {
			mIsAutoTeachingAudioPaused = true;
			onTeachingAudioPlayPause();
		}
	}

	private void autoTeachingAudioResume() {
		if ( mIsAutoTeachingAudioPaused ) {
			mIsAutoTeachingAudioPaused = false;
			onTeachingAudioPlayPause();
		}
	}

	private void showTeachingCurrentTime(float seconds) {
		String s = convertTimeToText(seconds);
		TextView textView = findViewById(R.id.teaching_textview_current_time);
		if ( textView != null ) {
			textView.setText(s);
		}
	}

	private void showTeachingDurationTime(float seconds) {
		String s = convertTimeToText(seconds);
		TextView textView = findViewById(R.id.teaching_textview_duration_time);
		if ( textView != null ) {
			textView.setText(s);
		}
	}

	private void refreshTeachingSeekBar() {
		if ( mTeachingAudioPlayer == null || mTeachingSeekBar == null ) {
			return;
		}

		int duration = getTeachingAudioDuration();
		if ( duration > 0 ) {
			// Progress is a percentage of duration; for example, 30000 ms into a 120000 ms file
			// gives 25. The duration check avoids dividing by zero before the file is prepared.
			int progress = (int)(mTeachingAudioPlayer.getCurrentPosition() * 100.0 / duration);
			mTeachingSeekBar.setProgress(progress);
		}
	}

	/**
	 * Read flags hold one character per sentence, '0' meaning unread. With no sentences the
	 * previous flags are kept.
	 */
	private void loadReadFlags(String bookContentID, int trackIndex) {
		int num = mArrayOfSentenceInfos.size();
		if (num == 0) {
			return;
		}

		String s = null;
		ReadingFlagsDAO dao = ReadingFlagsDAO.getSharedInstance();
		if (dao != null) {
			s = dao.getReadingFlags(bookContentID, trackIndex);
		}
		if (s != null) {
			mReadFlags = new StringBuilder(s);
		}
		else {
			// Without stored flags, all sentences start as unread.
			char[] chars = new char[num];
			Arrays.fill(chars, '0');
			mReadFlags = new StringBuilder(new String(chars));
		}
	}

	private void saveReadFlags(String bookContentID, int trackIndex) {
		ReadingFlagsDAO dao = ReadingFlagsDAO.getSharedInstance();
		if ( dao == null || mReadFlags == null ) {
			return;
		}

		dao.updateReadingFlags(bookContentID, trackIndex, mReadFlags.toString());
	}

	/**
	 * Returns true only when a flag actually changes, and marks the flags dirty for saving; an
	 * index out of range or a null buffer returns false.
	 */
	public boolean setReadFlag(int sentenceIndex, char flag) {
		if ( mReadFlags == null ) {
			return false;
		}
		if ( sentenceIndex < 0 || sentenceIndex >= mReadFlags.length() ) {
			return false;
		}
		if ( mReadFlags.charAt(sentenceIndex) == flag ) {
			return false;
		}
		mReadFlags.setCharAt(sentenceIndex, flag);
		mIsAnyReadFlagChanged = true;
		return true;
	}

	/**
	 * Any character other than '0' counts as read. mReadFlags must already be loaded.
	 */
	public int getNumberOfReadFlagOn() {
		int n = 0;
		for ( int i = 0; i < mReadFlags.length(); i++ ) {
			if ( mReadFlags.charAt(i) != '0' ) {
				n++;
			}
		}
		return n;
	}

	private void reloadBookmarkSet(String bookContentID, int trackIndex) {
		if ( mBookmarkDAO == null || bookContentID == null ) {
			return;
		}

		// The set is cleared before parsing, so a missing or empty record leaves no bookmarks.
		mBookmarkSet = new BitSet(getSentenceCount());
		String bookmarks = mBookmarkDAO.getBookmarks(bookContentID, trackIndex);
		// Bookmarks are stored as a bracketed comma list such as "[3, 7]"; the first and last
		// characters are dropped. A length of 2 or less is an empty list.
		if ( bookmarks == null || bookmarks.length() <= 2 ) {
			return;
		}

		bookmarks = bookmarks.substring(1, bookmarks.length() - 1);
		String[] subStr = bookmarks.split(",");
		for ( String str : subStr ) {
			str = str.trim();
			try {
				// A token that is not a number is skipped, and the remaining tokens are still
				// loaded.
				int n = Integer.parseInt(str);
				mBookmarkSet.set(n);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	private int getFirstBookmarkIndex() {
		return mBookmarkSet.nextSetBit(0);
	}

	/**
	 * Searches after the current sentence; with looping it wraps to the first bookmark. Returns -1
	 * when no bookmark is found.
	 */
	private int getNextBookmarkIndex(boolean allowLooping) {
		int sentenceIndex = getCrrSentenceIndex() + 1;
		int nextBookmark = mBookmarkSet.nextSetBit(sentenceIndex);
		if ( -1 == nextBookmark && allowLooping ) {
			nextBookmark = mBookmarkSet.nextSetBit(0);
		}
		return nextBookmark;
	}

	/**
	 * Searches before the current sentence and always wraps to the last bookmark; -1 means the set
	 * is empty.
	 */
	private int getPrevBookmarkIndex() {
		int prevBookmark = -1;
		int sentenceIndex = getCrrSentenceIndex();
		if ( sentenceIndex > 0 ) {
			prevBookmark = mBookmarkSet.previousSetBit(sentenceIndex - 1);
		}
		if ( -1 == prevBookmark ) {
			sentenceIndex = getSentenceCount();
			prevBookmark = mBookmarkSet.previousSetBit(sentenceIndex - 1);
		}
		return prevBookmark;
	}

	@Override
	public String getBookmarkSentenceText(int sentenceIndex) {
		SentenceInfo sentenceInfo = getSentenceInfo(sentenceIndex);
		if ( sentenceInfo == null ) {
			return null;
		}
		return sentenceInfo.orgText;
	}

	@Override
	public void changeToBookmarkSentence(int sentenceIndex) {
		if ( gotoSentence(sentenceIndex) ) {
			mMediaPlayer.seekTo(mAudioBeginTime);
			showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
			refreshSeekBar();
		}
	}

	@Override
	public void onDismissBookmarkDialog(boolean anyBookmarkChanged) {
		if ( anyBookmarkChanged ) {
			reloadBookmarkSet(mBookContentID, mTrackIndex);
			showContent();
		}
	}

	@Override
	public ArrayList<SearchResultInfo> getSearchResult(String keyword) {
		if ( keyword == null || keyword.length() == 0 ) {
			return null;
		}
		ArrayList<SearchResultInfo> arrayOfSearchResultInfo = new ArrayList<SearchResultInfo>();
		String targetText = keyword.toLowerCase();
		for ( int i = 0; i < mArrayOfSentenceInfos.size(); i++ ) {
			SentenceInfo sentenceInfo = mArrayOfSentenceInfos.get(i);
			if ( sentenceInfo == null ) {
				continue;
			}

			if ( sentenceInfo.orgText != null ) {
				String s = sentenceInfo.orgText.toLowerCase();
				s = GlobalHelper.stripBracketContent(s);
				boolean contain = isSentenceContainText(s, targetText);
				if ( contain ) {
					SearchResultInfo info = new SearchResultInfo(i, 0);
					arrayOfSearchResultInfo.add(info);
					continue;
				}
			}

			if ( sentenceInfo.trlText != null ) {
				String s = sentenceInfo.trlText.toLowerCase();
				s = GlobalHelper.stripBracketContent(s);
				boolean contain = isSentenceContainText(s, targetText);
				if ( contain ) {
					SearchResultInfo info = new SearchResultInfo(i, 1);
					arrayOfSearchResultInfo.add(info);
				}
			}
		}
		return arrayOfSearchResultInfo;
	}

	private boolean isSentenceContainText(String text, String targetText) {
		if ( text == null || text.length() == 0 || targetText == null || targetText.length() == 0 ) {
			return false;
		}
		// a target starting with a letter only matches at the start of a word
		boolean checkTargetTextFirstChar = isLowercaseAlphabet(targetText.charAt(0));
		int targetTextLength = targetText.length();
		int index = text.indexOf(targetText);
		// Continues the search past each whole match, so overlapping occurrences are not tested.
		for ( ; index >= 0; index = text.indexOf(targetText, index + targetTextLength) ) {
			if ( !checkTargetTextFirstChar ) {
				return true;
			}
			// A match at index 0, or one preceded by a non-letter, counts as a word start.
			if ( index <= 0 ) {
				return true;
			}
			if ( !isLowercaseAlphabet(text.charAt(index - 1)) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public SentenceInfo getSearchSentenceInfo(int sentenceIndex) {
		return getSentenceInfo(sentenceIndex);
	}

	@Override
	public void changeToSearchSentence(int sentenceIndex) {
		if ( gotoSentence(sentenceIndex) ) {
			mMediaPlayer.seekTo(mAudioBeginTime);
			showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
			refreshSeekBar();
		}
	}

	@Override
	public void onPressSpeechRecognitionSpeakButton() {
		if ( mIsPlayingAudio ) {
			onPlayStop();
		}
		// Rewinds to the sentence start and sets the flag before onPlayStop toggles playback on.
		mMediaPlayer.seekTo(mAudioBeginTime);
		showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
		refreshSeekBar();
		mPlayCurrentSentenceOnceOnly = true;
		onPlayStop();
	}

	@Override
	public void onSpeechRecognitionStarted() {
		if ( mIsPlayingAudio ) {
			onPlayStop();
		}
	}

	/**
	 * If the previous sentence has no recognition text, jumps to the previous sentence that has
	 * some; on failure it steps forward again to restore the position, and returns null.
	 */
	@Override
	public String onPressSpeechRecognitionPrevSentenceButton() {
		String text;
		if ( !gotoPrevSentence() ) {
			return null;
		}
		text = getCurrentSentenceSpeechRecognitionText();
		if ( text == null || text.length() == 0 ) {
			int prevSentenceIndex = getPrevAvailableSentenceIndex();
			if ( prevSentenceIndex < 0 ) {
				gotoNextSentence();
				return null;
			}
			if ( !gotoSentence(prevSentenceIndex) ) {
				gotoNextSentence();
				return null;
			}
			text = getCurrentSentenceSpeechRecognitionText();
		}
		mMediaPlayer.seekTo(mAudioBeginTime);
		showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
		refreshSeekBar();
		return text;
	}

	/**
	 * Mirror of the previous-sentence handler: on failure it steps back to restore the position.
	 */
	@Override
	public String onPressSpeechRecognitionNextSentenceButton() {
		String text;
		if ( !gotoNextSentence() ) {
			return null;
		}
		text = getCurrentSentenceSpeechRecognitionText();
		if ( text == null || text.length() == 0 ) {
			int nextSentenceIndex = getNextAvailableSentenceIndex();
			if ( nextSentenceIndex < 0 ) {
				gotoPrevSentence();
				return null;
			}
			if ( !gotoSentence(nextSentenceIndex) ) {
				gotoPrevSentence();
				return null;
			}
			text = getCurrentSentenceSpeechRecognitionText();
		}
		mMediaPlayer.seekTo(mAudioBeginTime);
		showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
		refreshSeekBar();
		return text;
	}

	@Override
	public void onDismissSpeechRecognitionDialog() {
		if ( mIsPlayingAudio ) {
			onPlayStop();
		}
	}

	@Override
	public void startSleepLearning(int learningTimeIndex, int learningTime) {
		SharedPreferences sharedPref = getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("SleepLearningTimeIndex", learningTimeIndex);
		editor.apply();
		// Sleep learning always turns on auto looping.
		if ( !mShouldAutoLooping ) {
			mShouldAutoLooping = true;
		}
		if ( !mIsPlayingAudio ) {
			onPlayStop();
			// If playback did not start, no sleep dialog is shown and sleep mode is not entered.
			if ( mMediaPlayer == null || !mMediaPlayer.isPlaying() ) {
				return;
			}
			mShouldBkgndPlaying = true;
			ReadingSleepPlayingDialog sleepPlayingDialog = ReadingSleepPlayingDialog.newInstance(
				learningTime, (mShouldAutoMoveToNextArticle && mPlayRange == 0), mPlayRange);
			sleepPlayingDialog.setDelegate(this);
			sleepPlayingDialog.show(getSupportFragmentManager(), "SleepPlaying");
			mIsSleepLearning = true;
			if ( mScreenAlwaysOn ) {
				// Keep-screen-on is cleared while sleep learning runs so the screen can turn off.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	@Override
	public void showPlaySettings() {
		onPressSettingsButton();
	}

}
