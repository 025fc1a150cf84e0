package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingClient;
import java.util.BitSet;
import java.util.Calendar;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment,
        ReadingBookmarkDialog.ReadingBookmarkDelegate, ReadingWordBankDialog.ReadingWordBankDelegate,
        ReadingSearchDialog.ReadingSearchDelegate, ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate, ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingNoteDialog.ReadingNoteDelegate {

    private String mBookContentID;
    private boolean mShouldAutoFullScreen;
    private int mTrackIndex = 1;
    private ImageButton mBtnImageBookmark;
    private int mCrrTagIndex = 0;
    private TeachingRecentDAO mTeachingRecentDAO = null;
    private boolean mShouldBkgndPlaying;  // When Background Play is enabled, keep playing audio in Home Screen mode
    private MediaPlayer mMediaPlayer = null;
    private boolean mAudioInitialized = false;
    private boolean mIsPlayingAudio = false;
    private boolean mShouldResumeAudio = false;
    private boolean mIsContentAvailable;
    private String mCrrTeachingID;
    private boolean mIsAnyReadFlagChanged = false;
    TextToSpeech mTTS = null;
    private final TeachingHandler mTeachingHandler = new TeachingHandler(this);
    private final MyHandler mHandler = new MyHandler(this);
    private final PdfAudioHandler mPdfAudioHandler = new PdfAudioHandler(this);


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (!mIsContentAvailable) {
            showExitMessage(getString(R.string.msg_article_not_found_please_redownload));
            return;
        }

        // Request audio focus
        mIsAudioFocusGained = false;
        mIsPlaybackDelayed = false;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // AudioFocus AudioAttributes & AudioFocusRequest
        mAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // Focus is requested with delayed gain allowed, so the request can return
        // AUDIOFOCUS_REQUEST_DELAYED; in that case mIsPlaybackDelayed is set and playback starts
        // later, when the listener receives AUDIOFOCUS_GAIN.
        mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(mAudioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
                            mIsAudioFocusGained = true;
                            // A gain after a transient loss resumes only the player that was
                            // paused by that loss; the "not already playing" checks keep
                            // onPlayStop and onPdfAudioPlayPause, which toggle, from stopping
                            // audio that is already running.
                            if (mShouldResumeTransientLossAudio) {
                                mShouldResumeTransientLossAudio = false;
                                if (isInPdfMode()) {
                                    if (!mIsPlayingPdfAudio) {
                                        onPdfAudioPlayPause();
                                    }
                                } else {
                                    if (!mIsPlayingAudio) {
                                        onPlayStop();
                                    }
                                }
                            } else if (mIsPlaybackDelayed) {
                                mIsPlaybackDelayed = false;
                                if (isInPdfMode()) {
                                    if (!mIsPlayingPdfAudio) {
                                        onPdfAudioPlayPause();
                                    }
                                } else {
                                    if (!mIsPlayingAudio) {
                                        onPlayStop();
                                    }
                                }
                            }
                        } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                            // On a transient loss the teaching audio is paused but not marked for
                            // resume; only the main track or the PDF audio sets
                            // mShouldResumeTransientLossAudio.
                            if (isInPdfMode()) {
                                if (mIsPlayingPdfAudio) {
                                    onPdfAudioPlayPause();
                                    mShouldResumeTransientLossAudio = true;
                                }
                            } else {
                                if (mIsPlayingTeachingAudio) {
                                    onTeachingAudioPlayPause();
                                }
                                if (mIsPlayingAudio) {
                                    onPlayStop();
                                    mShouldResumeTransientLossAudio = true;
                                }
                            }
                            mIsAudioFocusGained = false;
                        } else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                            if (isInPdfMode()) {
                                if (mIsPlayingPdfAudio) {
                                    onPdfAudioPlayPause();
                                }
                            } else {
                                if (mIsPlayingTeachingAudio) {
                                    onTeachingAudioPlayPause();
                                }
                                if (mIsPlayingAudio) {
                                    onPlayStop();
                                }
                            }
                            mIsAudioFocusGained = false;
                            mShouldResumeTransientLossAudio = false;
                            mIsPlaybackDelayed = false;
                            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
                        }
                    }
                })
                .build();
        // A result other than granted or delayed (a failed request) leaves both focus flags false.
        int result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            mIsAudioFocusGained = true;
        } else if (AudioManager.AUDIOFOCUS_REQUEST_DELAYED == result) {
            mIsAudioFocusGained = false;
            mIsPlaybackDelayed = true;
        }

        // Initialize MediaPlayer
        initAudioPlayer();

        // Initialize MediaSession
        createMediaSession();

        // Create phone state listener
        createPhoneStateListener();

        // Register broadcast receiver for headset events
        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    // The default of -1 keeps an intent without a "state" extra from being read as
                    // an unplug, so only a real unplug pauses playback.
                    if (0 == intent.getIntExtra("state", -1)) {
                        // Set state parameter as one of the following value:
                        // 0 - headset is unplugged.     1 - headset is plugged.
                        // Pause the playback
                        if (mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }
                        if (mIsPlayingAudio) {
                            onPlayStop();
                        }
                        if (mIsSleepLearning) {
                            // The sleep-playing dialog is looked up by its fragment tag and may
                            // not be showing, so a null result is skipped.
                            ReadingSleepPlayingDialog sleepPlayingDialog = (ReadingSleepPlayingDialog) getSupportFragmentManager().findFragmentByTag("SleepPlaying");
                            if (null != sleepPlayingDialog) {
                                sleepPlayingDialog.pauseSleepPlaying();
                            }
                        }
                    }
                }
            }
        };
        IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetReceiver, headsetIntentFilter);


        // Update the stored version code when it is missing or differs from the current one
        SharedPreferences sp = getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE);
        int accessedVersionCode = sp.getInt("AppVersionCode", 0);
        int currentVersionCode = GlobalHelper.getAppVersionCode(this);
        if (0 == accessedVersionCode || accessedVersionCode != currentVersionCode) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("AppVersionCode", currentVersionCode);
            editor.apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The sentence index is saved under "SaveSentenceIndex"; showContent on restore redraws
        // the content after the saved state is applied.
        outState.putInt("SaveSentenceIndex", mCrrTagIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showContent();
    }

    BroadcastReceiver mHeadsetReceiver;
    /**
     * The call-state listener is registered only up to API 30 (R); on newer releases no listener
     * is created and ringing does not pause playback. onDestroy unregisters under the same check.
     */
    private void createPhoneStateListener() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            mMyPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (TelephonyManager.CALL_STATE_RINGING == state) {
                        handleTelephoneRinging();
                    }
                    // The listener reacts only to RINGING; other states are passed on without
                    // action.
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if (null != tmgr) {
                tmgr.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    /**
     * During sleep learning the call is recorded in mIsDuringPhoneCall so that
     * handleTelephoneHungUp can start playback again.
     */
    private void handleTelephoneRinging() {
        // Pause the playback
        if (mIsPlayingTeachingAudio) {
            onTeachingAudioPlayPause();
        }
        if (mIsPlayingAudio) {
            onPlayStop();
        }
        if (mIsSleepLearning) {
            mIsDuringPhoneCall = true;
        }
    }

    /**
     * Only sleep learning is resumed after a call, and only when the main track is not already
     * playing, because onPlayStop toggles.
     */
    private void handleTelephoneHungUp() {
        // Resume the playback
        if (mIsSleepLearning && !mIsPlayingAudio) {
            onPlayStop();
        }
        mIsDuringPhoneCall = false;
    }

    private MediaSessionCompat mMediaSession;
    AudioManager mAudioManager = null;
    AudioAttributes mAudioAttributes = null;  // Only for API 26+
    AudioFocusRequest mAudioFocusRequest = null;  // Only for API 26+
    boolean mIsAudioFocusGained = false;
    boolean mShouldResumeTransientLossAudio = false;
    boolean mIsPlaybackDelayed = false;


    private boolean mIsBookmarked = false;
    private ReadingBookmarkDAO mBookmarkDAO = null;
    private BitSet mBookmarkSet = new BitSet();


    private ReadingNoteDAO mNoteDAO = null;
    private AudioRecorder mAudioRecorder = null;


    /**
     * The dialog cannot be cancelled, so the only way out is the button, which closes the
     * activity.
     */
    private void showExitMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private String mBookRetailID;
    private boolean mBookIsTrial;    // Indicate whether the current book is on free trial
    Calendar mCalendarBeginSessionTime;
    Calendar mCalendarEntryTime;
    int mReadingSeconds, mPlayingSeconds;

    /**
     * In PDF mode the position is taken from the PDF player: teaching audio is saved per teaching
     * ID, other PDF audio per book and track. In text mode the sentence index is saved, and read
     * flags are written only when one of them has changed.
     */
    private void saveLatestProgress() {
        if (isInPdfMode()) {
            if (null != mPdfAudioPlayer) {
                if (mIsPdfAudioForTeaching) {
                    // Teaching mode
                    if (null != mTeachingRecentDAO && null != mCrrTeachingID) {
                        mTeachingRecentDAO.updateTeachingRecentTime(mCrrTeachingID, mPdfAudioPlayer.getCurrentPosition());
                    }
                } else {
                    // Audio mode for PDF
                    PdfProgressDAO pdfProgressDAO = PdfProgressDAO.getSharedInstance();
                    if (null != pdfProgressDAO) {
                        pdfProgressDAO.updateLatestPdfPlaybackTime(mBookContentID, mTrackIndex, mPdfAudioPlayer.getCurrentPosition());
                    }
                }
            }
        } else {
            // Text mode: Save the current reading position & read flags
            ReadingProgressDAO readingProgressDAO = ReadingProgressDAO.getSharedInstance();
            if (null != readingProgressDAO) {
                readingProgressDAO.updateLatestReadingSentenceIndex(mBookContentID, mTrackIndex, getCrrSentenceIndex());
            }
            if (mIsAnyReadFlagChanged) {  // If any read flag is changed
                saveReadFlags(mBookContentID, mTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit so the study session is recorded and players are stopped before
        // finish, with RESULT_FIRST_USER as the result.
        exit(RESULT_FIRST_USER);
    }


    /**
     * The study session is saved before the players are stopped, while the mode and panel state
     * still reflect the session. Message 201 is removed from each player's handler together with
     * the stop.
     */
    private void exit(int resultCode) {
        // Record the study session
        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
            saveDataOfStudySession();
        }

        if (null != mPdfAudioPlayer && mPdfAudioPlayer.isPlaying()) {
            mPdfAudioPlayer.stop();
            mPdfAudioHandler.removeMessages(201);
        }
        if (null != mTeachingAudioPlayer && mTeachingAudioPlayer.isPlaying()) {
            mTeachingAudioPlayer.stop();
            mTeachingHandler.removeMessages(201);
        }
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mHandler.removeMessages(201);
        }

        // TTS is shut down and set to null here so later code sees that it is gone.
        if (null != mTTS) {
            mTTS.stop();
            mTTS.shutdown();
            mTTS = null;
        }

        setResult(resultCode);
        finish();
    }


    private BillingClient mBillingClient = null;
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same API limit as createPhoneStateListener, so the listener is removed only where it was
        // added.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (null != mMyPhoneStateListener) {
                TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (null != tmgr) {
                    tmgr.listen(mMyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
        // mHeadsetReceiver is set only after the content check in onPostCreate, so it is null when
        // that check failed; the null check keeps unregisterReceiver from being called for a
        // receiver that was never registered.
        if (null != mHeadsetReceiver) {
            unregisterReceiver(mHeadsetReceiver);
        }

        if (null != mMediaSession) {
            mMediaSession.release();
        }
        if (null != mBillingClient) {
            mBillingClient.endConnection();
        }

        // Free up resources for audio recording/playback
        if (null != mLayoutRecordingPanel && View.VISIBLE == mLayoutRecordingPanel.getVisibility()) {
            if (null != mAudioRecorder) {
                if (mAudioRecorder.isRecording()) {
                    mAudioRecorder.stopRecording();
                }
                if (mAudioRecorder.isPlayingRecordedAudio()) {
                    mAudioRecorder.stopPlaying();
                }
                mAudioRecorder.clearRecordedFile();
                mAudioRecorder = null;
            }
        }

        if (null != mLayoutTeachingPanel) {
            if (View.VISIBLE == mLayoutTeachingPanel.getVisibility()) {
                // Close the teaching panel
                onPressTeachingCloseButton();
            }
        }

        // Each player is stopped and released, then set to null with its playing flag cleared, so
        // code that runs later sees no player.
        if (null != mPdfAudioPlayer) {
            if (mPdfAudioPlayer.isPlaying()) {
                mPdfAudioPlayer.stop();
                mPdfAudioHandler.removeMessages(201);
            }
            mPdfAudioPlayer.release();
            mPdfAudioPlayer = null;
            mIsPlayingPdfAudio = false;
        }
        if (null != mTeachingAudioPlayer) {
            if (mTeachingAudioPlayer.isPlaying()) {
                mTeachingAudioPlayer.stop();
                mTeachingHandler.removeMessages(201);
            }
            mTeachingAudioPlayer.release();
            mTeachingAudioPlayer = null;
            mIsPlayingTeachingAudio = false;
        }
        if (null != mMediaPlayer) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mHandler.removeMessages(201);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            mIsPlayingAudio = false;
        }

        // Focus is given back only when it is held.
        if (mIsAudioFocusGained) {
            mIsAudioFocusGained = false;
            if (null != mAudioManager && null != mAudioFocusRequest) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            }
        }

        if (null != mBookmarkDAO) {
            mBookmarkDAO.close();
        }
        if (null != mNoteDAO) {
            mNoteDAO.close();
        }
        if (null != mTeachingRecentDAO) {
            mTeachingRecentDAO.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Play/pause goes to the teaching audio while its panel is visible. Otherwise it toggles
        // the main track, unless sleep learning is active. The key is consumed in every case.
        if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
            if (null != mLayoutTeachingPanel && View.VISIBLE == mLayoutTeachingPanel.getVisibility()) {
                onTeachingAudioPlayPause();
            } else {
                if (!mIsSleepLearning) {
                    if (null != mMediaPlayer) {
                        onPlayStop();
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The media session is active only while the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (null != mMediaSession) {
            mMediaSession.setActive(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != mMediaSession) {
            mMediaSession.setActive(false);
        }
    }

    /**
     * Code values for access_method: 1 = text, 2 = PDF audio, 3 = teaching panel, 4 = PDF teaching
     * audio. For access_right: 1 = trial, 2 = purchased, 3 = use only. Example: a book that is not
     * on trial and whose sourceFlags is 0x04 records access_right 2; sourceFlags 0x01 records 3.
     */
    private void saveDataOfStudySession() {
        // 1: text, 2: PDF audio, 3: teaching panel, 4: PDF teaching audio
        int access_method = 1;
        if (isInPdfMode()) {
            access_method = mIsPdfAudioForTeaching ? 4 : 2;
        } else {
            if (null != mLayoutTeachingPanel && View.VISIBLE == mLayoutTeachingPanel.getVisibility()) {
                access_method = 3;
            }
        }
        // 1: free trial, 2: purchased, 3: use only
        int access_right;
        {
            if (mBookIsTrial) {
                access_right = 1;
            } else {
                PurchasedDAO purchasedDAO = PurchasedDAO.getSharedInstance();
                if (null != purchasedDAO) {
                    PurchasedItem purchasedItem = purchasedDAO.getPurchasedItem(mBookRetailID);
                    if (null != purchasedItem &&
                            ((purchasedItem.sourceFlags & 0x02) != 0 ||
                            (purchasedItem.sourceFlags & 0x04) != 0 ||
                            (purchasedItem.sourceFlags & 0x10) != 0)) {
                        access_right = 2;
                    } else {
                        access_right = 3;
                    }
                } else {
                    // A missing DAO is recorded as use only, the same as an item with none of the
                    // listed flags set.
                    access_right = 3;
                }
            }
        }
        MagFuncUsageDAO magFuncUsageDAO = MagFuncUsageDAO.getSharedInstance();
        if (null != magFuncUsageDAO) {
            magFuncUsageDAO.insertUsageItem(mBookContentID, mTrackIndex, access_method, access_right,
                    mCalendarBeginSessionTime, mCalendarEntryTime, mReadingSeconds, mPlayingSeconds);
        }
    }

    /**
     * Starts a new session: the begin time is set to now and both counters are set to zero.
     */
    private void resetStudySession() {
        mCalendarBeginSessionTime = Calendar.getInstance();
        mReadingSeconds = 0;
        mPlayingSeconds = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the toggle status of bookmark
        mIsBookmarked = mBookmarkSet.get(getCrrSentenceIndex());
        if (mIsBookmarked) {
            mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarkb);
        } else {
            mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarka);
        }

        // Playback is resumed only if onPause stopped it; with background play on it was never
        // stopped.
        if (!mShouldBkgndPlaying && mAudioInitialized) {  // Resume audio playback
            if (mShouldResumeAudio) {
                mShouldResumeAudio = false;
                if (!mIsPlayingAudio) onPlayStop();
            }
        }

        // The one-second timer is started only when usage data is collected; onPause removes it.
        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) mHandler.postDelayed(mSecondTimer, 1000L);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) mHandler.removeCallbacks(mSecondTimer);
        // Save the latest reading position, read flags & audio/pdf playback position upon onPause()
        saveLatestProgress();
        // Pause audio immediately when switching to other apps
        if (!isInPdfMode()) {
            // Only text mode pauses here; PDF audio keeps playing after onPause.
            if (!mShouldBkgndPlaying && mIsPlayingTeachingAudio)
                onTeachingAudioPlayPause();
            if (!mShouldBkgndPlaying && mIsPlayingAudio) {
                onPlayStop();
                // Resume audio playback when switching back to this screen later on
                mShouldResumeAudio = true;
            }
        }
    }


    PhoneStateListener mMyPhoneStateListener = null;
    private boolean mIsDuringPhoneCall = false;

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Any touch restarts the auto full-screen countdown, and the countdown is started again
        // only when auto full screen is enabled.
        stopExpandingContentTimer();
        if (mShouldAutoFullScreen) {
            startExpandingContentTimer();
        }
    }

    private LinearLayout mLayoutRecordingPanel;
    LinearLayout mLayoutTeachingPanel;
    private MediaPlayer mTeachingAudioPlayer = null;
    private boolean mIsPlayingTeachingAudio = false;


    private MediaPlayer mPdfAudioPlayer = null;
    private boolean mIsPlayingPdfAudio = false;
    private boolean mIsPdfAudioForTeaching = false;
    private boolean mIsSleepLearning = false;

}
