package tw.com.renberio.scmagazine;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import tw.com.ralvotra.utility.SyEditText;
import tw.com.ralvotra.utility.SyTextSegment;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment,
        ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate,
        ReadingSearchDialog.ReadingSearchDelegate,
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingNoteDialog.ReadingNoteDelegate {
    private static final String TAG = ReadingContentActivity.class.getSimpleName();

    public static final String BOOK_ID_KEY = "BookID";
    public static final String BOOK_SKU_ID_KEY = "BookSkuID";
    private static final String FULLTEXT_KEY = "IsFullText";
    private static final String SHOW_TRL_KEY = "ShowOrg";
    public static final String BOOK_IS_TRIAL_KEY = "BookIsTrial";
    public static final String BOOK_TEACHING_XML_KEY = "TeachingXml";

    public static final int CONTENT_RESULT_CODE_CATALOG = 1;
    public static final int CONTENT_RESULT_CODE_HOME = 2;

    private static final int PLAYER_TIME_QUERY = 201;
    private static final int PLAYER_IDLE = 202;

    private static final long TIME_QUERY_INTERVAL = 50;
    private static final String SPEEDINDEX = "SpeedIndex";
    private static final String FONTINDEX = "FontIndex";
    private static final String SAVE_SENTENCE_INDEX = "SaveSentenceIndex";
    private static final String NO_MORE_DOWNLOAD_TIP = "NoMoreDownloadTip";
    private static final String APP_VERSION_CODE = "AppVersionCode";
    private static final String SETTING_SCREEN_ALWAYS_ON = "SettingScreenAlwaysOn";
    private static final String SETTING_BK_MODE = "SettingBkMode";
    private static final String SETTING_BKGND_PLAYING = "SettingBkgndPlaying";
    private static final String SETTING_CLOZE_RATION_INDEX = "SettingClozeRatioIndex";
    private static final String SETTING_AUTO_MOVE_TO_NEXT_ARTICLE = "SettingAutoMoveToNextArticle";
    private static final String SETTING_AUTO_MOVE_TO_NEXT_SENTENCE = "SettingAutoMoveToNextSentence";
    private static final String SETTING_AUTO_LOOPING = "SettingAutoLooping";
    private static final String SETTING_AUTO_FULL_SCREEN = "SettingAutoFullScreen";
    private static final String TEACHING_SPEEDINDEX = "TeachingSpeedIndex";
    private static final String SLEEP_LEARNING_TIME_INDEX = "SleepLearningTimeIndex";
    private static final String SETTING_TEACHING_SKIP_TIME_INDEX = "TeachingSkipTime";
    private static final String SETTING_TEACHING_AUTO_LOOPING = "TeachingAutoLooping";
    private static final String SETTING_PLAY_INTERVAL = "SettingPlayInterval";
    private static final String SETTING_REPEAT_TIMES = "SettingRepeatTimes";
    private static final int DEFAULT_FONT_INDEX = 2;
    private static final int DEFAULT_SPEED_INDEX = 3;
    /**
     * Playback rate per speed index; DEFAULT_SPEED_INDEX 3 selects 1.00f. Any index read back from
     * saved settings must stay within 0..6.
     */
    private static final float[] _speedFactor = {0.66f, 0.78f, 0.90f, 1.00f, 1.20f, 1.40f, 1.60f};
    /**
     * Font sizes per font index; DEFAULT_FONT_INDEX 2 selects 220. Any index read back from saved
     * settings must stay within 0..7.
     */
    private static int[] _fontSize = {180, 200, 220, 240, 260, 280, 300, 320};
    public static final String TRACK_COUNT = "TrackCount";
    public static final String TRACK_DAYS = "TrackDays";
    public static final String TRACK_INDEX = "TrackIndex";
    public static final String BOOK_IS_EXPLAINING_PURCHASED = "IsExplainingPurchased";
    public static final String BOOK_IS_PDF_MODE = "BookIsPdfMode";

    /**
     * Background mode values; each mode has its own group of background, text, highlight and
     * vocabulary colors below.
     */
    private static final int BK_WARM = 0;
    private static final int BK_LIGHT = 1;
    private static final int BK_GRAY = 2;
    private static final int BK_DARK = 3;

    /**
     * Teaching skip times per skip index; a saved teaching skip index must stay within 0..6.
     */
    private static final int _teachingSkipTimes[] = {5, 10, 20, 30, 40, 50, 60};
    private static String UTTERANCE_ID = "tts_id";

    private static final String TAG_SLEEP_PLAYING = "SleepPlaying";

    /**
     * These touch fields are static, so every instance of this activity shares one tap origin and
     * one tap timestamp.
     */
    private static float mX1 = 0, mY1 = 0;
    private static long mTouchEventTime;
    /**
     * Tap slop in pixels: an ACTION_UP more than 15 px from the ACTION_DOWN on either axis is
     * treated as a drag, not a tap.
     */
    private static float mOffset = 15.0F;

    private static final int LIGHT_MODE_BKGND_COLOR = 0xffffffff;
    /**
     * The text and vocabulary colors in these groups carry no alpha byte, unlike the background
     * colors, so a consumer that expects ARGB would read them as fully transparent.
     */
    private static final int LIGHT_MODE_TEXT_COLOR = 0;
    private static final int LIGHT_MODE_HIGHLIGHT_BKGND_COLOR = 0xffd1dad9;
    private static final int LIGHT_MODE_VOC_COLOR = 0xb43b7b;

    private static final int GRAY_MODE_BKGND_COLOR = 0xffd1dad9;
    private static final int GRAY_MODE_TEXT_COLOR = 0;
    private static final int GRAY_MODE_HIGHLIGHT_BKGND_COLOR = 0xffffffff;
    private static final int GRAY_MODE_VOC_COLOR = 0xb43b7b;

    private static final int WARM_MODE_BKGND_COLOR = 0xfff1f0d8;
    private static final int WARM_MODE_TEXT_COLOR = 0;
    private static final int WARM_MODE_HIGHLIGHT_BKGND_COLOR = 0xffd6d4aa;
    private static final int WARM_MODE_VOC_COLOR = 0xb43b7b;

    private static final int DARK_MODE_BKGND_COLOR = 0xff1a1a1a;
    private static final int DARK_MODE_TEXT_COLOR = 0xffffff;
    private static final int DARK_MODE_HIGHLIGHT_BKGND_COLOR = 0xff175059;
    private static final int DARK_MODE_VOC_COLOR = 0xfb7ec0;

    private static final int LAST_SENTENCE_OFFSET = 200;

    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;

    private String mBookContentID;
    private String mBookRetailID;
    private boolean mBookIsTrial;

    private int mTrackIndex = 1;
    private int mTrackCount;
    private String mSkuID;
    LinearLayout mLayoutTeachingPanel;
    private Button mBtnTeachingDate;
    private int mTeachingSkipTimeIndex;
    private int mSelectSkipTimeIndex;
    private int mRestoreSpeedIndex;
    private int mRestoreTeachingSpeedIndex;
    private int mLastTeachingProgress;
    private boolean mTeachingAutoLooping;

    private String mTeachingXmlName;
    private ArrayList<TeachingTrackItem> mArrayOfTeachingTracks;
    private String mCrrTeachingID;
    private int mCrrTeachingDayNumber;
    private int[] mArrayOfDayNumber = null;

    private int mSwitchToTrialPdfCount = 0;

    private SyEditText metOrg;
    private SyEditText metTrl;

    private ArrayList<SentenceInfo> mArrayOfSentenceInfos = new ArrayList<>();
    private ArrayList<String> mArrayOfChapterNames = new ArrayList<>();

    private boolean mShowOrg = true;
    private boolean mShowTrl = true;
    private boolean mIsFullText = false;
    private boolean mIsAlreadySetFullText = false;

    private boolean mIsContentAvailable; // 判斷文章內容是否可用

    private int mCrrTagIndex = 0;   //當下點選的<b> tag
    private int mSelectedItem;

    private int mPlaySpeedIndex = DEFAULT_SPEED_INDEX;
    private int mCrrFontIndex = DEFAULT_FONT_INDEX;

    private int mBkgndMode = BK_WARM;
    private boolean mIsContentExpanded = false;
    private boolean mScreenAlwaysOn;

    private WebView mContentView;

    private SpannableStringBuilder mSpannableOrgCompleteText;
    private SpannableStringBuilder mSpannableOrgFullText;
    private SpannableStringBuilder mSpannableTrlFullText;

    private RelativeLayout mTextSeparator;

    private ActionMode mActionMode = null;

    private LinearLayout mLayoutTopBar;
    private LinearLayout mLayoutPdfTopBar;
    private ViewGroup mLayoutBottomPanel;
    private ImageButton mBtnMore;

    private RelativeLayout mLayoutContent;
    private boolean mIsPdfLayoutInitialized = false;

    private ImageButton mBtnClozeToggle;
    private int mClozeRatioIndex;

    private RelativeLayout mLayoutPanelMore;
    private ImageButton mBtnOutsideMorePanel;

    private boolean mIsPadDevice = false;

    private boolean mShouldAutoFullScreen;
    private boolean mShouldAutoLooping;
    private boolean mShouldAutoMoveToNextArticle;
    private boolean mShouldAutoMoveToNextSentence;

    // expands the content after the full-text view has been left idle
    private Runnable mAutoFullScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsFullText && !mIsContentExpanded) {
                toggleExpandingContent();
            }
        }
    };

    private ImageButton mBtnFullText;
    Calendar mCalendarBeginSessionTime;
    Calendar mCalendarEntryTime;
    int mReadingSeconds;
    int mPlayingSeconds;

    private TeachingRecentDAO mTeachingRecentDAO = null;

    private boolean mShouldBkgndPlaying;

    BroadcastReceiver mHeadsetReceiver;

    // 多媒體播放

    private boolean mIsAutoPaused; // 自動暫停，若非自動暫停，代表已由使用者暫停
    private boolean mIsAutoPdfAudioPaused;
    private boolean mIsAutoTeachingAudioPaused;
    private boolean mIsPlayerIdling;
    private int mTeachingParagraphIndex = 0;	// 階梯要讀過的段落數
    private MediaPlayer mMediaPlayer = null;
    private boolean mAudioInitialized = false;

    private boolean mIsPlayingAudio = false; // 記錄多媒體是否正在播放
    private boolean mShouldResumeAudio = false; // 是否為自動暫停後繼續
    private boolean mIsRepeatOn = false;	// 單句重複狀態
    private int mAudioBeginTime = 0; // 多媒體單句開始播放時間
    private int mAudioEndTime = 0; // 多媒體單句結束播放時間
    private int mAudioNextBeginTime = 0; // 下一句開始播放時間
    private int mAudioBaseTime = 0; // 多媒體播放基點的時間
    private boolean mPlayCurrentSentenceOnceOnly;
    private boolean mIsPlayingAudioInterval = false;
    private int mAudioIntervalBeginTime = 0;
    private int mAudioIntervalEndTime = 0;

    private MediaSessionCompat mMediaSession = null;

    AudioManager mAudioManager = null;
    AudioAttributes mAudioAttributes = null;
    AudioFocusRequest mAudioFocusRequest = null;

    boolean mIsAudioFocusGained = false;    // 目前持有音訊焦點
    boolean mShouldResumeTransientLossAudio = false;    // 暫時性 loss audio focus 需播放恢復
    boolean mIsPlaybackDelayed = false;     // 播放延遲開始
    private AB_TYPE mABType = AB_TYPE.AB_TYPE_NONE;
    private enum AB_TYPE {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B
    }

    public static final int RANGE_ALL = 0;
    public static final int RANGE_AB = 1;
    public static final int RANGE_BOOKMARK = 2;

    private int mPlayRange = RANGE_ALL;
    private int mTempPlayRange;
    private ImageButton mBtnPlayRange;
    private ImageButton mBtnRecordPlay;

    private int mPlayIntervalSeconds;
    private int mPlayTimesValue;
    private int mPlayIntervalCounter;
    private int mPlayTimesCounter;
    private int mSavedCurrentTime;

    private ArrayList<SyTextSegment> mArrayOfOrgTextSegments = new ArrayList<>();
    private ArrayList<SyTextSegment> mArrayOfTrlTextSegments = new ArrayList<>();

    private BackgroundColorSpan mBackgroundColorSpan = new BackgroundColorSpan(0xffd1dad9);

    private ReadingBookmarkDAO mBookmarkDAO = null;
    private BitSet mBookmarkSet = new BitSet();
    private boolean mIsBookmarked = false;

    private ReadingNoteDAO mNoteDAO = null;
    private String mInitialNoteText = null;

    private AudioRecorder mAudioRecorder = null;
    private StringBuilder mReadFlags = null;
    private boolean mIsAnyReadFlagChanged = false;

    private LinearLayout mLayoutRecordingPanel;
    private ImageButton mBtnRecordRec;
    private ImageButton mBtnRecordStop;
    private TextView mTextViewRecordingMsg;

    PhoneStateListener mMyPhoneStateListener = null;
    private boolean mIsDuringPhoneCall = false;

    private MediaPlayer mTeachingAudioPlayer = null;
    private boolean mIsPlayingTeachingAudio = false;
    private String mCrrTeachingAudioFile = null;

    private int mTeachingSpeedIndex = DEFAULT_SPEED_INDEX;

    private MediaPlayer mPdfAudioPlayer = null;
    private boolean mIsPlayingPdfAudio = false;
    private boolean mIsPdfAudioForTeaching = false;
    private String mCrrPdfAudioFile = null;

    private SeekBar mSeekBar;
    private TextView mTextOfAudioTime;
    private ImageButton mBtnPdfReading;
    private ImageButton mBtnPdfTeaching;
    private SeekBar mPdfAudioSeekBar;
    private ImageButton mBtnPdfAudioPlayPause;
    private RelativeLayout mLayoutPdfContent;
    private PdfScrollHandle mPdfScrollHandle = null;
    private ImageButton mBtnPreviousArticle;
    private ImageButton mBtnNextArticle;
    private ViewGroup mLayoutUpperHalfPanel;
    private ViewGroup mLayoutLowerHalfPanel;
    private boolean mIsLaunchedAsPdfMode;
    private boolean mIsOtherContentFileSupported;
    private boolean mIsUserSeek;
    private boolean mIsUserSeekPdfAudio;
    private boolean mIsUserSeekTeachingAudio;
    private ImageButton mBtnExpandContent;
    private ImageButton mBtnImageBookmark;
    private ImageButton mBtnRightBar;
    private ImageButton mBtnMarkAB;
    private ImageButton mBtnPlayStop;
    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;
    private boolean mIsSentenceABMarked = false;
    private ImageButton mBtnNote;
    private int mContentBkgndColor;
    private int mContentTextColor;
    private int mVocTextColor;
    private boolean mIsClozeOff = false;

    private boolean mIsSleepLearning = false;
    private SeekBar mTeachingSeekBar;
    private ImageButton mBtnTeachingAudioPlayPause;

    TextToSpeech mTTS = null;

    private BillingClient mBillingClient = null;
    private boolean mIsGooglePlayAvailable = false;
    private boolean mIsExplainingPurchased;
    private ProductDetails mExplainingProductDetails = null;


    ActivityResultLauncher<Intent> mContentsListActivityResultLauncher;


    /**
     * Posts the auto-expand after 10 seconds. Calling this again without stopExpandingContentTimer
     * queues a second copy, because postDelayed does not replace an earlier post.
     */
    private void startExpandingContentTimer() {
        if (mHandler != null) {
            mHandler.postDelayed(mAutoFullScreenRunnable, 10000);

        }
    }

    /**
     * removeCallbacks drops every pending copy of the runnable, including any duplicates queued by
     * repeated starts.
     */
    private void stopExpandingContentTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAutoFullScreenRunnable);
        }
    }

    /**
     * Counts one second per tick: playing time while any of the three players is active, otherwise
     * reading time. It reposts itself, so it keeps running until it is removed from mHandler.
     */
    private Runnable mSecondTimer = new Runnable() {
        @Override
        public void run() {
            if (mIsPlayingPdfAudio || mIsPlayingAudio || mIsPlayingTeachingAudio)
                mPlayingSeconds += 1;
            else
                mReadingSeconds += 1;
            // Repost uses the wall-clock delay, so counts can drift if the main thread is busy;
            // each tick adds exactly one second regardless.
            mHandler.postDelayed(mSecondTimer, 1000);
        }
    };

    /**
     * Only an OK response is processed; any other code, and a null purchase list, are ignored
     * without feedback here.
     */
    private PurchasesUpdatedListener _purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases == null) return;
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };



    /**
     * Holds the activity weakly, so a queued poll message does not keep a finished activity alive;
     * messages arriving after collection are dropped.
     */
    private static class TeachingHandler extends Handler {
        private final WeakReference<ReadingContentActivity> mActivity;

        public TeachingHandler(ReadingContentActivity activity) {
            mActivity = new WeakReference<ReadingContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadingContentActivity activity = mActivity.get();
            if (activity == null) return;

            // Polls teaching audio every TIME_QUERY_INTERVAL (50 ms) while the player is playing.
            // Once playback stops or the player is null, the chain is not rescheduled, so it has
            // to be restarted with a fresh PLAYER_TIME_QUERY message.
            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    if (activity.mTeachingAudioPlayer != null && activity.mTeachingAudioPlayer.isPlaying()) {
                        activity.refreshTeachingSeekBar();
                        // Position is converted from milliseconds to seconds; for example, 12,345
                        // ms shows as 12.345f.
                        activity.showTeachingCurrentTime(activity.mTeachingAudioPlayer.getCurrentPosition() / 1000.0f);
                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Same weak-reference polling scheme as TeachingHandler, driving the PDF audio seek bar and
     * time display.
     */
    private static class PdfAudioHandler extends Handler {
        private final WeakReference<ReadingContentActivity> mActivity;

        public PdfAudioHandler(ReadingContentActivity activity) {
            mActivity = new WeakReference<ReadingContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadingContentActivity activity = mActivity.get();
            if (activity == null) return;

            switch (msg.what) {
                case PLAYER_TIME_QUERY:
                    // The loop ends by itself when PDF audio pauses, so resuming playback has to
                    // send PLAYER_TIME_QUERY again.
                    if (activity.mPdfAudioPlayer != null && activity.mPdfAudioPlayer.isPlaying()) {
                        activity.refreshPdfAudioSeekBar();
                        activity.showPdfCurrentTime(activity.mPdfAudioPlayer.getCurrentPosition() / 1000.0f);
                        sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Handlers are created with the no-Looper constructor during field initialization, so they
     * bind to the thread constructing the activity.
     */
    private final TeachingHandler mTeachingHandler = new TeachingHandler(this);

    private final MyHandler mHandler = new MyHandler(this);

    private final PdfAudioHandler mPdfAudioHandler = new PdfAudioHandler(this);

    /**
     * A tap counts only if it moves at most mOffset px and lasts at most 500 ms from down to up.
     * The left third of the view moves to the previous sentence, the right third calls
     * onTouchContentRight, and the middle third consumes the tap.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            long touchEventTime;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mX1 = event.getX();
                    mY1 = event.getY();
                    mTouchEventTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    float x2 = event.getX();
                    float y2 = event.getY();
                    if (Math.abs(x2 - mX1) > mOffset || Math.abs(y2 - mY1) > mOffset)
                        return false;
                    touchEventTime = mTouchEventTime;
                    // The timestamp is overwritten at ACTION_UP as well, so the down-to-up
                    // interval is measured only once per gesture.
                    mTouchEventTime = System.currentTimeMillis();
                    if (mTouchEventTime - touchEventTime > 500)
                        return false;

                    // In full-text mode taps are not consumed here, which leaves the text views
                    // free to handle them.
                    if (mIsFullText)
                        return false;

                    int screenWidth = view.getWidth();
                    // 語音模式中
                    if (x2 < screenWidth / 3) {
                        if (gotoPrevSentence()) {
                            // This assumes mMediaPlayer is non-null whenever gotoPrevSentence
                            // returns true. The seek target is absolute, while the displayed time
                            // is relative to mAudioBaseTime; for example, a begin time of 65,000
                            // ms with a base of 5,000 ms shows 60.0.
                            mMediaPlayer.seekTo(mAudioBeginTime);
                            showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
                            refreshSeekBar();
                            // Returning false after a successful jump lets the event continue to
                            // the view; the true below is reached only in the middle zone or when
                            // there is no previous sentence.
                            return false;
                        }
                    } else if (!(x2 < screenWidth * 2 / 3))
                        return onTouchContentRight();

                    return true;
                default:
                    break;
            }
            return false;
        }
    };

}
