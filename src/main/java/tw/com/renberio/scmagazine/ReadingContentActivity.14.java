package tw.com.renberio.scmagazine;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements
        SyEditText.ClickTextSegment,
        ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate,
        ReadingSearchDialog.ReadingSearchDelegate,
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingNoteDialog.ReadingNoteDelegate {

    private String mBookContentID;
    private boolean mBookIsTrial;
    private ImageButton mBtnPlayStop;
    ActivityResultLauncher<Intent> mContentsListActivityResultLauncher;
    private String mCrrTeachingID;
    private SeekBar mSeekBar;
    private String mSkuID;
    private int mTrackIndex = 1;
    private int mPlaySpeedIndex = 3;

    private RelativeLayout mLayoutPdfContent;

    private TeachingRecentDAO mTeachingRecentDAO = null;

    private MediaPlayer mMediaPlayer = null;
    private boolean mAudioInitialized = false;
    private boolean mIsPlayingAudio = false;     //是否在播放音訊檔?
    private boolean mShouldResumeAudio = false;
    private int mAudioBeginTime = 0;
    private int mAudioEndTime = 0;
    private int mAudioNextBeginTime = 0;			//下次指定播放時間
    private int mAudioBaseTime = 0;                 //起始時間

    private boolean mIsPlayingAudioInterval = false;
    private int mAudioIntervalEndTime = 0;

    AudioManager mAudioManager = null;
    AudioAttributes mAudioAttributes = null;
    AudioFocusRequest mAudioFocusRequest = null;
    boolean mIsAudioFocusGained = false;
    boolean mIsPlaybackDelayed = false;

    //----------------------------------------------------------------------------------------------
    private boolean initAudioPlayer() {
        if (mSkuID == null)
            return false;

        // File name uses track (mTrackIndex*2)+2, zero-padded to two digits; e.g. mTrackIndex 1
        // gives "<sku>-01-04.mp3", mTrackIndex 3 gives "-01-08.mp3". Must match the name built in
        // onPressPdfReadingButton.
        String audioFile = String.format(Locale.getDefault(),
                "%s/%s/%s-01-%02d.mp3",
                StorageHelper.getAppStoragePath(ReadingContentActivity.this),
                mSkuID, mSkuID,
                (mTrackIndex * 2) + 2);
        if (!FileUtility.isFileExist(audioFile))
            return false;

        // A reused player is reset to Idle so setDataSource can be called again; without reset,
        // setDataSource on a prepared player throws IllegalStateException.
        if (null != mMediaPlayer) {
            mMediaPlayer.reset();
            Log.e("ReadingContentActivity", "initAudioPlayer reset MediaPlayer");
        } else {
            mMediaPlayer = new MediaPlayer();
        }

        mMediaPlayer.setAudioAttributes(mAudioAttributes);

        try {
            mMediaPlayer.setDataSource(audioFile);
            // Preparation is asynchronous; mAudioInitialized only becomes true in onAudioPrepared,
            // so onPlayStop ignores Play until then.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        // The listeners are attached after prepareAsync returns, and even when setDataSource
        // threw, in which case the method still returns true with no prepared source.
        mMediaPlayer.setOnPreparedListener(mp -> onAudioPrepared());

        // 201: 播放進度更新訊息
        mMediaPlayer.setOnCompletionListener(mp -> {
            mMediaPlayer.start();
            mMediaPlayer.pause();
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
            mHandler.removeMessages(201);
            mSeekBar.setProgress(0);
            showCurrentTime(0);
            gotoSentence(0);
            if (mShouldAutoLooping) {
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
                mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
            }
        });

        return true;
    }
    //----------------------------------------------------------------------------------------------
    private void onAudioPrepared() {
        mAudioInitialized = true;
        showContent();
        mMediaPlayer.seekTo(mAudioBeginTime);

        int iTotalTime = getAudioDuration();
        // Position is shown relative to mAudioBaseTime; e.g. begin 65000 ms, base 5000 ms and
        // total 120000 ms give 60 s and a seek bar at 50%.
        int iCrrTime = mAudioBeginTime - mAudioBaseTime;
        if (iTotalTime > 0) {
            // Progress is a 0..100 percentage; the guard on iTotalTime avoids dividing by zero
            // when no duration is known.
            int percent = (int)(iCrrTime*100.0 / iTotalTime);
            mSeekBar.setProgress(percent);
        }

        showCurrentTime(((float) (mAudioBeginTime - mAudioBaseTime)) / 1000.0f);
        showDurationTime(((float) iTotalTime) / 1000.0f);

        // A pending resume fires once: the flag is cleared first, and onPlayStop is only called
        // when not already playing, since onPlayStop toggles and would otherwise stop playback.
        if (mShouldResumeAudio) {
            mShouldResumeAudio = false;
            if (!mIsPlayingAudio)
                onPlayStop();
        }
    }
    //----------------------------------------------------------------------------------------------
    private final static float []_speedFactor = {0.66f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f};
    private void setPlayerSpeed(float speed) {
        if (mMediaPlayer != null) {
            PlaybackParams pbp = mMediaPlayer.getPlaybackParams();
            // Speed is only applied while playing; setting PlaybackParams on a paused player can
            // start it. Equal speeds are skipped to avoid a redundant call.
            if (Float.compare(pbp.getSpeed(), speed) != 0 && mMediaPlayer.isPlaying()) {
                pbp.setSpeed(speed);
                try {
                    mMediaPlayer.setPlaybackParams(pbp);
                } catch (IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private int getAudioDuration() {
        if (mMediaPlayer == null)
            return 0;

        int duration = 0;
        // The end time of the last sentence, in seconds, takes priority over the file length, so
        // the bar and times cover only the timed text; the file duration is used when no sentence
        // end is set.
        SentenceInfo lastSentenceInfo = getLastSentenceInfo();
        if (lastSentenceInfo != null && lastSentenceInfo.sentenceEndTime > 0F)
            duration = (int)(lastSentenceInfo.sentenceEndTime * 1000F);
        else
            duration = mMediaPlayer.getDuration();
        return duration;
    }
    //----------------------------------------------------------------------------------------------
    private boolean onAudioTime(int aCurrentPosition) {
        // In interval mode only the interval end limits playback; otherwise both the section end
        // and the next scheduled begin time do. An end time of 0 or less means no limit. True
        // means keep playing.
        if (mIsPlayingAudioInterval)
            return (mAudioIntervalEndTime <= 0 ||
                    aCurrentPosition < mAudioIntervalEndTime);
        else {
            return (mAudioEndTime <= 0 || aCurrentPosition < mAudioEndTime) &&
                    (aCurrentPosition < mAudioNextBeginTime);
        }
    }

    private boolean mIsPlayerIdling;
    //----------------------------------------------------------------------------------------------
    private void onPlayStop() {
        if (mMediaPlayer == null)
            return;

        // 202: 閒置清理訊息
        if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
            mIsPlayerIdling = false;
            mHandler.removeMessages(202);
            mIsPlayingAudio = true;
            mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(201);
            return;
        }

        if (mIsPlayingAudio) {
            //--- Stop ---
            mIsPlayingAudio = false;
            mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mHandler.removeMessages(201);
            }
        } else {
            //--- Play ---
            if (mMediaPlayer != null && mAudioInitialized) {
                // Focus is requested only once and remembered in mIsAudioFocusGained; on a delayed
                // grant Play returns and only mIsPlaybackDelayed is set, so the button stays in
                // Play state.
                if (!mIsAudioFocusGained) {
                    int audioFocusGranted = mAudioManager.requestAudioFocus(mAudioFocusRequest);
                    switch (audioFocusGranted) {
                        case AudioManager.AUDIOFOCUS_REQUEST_FAILED: // Access to the audio not granted
                            return;

                        case AudioManager.AUDIOFOCUS_REQUEST_GRANTED: // Access to the audio granted
                            mIsAudioFocusGained = true;
                            break;

                        case AudioManager.AUDIOFOCUS_REQUEST_DELAYED: // Playback delayed until focus is granted
                            mIsPlaybackDelayed = true;
                            return;

                        default:
                            return;
                    }
                }
                mIsPlayingAudio = true;
                mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
                // Any playback already running is paused and its progress message dropped before
                // start, so only one 201 update chain is queued.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.removeMessages(201);
                }
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
                // Speed is set after start() because setPlayerSpeed does nothing unless the player
                // is playing.
                setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                // Repeat and interval counters restart from their configured values on each Play;
                // values of 0 or less leave them at 0.
                mPlayTimesCounter = 0;
                if (mPlayTimesValue > 0)
                    mPlayTimesCounter = mPlayTimesValue;
                mPlayIntervalCounter = 0;
                if (mPlayIntervalSeconds > 0)
                    mPlayIntervalCounter = mPlayIntervalSeconds;

                setReadFlag(getCrrSentenceIndex(), '1');
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean mIsAutoPaused;

    /**
     * autoPause marks the pause as automatic so autoResume only restarts playback it stopped
     * itself, not playback the user stopped.
     */
    private void autoPause() {
        if (mIsPlayingAudio) {
            mIsAutoPaused = true;
            onPlayStop();
        }
    }

    private void autoResume() {
        if (mIsAutoPaused) {
            mIsAutoPaused = false;
            onPlayStop();
        }
    }

    //**********************************************************************************************
    // PDF 模式的影音解說
    //**********************************************************************************************
    private LinearLayout mLayoutPdfTopBar;
    private ImageButton mBtnPdfAudioPlayPause, mBtnPdfReading, mBtnPdfTeaching;
    private boolean mIsPdfLayoutInitialized = false;
    private MediaPlayer mPdfAudioPlayer = null;
    private boolean mIsPlayingPdfAudio = false;
    private boolean mIsPdfAudioForTeaching = false;

    private boolean isInPdfMode() {
        return ((mLayoutPdfContent != null) && (mLayoutPdfContent.getVisibility() == View.VISIBLE));
    }

    private void initPdfContentLayout() {
        if (null == mLayoutPdfContent)
            return;

        mLayoutPdfTopBar = mLayoutPdfContent.findViewById(R.id.layout_pdf_top_bar);
        // Setup runs once; the flag is set only after the top bar is found, so a missing bar lets
        // a later call retry.
        if ((null == mLayoutPdfTopBar) || mIsPdfLayoutInitialized)
            return;

        mIsPdfLayoutInitialized = true;

        ImageButton ibtn = mLayoutPdfTopBar.findViewById(R.id.btn_pdf_back);
        if (ibtn != null) {
            if (mBookIsTrial)
                ibtn.setVisibility(View.GONE); // 試用版不顯示返回按鈕
            else
                ibtn.setOnClickListener(view -> exit(1));
        }

        ibtn = mLayoutPdfTopBar.findViewById(R.id.btn_pdf_to_bookshelf);
        if (ibtn != null)
            ibtn.setOnClickListener(view -> exit(2));

        ibtn = mLayoutPdfTopBar.findViewById(R.id.btn_contents_list);
        if (ibtn != null) {
            ibtn.setOnClickListener(v -> {
                if (mIsPlayingPdfAudio)
                    onPdfAudioPlayPause();

                Intent intent = new Intent(ReadingContentActivity.this,
                        ContentsListActivity.class);
                // CLEAR_TOP reuses an existing contents list instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putBoolean("IsListForPdfMode", true);
                bundle.putInt("InitialTrackIndex", mTrackIndex);
                intent.putExtras(bundle);
                if (mContentsListActivityResultLauncher != null)
                    mContentsListActivityResultLauncher.launch(intent);
            });
        }

        mBtnPdfReading = mLayoutPdfTopBar.findViewById(R.id.btn_pdf_reading);
        if (mBtnPdfReading != null) {
            mBtnPdfReading.setOnClickListener(view -> onPressPdfReadingButton(true));
        }

        mBtnPdfTeaching = mLayoutPdfTopBar.findViewById(R.id.btn_pdf_teaching);
        if (null != mBtnPdfTeaching) {
            if (mBookIsTrial)
                mBtnPdfTeaching.setVisibility(View.GONE); // 試用版不顯示名師解說按鈕
            else
                mBtnPdfTeaching.setOnClickListener(v -> {
                    // Before leaving for the teaching audio, the current position is saved to the
                    // store matching what is playing: teaching progress for teaching audio, PDF
                    // progress for the reading track.
                    if (mPdfAudioPlayer == null)
                        return;
                    if (mIsPlayingPdfAudio)
                        onPdfAudioPlayPause();
                    if (mIsPdfAudioForTeaching) {
                        if ((mTeachingRecentDAO != null) &&
                                (mCrrTeachingID != null))
                            mTeachingRecentDAO.updateTeachingRecentTime(mCrrTeachingID,
                                    mPdfAudioPlayer.getCurrentPosition());
                    } else {
                        PdfProgressDAO pdfProgressDAO = PdfProgressDAO.getSharedInstance();
                        if (pdfProgressDAO != null)
                            pdfProgressDAO.updateLatestPdfPlaybackTime(
                                    mBookContentID,
                                    mTrackIndex,
                                    mPdfAudioPlayer.getCurrentPosition());
                    }
                    onPressPdfTeachButton();
                });
        }

        ibtn = mLayoutPdfTopBar.findViewById(R.id.btn_interaction_mode);
        if (ibtn != null)
            ibtn.setOnClickListener(v -> {
                if (mPdfAudioPlayer == null)
                    return;
                if (mIsPlayingPdfAudio)
                    onPdfAudioPlayPause();
                if (mIsPdfAudioForTeaching)
                    onPressPdfReadingButton(false);
                else {
                    if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                        saveDataOfStudySession();
                        resetStudySession();
                    }
                    PdfProgressDAO pdfProgressDAO = PdfProgressDAO.getSharedInstance();
                    if (pdfProgressDAO != null && mPdfAudioPlayer != null)
                        pdfProgressDAO.updateLatestPdfPlaybackTime(
                                mBookContentID,
                                mTrackIndex,
                                mPdfAudioPlayer.getCurrentPosition());
                }
                // The PDF layout is hidden rather than removed, so isInPdfMode turns false while
                // the views stay ready for reuse.
                mLayoutPdfContent.setVisibility(View.INVISIBLE);
            });

        mBtnPdfAudioPlayPause = mLayoutPdfTopBar.findViewById(R.id.btn_pdf_play);
        if (mBtnPdfAudioPlayPause != null)
            mBtnPdfAudioPlayPause.setOnClickListener(v -> onPdfAudioPlayPause());

        ibtn = mLayoutPdfTopBar.findViewById(R.id.btn_pdf_stop);
        if (ibtn != null)
            ibtn.setOnClickListener(v -> {
                if (mIsPlayingPdfAudio)
                    onPdfAudioPlayPause();
                // Assumes mPdfAudioPlayer is set whenever the stop button can be pressed; unlike
                // the other buttons it is not checked here.
                mPdfAudioPlayer.seekTo(0);
                refreshPdfAudioSeekBar();
                showPdfCurrentTime(((float) 0) / 1000F);
            });

        mPdfAudioSeekBar = mLayoutPdfTopBar.findViewById(R.id.pdf_seekbar_play_time);
        mPdfAudioSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mIsUserSeekPdfAudio = false;
                        autoPdfAudioResume();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        mIsUserSeekPdfAudio = true;
                        autoPdfAudioPause();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (mPdfAudioPlayer == null)
                            return;
                        // 只處理用戶拖動（seekBar.setProgress()不會被處理）
                        if (mIsUserSeekPdfAudio) {
                            int seek = mPdfAudioSeekBar.getProgress() * getPdfAudioDuration()
                                    / 100;
                            mPdfAudioPlayer.seekTo(seek);
                            showPdfCurrentTime(((float) seek) / 1000F);
                        }
                    }
                }
        );

        loadPdfContent();
    }

    private void onPressPdfReadingButton(boolean showAnimation) {
        if (mPdfAudioPlayer == null)
            return;

        // Only switches back when the teaching audio is active; it is a no-op while reading audio
        // already plays.
        if (!mIsPdfAudioForTeaching)
            return;

        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
            saveDataOfStudySession();
            resetStudySession();
        }
        if (mIsPlayingPdfAudio) {
            onPdfAudioPlayPause();
        }

        //記錄解說錄音檔的播放進度
        if (mTeachingRecentDAO != null) {
            if (mCrrTeachingID != null) {
                mTeachingRecentDAO.updateTeachingRecentTime(mCrrTeachingID, mPdfAudioPlayer.getCurrentPosition());
            }
        }

        String audioFile = String.format(Locale.getDefault(),
                "%s/%s/%s-01-%02d.mp3",
                StorageHelper.getAppStoragePath(ReadingContentActivity.this),
                mSkuID, mSkuID,
                (mTrackIndex * 2) + 2);
        if (FileUtility.isFileExist(audioFile))
            initPdfAudioPlayer(audioFile,
                    false, showAnimation);
    }

    private SeekBar mPdfAudioSeekBar;
    private boolean mIsUserSeekPdfAudio;
    private boolean mShouldAutoLooping;
    private int mPlayTimesCounter;
    private int mPlayTimesValue;
    private int mPlayIntervalSeconds;
    private int mPlayIntervalCounter;

    private final MyHandler mHandler = new MyHandler(this);

}
