package tw.com.renberio.scmagazine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyEditText;
import tw.com.ralvotra.utility.SyTextSegment;
import tw.com.ralvotra.utility.Util;

/**
 * Reading screen that shows article text and hosts the bookmark, word bank, search, speech
 * recognition, sleep, note and settings dialogs through their delegate callbacks.
 *
 * Reading screen: plays a track's sentence audio and a separate teaching audio, and keeps
 * per-sentence read flags and bookmarks for the current book content and track.
 */
public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment,
        ReadingBookmarkDialog.ReadingBookmarkDelegate,
        ReadingWordBankDialog.ReadingWordBankDelegate,
        ReadingSearchDialog.ReadingSearchDelegate,
        ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
        ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
        ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
        ReadingNoteDialog.ReadingNoteDelegate {
    // region Properties

    private static final String TAG = ReadingContentActivity.class.getSimpleName();
    private static final String _defaultPreferenceKey = "ReadingContentActivity";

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
     *
     * Index 3 is normal speed (1.0); lower indexes slow playback, higher ones speed it up.
     *
     * Playback speed choices indexed by mTeachingSpeedIndex; the default index 3 selects 1.0f,
     * normal speed.
     *
     * Playback speed multipliers indexed by mPlaySpeedIndex. Index 3 is normal speed.
     */
    private static final float[] _speedFactor = {0.66f, 0.78f, 0.90f, 1.00f, 1.20f, 1.40f, 1.60f};
    /**
     * Font sizes per font index; DEFAULT_FONT_INDEX 2 selects 220. Any index read back from saved
     * settings must stay within 0..7.
     *
     * Font size adjustment steps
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
     *
     * Skip lengths in seconds, chosen by mTeachingSkipTimeIndex.
     *
     * Skip lengths in seconds, indexed by mTeachingSkipTimeIndex and persisted under
     * "TeachingSkipTime"; a stored index must stay below this array's length.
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

    // region private vars
    // 內容用書本ID, 試閱版加上 _50
    private String mBookContentID;
    // 原始書籍ID
    private String mBookRetailID;
    // Indicate whether the current book is on free trial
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
    // teaching album
    private ArrayList<TeachingTrackItem> mArrayOfTeachingTracks;
    private String mCrrTeachingID;
    // day number retrieved from current teaching track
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
    /**
     * Scratch selection shared by every single-choice dialog in the settings page. Each button
     * seeds it with the current value before its dialog opens, so a cancelled dialog leaves the
     * real setting unchanged.
     */
    private int mSelectedItem;

    // default play speed is 1
    private int mPlaySpeedIndex = DEFAULT_SPEED_INDEX;
    /**
     * Index into _fontSize. It must stay between 0 and _fontSize.length - 1, and the seek bar
     * range keeps it there.
     */
    private int mCrrFontIndex = DEFAULT_FONT_INDEX;

    private int mBkgndMode = BK_WARM;
    private boolean mIsContentExpanded = false;
    // Screen Always On ?
    private boolean mScreenAlwaysOn;

    private WebView mContentView;

    // 原文完整文字（不挖空）
    private SpannableStringBuilder mSpannableOrgCompleteText;
    // 原文全文
    private SpannableStringBuilder mSpannableOrgFullText;
    // 譯文全文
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
    // 完形填空比例、重點字顏色
    /**
     * Cloze ratio as a list index. The settings label shows it times ten as a percent, so index 3
     * reads "30%". Zero turns cloze off and hides the toggle button.
     */
    private int mClozeRatioIndex;

    private RelativeLayout mLayoutPanelMore;
    private ImageButton mBtnOutsideMorePanel;

    private boolean mIsPadDevice = false;

    private boolean mShouldAutoFullScreen;
    // 耳朵聆聽單句後是否要自動回到指定的位置 (Auto Looping)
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

    // When Background Play is enabled, keep playing audio in Home Screen mode
    // 畫面切到背景時是否要繼續播放聲音 (Backgound Playing)
    private boolean mShouldBkgndPlaying;

    BroadcastReceiver mHeadsetReceiver;

    // 多媒體播放

    private boolean mIsAutoPaused; // 自動暫停，若非自動暫停，代表已由使用者暫停
    private boolean mIsAutoPdfAudioPaused;
    private boolean mIsAutoTeachingAudioPaused;
    private boolean mIsPlayerIdling;
    // paragraph index during teaching
    // paragraph provided by current teaching track
    private int mTeachingParagraphIndex = 0;	// 階梯要讀過的段落數
    // AudioBook
    // MediaPlayer Var and Const
    private MediaPlayer mMediaPlayer = null;
    private boolean mAudioInitialized = false;

    // 音樂播放
    //是否在播放音訊檔?
    private boolean mIsPlayingAudio = false; // 記錄多媒體是否正在播放
    private boolean mShouldResumeAudio = false; // 是否為自動暫停後繼續
    private boolean mIsRepeatOn = false;	// 單句重複狀態
    // 目前句子的音樂開始、結束時間，以及下一句的開始時間
    // ms
    private int mAudioBeginTime = 0; // 多媒體單句開始播放時間
    private int mAudioEndTime = 0; // 多媒體單句結束播放時間
    //下次指定播放時間
    private int mAudioNextBeginTime = 0; // 下一句開始播放時間
    //起始時間
    private int mAudioBaseTime = 0; // 多媒體播放基點的時間
    private boolean mPlayCurrentSentenceOnceOnly;
    private boolean mIsPlayingAudioInterval = false;
    private int mAudioIntervalBeginTime = 0;
    private int mAudioIntervalEndTime = 0;

    private MediaSessionCompat mMediaSession = null;

    // Audio focus
    AudioManager mAudioManager = null;
    // Only for API 26+
    AudioAttributes mAudioAttributes = null;
    // Only for API 26+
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

    // NOTE: mPlayRange 的意義:
    //  當 mPlayRange = 0, play all;
    //  當 mPlayRange = 1, play A-B range;
    //  當 mPlayRange = 2, play marked sentences
    //    (i.e. mBookmarkSet[i] == true) sequentially
    private int mPlayRange = RANGE_ALL;
    private int mTempPlayRange;
    private ImageButton mBtnPlayRange;
    private ImageButton mBtnRecordPlay;

    /**
     * Holds the chosen list index from array_play_intervals. Like the repeat setting, the index
     * itself is formatted into the label.
     */
    private int mPlayIntervalSeconds;
    /**
     * Holds the chosen list index from array_play_repeats, not a count parsed from the list text.
     * The label formats this index directly.
     */
    private int mPlayTimesValue;
    private int mPlayIntervalCounter;
    private int mPlayTimesCounter;
    private int mSavedCurrentTime;

    //   每一句在原文文字中的位置
    private ArrayList<SyTextSegment> mArrayOfOrgTextSegments = new ArrayList<>();
    //   每一句在譯文文字中的位置
    private ArrayList<SyTextSegment> mArrayOfTrlTextSegments = new ArrayList<>();

    private BackgroundColorSpan mBackgroundColorSpan = new BackgroundColorSpan(0xffd1dad9);

    private ReadingBookmarkDAO mBookmarkDAO = null;
    // 哪些句子被存為書籤
    private BitSet mBookmarkSet = new BitSet();
    // 目前句子是否為書籤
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

    // SeekBar
    private SeekBar mSeekBar;
    private TextView mTextOfAudioTime;
    private ImageButton mBtnPdfReading;
    private ImageButton mBtnPdfTeaching;
    private SeekBar mPdfAudioSeekBar;
    // Pdf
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
    // Buttons
    private ImageButton mBtnPlayStop;
    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;
    private boolean mIsSentenceABMarked = false;
    private ImageButton mBtnNote;
    private int mContentBkgndColor;
    private int mContentTextColor;
    private int mVocTextColor;
    private boolean mIsClozeOff = false;

    // 睡眠學習 (Sleep Learning)
    private boolean mIsSleepLearning = false;
    private SeekBar mTeachingSeekBar;
    private ImageButton mBtnTeachingAudioPlayPause;

    // TTS stuff
    TextToSpeech mTTS = null;

    private BillingClient mBillingClient = null;
    private boolean mIsGooglePlayAvailable = false;
    private boolean mIsExplainingPurchased;
    private ProductDetails mExplainingProductDetails = null;


    ActivityResultLauncher<Intent> mContentsListActivityResultLauncher;
    // endregion

    // endregion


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

    // PDF audio player handler, sends tick messages to update the audio timing on the main thread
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draw edge-to-edge with a black status bar.
        Window window = this.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The status bar colour is set only up to API 34.
        if (Build.VERSION.SDK_INT <= 34)
            window.setStatusBarColor(0xFF000000);

        setContentView(R.layout.activity_reading_content);

        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
        if (rootLayout != null) {
            // Pad the root layout so content stays clear of the status and navigation bars.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Only top and bottom are padded; side insets, such as a landscape navigation
                    // bar, are not applied.
                    v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                            0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    return insets;
                }
            });
        }

        Configuration config = getResources().getConfiguration();
        // A smallest width of 600dp is treated as a tablet. The check reads the current width, so
        // it can differ between portrait and landscape.
        mIsPadDevice = (config.screenWidthDp >= 600);
        if (mIsPadDevice)
            _fontSize = new int[]{220, 240, 260, 280, 300, 320, 340, 360, 380};
        String storeId = getString(R.string.store_id);
        mIsOtherContentFileSupported = false;
        if (storeId.compareTo("LT") == 0)
            mIsOtherContentFileSupported = true;

        Intent intent = getIntent();
        Bundle tmpBundle = intent.getExtras();
        if (tmpBundle != null) {
            mBookRetailID = tmpBundle.getString("BookID", null);
            mSkuID = tmpBundle.getString("BookSkuID", null);
            mIsLaunchedAsPdfMode = tmpBundle.getBoolean("BookIsPdfMode", false);
            mBookIsTrial = tmpBundle.getBoolean("BookIsTrial", false);
            mSwitchToTrialPdfCount = 0;
            mBookContentID = mBookRetailID;
            if (mBookIsTrial) {
                // A trial copy reads its content under the retail ID plus "_50", so reading
                // progress, bookmarks, notes and read flags for the trial are kept apart from the
                // full book. If the "BookID" extra is absent, the concatenation yields the text
                // "null_50".
                mBookContentID += "_50";
            }
            mIsExplainingPurchased = tmpBundle.getBoolean("IsExplainingPurchased", false);
            mTeachingXmlName = tmpBundle.getString("TeachingXml", null);
            // Track indices start at 1.
            mTrackIndex = tmpBundle.getInt("TrackIndex", 1);
            mTrackCount = tmpBundle.getInt("TrackCount", 1);
            String dayNumbers = tmpBundle.getString("TrackDays", null);
            if (null != dayNumbers) {
                String[] dayNumbersArray = dayNumbers.split(",");
                mArrayOfDayNumber = new int[dayNumbersArray.length];
                for (int i = 0; i < dayNumbersArray.length; ++i) {
                    try {
                        // An entry that fails to parse stays 0 in the array, and the other entries
                        // keep their positions.
                        mArrayOfDayNumber[i] = Integer.parseInt(dayNumbersArray[i].trim());
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
            mCalendarEntryTime = Calendar.getInstance();
            resetStudySession();
        }

        String fullText = null;
        if (mSkuID != null)
            fullText = getSydBasicUnicodeText(mSkuID, mTrackIndex);
        if (fullText != null) {
            mIsContentAvailable = true;
            parseContent(fullText);
            loadReadFlags(mBookContentID, mTrackIndex);
        } else {
            mIsContentAvailable = false;
        }

        // Billing is set up only for readable content that is neither a trial nor already has the
        // explanation purchased.
        if (mIsContentAvailable && !mBookIsTrial && !mIsExplainingPurchased) {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            mBillingClient = builder.setListener(_purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build();
            mIsGooglePlayAvailable = false;
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        GlobalHelper.showMessageString(ReadingContentActivity.this,
                                getString(R.string.msg_no_google_account_to_purchase));
                        return;
                    }
                    mIsGooglePlayAvailable = true;
                    if (mBookRetailID != null) {
                        // The SKU queried is the lower-cased retail ID with "_2" appended. The
                        // query runs only after billing setup reports OK.
                        String futureSkuId = String.format(Locale.getDefault(),"%s%s", mBookRetailID.toLowerCase(), "_2");
                        querySkuDetails(futureSkuId);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The flag is cleared on disconnect so purchase paths can tell the service is
                    // unavailable. Nothing here reconnects.
                    mIsGooglePlayAvailable = false;
                }
            });
        }

        mCrrTagIndex = 0;
        // *************** May restore instance state ***************
        if (savedInstanceState != null) {
            mCrrTagIndex= savedInstanceState.getInt("SaveSentenceIndex", 0);
        } else {
            ReadingProgressDAO readingProgressDAO = ReadingProgressDAO.getSharedInstance();
            if (readingProgressDAO != null) {
                // reset index if mCrrTagIndex is an invalid number
                mCrrTagIndex = readingProgressDAO.getLatestReadingSentenceIndex(mBookContentID, mTrackIndex);
                // A saved sentence index at or past the sentence count is reset to 0. Content must
                // be parsed before this point, so when there is no content the list is empty and
                // the index is always 0. A restored instance state skips this check.
                if (mCrrTagIndex >= mArrayOfSentenceInfos.size())
                    mCrrTagIndex = 0;
            }
        }

        mArrayOfTeachingTracks = parseTeachingTrackXml(mTeachingXmlName);

        mBookmarkDAO = new ReadingBookmarkDAO(this, getString(R.string.reading_bookmark_db));
        mBookmarkDAO.open();
        reloadBookmarkSet(mBookContentID, mTrackIndex);

        mNoteDAO = new ReadingNoteDAO(this, getString(R.string.reading_notes_db));
        mNoteDAO.open();
        mInitialNoteText = mNoteDAO.getNoteText(mBookContentID, mTrackIndex);

        mTeachingRecentDAO = new TeachingRecentDAO(this, getString(R.string.teaching_recent_db));
        mTeachingRecentDAO.open();

        loadSettings();

        SharedPreferences prefs = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
        mCrrFontIndex = prefs.getInt("FontIndex", 2);
        // An out-of-range font index falls back to 1, not to the default of 2. This matters
        // because _fontSize has 8 entries on phones but 9 on tablets, so an index saved on one
        // size of screen may be out of range on the other.
        if (mCrrFontIndex < 0 || mCrrFontIndex >= _fontSize.length)
            mCrrFontIndex = 1;
        mPlaySpeedIndex = prefs.getInt("SpeedIndex", 3);
        if (mPlaySpeedIndex < 0 || mPlaySpeedIndex >= _speedFactor.length)
            mPlaySpeedIndex = 3;
        mTeachingSpeedIndex = prefs.getInt("TeachingSpeedIndex", 3);
        if (mTeachingSpeedIndex < 0 || mTeachingSpeedIndex >= _speedFactor.length)
            mTeachingSpeedIndex = 3;
        mTextOfAudioTime = (TextView) findViewById(R.id.textview_current_time);
        mSeekBar = (SeekBar) findViewById(R.id.seekbar_play_time);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // mIsUserSeek is set only between start and stop of a touch. This keeps
                    // progress updates made by the code during playback from triggering seeks.
                    if (mMediaPlayer != null && mIsUserSeek) {
                        // Seek bar progress is a percentage of the track audio. The audio clip
                        // starts at mAudioBaseTime in the media file. For example, progress 50
                        // with a 120000 ms duration gives 60000 ms, so with a 30000 ms base the
                        // sentence is looked up at 90.0 s.
                        int ms = mSeekBar.getProgress() * getAudioDuration() / 100;
                        int sentenceIndex = findSentence((mAudioBaseTime + ms) / 1000.0f);
                        if (gotoSentence(sentenceIndex)) {
                            SentenceInfo sentenceInfo = getCrrSentenceInfo();
                            // Playback jumps to the start of the found sentence, not to the raw
                            // thumb position, so audio always resumes on a sentence boundary. The
                            // displayed time is then made relative to the base time again.
                            mMediaPlayer.seekTo((int) (sentenceInfo.sentenceBeginTime * 1000));
                            showCurrentTime((float) (sentenceInfo.sentenceBeginTime - mAudioBaseTime / 1000.0f));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mIsUserSeek = true;
                    // Playback is paused while dragging and resumed on release, so the audio does
                    // not keep moving the bar under the finger.
                    autoPause();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mIsUserSeek = false;
                    autoResume();
                }
            });
        }
        mIsFullText = prefs.getBoolean("IsFullText", true);
        mShowOrg = true;
        // The translation visibility is stored under the "ShowOrg" key.
        mShowTrl = prefs.getBoolean("ShowOrg", false);

        mLayoutTopBar = (LinearLayout) findViewById(R.id.layout_top_bar);
        mLayoutBottomPanel = (ViewGroup) findViewById(R.id.panel_bottom);
        if (mLayoutBottomPanel != null) {
            mLayoutUpperHalfPanel = (ViewGroup) mLayoutBottomPanel.findViewById(R.id.panel_upper_half);
            mLayoutLowerHalfPanel = (ViewGroup) mLayoutBottomPanel.findViewById(R.id.panel_lower_half);
        }
        mLayoutPdfContent = (RelativeLayout)findViewById(R.id.layout_pdf_content);
        if (mLayoutPdfContent != null)
            mLayoutPdfContent.setVisibility(View.INVISIBLE);

        setupContentView();

        initButtonHandlers();
        initTeachingButtonHandlers();

        mIsAlreadySetFullText = false;
        // mIsAlreadySetFullText must be cleared before this call so the spannable text is built
        // again.
        createSpannableFullText();

        // 讓 TextView 支援捲動(scroll), 請呼叫 method
        metOrg.setMovementMethod(new ScrollingMovementMethod());
        metTrl.setMovementMethod(new ScrollingMovementMethod());
        if (mScreenAlwaysOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mContentsListActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The result code carries the selected track index.
                        int resultCode = result.getResultCode();
                        if (resultCode >= 1 && gotoTrack(resultCode, true)) {
                            // The next-article button is enabled without checking mTrackCount.
                            mBtnPreviousArticle.setEnabled((mTrackIndex > 1));
                            if (mBtnNextArticle != null)
                                mBtnNextArticle.setEnabled(true);
                            // Switching tracks clears any A-B range because its sentence indexes
                            // belonged to the old track, and play mode returns to play all.
                            if (1 == mPlayRange) {
                                // AB repeat.
                                mABType = AB_TYPE.AB_TYPE_NONE;
                                mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);
                                mSentenceOfMarkerA = 0;
                                mSentenceOfMarkerB = 0;
                                refreshTimeOfMarkerAB();

                                mPlayRange = 0;
                                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                                mIsSentenceABMarked = false;
                            } else if (2 == mPlayRange) {
                                // Seq repeat.
                                int index = mBookmarkSet.nextSetBit(0);
                                if (index >= 0)
                                    gotoSentence(index);
                            }
                        }
                    }
                });
    }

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
                    } else if (TelephonyManager.CALL_STATE_IDLE == state && mIsDuringPhoneCall) {
                        handleTelephoneHungUp();
                    }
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] pPermissions,
                                           int[] pGrantResults) {
        super.onRequestPermissionsResult(requestCode, pPermissions, pGrantResults);
        if (101 == requestCode) {
            if (pGrantResults.length > 0 &&
                    PackageManager.PERMISSION_GRANTED == pGrantResults[0]) {
                if (mLayoutRecordingPanel != null) {
                    mLayoutRecordingPanel.setVisibility(View.VISIBLE);
                    if (mTextViewRecordingMsg != null) {
                        mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                    }
                    if (mBtnRecordRec != null) {
                        mBtnRecordRec.setEnabled(true);
                    }
                    if (mBtnRecordStop != null) {
                        mBtnRecordStop.setEnabled(false);
                    }
                    if (mBtnRecordPlay != null) {
                        mBtnRecordPlay.setEnabled(true);
                    }

                    //  init audio recorder
                    mAudioRecorder = new AudioRecorder(this);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_permission_record_audio);
                builder.setMessage(R.string.msg_no_permission_to_start_recording);
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.open_app_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package",
                                GlobalHelper.getAppPackageName(ReadingContentActivity.this),
                                null));
                        startActivity(intent);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (null == mActionMode) {
            mActionMode = mode;
            Menu menu = mode.getMenu();
            if (menu != null &&
                    mContentView != null && mContentView.getVisibility() == View.VISIBLE) {
                MenuItem mi = menu.add(1, R.id.item_lookup, 0, R.string.word_lookup);
                if (mi != null) {
                    mi.setIcon(android.R.drawable.ic_menu_search);
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            final int itemId = item.getItemId();
                            if (R.id.item_lookup == itemId) {
                                if (mActionMode != null) {
                                    onWebViewWordLookup();
                                    //  automatically dismiss menu
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mActionMode != null) {
                                                mActionMode.finish();
                                            }
                                        }
                                    }, 500);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
                mi = menu.add(1, R.id.item_add_to_mywords, 0, R.string.add_to_mywords);
                mi.setIcon(R.drawable.ic_exposure_plus_1_black);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int itemId = item.getItemId();
                        if (R.id.item_add_to_mywords == itemId) {
                            if (mActionMode != null) {
                                onAddToMyWords();
                                //  automatically dismiss menu
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mActionMode != null) {
                                            mActionMode.finish();
                                        }
                                    }
                                }, 500);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                mActionMode.invalidate();
            }
        }
        super.onActionModeStarted(mode);
    }

    private void handlePurchase(Purchase purchase) {
        if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
            //  unlocked the content
            String sku = purchase.getProducts().get(0);
            if (sku != null && sku.substring(sku.length()-2).compareTo("_2") == 0) {
                PurchasedDAO dao = PurchasedDAO.getSharedInstance();
                if (dao != null) {
                    final int itemTypeMine = 1;
                    dao.addPurchasedItem(sku.substring(0, sku.length()-2), true, itemTypeMine);
                    if (!purchase.isAcknowledged()) {
                        //  acknowledge purchase item
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        });
                    }
                    mIsExplainingPurchased = true;
                    showExplainingCoursePurchasedSuccessfully();
                }
            }
        }
    }

    private void showExplainingCoursePurchasedSuccessfully() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
        builder.setMessage(R.string.msg_purchase_explanation_course_successfully);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onPressTeachButton();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void querySkuDetails(String productId) {
        if (null == productId) {
            return;
        }
        queryInAppSkuDetails(productId, BillingClient.ProductType.INAPP, new MainActivity.QueryProductCallback() {
            @Override
            public void onQuerySucceed(ProductDetails productDetails) {
                if (null == productDetails) {
                    return;
                }
                mExplainingProductDetails = productDetails;
            }

            @Override
            public void onQueryFailure() {
            }
        });
    }

    private void queryInAppSkuDetails(String productId, final String productType, final MainActivity.QueryProductCallback callback) {

        if (null == mBillingClient) {
            return;
        }

        if (!mIsGooglePlayAvailable) {
            return;
        }

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());
        final QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, final List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Process the result.
                    if (productDetailsList != null && productDetailsList.size() > 0) {
                        final ProductDetails oneProductDetails = productDetailsList.get(0);
                        if (callback != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onQuerySucceed(oneProductDetails);
                                }
                            });
                        }
                    }
                } else {
                    if (callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onQueryFailure();
                            }
                        });
                    }
                }
            }
        });
    }

    private void setupBackgroundModeAttributes () {
        if (3 == mBkgndMode) {
            mContentBkgndColor = 0xff1a1a1a;
            mContentTextColor = 0xffffff;
            mVocTextColor = 0xfb7ec0;
            mBackgroundColorSpan = new BackgroundColorSpan(0xff175059);
        } else if (2 == mBkgndMode) {
            mContentBkgndColor = 0xffd1dad9;
            mContentTextColor = 0x0;
            mVocTextColor = 0xb43b7b;
            mBackgroundColorSpan = new BackgroundColorSpan(0xffffffff);
        } else if (1 == mBkgndMode) {
            mContentBkgndColor = 0xffffffff;
            mContentTextColor = 0x0;
            mVocTextColor = 0xb43b7b;
            mBackgroundColorSpan = new BackgroundColorSpan(0xffd1dad9);
        } else {
            mContentBkgndColor = 0xfff1f0d8;
            mContentTextColor = 0x0;
            mVocTextColor = 0xb43b7b;
            mBackgroundColorSpan = new BackgroundColorSpan(0xffd6d4aa);
        }
    }

    private void refreshBackgroundModeChange () {
        if (mLayoutContent != null) {
            mLayoutContent.setBackgroundColor(mContentBkgndColor);
        }
        metOrg.setTextColor(Color.rgb(Color.red(mContentTextColor),
                Color.green(mContentTextColor),
                Color.blue(mContentTextColor)));
        metTrl.setTextColor(Color.rgb(Color.red(mContentTextColor),
                Color.green(mContentTextColor),
                Color.blue(mContentTextColor)));
    }

    private void setupContentView () {
        setupBackgroundModeAttributes();

        mLayoutContent = (RelativeLayout) findViewById(R.id.layout_content);
        if (mLayoutContent != null) {
            mLayoutContent.setBackgroundColor(mContentBkgndColor);
        }

        Typeface typeface = Typeface.createFromAsset(getAssets(), "syphone.ttf");
        metOrg = (SyEditText) findViewById(R.id.mereader_org_area);
        setEditTextAttr(metOrg, typeface,
                _fontSize[mCrrFontIndex] / 10,
                mContentTextColor);

        metTrl = (SyEditText) findViewById(R.id.mereader_trl_area);
        setEditTextAttr(metTrl, typeface, 
                _fontSize[mCrrFontIndex] / 10,
                mContentTextColor);

        mTextSeparator = (RelativeLayout) findViewById(R.id.text_separator_area);


        mContentView = (WebView) findViewById(R.id.content_webview);
        if (mContentView != null) {
            mContentView.setOnTouchListener(mTouchListener);
            WebSettings webSets = mContentView.getSettings();
            webSets.setDefaultFontSize(_fontSize[mCrrFontIndex] / 10);
            webSets.setAllowFileAccess(false);
            webSets.setJavaScriptEnabled(true);
        }

        mBtnRightBar = (ImageButton) findViewById(R.id.btn_right_bar);
        if (mBtnRightBar != null) {
            mBtnRightBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTouchContentRight();
                }
            });
        }

        mIsContentExpanded = false;

        mBtnExpandContent = (ImageButton) findViewById(R.id.btn_expand_content);
        if (mBtnExpandContent != null) {
            mBtnExpandContent.setBackgroundResource(mIsContentExpanded
                    ? R.drawable.bt_fullscreenb
                    : R.drawable.bt_fullscreena);
            mBtnExpandContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpandingContent();
                }
            });
        }
    }

    private void toggleExpandingContent () {
        mIsContentExpanded = !mIsContentExpanded;
        mBtnExpandContent.setBackgroundResource(mIsContentExpanded
                ? R.drawable.bt_fullscreenb
                : R.drawable.bt_fullscreena);
        if (mIsContentExpanded) {
            if (mLayoutTopBar != null) {
                mLayoutTopBar.setVisibility(View.GONE);
            }
            if (mLayoutUpperHalfPanel != null) {
                mLayoutUpperHalfPanel.setVisibility(View.GONE);
            }
            if (mLayoutLowerHalfPanel != null) {
                mLayoutLowerHalfPanel.setVisibility(View.GONE);
            }
        } else {
            if (mLayoutTopBar != null) {
                mLayoutTopBar.setVisibility(View.VISIBLE);
            }
            if (mLayoutUpperHalfPanel != null) {
                mLayoutUpperHalfPanel.setVisibility(View.VISIBLE);
            }
            if (mLayoutLowerHalfPanel != null) {
                mLayoutLowerHalfPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setEditTextAttr (SyEditText editText, Typeface typeface, float fontSize, int color) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        editText.setLineSpacing(0.0f, 1.2f);
        editText.setTextColor(Color.rgb(Color.red(color),
                                        Color.green(color),
                                        Color.blue(color)));
        editText.setOnTouchListener(mTouchListener);
        editText.setLongClickable(false);
    }

    private void loadSettings () {

        loadReadingSettings();
        loadTeachingSettings();
    }

    private void loadReadingSettings () {
        SharedPreferences settings = getSharedPreferences(
                "ReadingContentActivity", Context.MODE_PRIVATE);
        mBkgndMode = settings.getInt("SettingBkMode", 0);
        mPlayTimesValue = settings.getInt("SettingRepeatTimes",
                0);
        mPlayIntervalSeconds = settings.getInt("SettingPlayInterval",
                0);
        mShouldAutoMoveToNextSentence = settings.getBoolean("SettingAutoMoveToNextSentence",
                true);

        mShouldAutoMoveToNextArticle = settings.getBoolean("SettingAutoMoveToNextArticle",
                false);
        mShouldAutoLooping = settings.getBoolean("SettingAutoLooping",
                true);
        mShouldBkgndPlaying = settings.getBoolean("SettingBkgndPlaying",
                true);
        mShouldAutoFullScreen = settings.getBoolean("SettingAutoFullScreen",
                false);
        mScreenAlwaysOn = settings.getBoolean("SettingScreenAlwaysOn",
                true);
        mClozeRatioIndex = settings.getInt("SettingClozeRatioIndex", 0);
    }

    private void loadTeachingSettings () {
        SharedPreferences settings = getSharedPreferences(
                "ReadingContentActivity", Context.MODE_PRIVATE);
        mTeachingAutoLooping = settings.getBoolean("TeachingAutoLooping", false);
        mTeachingSkipTimeIndex = settings.getInt("TeachingSkipTime", 1);
        if (mTeachingSkipTimeIndex < 0 || mTeachingSkipTimeIndex >= _teachingSkipTimes.length) {
            mTeachingSkipTimeIndex = 1;
        }
    }


    private void onFontSizeChanged (TextView tvFontSize) {
        if (tvFontSize != null) {
            tvFontSize.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    _fontSize[mCrrFontIndex] / 10);
        }
         
        metOrg.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                   _fontSize[mCrrFontIndex] / 10);
        metTrl.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                   _fontSize[mCrrFontIndex] / 10);
        if (mContentView != null) {
            WebSettings webSets = mContentView.getSettings();
            webSets.setDefaultFontSize(_fontSize[mCrrFontIndex] / 10);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent();
            }
        }, 100);
    }

    // Builds and wires the reading settings dialog
    private void onPressSettingsButton() {
        RelativeLayout layoutSettings = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_reading_settings, null);

        if (layoutSettings != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutSettings);

            builder.setCancelable(false);
            final AlertDialog dialogBoxSettings = builder.create();
            dialogBoxSettings.show();

            // The window is read after show(), when the dialog has surely created it. Making it
            // transparent lets the inflated layout's own background show instead of the default
            // dialog frame.
            Window window = dialogBoxSettings.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }

            ImageButton btnClose = layoutSettings.findViewById(R.id.btn_close);
            if (btnClose != null) btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogBoxSettings.dismiss();

                    // 關閉設定頁後恢復原來播放音效的狀態
                    if (mShouldResumeAudio) {
                        mShouldResumeAudio = false;
                        if (!mIsPlayingAudio) onPlayStop();
                    }
                }
            });

            final TextView textViewFontDemo = layoutSettings.findViewById(R.id.textview_font_demo);
            // The demo text starts at the current size. Integer division drops the extra digit, so
            // 240 gives 24 sp.
            if (textViewFontDemo != null) textViewFontDemo.setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontSize[mCrrFontIndex] / 10);

            final SeekBar seekBarFont = layoutSettings.findViewById(R.id.seekbar_font_size);
            if (seekBarFont != null) {
                // The range 0..length-1, which is 0..7 here, maps one tick to one size step. The
                // bounds check in onProgressChanged guards the same range.
                seekBarFont.setMax(_fontSize.length - 1);
                seekBarFont.setProgress(mCrrFontIndex);
                seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean b) {
                        int val = seekBar.getProgress();
                        if (val >= 0 && val < _fontSize.length) {
                            mCrrFontIndex = val;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("FontIndex", mCrrFontIndex);
                            editor.apply();
                            onFontSizeChanged(textViewFontDemo);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }

            final String[] arrayOfBkModes = getResources().getStringArray(R.array.array_bk_modes);
            final TextView textViewBkMode = layoutSettings.findViewById(R.id.text_background_mode);
            // The index is checked against the array length so a stored mode beyond the resource
            // list does not throw. The label is then simply left unset.
            if (textViewBkMode != null && mBkgndMode < arrayOfBkModes.length) textViewBkMode.setText(arrayOfBkModes[mBkgndMode]);

            ImageButton btnBkModes = layoutSettings.findViewById(R.id.btn_bk_modes);
            if (btnBkModes != null) btnBkModes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mBkgndMode;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_bk_mode);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_bk_modes, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // The mode is committed only on OK. Picking in the list changes only
                            // mSelectedItem.
                            mBkgndMode = mSelectedItem;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("SettingBkMode", mBkgndMode);
                            editor.apply();

                            if (textViewBkMode != null && mBkgndMode < arrayOfBkModes.length) textViewBkMode.setText(arrayOfBkModes[mBkgndMode]);

                            // Attributes must be set up before the refresh and the rebuild below,
                            // because both read the new mode's colours.
                            setupBackgroundModeAttributes();
                            refreshBackgroundModeChange();

                            // The flag is cleared first so createSpannableFullText rebuilds the
                            // spans with the new background colours instead of keeping the cached
                            // text.
                            mIsAlreadySetFullText = false; // 不這樣作改變 span style 不會生效
                            createSpannableFullText();
                            showContent();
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
            });

            final TextView textViewRepeatTimes = layoutSettings.findViewById(R.id.text_repeat_times);
            if (textViewRepeatTimes != null) {
                String strNumberOfTimes = getString(R.string.number_of_times);
                String strText = String.format(Locale.getDefault(), strNumberOfTimes, mPlayTimesValue);
                textViewRepeatTimes.setText(strText);
            }

            ImageButton btnRepeatTimes = layoutSettings.findViewById(R.id.btn_repeat_times);
            if (btnRepeatTimes != null) btnRepeatTimes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mPlayTimesValue;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_repeat_times);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_play_repeats, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            mPlayTimesValue = mSelectedItem;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("SettingRepeatTimes", mPlayTimesValue);
                            editor.apply();

                            if (textViewRepeatTimes != null) {
                                String strNumberOfTimes = getString(R.string.number_of_times);
                                String strText = String.format(Locale.getDefault(), strNumberOfTimes, mPlayTimesValue);
                                textViewRepeatTimes.setText(strText);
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
            });

            final TextView textViewPlayInterval = layoutSettings.findViewById(R.id.text_play_interval);
            if (textViewPlayInterval != null) {
                String strNumberOfSeconds = getString(R.string.number_of_seconds);
                String strText = String.format(Locale.getDefault(), strNumberOfSeconds, mPlayIntervalSeconds);
                textViewPlayInterval.setText(strText);
            }

            ImageButton btnPlayInterval = layoutSettings.findViewById(R.id.btn_play_interval);
            if (btnPlayInterval != null) btnPlayInterval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mPlayIntervalSeconds;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_play_interval);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_play_intervals, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            mPlayIntervalSeconds = mSelectedItem;
                            SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                            editor.putInt("SettingPlayInterval", mPlayIntervalSeconds);
                            editor.apply();

                            if (textViewPlayInterval != null) {
                                String strNumberOfSeconds = getString(R.string.number_of_seconds);
                                String strText = String.format(Locale.getDefault(), strNumberOfSeconds, mPlayIntervalSeconds);
                                textViewPlayInterval.setText(strText);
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
            });

            final TextView textViewClozeRatio = layoutSettings.findViewById(R.id.text_cloze_ratio);
            if (textViewClozeRatio != null) textViewClozeRatio.setText(String.format(Locale.getDefault(), "%d%%", mClozeRatioIndex * 10));

            ImageButton btnClozeRatio = layoutSettings.findViewById(R.id.btn_cloze_ratio);
            if (btnClozeRatio != null) btnClozeRatio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSelectedItem = mClozeRatioIndex;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                    builder.setTitle(R.string.msg_choose_cloze_ratio);
                    builder.setCancelable(false);
                    builder.setSingleChoiceItems(R.array.array_cloze_ratio, mSelectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedItem = which;
                        }
                    });
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Nothing is saved or rebuilt when the same ratio is picked again.
                            // That avoids rebuilding the whole spannable text for no change.
                            if (mClozeRatioIndex != mSelectedItem) {
                                mClozeRatioIndex = mSelectedItem;
                                SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                                editor.putInt("SettingClozeRatioIndex", mClozeRatioIndex);
                                editor.apply();

                                if (textViewClozeRatio != null) textViewClozeRatio.setText(String.format(Locale.getDefault(), "%d%%", mClozeRatioIndex * 10));

                                // 有設定 Cloze 比例才顯示測驗按鈕
                                if (mBtnClozeToggle != null) {
                                    // A nonzero ratio also resets mIsClozeOff, so the toggle
                                    // starts in the on state with its on image. A zero ratio hides
                                    // the button but keeps its space in the layout.
                                    if (mClozeRatioIndex > 0) {
                                        mIsClozeOff = false;
                                        mBtnClozeToggle.setVisibility(View.VISIBLE);
                                        mBtnClozeToggle.setBackgroundResource(R.drawable.bt_clozetexton);
                                    } else {
                                        mBtnClozeToggle.setVisibility(View.INVISIBLE);
                                    }
                                }

                                // The rebuild is forced so the new cloze ratio changes which spans
                                // are hidden.
                                mIsAlreadySetFullText = false; // 不這樣作改變 span style 不會生效
                                createSpannableFullText();
                                showContent();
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
            });

            final CheckBox checkboxAutoMoveToNextSentence = layoutSettings.findViewById(R.id.checkbox_auto_move_to_next_sentence);
            if (checkboxAutoMoveToNextSentence != null) {
                checkboxAutoMoveToNextSentence.setChecked(mShouldAutoMoveToNextSentence);
                checkboxAutoMoveToNextSentence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoMoveToNextSentence = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoMoveToNextSentence", mShouldAutoMoveToNextSentence);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkBoxShouldAutoMoveToNextArticle = layoutSettings.findViewById(R.id.checkbox_auto_move_to_next_article);
            if (checkBoxShouldAutoMoveToNextArticle != null) {
                checkBoxShouldAutoMoveToNextArticle.setChecked(mShouldAutoMoveToNextArticle);
                checkBoxShouldAutoMoveToNextArticle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoMoveToNextArticle = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoMoveToNextArticle", mShouldAutoMoveToNextArticle);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkboxShouldAutoLooping = layoutSettings.findViewById(R.id.checkbox_auto_should_auto_looping);
            if (checkboxShouldAutoLooping != null) {
                checkboxShouldAutoLooping.setChecked(mShouldAutoLooping);
                checkboxShouldAutoLooping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoLooping = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoLooping", mShouldAutoLooping);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkBoxBkgndPlaying = layoutSettings.findViewById(R.id.checkbox_background_audio_playing);
            if (checkBoxBkgndPlaying != null) {
                checkBoxBkgndPlaying.setChecked(mShouldBkgndPlaying);
                checkBoxBkgndPlaying.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldBkgndPlaying = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingBkgndPlaying", mShouldBkgndPlaying);
                        editor.apply();
                    }
                });
            }

            final CheckBox checkboxAutoFullScreen = layoutSettings.findViewById(R.id.checkbox_auto_full_screen);
            if (checkboxAutoFullScreen != null) {
                checkboxAutoFullScreen.setChecked(mShouldAutoFullScreen);
                checkboxAutoFullScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mShouldAutoFullScreen = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingAutoFullScreen", mShouldAutoFullScreen);
                        editor.apply();

                        // The timer restarts only when full text is showing and content is not yet
                        // expanded. Stopping it first means a second timer is never started next
                        // to a running one.
                        if (mShouldAutoFullScreen && mIsFullText && !mIsContentExpanded) {
                            stopExpandingContentTimer();
                            startExpandingContentTimer();
                        }
                    }
                });
            }

            final CheckBox checkBoxScreenAlwaysOn = layoutSettings.findViewById(R.id.checkbox_screen_always_on);
            if (checkBoxScreenAlwaysOn != null) {
                checkBoxScreenAlwaysOn.setChecked(mScreenAlwaysOn);
                checkBoxScreenAlwaysOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        mScreenAlwaysOn = isChecked;
                        SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();
                        editor.putBoolean("SettingScreenAlwaysOn", mScreenAlwaysOn);
                        editor.apply();

                        // The flag acts on this activity's window only, so the change shows at
                        // once without a restart.
                        if (mScreenAlwaysOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
            }

            Button btnRestoreToDefault = layoutSettings.findViewById(R.id.btn_restore_to_default);
            if (btnRestoreToDefault != null) btnRestoreToDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One editor collects all the resets. Most of them are written by the single
                    // apply at the end. The font branch applies early, and its setProgress also
                    // triggers the listener's own save.
                    SharedPreferences.Editor editor = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE).edit();

                    // Each default is written only when the value differs. The defaults are font
                    // index 2, repeat and interval index 0, next sentence on, next article off,
                    // looping on, background audio on, auto full screen off, screen always on,
                    // cloze 0 and background mode 0.
                    if (mCrrFontIndex != 2) {
                        mCrrFontIndex = 2;
                        editor.putInt("FontIndex", mCrrFontIndex);
                        editor.apply();
                        if (seekBarFont != null) seekBarFont.setProgress(mCrrFontIndex);
                        onFontSizeChanged(textViewFontDemo);
                    }

                    if (mPlayTimesValue != 0) {
                        mPlayTimesValue = 0;
                        editor.putInt("SettingRepeatTimes", mPlayTimesValue);
                        if (textViewRepeatTimes != null) {
                            String strNumberOfTimes = getString(R.string.number_of_times);
                            String strText = String.format(Locale.getDefault(), strNumberOfTimes, mPlayTimesValue);
                            textViewRepeatTimes.setText(strText);
                        }
                    }

                    if (mPlayIntervalSeconds != 0) {
                        mPlayIntervalSeconds = 0;
                        editor.putInt("SettingPlayInterval", mPlayIntervalSeconds);
                        if (textViewPlayInterval != null) {
                            String strNumberOfSeconds = getString(R.string.number_of_seconds);
                            String strText = String.format(Locale.getDefault(), strNumberOfSeconds, mPlayIntervalSeconds);
                            textViewPlayInterval.setText(strText);
                        }
                    }

                    if (!mShouldAutoMoveToNextSentence) {
                        mShouldAutoMoveToNextSentence = true;
                        editor.putBoolean("SettingAutoMoveToNextSentence", true);
                        if (checkboxAutoMoveToNextSentence != null) checkboxAutoMoveToNextSentence.setChecked(mShouldAutoMoveToNextSentence);
                    }

                    if (mShouldAutoMoveToNextArticle) {
                        mShouldAutoMoveToNextArticle = false;
                        editor.putBoolean("SettingAutoMoveToNextArticle", false);
                        if (checkBoxShouldAutoMoveToNextArticle != null) checkBoxShouldAutoMoveToNextArticle.setChecked(mShouldAutoMoveToNextArticle);
                    }

                    if (!mShouldAutoLooping) {
                        mShouldAutoLooping = true;
                        editor.putBoolean("SettingAutoLooping", true);
                        if (checkboxShouldAutoLooping != null) checkboxShouldAutoLooping.setChecked(mShouldAutoLooping);
                    }

                    if (!mShouldBkgndPlaying) {
                        mShouldBkgndPlaying = true;
                        editor.putBoolean("SettingBkgndPlaying", true);
                        if (checkBoxBkgndPlaying != null) checkBoxBkgndPlaying.setChecked(mShouldBkgndPlaying);
                    }

                    if (mShouldAutoFullScreen) {
                        mShouldAutoFullScreen = false;
                        editor.putBoolean("SettingAutoFullScreen", false);
                        if (checkboxAutoFullScreen != null) checkboxAutoFullScreen.setChecked(mShouldAutoFullScreen);
                        // Turning auto full screen off also cancels any pending expand timer, so
                        // the content does not expand after the reset.
                        stopExpandingContentTimer();
                    }

                    if (!mScreenAlwaysOn) {
                        mScreenAlwaysOn = true;
                        editor.putBoolean("SettingScreenAlwaysOn", true);
                        if (checkBoxScreenAlwaysOn != null) checkBoxScreenAlwaysOn.setChecked(mScreenAlwaysOn);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // The cloze rebuild is put off until after the background branch, which runs
                    // before it. If both change, the text is rebuilt twice. The second rebuild is
                    // harmless because the flag is cleared again.
                    boolean shouldUpdateArticle = false;
                    if (mClozeRatioIndex != 0) {
                        shouldUpdateArticle = true;
                        mClozeRatioIndex = 0;
                        editor.putInt("SettingClozeRatioIndex", mClozeRatioIndex);
                        if (textViewClozeRatio != null) textViewClozeRatio.setText(String.format(Locale.getDefault(), "%d%%", mClozeRatioIndex * 10));
                        // With the ratio back at zero the cloze toggle is hidden, as the ratio
                        // dialog does for zero.
                        if (mBtnClozeToggle != null) mBtnClozeToggle.setVisibility(View.INVISIBLE);
                    }

                    if (mBkgndMode != 0) {
                        mBkgndMode = 0;
                        editor.putInt("SettingBkMode", mBkgndMode);
                        if (textViewBkMode != null && mBkgndMode < arrayOfBkModes.length) textViewBkMode.setText(arrayOfBkModes[mBkgndMode]);

                        setupBackgroundModeAttributes();
                        refreshBackgroundModeChange();

                        // 要重新設定底色後 span style 才會生效
                        mIsAlreadySetFullText = false;
                        createSpannableFullText();
                        showContent();
                    }

                    if (shouldUpdateArticle) {
                        mIsAlreadySetFullText = false;
                        createSpannableFullText();
                        showContent();
                    }

                    // This write covers every put made after the font branch. Without it those
                    // reset values would stay only in memory.
                    editor.apply();
                }
            });
        }
    }

    // region Private Methods

    private boolean isPdfMetaXmlAvailable() {
        // 檢查 PDF 的 meta XML 是否存在
        if (GlobalBookHelper.getSharedInstance() != null && GlobalBookHelper.PDF_ENABLED) {
            // For sku "ABC" this builds "<app storage>/ABC/ABC-01-71.xml". The sku appears both as
            // the folder name and as the file name prefix.
            String strFileName = String.format("%s/%s/%s-01-71.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
            return FileUtility.isFileExist(strFileName);
        } else return false;
    }

    // endregion

    /**
     * Wires every toolbar, panel and dialog button, and sets each one's starting look from the
     * state fields. Every lookup except the play button is null-checked, because a layout may
     * leave a button out. Run it after mTrackIndex, mTrackCount, mSkuID, mClozeRatioIndex,
     * mIsFullText, mShowOrg, mShowTrl and mInitialNoteText are set, since their values are read
     * here once.
     */
    private void initButtonHandlers() {
        ImageButton imgBtnToBookshelf = (ImageButton)findViewById(R.id.btn_to_bookshelf);
        if (imgBtnToBookshelf != null) {
            imgBtnToBookshelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exit(2);
                }
            });
        }

        ImageButton imgBtnToContentList = (ImageButton)findViewById(R.id.btn_to_contents);
        if (imgBtnToContentList != null) {
            imgBtnToContentList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPdfMetaXmlAvailable()) {
                        // Any open study session is saved and reset, and the teaching panel is
                        // closed, before the contents list is opened.
                        if (mLayoutTeachingPanel != null && mLayoutTeachingPanel.getVisibility() == View.VISIBLE) {
                            if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                                saveDataOfStudySession();
                                resetStudySession();
                            }
                            onPressTeachingCloseButton();
                        }

                        // Audio stops before the view changes so playback does not go on behind
                        // another screen.
                        if (mIsPlayingAudio) {
                            onPlayStop();
                        }

                        Intent intent = new Intent(ReadingContentActivity.this, ContentsListActivity.class);
                        // CLEAR_TOP reuses an existing ContentsListActivity instead of stacking a
                        // new one. The list is opened in non-PDF mode and starts at the current
                        // track.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IsListForPdfMode", false);
                        bundle.putInt("InitialTrackIndex", mTrackIndex);

                        intent.putExtras(bundle);

                        if (mContentsListActivityResultLauncher != null) {
                            mContentsListActivityResultLauncher.launch(intent);
                        }
                    } else {
                        // Without PDF meta XML there is no contents list to show, so the reader
                        // exits instead.
                        exit(1);
                    }
                }
            });
        }

        ImageButton imgBtnPdf = (ImageButton)findViewById(R.id.btn_pdf);
        if (imgBtnPdf != null) {
            boolean isPdfFileAvailable = false;
            final GlobalBookHelper globalBookHelper = GlobalBookHelper.getSharedInstance();
            if (globalBookHelper != null) {
                // PDF filenames are zero-based while mTrackIndex starts at 1, so track 1 reads
                // entry 0. The PDF is expected at <app storage>/<mSkuID>/<name>.pdf.
                String pdfFilename = globalBookHelper.getPdfFilename(mTrackIndex - 1);
                if (pdfFilename != null && pdfFilename.length() > 0) {
                    String path = String.format(Locale.getDefault(), "%s/%s/%s.pdf", StorageHelper.getAppStoragePath(this), mSkuID, pdfFilename);
                    isPdfFileAvailable = FileUtility.isFileExist(path);
                }
            }
            // Opening straight into the PDF layout also requires the file to exist, so a missing
            // PDF keeps the text view.
            if (isPdfFileAvailable && mIsLaunchedAsPdfMode) {
                mLayoutPdfContent.setVisibility(View.VISIBLE);
                initPdfContentLayout();
            }
            // INVISIBLE rather than GONE keeps the button's slot, so the toolbar layout does not
            // shift.
            imgBtnPdf.setVisibility(isPdfFileAvailable ? View.VISIBLE : View.INVISIBLE);
            imgBtnPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The study session is saved and reset before the PDF shows, even when the
                    // teaching panel is not open.
                    if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                        saveDataOfStudySession();
                        resetStudySession();
                    }

                    if (mLayoutTeachingPanel != null && mLayoutTeachingPanel.getVisibility() == View.VISIBLE) {
                        onPressTeachingCloseButton();
                    }

                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }

                    if (mLayoutPdfContent != null) {
                        mLayoutPdfContent.setVisibility(View.VISIBLE);
                        if (!mIsPdfLayoutInitialized) {
                            initPdfContentLayout();
                        } else if (mIsPdfAudioForTeaching && mPdfAudioPlayer != null && mTeachingRecentDAO != null) {
                            int recentTime = mTeachingRecentDAO.getTeachingRecentTime(mCrrTeachingID);
                            mPdfAudioPlayer.seekTo(recentTime);
                            refreshPdfAudioSeekBar();
                            showPdfCurrentTime(recentTime / 1000.0f);
                        }
                    }

                    // Each switch to the PDF view counts for trial books.
                    if (mBookIsTrial) {
                        ++mSwitchToTrialPdfCount;
                    }
                }
            });
        }

        mBtnPlayStop = (ImageButton)findViewById(R.id.btn_play);
        mBtnPlayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bookmark range (2) with no bookmarks set cannot play anything. Confirming the
                // dialog falls back to the whole range (0) and then starts playback. The check
                // applies only when starting, so stopping is never blocked.
                if ( !mIsPlayingAudio && 2 == mPlayRange && mBookmarkSet.cardinality() == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReadingContentActivity.this);
                    alert.setMessage(R.string.msg_no_bookmark_to_play);
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPlayRange = 0;
                            if (mBtnPlayRange != null) {
                                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                            }
                            dialog.dismiss();
                            onPlayStop();
                        }
                    });
                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                } else {
                    onPlayStop();
                }
            }
        });

        mBtnFullText = (ImageButton)findViewById(R.id.btn_fulltext);
        if (mBtnFullText != null) {
            mBtnFullText.setBackgroundResource(mIsFullText ? R.drawable.bt_alltext : R.drawable.bt_single);
            mBtnFullText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsFullText = !mIsFullText;
                    mBtnFullText.setBackgroundResource(mIsFullText ? R.drawable.bt_alltext : R.drawable.bt_single);
                    // The full-text mode is saved so it is kept on the next launch.
                    SharedPreferences.Editor editor = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE).edit();
                    editor.putBoolean("IsFullText", mIsFullText);
                    editor.apply();
                    showContent();
                    if (mIsFullText) {
                        // 等到全文翻譯模式的版面都更新完成之後才捲動當前句
                        mBtnFullText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    scrollCrrSentenceIntoView();
                            }
                        }, 100);
                    }
                }
            });
        }

        ImageButton imgBtnOrg = (ImageButton)findViewById(R.id.btn_org);
        if (imgBtnOrg != null) {
            imgBtnOrg.setBackgroundResource(mShowOrg ? R.drawable.bt_enb : R.drawable.bt_ena);
            imgBtnOrg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowOrg = !mShowOrg;
                    imgBtnOrg.setBackgroundResource(mShowOrg ? R.drawable.bt_enb : R.drawable.bt_ena);
                    showContent();
                }
            });
        }

        final ImageButton imgBtnTrl = (ImageButton)findViewById(R.id.btn_trl);
        if (imgBtnTrl != null) {
            imgBtnTrl.setBackgroundResource(mShowTrl ? R.drawable.bt_chb : R.drawable.bt_cha);
            imgBtnTrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mShowTrl = !mShowTrl;
                    imgBtnTrl.setBackgroundResource(mShowTrl ? R.drawable.bt_chb : R.drawable.bt_cha);
                    // This toggle stores mShowTrl under the key "ShowOrg". The org toggle above
                    // stores nothing, so anything that reads this key back gets the translation
                    // setting.
                    SharedPreferences.Editor editor = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE).edit();
                    editor.putBoolean("ShowOrg", mShowTrl);
                    editor.apply();
                    showContent();
                }
            });
        }

        ImageButton imgBtnWords = (ImageButton)findViewById(R.id.btn_words);
        if (imgBtnWords != null) {
            imgBtnWords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    showWordBankDialog();
                }
            });
        }

        mBtnNote = (ImageButton)findViewById(R.id.btn_note);
        if (mBtnNote != null) {
            // The note icon shows the filled state when a note already exists for this content.
            mBtnNote.setBackgroundResource(mInitialNoteText != null ? R.drawable.bt_memo2 : R.drawable.bt_memo1);
            mBtnNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SentenceInfo sentenceInfo = getCrrSentenceInfo();
                    String strContext = null;
                    if (sentenceInfo != null && sentenceInfo.orgText != null) {
                        // The note's context is the current sentence with carriage returns removed
                        // and bracketed content stripped. It stays null when there is no sentence.
                        strContext = sentenceInfo.orgText.trim().replaceAll("\r", "");
                        strContext = GlobalHelper.stripBracketContent(strContext);
                    }
                    ReadingNoteDialog readingNoteDialog = ReadingNoteDialog.newInstance(mInitialNoteText, strContext);
                    readingNoteDialog.setDelegate(ReadingContentActivity.this);
                    readingNoteDialog.show(getSupportFragmentManager(), "ReadingNote");
                }
            });
        }

        ImageButton imgBtnOther = (ImageButton)findViewById(R.id.btn_other);
        if (imgBtnOther != null) {
            imgBtnOther.setVisibility(mIsOtherContentFileSupported ? View.VISIBLE : View.GONE);
            imgBtnOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    showOtherContentDialog();
                }
            });
        }

        mBtnImageBookmark = (ImageButton)findViewById(R.id.btn_bookmark);
        if (mBtnImageBookmark != null) {
            mBtnImageBookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int sentenceIndex = getCrrSentenceIndex();
                    SentenceInfo sentenceInfo = getCrrSentenceInfo();
                    // The bookmark flag flips first. The sentence's bit in mBookmarkSet is then
                    // set or cleared, and the whole set is saved as its toString() text after
                    // every change. Text is recorded only when a bookmark is added.
                    mIsBookmarked = !mIsBookmarked;
                    if (mIsBookmarked) {
                        mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarkb);
                        mBookmarkSet.set(sentenceIndex);

                        if (mBookmarkDAO != null && sentenceInfo != null) {
                            mBookmarkDAO.createBookmarkText(mBookContentID, mTrackIndex, sentenceIndex, sentenceInfo.orgText);
                        }
                    } else {
                        mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarka);
                        mBookmarkSet.clear(sentenceIndex);
                    }
                    if (mBookmarkDAO != null) {
                        mBookmarkDAO.updateBookmarks(mBookContentID, mTrackIndex, mBookmarkSet.toString());
                    }
                }
            });
        }

        mBtnClozeToggle = (ImageButton)findViewById(R.id.btn_cloze_toggle);
        if (mBtnClozeToggle != null) {
            // The cloze toggle shows only when a cloze ratio is set, and then starts in the
            // cloze-on state. The toggle forces the full-text layout to rebuild.
            if (mClozeRatioIndex > 0) {
                mIsClozeOff = false;
                mBtnClozeToggle.setVisibility(View.VISIBLE);
                mBtnClozeToggle.setBackgroundResource(R.drawable.bt_clozetexton);
            } else {
                mBtnClozeToggle.setVisibility(View.INVISIBLE);
            }
            mBtnClozeToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsClozeOff = !mIsClozeOff;
                    mBtnClozeToggle.setBackgroundResource(mIsClozeOff ? R.drawable.bt_clozetextoff : R.drawable.bt_clozetexton);
                    mIsAlreadySetFullText = false;
                    showContent();
                }
            });
        }

        mBtnPreviousArticle = (ImageButton)findViewById(R.id.btn_previous);
        if (mBtnPreviousArticle != null) {
            // Track indices run from 1 to mTrackCount, so the previous and next buttons are
            // disabled at the two ends.
            mBtnPreviousArticle.setEnabled(mTrackIndex > 1);
            mBtnPreviousArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPressPreviousArticleButton();
                }
            });
        }
        mBtnNextArticle = (ImageButton)findViewById(R.id.btn_next);
        if (mBtnNextArticle != null) {
            mBtnNextArticle.setEnabled(mTrackIndex < mTrackCount);
            mBtnNextArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPressNextArticleButton();
                }
            });
        }

        final ImageButton imgBtnRepeat = (ImageButton)findViewById(R.id.btn_play_repeat);
        if (imgBtnRepeat != null) {
            imgBtnRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mIsRepeatOn = !mIsRepeatOn;
                    imgBtnRepeat.setBackgroundResource(mIsRepeatOn ? R.drawable.bt_repeaton : R.drawable.bt_repeatoff);
                }
            });
        }

        mBtnPlayRange = (ImageButton)findViewById(R.id.btn_play_range);
        if (mBtnPlayRange != null) {
            mBtnPlayRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMorePanel();
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReadingContentActivity.this);
                    alert.setTitle(R.string.msg_choose_play_range);
                    // The choice is held in mTempPlayRange and applied only on OK. Ranges 1 (A-B)
                    // and 2 (bookmarks) are refused unless A-B markers or at least one bookmark
                    // exist. mTempPlayRange keeps the value from the last dialog and is not reset
                    // here, so pressing OK without touching a choice reuses that older pick.
                    alert.setSingleChoiceItems(R.array.play_range_options, mPlayRange, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTempPlayRange = which;
                        }
                    });
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mTempPlayRange != mPlayRange) {
                                if (mTempPlayRange == 0) {
                                    mPlayRange = 0;
                                    mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                                } else if (1 == mTempPlayRange) {
                                    if (mIsSentenceABMarked) {
                                        mPlayRange = 1;
                                        mBtnPlayRange.setBackgroundResource(R.drawable.bt_playab);
                                    } else {
                                        // show an alert that this option can not be chosen
                                        showAlertMessage(R.string.msg_cannot_play_by_ab);
                                    }
                                } else if (2 == mTempPlayRange) {
                                    if (mBookmarkSet.cardinality() == 0) {
                                        // show an alert that this option can not be chosen
                                        showAlertMessage(R.string.msg_cannot_play_by_bookmark);
                                    } else {
                                        mPlayRange = 2;
                                        mBtnPlayRange.setBackgroundResource(R.drawable.bt_playmark);
                                    }
                                }
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            });
        }

        ImageButton imgBtnTeach = (ImageButton)findViewById(R.id.btn_teach);
        if (imgBtnTeach != null) {
            // Key-point teaching is not offered in the trial edition.
            imgBtnTeach.setEnabled(!mBookIsTrial); // 試閱版不提供重點教學功能
            imgBtnTeach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    onPressTeachButton();
                }
            });
        }

        ImageButton imgBtnSettings = (ImageButton)findViewById(R.id.btn_settings);
        if (imgBtnSettings != null) {
            imgBtnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Audio stopped for the settings screen is marked to resume afterward. Other
                    // screens leave it stopped.
                    if (mIsPlayingAudio) {
                        onPlayStop();
                        mShouldResumeAudio = true;
                    }
                    onPressSettingsButton();
                }
            });
        }

        mLayoutRecordingPanel = (LinearLayout)findViewById(R.id.layout_recording_panel);
        if (mLayoutRecordingPanel != null) {
            mLayoutRecordingPanel.setVisibility(View.GONE);
            mTextViewRecordingMsg = (TextView)mLayoutRecordingPanel.findViewById(R.id.textview_recording_msg);
        }

        ImageButton imgBtnRecord = (ImageButton)findViewById(R.id.btn_record);
        if (imgBtnRecord != null && mLayoutRecordingPanel != null) {
            imgBtnRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    // Without the microphone permission the panel does not open. Permission is
                    // requested with request code 101 and the user has to tap again. A fresh
                    // AudioRecorder is created each time the panel opens.
                    if (ActivityCompat.checkSelfPermission(ReadingContentActivity.this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        mLayoutRecordingPanel.setVisibility(View.VISIBLE);
                        if (mTextViewRecordingMsg != null) {
                            mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                        }
                        if (mBtnRecordRec != null) mBtnRecordRec.setEnabled(true);
                        if (mBtnRecordStop != null) mBtnRecordStop.setEnabled(false);
                        if (mBtnRecordPlay != null) mBtnRecordPlay.setEnabled(true);
                        mAudioRecorder = new AudioRecorder(ReadingContentActivity.this);
                    } else {
                        ActivityCompat.requestPermissions(ReadingContentActivity.this, new String[] { Manifest.permission.RECORD_AUDIO },
                                101);
                    }
                }
            });
        }

        ImageButton imgBtnRecordClose = (ImageButton)findViewById(R.id.btn_record_close);
        if (imgBtnRecordClose != null) {
            imgBtnRecordClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelCloseButton();
                }
            });
        }

        mBtnRecordRec = (ImageButton)findViewById(R.id.btn_record_rec);
        if (mBtnRecordRec != null) {
            mBtnRecordRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelRecButton();
                }
            });
        }

        mBtnRecordStop = (ImageButton)findViewById(R.id.btn_record_stop);
        if (mBtnRecordStop != null) {
            mBtnRecordStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelStopButton();
                }
            });
        }

        mBtnRecordPlay = (ImageButton)findViewById(R.id.btn_record_play);
        if (mBtnRecordPlay != null) {
            mBtnRecordPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickRecordPanelPlayButton();
                }
            });
        }

        ImageButton imgBtnSR = (ImageButton) findViewById(R.id.btn_speech_recognition);
        if (imgBtnSR != null) {
            imgBtnSR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    String strTextForSpeechRecognition = getCurrentSentenceSpeechRecognitionText();
                    if (strTextForSpeechRecognition == null || strTextForSpeechRecognition.length() == 0) {
                        GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_cannot_speech_recognition_for_this_sentence);
                    } else {
                        // When the permission is missing, nothing is shown and no request is made.
                        // The record panel is closed first so it does not compete with the speech
                        // dialog.
                        if (ActivityCompat.checkSelfPermission(ReadingContentActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            onClickRecordPanelCloseButton();
                            showSpeechRecognitionDialog(strTextForSpeechRecognition);
                        }
                    }
                }
            });
        }

        mLayoutPanelMore = (RelativeLayout)findViewById(R.id.panel_more);
        mBtnOutsideMorePanel = (ImageButton)findViewById(R.id.btnOutsideMorePanel);
        if (mBtnOutsideMorePanel != null) {
            mBtnOutsideMorePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMorePanel();
                }
            });
        }
        mBtnMore = (ImageButton)findViewById(R.id.btn_more);
        if (mBtnMore != null) {
            if (mLayoutPanelMore != null) {
                mLayoutPanelMore.setVisibility(View.INVISIBLE);
            }
            mBtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLayoutPanelMore == null) return;
                    // The More button is disabled while the panel is open. A full-screen button
                    // outside the panel catches taps that close it, and hideMorePanel is expected
                    // to re-enable it.
                    mBtnMore.setEnabled(false);
                    if (mBtnOutsideMorePanel != null) {
                        mBtnOutsideMorePanel.setVisibility(View.VISIBLE);
                    }
                    mLayoutPanelMore.setVisibility(View.VISIBLE);
                }
            });
        }

        mBtnMarkAB = (ImageButton)findViewById(R.id.btn_mark_ab);
        if (mBtnMarkAB != null) {
            mBtnMarkAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMorePanel();
                    int sentenceIndex = getCrrSentenceIndex();
                    // Three-state cycle on one button: NONE sets A, A sets B and switches playback
                    // to the A-B range, and B clears both markers and goes back to the whole
                    // range.
                    if (AB_TYPE.AB_TYPE_NONE == mABType) {
                        mABType = AB_TYPE.AB_TYPE_A;
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_setb);

                        mSentenceOfMarkerA = sentenceIndex;
                        refreshTimeOfMarkerAB();
                    } else if (AB_TYPE.AB_TYPE_A == mABType) {
                        mABType = AB_TYPE.AB_TYPE_B;
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_deleteab);

                        mSentenceOfMarkerB = sentenceIndex;
                        // Markers may be set in either order. Swapping them keeps
                        // mSentenceOfMarkerA <= mSentenceOfMarkerB, so marking sentence 7 and then
                        // 3 stores A=3 and B=7.
                        if (mSentenceOfMarkerB < mSentenceOfMarkerA) {
                            int temp = mSentenceOfMarkerA;
                            mSentenceOfMarkerA = mSentenceOfMarkerB;
                            mSentenceOfMarkerB = temp;
                        }

                        refreshTimeOfMarkerAB();

                        mPlayRange = 1;
                        if (mBtnPlayRange != null) {
                            mBtnPlayRange.setBackgroundResource(R.drawable.bt_playab);
                        }
                        mIsSentenceABMarked = true;
                    } else if (AB_TYPE.AB_TYPE_B == mABType) {
                        mABType = AB_TYPE.AB_TYPE_NONE;
                        mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);

                        // Both markers return to 0 so refreshTimeOfMarkerAB sees no marked range.
                        mSentenceOfMarkerA = 0;
                        mSentenceOfMarkerB = 0;
                        refreshTimeOfMarkerAB();

                        mPlayRange = 0;
                        if (mBtnPlayRange != null) {
                            mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                        }

                        mIsSentenceABMarked = false;
                    }
                }
            });
        }

        ImageButton imgBtnBookmarkIndex = (ImageButton) findViewById(R.id.btn_bookmark_index);
        if (imgBtnBookmarkIndex != null) {
            imgBtnBookmarkIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    ReadingBookmarkDialog bookmarkDialog = ReadingBookmarkDialog.newInstance(mBookContentID, mTrackIndex, getSentenceCount(), mIsPadDevice);
                    bookmarkDialog.setBookmarkDelegate(ReadingContentActivity.this);
                    bookmarkDialog.show(getSupportFragmentManager(), "BookmarkFragment");
                }
            });
        }

        ImageButton imgBtnSearch = (ImageButton)findViewById(R.id.btn_search);
        if (imgBtnSearch != null) {
            imgBtnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    ReadingSearchDialog readingSearchDialog = ReadingSearchDialog.newInstance(mIsPadDevice);
                    readingSearchDialog.setDelegate(ReadingContentActivity.this);
                    readingSearchDialog.show(getSupportFragmentManager(), "SearchFragment");
                }
            });
        }

        ImageButton imgBtnSleepLearning = (ImageButton)findViewById(R.id.btn_sleep_learning);
        if (imgBtnSleepLearning != null) {
            imgBtnSleepLearning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    if (mIsPlayingAudio) {
                        onPlayStop();
                    }
                    SharedPreferences preferences = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE);
                    // The sleep-learning time index defaults to 2 when nothing has been saved.
                    int timeIndex = preferences.getInt("SleepLearningTimeIndex", 2);
                    ReadingSleepSettingDialog sleepSettingDialog = ReadingSleepSettingDialog.newInstance(timeIndex);
                    sleepSettingDialog.setDelegate(ReadingContentActivity.this);
                    sleepSettingDialog.show(getSupportFragmentManager(), "SleepLearningSetting");
                }
            });
        }

        ImageButton imgBtnPlaySpeed = (ImageButton)findViewById(R.id.btn_play_speed);
        if (imgBtnPlaySpeed != null) {
            imgBtnPlaySpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();

                    // The speed is applied live as each choice is picked, so the starting index is
                    // saved first. Cancel restores it, and OK stores it only if it changed. The
                    // dialog is not cancelable, so it can only close through OK or Cancel and one
                    // of these always runs.
                    mRestoreSpeedIndex = mPlaySpeedIndex;
                    AlertDialog.Builder alert = new AlertDialog.Builder(ReadingContentActivity.this);
                    alert.setTitle(R.string.msg_choose_play_speed);
                    alert.setCancelable(false);
                    alert.setSingleChoiceItems(R.array.play_speed_options, mPlaySpeedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index is bounds-checked against _speedFactor before use. Index 3
                            // is normal speed (1f), which is also the default of mPlaySpeedIndex.
                            if (which >= 0 && which < _speedFactor.length) {
                                if (which != mPlaySpeedIndex) {
                                    mPlaySpeedIndex = which;
                                    setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                                }
                            }
                        }
                    });
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mPlaySpeedIndex != mRestoreSpeedIndex) {
                                SharedPreferences.Editor editor = getSharedPreferences(_defaultPreferenceKey, MODE_PRIVATE).edit();
                                editor.putInt("SpeedIndex", mPlaySpeedIndex);
                                editor.apply();
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mPlaySpeedIndex = mRestoreSpeedIndex;
                            setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
                        }
                    });
                    alert.create().show();
                }
            });
        }

        ImageButton imgBtnInstruction = (ImageButton)findViewById(R.id.btn_instruction);
        if (imgBtnInstruction != null) {
            imgBtnInstruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMorePanel();
                    Intent intent = new Intent(ReadingContentActivity.this, HelpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ShowReadingOnly", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }

    private void onPressPreviousArticleButton() {
        if (mIsPlayingAudio) {
            onPlayStop();
        }

        // The current sentence is stored against the old track before gotoTrack changes
        // mTrackIndex.
        ReadingProgressDAO progress_dao = ReadingProgressDAO.getSharedInstance();
        if (null != progress_dao) {
            progress_dao.updateLatestReadingSentenceIndex(mBookContentID, mTrackIndex, getCrrSentenceIndex());
        }

        // Track 0 is rejected by gotoTrack, so pressing back on the first track shows the
        // not-found alert.
        boolean ret = gotoTrack(mTrackIndex - 1, false);
        if (ret) {
            mBtnPreviousArticle.setEnabled(mTrackIndex > 1);
            if (null != mBtnNextArticle) {
                mBtnNextArticle.setEnabled(true);
            }

            // Play range 1 (A-B) is reset to play-all, because the markers refer to sentences of
            // the previous track.
            if (1 == mPlayRange) {
                mABType = AB_TYPE.AB_TYPE_NONE;
                mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);
                mSentenceOfMarkerA = 0;
                mSentenceOfMarkerB = 0;
                refreshTimeOfMarkerAB();
                mPlayRange = 0;
                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                mIsSentenceABMarked = false;
            } else if (2 == mPlayRange) {
                int first_bookmark_set = mBookmarkSet.nextSetBit(0);
                if (first_bookmark_set >= 0) {
                    gotoSentence(first_bookmark_set);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_previous_article_not_found_please_redownload);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onPressNextArticleButton() {
        if (mIsPlayingAudio) {
            // Only moving forward sets playback to resume; moving back just stops it.
            onPlayStop();
            mShouldResumeAudio = true;
        }

        ReadingProgressDAO progress_dao = ReadingProgressDAO.getSharedInstance();
        if (null != progress_dao) {
            progress_dao.updateLatestReadingSentenceIndex(mBookContentID, mTrackIndex, getCrrSentenceIndex());
        }

        // Moving past the last track wraps to track 1.
        boolean ret = gotoTrack((mTrackIndex + 1 <= mTrackCount) ? mTrackIndex + 1 : 1, false);
        if (ret) {
            if (null != mBtnNextArticle) {
                mBtnNextArticle.setEnabled(mTrackIndex < mTrackCount);
            }
            if (null != mBtnPreviousArticle) {
                mBtnPreviousArticle.setEnabled(mTrackIndex > 1);
            }

            if (1 == mPlayRange) {
                mABType = AB_TYPE.AB_TYPE_NONE;
                mBtnMarkAB.setBackgroundResource(R.drawable.bt_seta);
                mSentenceOfMarkerA = 0;
                mSentenceOfMarkerB = 0;
                refreshTimeOfMarkerAB();
                mPlayRange = 0;
                mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                mIsSentenceABMarked = false;
            } else if (2 == mPlayRange) {
                int first_bookmark_set = mBookmarkSet.nextSetBit(0);
                if (first_bookmark_set >= 0) {
                    gotoSentence(first_bookmark_set);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_next_article_not_found_please_redownload);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onClickRecordPanelCloseButton() {
        // Recording and playback are stopped before the file is cleared and the recorder dropped.
        // Later panel actions return early while mAudioRecorder is null.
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

        if (null != mLayoutRecordingPanel) {
            mLayoutRecordingPanel.setVisibility(View.GONE);
        }
    }

    private void onClickRecordPanelRecButton() {
        // Does nothing with no recorder or while a recording is already running.
        if (null == mAudioRecorder || mAudioRecorder.isRecording()) {
            return;
        }

        // App audio or recorded playback is stopped first, so the recording doesn't overlap it.
        if (mIsPlayingAudio || mAudioRecorder.isPlayingRecordedAudio()) {
            if (mIsPlayingAudio) {
                onPlayStop();
            } else {
                mAudioRecorder.stopPlaying();
            }
            if (null != mBtnRecordPlay) {
                mBtnRecordPlay.setEnabled(true);
            }
            if (null != mTextViewRecordingMsg) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
            }
        }

        // Recording is capped at 30000. When the cap is hit, the stop-button path runs and the
        // buttons are reset.
        mAudioRecorder.startRecording(30000, new AudioRecorder.AudioRecorderRecordingListener() {
            @Override
            public void onRecordingStarted() {
                if (null != mBtnRecordRec) {
                    mBtnRecordRec.setEnabled(false);
                }
                if (null != mBtnRecordStop) {
                    mBtnRecordStop.setEnabled(true);
                }
                if (null != mTextViewRecordingMsg) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_recording));
                }
            }

            @Override
            public void onRecordingReachMaxDuration() {
                onClickRecordPanelStopButton();
            }

            @Override
            public void onRecordingFailed() {
            }
        });
    }

    private void onClickRecordPanelStopButton() {
        if (null != mAudioRecorder) {
            mAudioRecorder.stopRecording();
            if (null != mBtnRecordStop) {
                mBtnRecordStop.setEnabled(false);
            }
            if (null != mBtnRecordRec) {
                mBtnRecordRec.setEnabled(true);
            }
            if (null != mTextViewRecordingMsg) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
            }
        }
    }

    private void onClickRecordPanelPlayButton() {
        if (null != mAudioRecorder) {
            // A running recording is ended first, so the sentence plays back after it.
            if (mAudioRecorder.isRecording()) {
                onClickRecordPanelStopButton();
            }
            if (null != mBtnRecordPlay) {
                mBtnRecordPlay.setEnabled(false);
            }

            playCurrentSentenceOnce();

            if (null != mTextViewRecordingMsg) {
                mTextViewRecordingMsg.setText(getString(R.string.msg_play_audio));
            }
        }
    }

    /**
     * Seeks to the current sentence start and marks single-sentence mode before handing playback
     * to onPlayStop.
     */
    private void playCurrentSentenceOnce() {
        if (mIsPlayingAudio) {
            onPlayStop();
        }

        mMediaPlayer.seekTo(mAudioBeginTime);
        showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.0f);
        refreshSeekBar();

        mPlayCurrentSentenceOnceOnly = true;
        onPlayStop();
    }

    /**
     * Runs once the sentence plays through, then plays the user's recording for comparison. The
     * Play button is re-enabled on completion or failure.
     */
    private void onFinishWithPlaySentenceOnce() {
        if (null == mAudioRecorder) {
            return;
        }

        if (null != mTextViewRecordingMsg) {
            mTextViewRecordingMsg.setText(getString(R.string.msg_play_your_recording));
        }

        mAudioRecorder.startPlaying(new AudioRecorder.AudioRecorderPlaybackListener() {
            @Override
            public void onPlayRecordedAudioStarted() {
                // Do nothing.
            }

            @Override
            public void onPlayRecordedAudioCompleted() {
                if (null != mBtnRecordPlay) {
                    mBtnRecordPlay.setEnabled(true);
                }

                if (null != mTextViewRecordingMsg) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                }
            }

            @Override
            public void onPlayRecordedAudioFailed() {
                if (null != mBtnRecordPlay) {
                    mBtnRecordPlay.setEnabled(true);
                }

                if (null != mTextViewRecordingMsg) {
                    mTextViewRecordingMsg.setText(getString(R.string.msg_ready_to_record));
                }
            }
        });
    }

    private void showSpeechRecognitionDialog(String sentence_text) {
        ReadingSpeechRecognitionDialog fragment = new ReadingSpeechRecognitionDialog();
        fragment.setSentenceText(sentence_text);
        fragment.setActionButtonListener(this);
        fragment.show(getSupportFragmentManager(), "Speech Recognition");
    }

    private void hideMorePanel() {
        if (null == mLayoutPanelMore) {
            return;
        }

        mBtnMore.setEnabled(true);
        if (null != mBtnOutsideMorePanel) {
            mBtnOutsideMorePanel.setVisibility(View.INVISIBLE);
        }
        mLayoutPanelMore.setVisibility(View.INVISIBLE);
    }

    private void refreshSeekBar() {
        if (null == mSeekBar) {
            return;
        }

        int duration = getAudioDuration();
        int crr_pos = mMediaPlayer.getCurrentPosition();
        // The position is shown as a percentage of the track's audio span, measured from
        // mAudioBaseTime. Example: position 15000, base 5000, duration 20000 gives 50.
        int progress = (int) ((crr_pos - mAudioBaseTime) * 100.0 / duration);
        mSeekBar.setProgress(progress);
    }

    private void refreshNoteState() {
        if (null != mNoteDAO) {
            // A null note text means the track has no note, and the plain memo icon is shown.
            mInitialNoteText = mNoteDAO.getNoteText(mBookContentID, mTrackIndex);
        }
        if (null != mBtnNote) {
            mBtnNote.setBackgroundResource(null != mInitialNoteText ? R.drawable.bt_memo2 : R.drawable.bt_memo1);
        }
    }

    /**
     * Switches to a 1-based track and rebuilds all per-track state. Returns false, changing
     * nothing, when the index equals the current track, falls outside 1..mTrackCount, or the track
     * text can't be read.
     */
    private boolean gotoTrack(int next_track_index, boolean recover) {
        if (next_track_index == mTrackIndex) {
            return false;
        }

        boolean go_next = false;
        String next_content_text = null;
        if (next_track_index >= 1 && next_track_index <= mTrackCount) {
            if (null != mSkuID) {
                next_content_text = getSydBasicUnicodeText(mSkuID, next_track_index);
            }

            if (null != next_content_text) {
                go_next = true;
            }
        }

        if (go_next) {
            // Read flags belong to the track being left, so they must be saved before mTrackIndex
            // is overwritten.
            if (mIsAnyReadFlagChanged) {
                saveReadFlags(mBookContentID, mTrackIndex);
                mIsAnyReadFlagChanged = false;
            }

            mTrackIndex = next_track_index;

            ReadingProgressDAO progress_dao = ReadingProgressDAO.getSharedInstance();
            if (null != progress_dao) {
                progress_dao.updateLatestTrack(mBookContentID, mTrackIndex);
            }

            loadPdfContent();

            GlobalBookHelper book_helper = GlobalBookHelper.getSharedInstance();
            if (null != book_helper) {
                // The helper's day-number table is 0-based, while tracks are 1-based; track 3
                // reads entry 2.
                mArrayOfDayNumber = book_helper.getArrayOfDayNumber(mTrackIndex - 1);
            } else {
                mArrayOfDayNumber = null;
            }

            refreshNoteState();

            // The text is parsed before loadReadFlags and the saved sentence index are used, so
            // those see the new track's sentence list.
            parseContent(next_content_text);

            loadReadFlags(mBookContentID, mTrackIndex);

            mCrrTagIndex = 0;
            if (recover) {
                ReadingProgressDAO dao = ReadingProgressDAO.getSharedInstance();
                if (null != dao) {
                    mCrrTagIndex = dao.getLatestReadingSentenceIndex(mBookContentID, mTrackIndex);
                    // A saved index can point past the end if the track now has fewer sentences;
                    // it then falls back to the first sentence.
                    if (mCrrTagIndex >= mArrayOfSentenceInfos.size()) {
                        mCrrTagIndex = 0;
                    }
                }
            }

            // This is cleared first so createSpannableFullText rebuilds the text for the new
            // track.
            mIsAlreadySetFullText = false;
            createSpannableFullText();
            reloadBookmarkSet(mBookContentID, mTrackIndex);
            initAudioPlayer();
            return true;
        } else {
            return false;
        }
    }

    private void showAlertMessage(int res_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res_id);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert_dialog = builder.create();
        alert_dialog.show();
    }

    private void showWordBankDialog() {
        ReadingWordBankDialog fragment = ReadingWordBankDialog.newInstance(mBookContentID, mTrackIndex);
        fragment.setDelegate(this);
        fragment.show(getSupportFragmentManager(), "WordBankFragment");
    }

    @Override
    public ArrayList<VocTextInfo> getArrayOfWordBankVocs() {
        ArrayList<VocTextInfo> voc_infos = new ArrayList<VocTextInfo>();
        // Collects the vocabulary of every sentence in track order, skipping sentences that have
        // none.
        for (int i = 0; i < mArrayOfSentenceInfos.size(); ++i) {
            SentenceInfo sentence_info = mArrayOfSentenceInfos.get(i);
            if (null != sentence_info && null != sentence_info.arrayOfVocs && sentence_info.arrayOfVocs.size() > 0) {
                voc_infos.addAll(sentence_info.arrayOfVocs);
            }
        }
        return voc_infos;
    }

    @Override
    public ArrayList<VocTextInfo> getArrayOfMoreInfoVocs() {
        ArrayList<VocTextInfo> voc_infos = new ArrayList<VocTextInfo>();
        for (int i = 0; i < mArrayOfSentenceInfos.size(); ++i) {
            SentenceInfo sentence_info = mArrayOfSentenceInfos.get(i);
            if (null != sentence_info && null != sentence_info.arrayOfVo2s && sentence_info.arrayOfVo2s.size() > 0) {
                voc_infos.addAll(sentence_info.arrayOfVo2s);
            }
        }
        return voc_infos;
    }

    @Override
    public void playWordBankAudioInterval(int begin_time, int end_time) {
        // Teaching audio is paused so the word-bank interval doesn't play over it.
        if (mIsPlayingTeachingAudio) {
            onTeachingAudioPlayPause();
        }
        playAudioInterval(begin_time, end_time);
    }

    @Override
    public void stopPlayingWordBankAudioInterval() {
        if (mIsPlayingAudioInterval) {
            stopPlayingAudioInterval();
        }
    }

    @Override
    public void onDismissWordBankDialog() {
        if (mIsPlayingAudioInterval) {
            stopPlayingAudioInterval();
        }
    }

    private void showOtherContentDialog() {
        // The extra-content file number follows all text and audio tracks: with 10 tracks, track 3
        // reads "<sku>-01-25.txt" (3 + 2 + 10 * 2 = 25).
        String file_path = String.format(Locale.getDefault(), "%s/%s/%s-01-%02d.txt", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID, mTrackIndex + 2 + mTrackCount * 2);
        if (!FileUtility.isFileExist(file_path)) {
            return;
        }

        StringBuilder text_builder = new StringBuilder();
        try {
            // The file is read as Big5 text. Blank lines are dropped and every other line is kept
            // with a trailing newline.
            BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(new FileInputStream(file_path),"big5"));
            String line = null;
            while ((line = buffered_reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    text_builder.append(line);
                    text_builder.append("\n");
                }
            }
            buffered_reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String content = text_builder.toString();
        String tag_grammar = "[GRM]";
        String tag_related = "[REM]";
        // Each position is moved past its tag, so a tag found at index 0 gives a position above 0.
        // Any position of 0 or less means the tag is absent.
        int pos_grammar = content.indexOf(tag_grammar);
        if (pos_grammar >= 0) {
            pos_grammar += tag_grammar.length();
        }
        int pos_related = content.indexOf(tag_related);
        if (pos_related >= 0) {
            pos_related += tag_related.length();
        }

        String contentGrammar = null;
        if (pos_grammar > 0) {
            // Either section may come first. A section runs to the start of the other tag when
            // that tag follows it, otherwise to the end. Example: "[GRM]\nabc\n[REM]\nxyz" gives
            // "abc\n" and "xyz".
            if (pos_grammar < pos_related) {
                contentGrammar = content.substring(pos_grammar, pos_related - tag_related.length());
            } else {
                contentGrammar = content.substring(pos_grammar);
            }
            // Drops the newline that ends the tag line.
            if ('\n' == contentGrammar.charAt(0)) {
                contentGrammar = contentGrammar.substring(1);
            }
        }
        String contentRelated = null;
        if (pos_related > 0) {
            if (pos_related < pos_grammar) {
                contentRelated = content.substring(pos_related, pos_grammar - tag_grammar.length());
            } else {
                contentRelated = content.substring(pos_related);
            }
            if ('\n' == contentRelated.charAt(0)) {
                contentRelated = contentRelated.substring(1);
            }
        }
        // Either section may be null when its tag is missing.
        OtherContentDialog.newInstance(contentGrammar, contentRelated).show(getSupportFragmentManager(), "OtherContentFragment");
    }

    private void onPressTeachButton() {
        // Trial books ignore the teach button without showing anything.
        if (mBookIsTrial) {
            return;
        }

        if (mIsExplainingPurchased) {          // explaining course is purchased
            final SharedPreferences settings = this.getSharedPreferences("ReadingContentActivity", 0);
            // Once the user picks "no more tip", the download reminder is skipped and the list
            // opens directly.
            boolean bNoMoreTip = settings.getBoolean("NoMoreDownloadTip", false);
            if (!bNoMoreTip) {
                // The reminder appears only while some day files are missing. All three buttons
                // except cancel go on to the list.
                if (!areAllExplainingFilesDownloaded()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Set up the dialog box
                    builder.setMessage(R.string.msg_explaining_files_need_download);

                    // Set up the buttons
                    builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showExplainingListPanel();
                        }
                    });

                    builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setNeutralButton(this.getString(R.string.ok_no_more_tip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("NoMoreDownloadTip", true);
                            // apply() writes the preference in the background. The value already
                            // read for this call is not affected.
                            editor.apply();

                            showExplainingListPanel();
                        }
                    });

                    builder.create().show();
                    // This return keeps the list from opening before the user answers the tip
                    // dialog.
                    return;
                }
            }

            showExplainingListPanel();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set up the dialog box
            builder.setMessage(R.string.msg_purchase_explaining_course);

            String strButtonTitle;
            // Without product or one-time offer details, the button shows a plain OK label.
            // Pressing it then does nothing, because the purchase call ignores null details.
            if (mExplainingProductDetails != null) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = mExplainingProductDetails.getOneTimePurchaseOfferDetails();
                if (oneTimePurchaseOfferDetails != null) {
                    String priceValue = oneTimePurchaseOfferDetails.getFormattedPrice();
                    String foundValueToRemove = ".00";
                    // This drops a trailing ".00" so whole prices read cleanly: "$120.00" becomes
                    // "$120", while "$120.50" stays as it is. The check ignores case.
                    if (priceValue.substring(priceValue.length()-foundValueToRemove.length()).equalsIgnoreCase(foundValueToRemove)) {
                        priceValue = priceValue.substring(0, priceValue.length()-foundValueToRemove.length());
                    }
                    strButtonTitle = String.format(Locale.getDefault(), getString(R.string.msg_explaining_course_price), priceValue);
                } else {
                    strButtonTitle = this.getString(R.string.ok);
                }
            } else {
                strButtonTitle = this.getString(R.string.ok);
            }

            // Set up the buttons
            builder.setPositiveButton(strButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onPressPurchaseButton(mExplainingProductDetails);
                }
            });

            builder.setNegativeButton(this.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    }

    private void onPressPurchaseButton(ProductDetails productdetails) {
        // Null product details start no billing flow.
        if (productdetails != null) {
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productdetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Only "already owned" and "unavailable" get a message here. Other response codes,
            // including success, are not reported by this method.
            BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
            int responseCode = billingResult.getResponseCode();
            if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode) {
                GlobalHelper.showMessage(this, R.string.msg_purchase_already_owned_item);
            } else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == responseCode) {
                GlobalHelper.showMessage(this, R.string.msg_purchase_unavailable_item);
            }
        }
    }

    private boolean areAllExplainingFilesDownloaded() {
        // With no day list or no retail ID, nothing counts as downloaded. The caller then shows
        // the download tip.
        if (mArrayOfDayNumber == null || mArrayOfDayNumber.length == 0) {
            return false;
        }

        if (mBookRetailID == null) {
            return false;
        }

        for (int currentDayNumber : mArrayOfDayNumber) {
            // The audio file name is chars 0–1 and 4–7 of the retail ID plus the day number padded
            // to two digits. For example, "AB12CDEF" with day 7 gives "ABCDEF07", so the file is
            // <storage>/<sku>/ABCDEF07.mp3. The retail ID must be at least 8 characters long.
            String fileName = String.format(Locale.getDefault(), "%s%s%02d", mBookRetailID.substring(0, 2), mBookRetailID.substring(4, 8), currentDayNumber);
            String audioFilePath = String.format(Locale.getDefault(), "%s/%s/%s.mp3", StorageHelper.getAppStoragePath(this), mSkuID, fileName);
            if (!FileUtility.isFileExist(audioFilePath)) {
                return false;
            }
        }

        return true;
    }

    private boolean areNoExplainingFilesDownloaded() {
        // With no day list or no retail ID, this reports that nothing is downloaded. A delete then
        // switches the panel out of delete mode.
        if (mArrayOfDayNumber == null || mArrayOfDayNumber.length == 0) {
            return true;
        }

        if (mBookRetailID == null) {
            return true;
        }

        for (int currentDayNumber : mArrayOfDayNumber) {
            // This must build the same path as areAllExplainingFilesDownloaded, or the two checks
            // would disagree about which files exist.
            String fileName = String.format(Locale.getDefault(), "%s%s%02d", mBookRetailID.substring(0, 2), mBookRetailID.substring(4, 8), currentDayNumber);
            String audioFilePath = String.format(Locale.getDefault(), "%s/%s/%s.mp3", StorageHelper.getAppStoragePath(this), mSkuID, fileName);
            if (FileUtility.isFileExist(audioFilePath)) {
                return false;
            }
        }

        return true;
    }

    private void showExplainingListPanel() {
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout layoutExplainingList = (RelativeLayout) inflater.inflate(R.layout.layout_explaining_list, null);

        if (layoutExplainingList != null) {
            // Set up dialog box
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layoutExplainingList);
            // The panel cannot be cancelled by back or an outside tap. The close button is the
            // only exit that also calls onExit on the adapter.
            builder.setCancelable(false);

            final AlertDialog dialogBoxListPanel = builder.create();
            dialogBoxListPanel.show();
            Window window = dialogBoxListPanel.getWindow();
            if (window != null) {
                // A transparent window background lets the inflated layout supply its own frame.
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }

            ListView listView1 = layoutExplainingList.findViewById(R.id.listview1);
            final ImageButton btnDeleteMode = layoutExplainingList.findViewById(R.id.btn_delete_mode);
            ImageButton btnClose = layoutExplainingList.findViewById(R.id.btn_close);
            final ReadingExplainListAdapter listAdapter = new ReadingExplainListAdapter(this, mBookRetailID, mSkuID, mArrayOfDayNumber, new ReadingExplainListAdapter.ExplainListListener() {
                @Override
                public void onStartExplainingItem(String strDateLabel, int dayNumber, String explainingFileName) {
                    if (isInPdfMode()) {
                        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                            // The running study session is saved and reset before switching audio,
                            // so its data is not mixed with the new item.
                            saveDataOfStudySession();
                            resetStudySession();
                        }

                        // Day and teaching ID are updated only if the PDF player starts. A failed
                        // start leaves the previous values.
                        if (initPdfAudioPlayer(explainingFileName, true, true)) {
                            mCrrTeachingDayNumber = dayNumber;
                            mCrrTeachingID = String.format(Locale.getDefault(), "%s%02d", mBookRetailID, dayNumber);
                        }
                    } else {
                        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                            saveDataOfStudySession();
                            resetStudySession();
                        }

                        openTeachingAudioPanel(strDateLabel, dayNumber, explainingFileName);
                    }

                    // The list panel closes after any start request, whether or not playback
                    // began.
                    dialogBoxListPanel.dismiss();
                }

                @Override
                public void onDeleteExplainingItem(final ReadingExplainListAdapter explainingListAdapter, final String explainingFileName) {
                    if (isInPdfMode()) {
                        if (mIsPdfAudioForTeaching) {
                            // The file now playing in PDF teaching mode needs confirmation. The
                            // player is stopped before the file is removed.
                            if (mCrrPdfAudioFile != null && mCrrPdfAudioFile.compareTo(explainingFileName) == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);

                                builder.setMessage(R.string.msg_delete_current_explaining_file);
                                builder.setCancelable(false);

                                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        dialogBoxListPanel.dismiss();

                                        // PDF reading is stopped first so the file is not deleted
                                        // while it is still open for playback.
                                        onPressPdfReadingButton(false);
                                        FileUtility.deleteFile(explainingFileName);
                                    }
                                });

                                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();
                            } else {
                                FileUtility.deleteFile(explainingFileName);
                                // Once the last file is gone, the button goes back to normal mode
                                // (tag 0) and the adapter leaves delete mode. Otherwise only the
                                // list is refreshed. A missing button always takes the refresh
                                // path.
                                if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                                    if (explainingListAdapter != null) {
                                        explainingListAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    btnDeleteMode.setTag(0);
                                    btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                                    if (explainingListAdapter != null) {
                                        explainingListAdapter.setDeleteMode(false);
                                    }
                                }
                            }
                        } else {
                            FileUtility.deleteFile(explainingFileName);
                            if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                btnDeleteMode.setTag(0);
                                btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.setDeleteMode(false);
                                }
                            }
                        }
                    } else {
                        // The teaching audio now loaded needs confirmation before it is deleted.
                        if (mCrrTeachingAudioFile != null && mCrrTeachingAudioFile.compareTo(explainingFileName) == 0) {
                            confirmToDeleteTeachingAudioFile(explainingListAdapter, mCrrTeachingAudioFile, btnDeleteMode);
                        } else {
                            FileUtility.deleteFile(explainingFileName);
                            if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                btnDeleteMode.setTag(0);
                                btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                                if (explainingListAdapter != null) {
                                    explainingListAdapter.setDeleteMode(false);
                                }
                            }
                        }
                    }
                }
            });

            if (listView1 != null) {
                listView1.setAdapter(listAdapter);
                listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listAdapter.onExit();
                        dialogBoxListPanel.dismiss();
                    }
                });
            }
            if (btnDeleteMode != null) {
                // The built-in book hides the delete button, but its click handler is still set.
                if (mBookRetailID.compareTo(getString(R.string.buildin_book_bid)) == 0) {
                    btnDeleteMode.setVisibility(View.INVISIBLE);
                }
                btnDeleteMode.setTag(0);
                btnDeleteMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the mode: 0 for normal, 1 for delete mode. Each click
                        // flips the tag, the icon and the adapter mode together.
                        if ((int) btnDeleteMode.getTag() == 0) {
                            btnDeleteMode.setTag(1);
                            btnDeleteMode.setBackgroundResource(R.drawable.bt_deleteoff);

                            listAdapter.setDeleteMode(true);
                        }
                        else {
                            btnDeleteMode.setTag(0);
                            btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);

                            listAdapter.setDeleteMode(false);
                        }
                    }
                });
            }
        }
    }

    private void confirmToDeleteTeachingAudioFile(final ReadingExplainListAdapter explainingListAdapter, final String explainingFileName, final ImageButton btnDeleteMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
        // Set up the dialog box
        builder.setMessage(R.string.msg_delete_current_explaining_file);
        builder.setCancelable(false);

        // Set up the buttons
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The teaching panel is closed before deletion so its player no longer uses the
                // file.
                onPressTeachingCloseButton();
                FileUtility.deleteFile(explainingFileName);
                if (btnDeleteMode == null || !areNoExplainingFilesDownloaded()) {
                    if (explainingListAdapter != null) {
                        explainingListAdapter.notifyDataSetChanged();
                    }
                } else {
                    btnDeleteMode.setTag(0);
                    btnDeleteMode.setBackgroundResource(R.drawable.bt_delete);
                    if (explainingListAdapter != null) {
                        explainingListAdapter.setDeleteMode(false);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * The PDF teach button shares the regular teach button's logic.
     */
    private void onPressPdfTeachButton() {
        onPressTeachButton();
    }

    private void openTeachingAudioPanel(String strDateLabel, int dayNumber, String explainingFileName) {
        if (FileUtility.isFileExist(explainingFileName)) {
            if (mLayoutTeachingPanel != null) {
                if (mLayoutTeachingPanel.getVisibility() == View.VISIBLE) {
                    // Picking the file already open in the visible panel only resumes it, and only
                    // if it is paused. The return skips the reset of day, ID and progress, so the
                    // position is kept.
                    if (mCrrTeachingAudioFile != null && explainingFileName.compareTo(mCrrTeachingAudioFile) == 0) {
                        if (!mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }
                        return;
                    } else {
                        if (mBtnTeachingDate != null) {
                            mBtnTeachingDate.setText(strDateLabel);
                        }

                        initTeachingAudioPlayer(explainingFileName);
                    }
                } else {
                    mLayoutTeachingPanel.setVisibility(View.VISIBLE);

                    // update day label and initialise audio player
                    if (mBtnTeachingDate != null) {
                        mBtnTeachingDate.setText(strDateLabel);
                    }

                    initTeachingAudioPlayer(explainingFileName);
                }

                // This state changes only when the file exists and the panel layout is present.
                // Otherwise the call does nothing.
                this.mCrrTeachingDayNumber = dayNumber;
                // The teaching ID is the retail ID followed by the day padded to two digits, e.g.
                // "XYZ" with day 5 gives "XYZ05". It is the key used to look up saved progress.
                this.mCrrTeachingID = String.format(Locale.getDefault(), "%s%02d", mBookRetailID, dayNumber);
                this.mLastTeachingProgress = 0;

                TeachingProgressDAO teachingProgressDAO = TeachingProgressDAO.getSharedInstance();
                if (teachingProgressDAO != null) {
                    // Progress stays 0 when the DAO instance is unavailable.
                    this.mLastTeachingProgress = teachingProgressDAO.getTeachingProgress(this.mCrrTeachingID);
                }

                this.mTeachingParagraphIndex = 0;
            }
        }
    }

    // region button handlers - TEACHING

    private void initTeachingButtonHandlers()
    {
        mLayoutTeachingPanel = findViewById(R.id.teaching_panel);
        if (mLayoutTeachingPanel != null) {
            mLayoutTeachingPanel.setVisibility(View.INVISIBLE);

            ImageButton btnClose = mLayoutTeachingPanel.findViewById(R.id.teaching_btn_close);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Study session data is saved and reset before the panel closes, and only
                        // when magazine data access is enabled.
                        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
                            saveDataOfStudySession();
                            resetStudySession();
                        }
                        onPressTeachingCloseButton();
                    }
                });
            }

            mBtnTeachingAudioPlayPause = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_play);
            if (mBtnTeachingAudioPlayPause != null) {
                mBtnTeachingAudioPlayPause.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onTeachingAudioPlayPause();
                    }
                });
            }

            ImageButton btnStop = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_stop);
            if (btnStop != null) {
                btnStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTeachingAudioPlayer != null) {
                            if (mTeachingAudioPlayer.isPlaying()) {
                                mTeachingAudioPlayer.pause();
                                // Drops any queued 201 message along with the pause, so nothing
                                // scheduled for the playing state fires while stopped.
                                mTeachingHandler.removeMessages(201);
                            }
                            mIsPlayingTeachingAudio = false;

                            mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_play);

                            mTeachingAudioPlayer.seekTo(0);

                            SeekBar playTimeSeekBar = findViewById(R.id.teaching_seekbar_play_time);
                            if (playTimeSeekBar != null) {
                                playTimeSeekBar.setProgress(0);
                            }
                            showTeachingCurrentTime(0f);
                        }
                    }
                });
            }

            ImageButton btnBackward = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_backward);
            if (btnBackward != null) {
                btnBackward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mTeachingAudioPlayer == null) {
                            return;
                        }

                        // Skip length is kept in seconds and converted to milliseconds; with index
                        // 1 a press goes back 10000 ms, clamped at 0.
                        int trace = _teachingSkipTimes[mTeachingSkipTimeIndex] * 1000;
                        int startTime = mTeachingAudioPlayer.getCurrentPosition() - trace;
                        startTime = Math.max(0, startTime);

                        mTeachingAudioPlayer.seekTo(startTime);

                        refreshTeachingSeekBar();

                        showTeachingCurrentTime(startTime / 1000f);
                    }
                });
            }

            ImageButton btnForward = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_forward);
            if (btnForward != null) {
                btnForward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTeachingAudioPlayer != null) {
                            int trace = _teachingSkipTimes[mTeachingSkipTimeIndex] * 1000;
                            int audioDuration = getTeachingAudioDuration();
                            int startTime = mTeachingAudioPlayer.getCurrentPosition() + trace;
                            // A forward skip that would land at or past the end is ignored rather
                            // than clamped.
                            if (startTime < audioDuration) {
                                mTeachingAudioPlayer.seekTo(startTime);

                                refreshTeachingSeekBar();

                                showTeachingCurrentTime(startTime / 1000f);
                            }
                        }
                    }
                });
            }

            mTeachingSeekBar = mLayoutTeachingPanel.findViewById(R.id.teaching_seekbar_play_time);
            mTeachingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mIsUserSeekTeachingAudio = false;
                    autoTeachingAudioResume();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Playback is paused for the drag and resumed in onStopTrackingTouch, so audio
                    // does not run on while the thumb moves.
                    mIsUserSeekTeachingAudio = true;
                    autoTeachingAudioPause();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags move the player; the flag is set between start and stop
                    // tracking, so progress set from code does not trigger a seek.
                    if ((mTeachingAudioPlayer != null) && mIsUserSeekTeachingAudio) {
                        // Seek bar progress is a percentage, so 50 on a 180000 ms track seeks to
                        // 50 * 180000 / 100 = 90000 ms.
                        int totalLength = mTeachingSeekBar.getProgress() * getTeachingAudioDuration() / 100;
                        mTeachingAudioPlayer.seekTo(totalLength);
                        showTeachingCurrentTime(totalLength / 1000f);
                    }
                }
            });

            mBtnTeachingDate = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_date);
            if (mBtnTeachingDate != null) {
                mBtnTeachingDate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Playback is paused before leaving for the list panel so audio does not
                        // keep running behind it.
                        if (mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }

                        saveCurrentTeachingProgress();
                        showExplainingListPanel();
                    }
                });
            }

            ImageButton btnPara = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_paragraph);
            if (btnPara != null) {
                // With no tracks the button only looks disabled; it stays clickable and shows a
                // message instead.
                if ((mArrayOfTeachingTracks != null) && (mArrayOfTeachingTracks.size() > 0)) {
                    btnPara.setBackgroundResource(R.drawable.t_bt_parag);
                } else {
                    btnPara.setBackgroundResource(R.drawable.t_bt_para_disable);
                }

                btnPara.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if ((mArrayOfTeachingTracks == null) || (mArrayOfTeachingTracks.size() == 0)) {
                            GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_no_teaching_paragraph);
                            return;
                        }

                        for (TeachingTrackItem trackItem : mArrayOfTeachingTracks) {
                            // The first track whose day matches the current day number supplies
                            // the paragraphs; later duplicates are never reached.
                            if (trackItem.mTrackDay == mCrrTeachingDayNumber) {
                                showTeachingParagraphs(trackItem.mArrayOfUnits);
                                return;
                            }
                        }

                        GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_no_teaching_paragraph);
                    }
                });
            }

            ImageButton btnSpeed = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_speed);
            if (btnSpeed != null) {
                btnSpeed.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The index is remembered because choices apply the speed at once; Cancel
                        // restores it and OK keeps it.
                        mRestoreTeachingSpeedIndex = mTeachingSpeedIndex;

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                        builder.setTitle(R.string.msg_choose_play_speed);
                        builder.setCancelable(false);

                        builder.setSingleChoiceItems(R.array.play_speed_options, mTeachingSpeedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Taps outside the speed table, or on the speed already in use,
                                // are ignored.
                                if ((which >= 0) && (which < _speedFactor.length) && (which != mTeachingSpeedIndex)) {
                                    mTeachingSpeedIndex = which;
                                    setTeachingPlayerSpeed(_speedFactor[mTeachingSpeedIndex]);
                                }
                            }
                        });

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Preferences are written only when the speed actually changed.
                                if (mTeachingSpeedIndex != mRestoreTeachingSpeedIndex) {
                                    SharedPreferences pref = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putInt("TeachingSpeedIndex", mTeachingSpeedIndex);
                                    editor.apply();
                                }
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                mTeachingSpeedIndex = mRestoreTeachingSpeedIndex;
                                setTeachingPlayerSpeed(_speedFactor[mTeachingSpeedIndex]);
                            }
                        });

                        AlertDialog dialogBox = builder.create();
                        dialogBox.show();
                    }
                });
            }

            ImageButton btnSettings = mLayoutTeachingPanel.findViewById(R.id.btn_teaching_settings);
            if (btnSettings != null) {
                btnSettings.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mIsPlayingTeachingAudio) {
                            onTeachingAudioPlayPause();
                        }

                        onPressTeachingSettingsButton();
                    }
                });
            }
        }
    }

    private void onPressTeachingCloseButton()
    {
        if (mTeachingAudioPlayer != null)
        {
            if (mTeachingAudioPlayer.isPlaying())
            {
                mTeachingAudioPlayer.pause();
                mTeachingHandler.removeMessages(201);
            }
            // Progress is saved before release because it reads the player's position and
            // duration.
            saveCurrentTeachingProgress();
            mTeachingAudioPlayer.release();

            // Nulling the player and its file name makes the other handlers treat teaching audio
            // as closed until a new file is loaded.
            mTeachingAudioPlayer = null;
            mIsPlayingTeachingAudio = false;
            mCrrTeachingAudioFile = null;

            mBtnTeachingAudioPlayPause.setBackgroundResource(R.drawable.t_bt_play);
        }

        mLayoutTeachingPanel.setVisibility(View.INVISIBLE);
    }

    private void saveCurrentTeachingProgress()
    {
        int playTime = mTeachingAudioPlayer.getCurrentPosition();
        int totalLength = getTeachingAudioDuration();
        if (totalLength > 0) {
            // Percentage of the audio played, e.g. 45000 ms of 180000 ms gives 25. It is written
            // only when it exceeds the last stored value, so the saved progress never goes down
            // within a session.
            int teachingProgress = (int) (100.0 * playTime / totalLength);
            if (teachingProgress > mLastTeachingProgress) {
                TeachingProgressDAO progressDAO = TeachingProgressDAO.getSharedInstance();
                if (progressDAO != null) {
                    progressDAO.updateTeachingProgress(mCrrTeachingID, teachingProgress);
                    mLastTeachingProgress = teachingProgress;
                }
            }
        }

        if (mTeachingRecentDAO != null) {
            // The recent-play position is stored in milliseconds on every call, even when the
            // percentage did not rise, so the next session can resume at the exact spot.
            mTeachingRecentDAO.updateTeachingRecentTime(mCrrTeachingID, playTime);
        }
    }

    private ArrayList<TeachingTrackItem> parseTeachingTrackXml(String xmlFile)
    {
        if ((xmlFile == null) || (xmlFile.length() == 0)) {
            return null;
        }

        // Appends ".xml" only when the fourth character from the end is not a dot, so "day01"
        // becomes "day01.xml" while "day01.xml" is kept as is; the name then resolves to <app
        // storage>/<mSkuID>/<name>.
        if ('.' != xmlFile.charAt(xmlFile.length() - 4)) {
            xmlFile = String.format(Locale.getDefault(), "%s.xml", xmlFile);
        }

        xmlFile = String.format(Locale.getDefault(), "%s/%s/%s",
                StorageHelper.getAppStoragePath(ReadingContentActivity.this),
                mSkuID, xmlFile);
        if (!FileUtility.isFileExist(xmlFile)) {
            return null;
        }

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();

            // external entities are not needed; turn them off where the parser supports it
            try {
                // These features are optional for a SAX reader; if one is not supported, the
                // exception is swallowed and parsing goes on with the reader's defaults.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }

            TeachingXmlHandler xmlHandler = new TeachingXmlHandler();
            xmlReader.setContentHandler(xmlHandler);

            try (FileInputStream inputStream = new FileInputStream(xmlFile)) {
                InputSource is = new InputSource(inputStream);
                xmlReader.parse(is);
            }

            ArrayList<TeachingTrackItem> arrayOfTrackItems = xmlHandler.getArrayOfTrackItems();
            // An empty track list is reported as null, the same as a missing or unparseable file,
            // so callers only need to test for null.
            if ((arrayOfTrackItems != null) && (arrayOfTrackItems.size() > 0)) {
                return arrayOfTrackItems;
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void showTeachingParagraphs(final ArrayList<TeachingUnit> teachingUnitList)
    {
        if ((teachingUnitList == null) || (teachingUnitList.size() == 0)) {
            return;
        }

        int items = teachingUnitList.size();
        final String[] paragraphs = new String[items];
        for (int i = 0; i < items; ++i)
        {
            TeachingUnit unit = teachingUnitList.get(i);
            if (unit != null) {
                // A null unit leaves a null entry in the list, so positions still match indexes in
                // teachingUnitList.
                paragraphs[i] = unit.unitTitle;
            }
        }

        // A paragraph index left over from a longer list is reset to the first entry so the
        // preselected choice exists.
        if (mTeachingParagraphIndex >= items) {
            mTeachingParagraphIndex = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.teaching_select_paragraph);
        builder.setSingleChoiceItems(paragraphs, mTeachingParagraphIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTeachingParagraphIndex = which;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The index is checked again because it is shared and may be changed before OK is
                // pressed.
                if ((mTeachingParagraphIndex < 0) || (mTeachingParagraphIndex >= teachingUnitList.size())) {
                    return;
                }

                // unitTime is used as a millisecond position for seekTo and divided by 1000 for
                // display.
                int startTime = teachingUnitList.get(mTeachingParagraphIndex).unitTime;
                if (mTeachingAudioPlayer != null) {
                    mTeachingAudioPlayer.seekTo(startTime);
                }

                refreshTeachingSeekBar();

                showTeachingCurrentTime(startTime / 1000f);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void onPressTeachingSettingsButton()
    {
        // Inflated without a parent because the dialog supplies the container through setView.
        @SuppressLint("InflateParams")
        RelativeLayout settingsView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_teaching_settings, null);
        if (settingsView == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingsView);
        builder.setCancelable(false);

        final AlertDialog dialogBox = builder.create();
        dialogBox.show();

        Window window = dialogBox.getWindow();
        if (window != null) {
            // The window exists once the dialog is shown; a transparent background lets the custom
            // layout define the visible shape.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton btnClose = settingsView.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();
                }
            });
        }

        final CheckBox checkBoxAutoLoop = settingsView.findViewById(R.id.checkbox_auto_loop);
        if (checkBoxAutoLoop != null) {
            checkBoxAutoLoop.setChecked(mTeachingAutoLooping);
            checkBoxAutoLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is applied to the field and persisted on every toggle, not on
                    // dialog close.
                    mTeachingAutoLooping = isChecked;

                    SharedPreferences pref = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("TeachingAutoLooping", mTeachingAutoLooping);
                    editor.apply();
                }
            });
        }

        final TextView textViewSkipTime = settingsView.findViewById(R.id.textview_teaching_skip_time);
        if (textViewSkipTime != null) {
            String strTimeFmt = this.getString(R.string.number_of_seconds);
            String strTime = String.format(Locale.getDefault(), strTimeFmt, _teachingSkipTimes[mTeachingSkipTimeIndex]);
            textViewSkipTime.setText(strTime);
        }

        ImageButton btnSkipTime = settingsView.findViewById(R.id.btn_teaching_skip_time);
        if (btnSkipTime != null) {
            btnSkipTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectTeachingSkipTime(textViewSkipTime);
                }
            });
        }

        ImageButton btnRestoreDefault = settingsView.findViewById(R.id.btn_teaching_restore_default);
        if (btnRestoreDefault != null) {
            btnRestoreDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreTeachingDefaultSettings(checkBoxAutoLoop, textViewSkipTime);
                }
            });
        }
    }

    private void restoreTeachingDefaultSettings(CheckBox checkBoxAutoLoop, TextView textViewSkipTime)
    {
        mTeachingAutoLooping = false;
        // Defaults are no auto-looping and skip index 1, which is 10 seconds.
        mTeachingSkipTimeIndex = 1;

        SharedPreferences pref = getSharedPreferences("ReadingContentActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("TeachingAutoLooping", mTeachingAutoLooping);
        editor.putInt("TeachingSkipTime", mTeachingSkipTimeIndex);
        editor.apply();

        // The open dialog's widgets are refreshed so they match the restored values at once.
        if (checkBoxAutoLoop != null) {
            checkBoxAutoLoop.setChecked(mTeachingAutoLooping);
        }

        if (textViewSkipTime != null) {
            String strTimeFmt = this.getString(R.string.number_of_seconds);
            String strTime = String.format(Locale.getDefault(), strTimeFmt, _teachingSkipTimes[mTeachingSkipTimeIndex]);
            textViewSkipTime.setText(strTime);
        }
    }
    // endregion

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

    @Override
    public void cancelSleepLearning()
    {
        if(mIsPlayingAudio) onPlayStop();

        // 回復播放前使用者原本設定
        SharedPreferences settings = getSharedPreferences("ReadingContentActivity", 0);
        // Sleep learning may have forced background playing and auto looping on; turn each one off
        // again unless the saved user setting has it on.
        if(mShouldBkgndPlaying && !settings.getBoolean("SettingBkgndPlaying",true))
            mShouldBkgndPlaying = false;

        if(mShouldAutoLooping && !settings.getBoolean("SettingAutoLooping",true))
            mShouldAutoLooping = false;

        mIsSleepLearning = false;

        // Sleep learning turns off keep-screen-on, so restore it only if the user enabled it.
        if(mScreenAlwaysOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void pauseSleepLearning()
    {
        if(mIsPlayingAudio) onPlayStop();
    }

    @Override
    public void resumeSleepLearning()
    {
        // onPlayStop is used here as a toggle, so calling it while stopped resumes playback.
        if(!mIsPlayingAudio) onPlayStop();
    }

    @Override
    public void onDismissReadingNoteDialog(String note)
    {
        if(mNoteDAO!=null && note!=null)
        {
            // An empty note deletes the stored note; a note that is unchanged from the initial
            // text causes no write. The memo button icon shows whether a note exists.
            if(note.length()==0) {
                mNoteDAO.removeNote(mBookContentID, mTrackIndex);
                mInitialNoteText = null;
                if(mBtnNote != null)
                    mBtnNote.setBackgroundResource(R.drawable.bt_memo1);
            } else if(mInitialNoteText==null || note.compareTo(mInitialNoteText)!=0) {
                mNoteDAO.updateNote(mBookContentID, mTrackIndex, note);
                mInitialNoteText = note;
                if(mBtnNote != null)
                    mBtnNote.setBackgroundResource(R.drawable.bt_memo2);
            }
        }
    }

    private void createSpannableFullText()
    {
        mSpannableOrgFullText = new SpannableStringBuilder("");
        mSpannableOrgCompleteText = new SpannableStringBuilder("");
        mSpannableTrlFullText = new SpannableStringBuilder("");
        mArrayOfOrgTextSegments.clear();
        mArrayOfTrlTextSegments.clear();

        int sentenceCount = getSentenceCount();
        SentenceInfo sentenceInfo, lastSentenceInfo;
        for(int index = 0; index < sentenceCount; index ++)
        {
            sentenceInfo = getSentenceInfo(index);
            if(sentenceInfo == null)
                continue;   // 應該不會發生

            lastSentenceInfo = null;
            if(index > 0)
                lastSentenceInfo = getSentenceInfo(index-1);

            // Add a space between sentences only when the previous one ends in punctuation, so the
            // sentences read as one paragraph.
            if(mSpannableOrgFullText.length()>0)
            {
                // 一個完整的英文句子，
                char lastCharacter = mSpannableOrgFullText.charAt(mSpannableOrgFullText.length()-1);
                if('.'==lastCharacter || '?'==lastCharacter || '!'==lastCharacter || '\"'==lastCharacter ||
                   ','==lastCharacter || ';'==lastCharacter || ':'==lastCharacter || '\''==lastCharacter ||
                   ')'==lastCharacter)
                    mSpannableOrgFullText.append(" ");
            }

            // The complete text, without cloze blanks, only adds a space after '.' or '?'.
            if(mSpannableOrgCompleteText.length()>0)
            {
                char lastCharacter = mSpannableOrgCompleteText.charAt(mSpannableOrgCompleteText.length()-1);
                if('.'==lastCharacter || '?'==lastCharacter)
                    mSpannableOrgCompleteText.append(" ");
            }

            SpannableString orgContent, trlContent;
            if(sentenceInfo.orgText == null && sentenceInfo.trlText == null) // This condition should be false
            {
                orgContent = new SpannableString(Html.fromHtml("<br>"));
                trlContent = new SpannableString(Html.fromHtml("<br>"));
                mSpannableOrgCompleteText.append(orgContent);
                mSpannableOrgFullText.append(orgContent);
                mSpannableTrlFullText.append(trlContent);
            } else {
                // The first sentence of each chapter (and of the whole text) is drawn bold as a
                // heading; every chapter after the first also starts on a new line.
                boolean bInsertBoldMarks = !(lastSentenceInfo!=null && lastSentenceInfo.chapterIndex==sentenceInfo.chapterIndex);
                boolean bInsertNewLine = (lastSentenceInfo!=null && lastSentenceInfo.chapterIndex!=sentenceInfo.chapterIndex);

                // 加入原文
                String textOfOrg = formatOrg(sentenceInfo, bInsertBoldMarks, bInsertNewLine);
                String html = highlightVocsInSentence(textOfOrg, sentenceInfo);
                orgContent = new SpannableString(Html.fromHtml(html));

                // The complete text always gets the unhidden version; only the full text shows the
                // cloze blanks.
                mSpannableOrgCompleteText.append(orgContent);

                if(textOfOrg.length()>0&&mClozeRatioIndex>0)
                {
                    // 依據克漏字設定，再換一種方式顯示
                    int clozeTestPercent = mClozeRatioIndex * 10;
                    if(clozeTestPercent > 0 && clozeTestPercent < 100)
                        textOfOrg = GlobalUtility.hideCertainWords(textOfOrg, clozeTestPercent, 3);

                    html = highlightVocsInSentence(textOfOrg, sentenceInfo);
                    orgContent = new SpannableString(Html.fromHtml(html));
                }
                mSpannableOrgFullText.append(orgContent);

                // 加入中文翻譯
                String textOfTrl = formatTrl(sentenceInfo, bInsertBoldMarks, bInsertNewLine);
                trlContent = new SpannableString(Html.fromHtml(textOfTrl));
                mSpannableTrlFullText.append(trlContent);
            }

            // The segment covers the text just appended for this sentence, which excludes the
            // joining space. Segment index equals the sentence index, so taps can be mapped back
            // to sentences.
            int orgEnd = mSpannableOrgFullText.length();
            int orgStart = orgEnd - orgContent.length();
            SyTextSegment segmentOfOrg = new SyTextSegment(index, orgStart, orgEnd, false);
            mArrayOfOrgTextSegments.add(segmentOfOrg);

            int trlEnd = mSpannableTrlFullText.length();
            int trlStart = trlEnd - trlContent.length();
            SyTextSegment segmentOfTrl = new SyTextSegment(index, trlStart, trlEnd, false);
            mArrayOfTrlTextSegments.add(segmentOfTrl);
        }
    }

    private String formatOrg(SentenceInfo sentenceInfo, boolean bInsertBoldMarks, boolean bInsertNewLine)
    {
        StringBuilder textOfOrg;
        // An empty sentence becomes a single space, so every sentence still produces a segment
        // with non-zero length.
        if(sentenceInfo!=null && sentenceInfo.orgText!=null && sentenceInfo.orgText.length()!=0) {
            textOfOrg = new StringBuilder(sentenceInfo.orgText);
            if(bInsertNewLine)
                textOfOrg.insert(0, "\r\n");
            if(bInsertBoldMarks) {
                textOfOrg.insert(0, "<b>");
                textOfOrg.append("</b>");
                textOfOrg.append("\r\n");
            }
            // Line breaks are turned into <br> because Html.fromHtml ignores raw newlines.
            Util.replaceAll(textOfOrg, "\r\n", "<br>");
        } else {
            textOfOrg = new StringBuilder();
            textOfOrg.append(" ");
        }
        return textOfOrg.toString();
    }

    private String formatTrl(SentenceInfo sentenceInfo, boolean bInsertBoldMarks, boolean bInsertNewLine)
    {
        StringBuilder textOfTrl;
        if(sentenceInfo!=null && sentenceInfo.trlText!=null && sentenceInfo.trlText.length()!=0) {
            textOfTrl = new StringBuilder(sentenceInfo.trlText);
            if(bInsertNewLine)
                textOfTrl.insert(0, "\r\n");
            if(bInsertBoldMarks) {
                textOfTrl.insert(0, "<strong>");
                textOfTrl.append("</strong>");
                textOfTrl.append("\r\n");
            }
            Util.replaceAll(textOfTrl, "\r\n", "<br>");
        } else {
            textOfTrl = new StringBuilder();
            textOfTrl.append(" ");
        }
        return textOfTrl.toString();
    }

    private String getSydBasicUnicodeText(String bookContentID, int chapterIndex)
    {
        if(bookContentID==null || bookContentID.length()==0)
            return null;

        // <storage>/<id>/<id>-01-<2n+1>.syd
        String filePath = String.format(
                Locale.getDefault(),
                "%s/%s/%s-01-%02d.syd",
                StorageHelper.getAppStoragePath(this),
                bookContentID,
                bookContentID,
                chapterIndex*2+1
        );
        return SydBasicUnicodeReader.getBasicUnicodeText(filePath);
    }

    private boolean parseContent(String content)
    {
        // Returns false only when content is null. Otherwise both lists are rebuilt from scratch,
        // even if no tags are found.
        if(content==null) return false;

        mArrayOfSentenceInfos.clear();
        mArrayOfChapterNames.clear();
        int targetIndex, targetLen;
        int chapterIndex = -1;
        int pos = 0;
        boolean hasReachedEOS = false;
        SentenceInfo sentenceInfo = null;
        while ((pos = content.indexOf("<", pos)) >= 0) {
            boolean isTimeTag = content.startsWith("<TIME=", pos);
            boolean hasEOS = content.startsWith("<EOS=", pos);

            if(isTimeTag || hasEOS) {
                pos += isTimeTag ? "<TIME=".length() : "<EOS=".length();
                int colonIndex = content.indexOf(":", pos);
                // A tag without ':' cannot hold a time; skip to the closing '>' so the scan moves
                // on.
                if(colonIndex <= 0) {
                    int angleIndex = content.indexOf(">", pos);
                    if(angleIndex > 0)
                        pos = angleIndex + ">".length();
                    continue;
                }
                String sentenceMinutes = content.substring(pos, colonIndex);
                int minutes = 0;
                try {
                    minutes = Integer.valueOf(sentenceMinutes);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                pos = colonIndex + 1;
                int pointIndex = content.indexOf(".", pos);
                // Here pos was not moved back, so the next indexOf("<") search starts after the
                // colon.
                if(pointIndex <= 0)
                    continue;

                String sentenceSeconds = content.substring(pos, pointIndex);
                int seconds = 0;
                try {
                    seconds = Integer.valueOf(sentenceSeconds);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                pos = pointIndex + 1;
                int angleIndex = content.indexOf(">", pos);
                if(angleIndex <= 0)
                    continue;
                String sentenceFrames = content.substring(pos, angleIndex);
                String sentenceContFrames = null;
                // Text after a '-' is an end time "mm:ss:f"; only the part before it is the begin
                // frames.
                if(sentenceFrames.contains("-")){
                    sentenceContFrames = sentenceFrames.substring(sentenceFrames.indexOf("-") + 1);
                    sentenceFrames = sentenceFrames.substring(0, sentenceFrames.indexOf("-"));
                }

                int frames = 0;
                try{
                    frames = Integer.valueOf(sentenceFrames);
                    pos = angleIndex + ">".length();
                } catch (NumberFormatException ex) {
                    // 只取開頭的數字部分
                    int validDigits = 0;
                    for(int i = 0; i < sentenceFrames.length(); i++) {
                        char tempChar = sentenceFrames.charAt(i);
                        if(tempChar >= '0' && tempChar <= '9') {
                            validDigits = validDigits * 10 + (tempChar - '0');
                        } else {
                            // Frames field with a non-numeric tail such as "5abc": keep the
                            // leading digits (5) and set pos back to the first non-digit, so the
                            // loop resumes scanning from inside the tag text.
                            pos = angleIndex - (sentenceFrames.length()-i);
                            break;
                        }
                    }
                    frames = validDigits;
                }

                // Frames are tenths of a second. Example: <TIME=01:02.5> gives 1*60 + 2 + 5*0.1 =
                // 62.5 seconds.
                float beginTime = minutes * 60.0f + seconds + frames * 0.1f;

                // 新增句子資訊
                if(sentenceInfo!=null && (sentenceInfo.orgText!=null||sentenceInfo.trlText!=null)) {
                    mArrayOfSentenceInfos.add(sentenceInfo);
                }

                sentenceInfo = new SentenceInfo();
                sentenceInfo.chapterIndex = chapterIndex;
                sentenceInfo.sentenceBeginTime = beginTime;
                if(sentenceContFrames!=null&&sentenceContFrames.length()>0){
                    int beginIndex = 0;
                    int endIndex = sentenceContFrames.indexOf(":", beginIndex);
                    if(endIndex>0){
                        // Unlike the other fields, the end minutes and seconds are not guarded, so
                        // a non-numeric value here throws NumberFormatException out of
                        // parseContent.
                        int sentenceEndMinutes = Integer.valueOf(sentenceContFrames.substring(beginIndex, endIndex));
                        beginIndex = endIndex + 1;

                        endIndex = sentenceContFrames.indexOf(":", beginIndex);
                        if(endIndex>0){
                            int sentenceEndSeconds = Integer.valueOf(sentenceContFrames.substring(beginIndex, endIndex));

                            beginIndex = endIndex + 1;
                            sentenceFrames = sentenceContFrames.substring(beginIndex);
                            int sentenceEndFrames = 0;
                            try {
                                sentenceEndFrames = Integer.valueOf(sentenceFrames);
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                            sentenceInfo.sentenceEndTime = sentenceEndMinutes * 60.0f + sentenceEndSeconds + sentenceEndFrames * 0.1f;
                        }
                    }
                }

                // EOS 標籤代表內容結束
                if(!isTimeTag) {
                    hasReachedEOS = true;
                    break;
                }

            } else if(content.startsWith("<ORG>", pos)) {
                pos += "<ORG>".length();
                // The closing tag really contains a backslash, "<\ORG>", not "</ORG>". If it is
                // missing, pos is already past "<ORG>" and the body is scanned as plain content.
                targetIndex = content.indexOf("<\\ORG>", pos);
                if(targetIndex <= 0)
                    continue;
                // ORG/TRL text that appears before the first time tag has no sentence and is
                // discarded.
                if(sentenceInfo != null)
                    sentenceInfo.orgText = content.substring(pos, targetIndex);
                targetLen = "<\\ORG>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<TRL>", pos)) {
                pos += "<TRL>".length();
                targetIndex = content.indexOf("<\\TRL>", pos);
                if(targetIndex <= 0)
                    continue;
                if(sentenceInfo != null)
                    sentenceInfo.trlText = content.substring(pos, targetIndex);
                targetLen = "<\\TRL>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<VOC>", pos)) {
                pos += "<VOC>".length();
                targetIndex = content.indexOf("<\\VOC>", pos);
                // VOC entries that appear before any time tag are ignored.
                if(targetIndex <= 0 || sentenceInfo == null)
                    continue;
                if(sentenceInfo.arrayOfVocs == null)
                    sentenceInfo.arrayOfVocs = new ArrayList<>();
                String vocText = content.substring(pos, targetIndex);
                VocTextInfo vocTextInfo = VocTagParser.parseVocTagContent(vocText);
                if(vocTextInfo != null)
                    sentenceInfo.arrayOfVocs.add(vocTextInfo);
                targetLen = "<\\VOC>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<VO2>", pos)) {
                pos += "<VO2>".length();
                targetIndex = content.indexOf("<\\VO2>", pos);
                if(targetIndex <= 0 || sentenceInfo == null)
                    continue;
                if(sentenceInfo.arrayOfVo2s == null)
                    sentenceInfo.arrayOfVo2s = new ArrayList<>();
                String vocText = content.substring(pos, targetIndex);
                VocTextInfo vocTextInfo = VocTagParser.parseVocTagContent(vocText);
                if(vocTextInfo != null)
                    sentenceInfo.arrayOfVo2s.add(vocTextInfo);
                targetLen = "<\\VO2>".length();
                pos = targetIndex + targetLen;
            } else if(content.startsWith("<CHP=", pos)) {
                pos += "<CHP=".length();
                int commaIndex = content.indexOf(",", pos);
                // A CHP tag without a comma is skipped and does not count as a chapter, so
                // chapterIndex stays aligned with mArrayOfChapterNames.
                if(commaIndex <= 0) {
                    int angleIndex = content.indexOf(">", pos);
                    if(angleIndex <= 0)
                        continue;
                    targetLen = ">".length();
                    pos = angleIndex + targetLen;
                    continue;
                }
                // Chapters are numbered from 0; sentences before the first CHP tag keep
                // chapterIndex -1.
                chapterIndex += 1;
                pos = commaIndex + 1;
                int angleIndex = content.indexOf(">", pos);
                if(angleIndex <= 0)
                    continue;
                String chapterName = content.substring(pos, angleIndex);
                mArrayOfChapterNames.add(chapterName);
            } else {    // 不認識的標籤
                // Unknown tag: skip to its '>'. The +1 makes sure the loop advances even when no
                // '>' follows.
                pos += 1;
                targetIndex = content.indexOf(">", pos-1);
                if(targetIndex <= 0)
                    continue;
                targetLen = ">".length();
                pos = targetIndex + targetLen;
            }
        }

        if(sentenceInfo!=null){
            // On EOS, the pending sentenceInfo is the EOS marker itself: its begin time becomes
            // the end time of the last stored sentence, and the marker is not added. Without EOS,
            // the pending sentence is the final one and is stored.
            if(hasReachedEOS && mArrayOfSentenceInfos.size() > 0) {
                // 上一個句子的結束時間，應該是下一個句子的開始時間
                SentenceInfo lastSentenceInfo = mArrayOfSentenceInfos.get(mArrayOfSentenceInfos.size()-1);
                if(lastSentenceInfo != null)
                    lastSentenceInfo.sentenceEndTime = sentenceInfo.sentenceBeginTime;
            } else {
                mArrayOfSentenceInfos.add(sentenceInfo);
            }
        }

        return true;
    }

    private class VocStruct {
        String vocabulary;
        String vocVariation;
        int vocType;
    }

    /**
     * Refreshes the display for the current sentence. It updates the bookmark icon and the audio
     * window. Then it either highlights and scrolls the sentence inside the full-text editors, or
     * renders the single sentence as HTML in the WebView. Nothing happens when there is no current
     * sentence.
     */
    private void showContent() {
        SentenceInfo sentenceInfo = getCrrSentenceInfo();
        if (sentenceInfo != null) {
            SentenceInfo nextSentenceInfo = getNextSentenceInfo();
            SentenceInfo lastSentenceInfo = null;

            // 判斷是否換章，換章時需要重新顯示本章名稱
            // 此時就需要紀錄目前 sentence 的上一句屬於哪一個 chapter
            int crrSentenceIndex =  getCrrSentenceIndex();

            if (crrSentenceIndex > 0) {
                lastSentenceInfo = getSentenceInfo(crrSentenceIndex - 1);
            }

            // Sentences are marked as read only while audio is playing, not when the reader moves
            // through them by hand.
            if (mIsPlayingAudio) {
                setReadFlag(crrSentenceIndex, '1');
            }

            // 設定該 sentence 是否本來有被設定為 bookmark
            mIsBookmarked = mBookmarkSet.get(crrSentenceIndex);
            if (mIsBookmarked) {
                mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarkb);
            } else {
                mBtnImageBookmark.setBackgroundResource(R.drawable.bt_bookmarka);
            }

            // 紀錄這句音樂播放的開始結束時間
            mAudioBeginTime = (int) (sentenceInfo.sentenceBeginTime * 1000.0f);
            mAudioEndTime = (int) (sentenceInfo.sentenceEndTime * 1000.0f);

            if (nextSentenceInfo != null) {
                mAudioNextBeginTime = (int) (nextSentenceInfo.sentenceBeginTime * 1000.0f);
            } else {
                // 沒有下一句，就取音樂總長度
                mAudioNextBeginTime = getAudioDuration();
            }

            if (mContentView != null) {
                if (mIsFullText) {
                    // 全文
                    mContentView.setVisibility(View.GONE);

                    if (mBtnRightBar != null) {
                        mBtnRightBar.setVisibility(View.GONE);
                    }

                    metOrg.setVisibility(mShowOrg ? View.VISIBLE : View.GONE);
                    metTrl.setVisibility(mShowTrl ? View.VISIBLE : View.GONE);

                    // if only one is visible, no separator needed
                    mTextSeparator.setVisibility(
                            (metOrg.getVisibility() == View.VISIBLE && metTrl.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);

                    if (mBtnExpandContent != null) {
                        mBtnExpandContent.setVisibility(View.VISIBLE);
                    }

                    // The full text and its segments are attached only once. Later calls just move
                    // the highlight, so a change such as a cloze toggle has to clear this flag for
                    // new text to appear.
                    if (!mIsAlreadySetFullText) {
                        mIsAlreadySetFullText = true;

                        metOrg.setText(mIsClozeOff ? mSpannableOrgCompleteText : mSpannableOrgFullText);
                        metOrg.setTextSegments(mArrayOfOrgTextSegments);
                        metOrg.setClickTextSegmentDelegate(this);
                        metTrl.setText(mSpannableTrlFullText);
                        metTrl.setTextSegments(mArrayOfTrlTextSegments);
                        metTrl.setClickTextSegmentDelegate(this);
                    }

                    // 把該 sentence 對應的原文部分加上底色
                    if (mArrayOfOrgTextSegments != null && mArrayOfOrgTextSegments.size() > 0) {
                        SyTextSegment textSegment;
                        boolean isPos0VisibleOrgBefore; // 被視為第一個可見，就是不是前面內容被捲動看不見的狀態
                        // The segment at position crrSentenceIndex is normally that sentence. When
                        // its sentenceIndex differs, the loop below searches the whole list for
                        // it.
                        if (crrSentenceIndex < mArrayOfOrgTextSegments.size()) {
                            textSegment = mArrayOfOrgTextSegments.get(crrSentenceIndex);
                            if (crrSentenceIndex == textSegment.sentenceIndex) {
                                int pos0 = textSegment.startIndex;
                                int pos1 = textSegment.endIndex;

                                Spannable spannableStringBuilder = metOrg.getText();
                                if (spannableStringBuilder != null) {
                                    int length = spannableStringBuilder.length();
                                    // Range check before setting the span, because setSpan rejects
                                    // positions outside the text or reversed positions.
                                    if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                        // A single shared span instance marks the current
                                        // sentence. Removing it first means only one sentence is
                                        // ever shaded.
                                        spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                        spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }

                                boolean isPos1Visible;
                                // endIndex is exclusive, so the last character is at pos1 - 1. For
                                // example, a segment with start 10 and end 25 checks position 24.
                                // Empty segments use pos1 itself.
                                int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                // If the end is off screen, the end is scrolled into view.
                                // Otherwise the start is scrolled into view if it is hidden above,
                                // so a long sentence shows its beginning.
                                isPos0VisibleOrgBefore = metOrg.isPointInView(pos0);
                                isPos1Visible = metOrg.isPointInView(toViewPos1);
                                if (!isPos1Visible) {
                                    metOrg.bringPointIntoView(toViewPos1);
                                } else if (!isPos0VisibleOrgBefore) {
                                    metOrg.bringPointIntoView(pos0);
                                }

                            } else {
                                for (int i = 0; i < mArrayOfOrgTextSegments.size(); i++) {
                                    textSegment = mArrayOfOrgTextSegments.get(i);
                                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                                        int pos0 = textSegment.startIndex;
                                        int pos1 = textSegment.endIndex;

                                        Spannable spannableStringBuilder = metOrg.getText();
                                        if (spannableStringBuilder != null) {
                                            int length = spannableStringBuilder.length();
                                            if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                                spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                                spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                        pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }
                                        }

                                        boolean isPos1Visible;
                                        int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                        isPos0VisibleOrgBefore = metOrg.isPointInView(pos0);
                                        isPos1Visible = metOrg.isPointInView(toViewPos1);
                                        if (!isPos1Visible) {
                                            metOrg.bringPointIntoView(toViewPos1);
                                        } else if (!isPos0VisibleOrgBefore) {
                                            metOrg.bringPointIntoView(pos0);
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                    }

                    // 把該 sentence 對應的譯文部分加上底色
                    if (mArrayOfTrlTextSegments != null && mArrayOfTrlTextSegments.size() > 0) {
                        SyTextSegment textSegment;
                        boolean isPos0VisibleTrlBefore; // 被視為第一個可見，就是不是前面內容被捲動看不見的狀態
                        if (crrSentenceIndex < mArrayOfTrlTextSegments.size()) {
                            textSegment = mArrayOfTrlTextSegments.get(crrSentenceIndex);
                            if (crrSentenceIndex == textSegment.sentenceIndex) {
                                int pos0 = textSegment.startIndex;
                                int pos1 = textSegment.endIndex;

                                Spannable spannableStringBuilder = metTrl.getText();
                                if (spannableStringBuilder != null) {
                                    int length = spannableStringBuilder.length();
                                    if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                        spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                        spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }

                                boolean isPos1Visible;
                                int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                isPos1Visible = metTrl.isPointInView(toViewPos1);
                                if (!isPos1Visible) {
                                    metTrl.bringPointIntoView(toViewPos1);
                                } else {
                                    isPos0VisibleTrlBefore = metTrl.isPointInView(pos0);
                                    if (!isPos0VisibleTrlBefore) {
                                        metTrl.bringPointIntoView(pos0);
                                    }
                                }

                            } else {
                                for (int i = 0; i < mArrayOfTrlTextSegments.size(); i++) {
                                    textSegment = mArrayOfTrlTextSegments.get(i);
                                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                                        int pos0 = textSegment.startIndex;
                                        int pos1 = textSegment.endIndex;

                                        Spannable spannableStringBuilder = metTrl.getText();
                                        if (spannableStringBuilder != null) {
                                            int length = spannableStringBuilder.length();
                                            if (pos0 >= 0 && pos1 <= length && pos0 <= pos1) {
                                                spannableStringBuilder.removeSpan(mBackgroundColorSpan);
                                                spannableStringBuilder.setSpan(mBackgroundColorSpan,
                                                        pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }
                                        }

                                        boolean isPos1Visible;
                                        int toViewPos1 = pos1 > pos0 ? pos1 - 1 : pos1;
                                        isPos1Visible = metTrl.isPointInView(toViewPos1);
                                        if (!isPos1Visible) {
                                            metTrl.bringPointIntoView(toViewPos1);
                                        } else {
                                            isPos0VisibleTrlBefore = metTrl.isPointInView(pos0);
                                            if (!isPos0VisibleTrlBefore) {
                                                metTrl.bringPointIntoView(pos0);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    metOrg.invalidate();
                    metTrl.invalidate();
                } else {
                    mContentView.setVisibility(View.VISIBLE);

                    if (mBtnRightBar != null) {
                        mBtnRightBar.setVisibility(View.VISIBLE);
                    }

                    metOrg.setVisibility(View.GONE);
                    metTrl.setVisibility(View.GONE);
                    mTextSeparator.setVisibility(View.GONE);
                    if (mBtnExpandContent != null) {
                        mBtnExpandContent.setVisibility(View.GONE);
                    }

                    String formulatedWebText = null;
                    if (sentenceInfo.orgText != null || sentenceInfo.trlText != null) {
                        formulatedWebText = "";
                        // The chapter name is shown for the first sentence, and whenever the
                        // previous sentence belongs to a different chapter.
                        boolean needShowChapterName =
                                (lastSentenceInfo == null ||
                                        lastSentenceInfo.chapterIndex != sentenceInfo.chapterIndex);

                        if (sentenceInfo.orgText != null && mShowOrg) {
                            String orgText = formatOrg(sentenceInfo, needShowChapterName, false);
                            if (orgText.length() > 0) {
                                // When cloze is active, the blanked version of the sentence is
                                // taken from the full original text in place of the formatted one.
                                // This only happens when the segment really belongs to this
                                // sentence.
                                if (mClozeRatioIndex > 0 && !mIsClozeOff &&
                                        mArrayOfOrgTextSegments != null && crrSentenceIndex < mArrayOfOrgTextSegments.size()) {
                                    SyTextSegment textSegment = mArrayOfOrgTextSegments.get(crrSentenceIndex);
                                    if (textSegment != null && textSegment.sentenceIndex == crrSentenceIndex) {
                                        orgText = mSpannableOrgFullText.subSequence(textSegment.startIndex, textSegment.endIndex).toString();
                                    }
                                }
                                orgText = highlightVocsInSentence(orgText, sentenceInfo);
                                int lenHtmlNextLine = "<br>".length();
                                int lenOrgText = orgText.length();
                                // If the text already ends with "<br>", only one more is added, so
                                // there is a single blank line before the translation.
                                if (lenOrgText > lenHtmlNextLine &&
                                        "<br>".compareTo(orgText.substring(lenOrgText - lenHtmlNextLine)) == 0) {
                                    formulatedWebText += String.format("%s<br>", orgText);
                                } else {
                                    formulatedWebText += String.format("%s<br><br>", orgText);
                                }
                            }
                        }

                        if (sentenceInfo.trlText != null && mShowTrl) {
                            String trlText = formatTrl(sentenceInfo, needShowChapterName, false);
                            if (trlText.length() > 0) {
                                formulatedWebText += trlText;
                            }
                        }
                    }

                    if (formulatedWebText != null) {
                        formulatedWebText = formulateWebText(formulatedWebText, mContentTextColor, 100);
                        // Base URL is the book's storage folder, so relative resource paths in the
                        // sentence HTML resolve against this book.
                        String baseURL = String.format("file://%s/%s/", StorageHelper.getAppStoragePath(this), mSkuID);
                        mContentView.loadDataWithBaseURL(baseURL, formulatedWebText, "text/html", "utf-8", "");
                    } else {
                        // With neither original nor translation text, an empty page is loaded to
                        // clear the previous sentence.
                        mContentView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
                    }
                    mContentView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * Scrolls the start of the current sentence into view in each visible full-text editor. It
     * only acts in full-text mode, and only when the segment at that index belongs to the
     * sentence.
     */
    private void scrollCrrSentenceIntoView() {
        if (mIsFullText) {
            int crrSentenceIndex =  getCrrSentenceIndex();

            SyTextSegment textSegment;
            if (metOrg.getVisibility() == View.VISIBLE) {
                if (mArrayOfOrgTextSegments != null && mArrayOfOrgTextSegments.size() > 0 && crrSentenceIndex < mArrayOfOrgTextSegments.size()) {
                    textSegment = mArrayOfOrgTextSegments.get(crrSentenceIndex);
                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                        int pos0 = textSegment.startIndex;
                        metOrg.bringPointIntoView(pos0);
                    }
                }
            }
            if (metTrl.getVisibility() == View.VISIBLE) {
                if (mArrayOfTrlTextSegments != null && mArrayOfTrlTextSegments.size() > 0 && crrSentenceIndex < mArrayOfTrlTextSegments.size()) {
                    textSegment = mArrayOfTrlTextSegments.get(crrSentenceIndex);
                    if (crrSentenceIndex == textSegment.sentenceIndex) {
                        int pos0 = textSegment.startIndex;
                        metTrl.bringPointIntoView(pos0);
                    }
                }
            }
        }
    }

    /**
     * Wraps body HTML in a page with inline CSS. The colour is written with %x and no padding
     * (0x333333 gives "333333"). fontSize is a percentage (100 gives 100%). %% produces a literal
     * '%'. CRLF line breaks become <br>.
     */
    public String formulateWebText(String rawText, int fontColor, int fontSize) {
        String htmlHeader = String.format(Locale.getDefault(), "<style type=\"text/css\">body{color:#%x;font-size:%d%%;line-height:150%%;background-color:transparent;}img{max-width:100%%;}</style>", fontColor, fontSize);
        String formattedRawData = rawText.replace("\r\n", "<br>");
        return String.format("<html><head>%s</head><body>", htmlHeader) + formattedRawData + "</body></html>";
    }

    // 把句子中的重點單字與 VO2's 做標識
    private String highlightVocsInSentence(String rawSentence, SentenceInfo sentenceInfo) {
        if (rawSentence != null && rawSentence.length() != 0 && sentenceInfo != null) {
            ArrayList<VocStruct> arrayVocs = new ArrayList<>();
            String originalWordText,  vocationVariation;
            if (sentenceInfo.arrayOfVocs != null && sentenceInfo.arrayOfVocs.size() > 0) {
                // 拿到所有的 vocabularies 處理好後，加進 ArrayList
                for (VocTextInfo vocItem : sentenceInfo.arrayOfVocs) {
                    originalWordText = vocItem.vocabulary != null && vocItem.vocabulary.length() > 0 ? vocItem.vocabulary : null;
                    vocationVariation = vocItem.vocExtraInfo != null && vocItem.vocExtraInfo.vocVaration != null && vocItem.vocExtraInfo.vocVaration.length() > 0 ? vocItem.vocExtraInfo.vocVaration : null;
                    if ((originalWordText != null) || (vocationVariation != null)) {
                        VocStruct foundItem = new VocStruct();
                        foundItem.vocabulary = originalWordText;
                        foundItem.vocVariation = vocationVariation;
                        foundItem.vocType = 1;
                        arrayVocs.add(foundItem);
                    }
                }
            }
            if (sentenceInfo.arrayOfVo2s != null && sentenceInfo.arrayOfVo2s.size() > 0) {
                // 拿到所有的 vo2's 處理好後，加進 ArrayList
                for (VocTextInfo vocItem : sentenceInfo.arrayOfVo2s) {
                    originalWordText = vocItem.vocabulary != null && vocItem.vocabulary.length() > 0 ? vocItem.vocabulary : null;
                    vocationVariation = vocItem.vocExtraInfo != null && vocItem.vocExtraInfo.vocVaration != null && vocItem.vocExtraInfo.vocVaration.length() > 0 ? vocItem.vocExtraInfo.vocVaration : null;
                    if ((originalWordText != null) || (vocationVariation != null)) {
                        VocStruct foundItem = new VocStruct();
                        foundItem.vocabulary = originalWordText;
                        foundItem.vocVariation = vocationVariation;
                        foundItem.vocType = 2;
                        arrayVocs.add(foundItem);
                    }
                }
            }

            if (arrayVocs.size() > 0) {
                rawSentence = highlightVocWords(rawSentence, arrayVocs);
            }
        }
        return rawSentence;
    }

    // 這裡要編排的字有兩類，一類是重點單字，一類是 VO2's
    // 但是句子裡面除了單字或詞組外，還是有可能出現 html 標籤
    private String highlightVocWords(String rawSentence, ArrayList<VocStruct> arrayVocs) {
        if (rawSentence != null && rawSentence.length() != 0 && arrayVocs != null && arrayVocs.size() != 0) {
            ArrayList<String> arraySplitSentence = spiltSentenceToParts(rawSentence);

            // 以 '<' 開頭的部分視為 html 標籤，不做處理
            for (int i = 0; i < arraySplitSentence.size(); i++) {
                String part = arraySplitSentence.get(i);
                if (part.length() != 0 && '<' != part.charAt(0)) {
                    arraySplitSentence.set(i, highlightPureText(part, arrayVocs));
                }
            }

            StringBuilder myStringBuilder = new StringBuilder("");
            for (int i = 0; i < arraySplitSentence.size(); i++) {
                myStringBuilder.append(arraySplitSentence.get(i));
            }
            rawSentence = myStringBuilder.toString();
        }
        return rawSentence;
    }

    private String highlightPureText(String rawSentence, ArrayList<VocStruct> arrayVocs) {
        if (rawSentence != null && rawSentence.length() != 0) {

            String vocVar, vocBase;
            String word, lowercaseWord;

            boolean isHandled, isAtEndOfSentence;

            int pos1, pos;
            int lengthOfSentence;
            char c;

            String lowercaseSentence = rawSentence.toLowerCase();
            StringBuilder myStringBuilder = new StringBuilder("");

            isAtEndOfSentence = false;
            lengthOfSentence = rawSentence.length();

            pos = 0;
            // Walks the text once. Runs of letters (as judged by isMyAlphabet) are matched against
            // the vocabulary list. Every other character is copied through unchanged by the append
            // at the bottom of the loop.
            while (pos < lengthOfSentence) {
                c = rawSentence.charAt(pos);
                if (isMyAlphabet(c)) {
                    pos1 = pos;
                    // Extends pos1 to the first non-letter after the word, so the word is [pos,
                    // pos1). If the word runs to the end of the text, isAtEndOfSentence stops the
                    // outer loop before a trailing character is appended.
                    while (isMyAlphabet(c)) {
                        pos1++;
                        if (pos1 >= rawSentence.length()) {
                            isAtEndOfSentence = true;
                            break;
                        }
                        c = rawSentence.charAt(pos1);
                    }

                    // 此時 [pos, pos1) 就是拿到的單字
                    word = rawSentence.substring(pos, pos1);
                    lowercaseWord = word.toLowerCase();
                    isHandled = false;

                    // 比對時統一轉成小寫
                    for (VocStruct vocItem: arrayVocs) {
                        vocVar = vocItem.vocVariation != null ? vocItem.vocVariation.toLowerCase() : null;
                        vocBase = vocItem.vocabulary != null ? vocItem.vocabulary.toLowerCase() : null;

                        if (vocVar != null && vocVar.length() > 0) {
                            String[] words = vocVar.split(" ");
                            int numWordsOfVocVar = words.length;
                            if (1 == numWordsOfVocVar) {
                                if (lowercaseWord.compareTo(vocVar) == 0) {
                                    // Type 2 (VO2's) is underlined; every other type gets the
                                    // key-word span. The same split recurs in each match branch
                                    // below.
                                    if (2 == vocItem.vocType) {
                                        myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, word));
                                    } else {
                                        myStringBuilder.append(getSpannedVocWord(mVocTextColor, word));
                                    }
                                    isHandled = true;
                                    break;
                                }
                            } else if (1 < numWordsOfVocVar) {
                                // 字首部分
                                if (vocVar.indexOf(lowercaseWord) == 0) {
                                    // 如果是片語
                                    if (lowercaseSentence.startsWith(vocVar, pos)) {
                                        // Moving pos1 to the end of the phrase makes the outer
                                        // loop resume after it. The phrase's later words are
                                        // therefore never matched on their own.
                                        pos1 = pos + vocVar.length();
                                        if (2 == vocItem.vocType) {
                                            // The highlighted slice comes from rawSentence, not
                                            // the lower-cased copy, so the original capitalisation
                                            // is kept.
                                            myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        } else {
                                            myStringBuilder.append(getSpannedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        }

                                        if (pos1 < rawSentence.length()) {
                                            c = rawSentence.charAt(pos1);
                                        } else {
                                            isAtEndOfSentence = true;
                                            c = ' ';
                                        }
                                        isHandled = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (vocBase != null && vocBase.length() > 0) {
                            String[] words = vocBase.split(" ");
                            int numWordsOfVocVar = words.length;
                            if (1 == numWordsOfVocVar) {
                                if (lowercaseWord.compareTo(vocBase) == 0) {
                                    if (2 == vocItem.vocType) {
                                        myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, word));
                                    } else {
                                        myStringBuilder.append(getSpannedVocWord(mVocTextColor, word));
                                    }
                                    isHandled = true;
                                    break;
                                }
                                // E.g. Coach - Coaches
                                else {
                                    // 比較這個單字的 original word 是否與 vocabulary 相同
                                    final int POS_NOUN = 1;
                                    final int POS_VERB = 2;
                                    final int POS_ADJECTIVE = 3;
                                    final int POS_ADVERB = 4;
                                    final int POS_PRONOUN = 5;
                                    final int POS_CONJUNCTION = 6;
                                    final int POS_PREPOSITION = 7;
                                    final int POS_ARTICLE = 8;
                                    final int POS_ABBREVIATION = 9;
                                    final int POS_PROPER_NOUN = 10;
                                    final int POS_DETERMINER = 11;
                                    final int POS_NUMERAL = 12;

                                    final int[] pos_types = {POS_NOUN, POS_VERB, POS_ADJECTIVE, POS_ADVERB, POS_PRONOUN,
                                            POS_CONJUNCTION, POS_PREPOSITION, POS_ARTICLE, POS_ABBREVIATION,
                                            POS_PROPER_NOUN, POS_DETERMINER, POS_NUMERAL, -1};
                                    String originalFormA;
                                    for (int i = 0; i < pos_types.length; i++) {
                                        final int POS = pos_types[i];
                                        if (POS < 0)
                                            break;

                                        originalFormA = GlobalUtility.getOriginalFormOfWord(lowercaseWord, POS);
                                        if (originalFormA != null) {
                                            if (originalFormA.compareTo(vocBase) == 0) {
                                                if (2 == vocItem.vocType) {
                                                    myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, word));
                                                } else {
                                                    myStringBuilder.append(getSpannedVocWord(mVocTextColor, word));
                                                }
                                                isHandled = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Leaves the vocabulary loop once an inflected form has
                                    // matched, so the word is not appended a second time.
                                    if (true == isHandled) {
                                        break;
                                    }
                                }
                            }
                            // 如果是片語
                            // 這裡字首要考慮 uppercase/lowercase 問題
                            else {
                                if (vocBase.indexOf(lowercaseWord) == 0) {
                                    if (lowercaseSentence.startsWith(vocBase, pos)) {
                                        pos1 = pos + vocBase.length();
                                        if (2 == vocItem.vocType) {
                                            myStringBuilder.append(getUnderlinedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        } else {
                                            myStringBuilder.append(getSpannedVocWord(mVocTextColor, rawSentence.substring(pos, pos1)));
                                        }

                                        if (pos1 < rawSentence.length()) {
                                            c = rawSentence.charAt(pos1);
                                        } else {
                                            isAtEndOfSentence = true;
                                            c = ' ';
                                        }
                                        isHandled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Unmatched words are copied as they appear in the text.
                    if (!isHandled) {
                        myStringBuilder.append(word);
                    }

                    if (isAtEndOfSentence) {
                        break;
                    }

                    // Continues from the delimiter after the word or phrase. That delimiter is
                    // appended next, and then pos moves past it.
                    pos = pos1;
                }

                myStringBuilder.append(c);
                pos++;
            }

            rawSentence = myStringBuilder.toString();
        }
        // Returns the input unchanged when it is null or empty.
        return rawSentence;
    }

    /**
     * Splits a sentence into alternating text runs and "<...>" tags, keeping tags whole. Example:
     * "a<b>c" gives ["a", "<b>", "c"]. Text before a tag is added even when empty, so "<b>x" gives
     * ["", "<b>", "x"]. Null or empty input gives an empty list.
     */
    private ArrayList<String> spiltSentenceToParts(String sentence) {
        ArrayList<String> arrayOfParts = new ArrayList<>();
        if (sentence == null || sentence.length() == 0) return arrayOfParts;

        int nTextBegin = 0;
        int nTagBegin;
        while ((nTagBegin = sentence.indexOf("<", nTextBegin)) >= 0) {
            arrayOfParts.add(sentence.substring(nTextBegin, nTagBegin));
            int nTagEnd = sentence.indexOf(">", nTagBegin);
            // A "<" with no closing ">" after it is emitted as a lone "<" and scanning resumes one
            // character later, so the loop always advances and ends.
            if (nTagEnd > 0) {
                arrayOfParts.add(sentence.substring(nTagBegin, ++nTagEnd));
                nTextBegin = nTagEnd;
            }
            else {
                arrayOfParts.add("<");
                nTextBegin = ++nTagBegin;
            }
        }

        // Trailing text after the last tag; skipped when the sentence ends exactly on a tag.
        if (nTextBegin < sentence.length()) arrayOfParts.add(sentence.substring(nTextBegin));

        return arrayOfParts;
    }

    /**
     * The color is printed as bare hex without zero padding, so it only yields a six-digit CSS
     * color when the value already has one.
     */
    private String getSpannedVocWord(int color, String vocWord) {
        return String.format("<span style=\"color:#%x;\"><i><b>%s</b></i></span>", color, vocWord);
    }

    private String getUnderlinedVocWord(int color, String word) {
        return String.format("<span style=\"color:#%x;\"><u>%s</u></span>", color, word);
    }

    private void showCurrentTime(float currentTime) {
        String timeText = convertTimeToText(currentTime);
        if (mTextOfAudioTime != null) mTextOfAudioTime.setText(timeText);
    }

    private void showDurationTime(float durationTime) {
        String durationText = convertTimeToText(durationTime);
        TextView textDuration = findViewById(R.id.textview_duration_time);
        if (textDuration != null) textDuration.setText(durationText);
    }

    /**
     * Formats seconds as mm:ss, dropping the fraction. Example: 125.7 gives "02:05". Minutes are
     * not wrapped into hours, so 3700 s gives "61:40".
     */
    private String convertTimeToText(float timeValue) {
        int min = 0;
        int sec = (int) timeValue;
        if (sec >= 60) {
            min = sec / 60;
            sec %= 60;
        }

        return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
    }

    private void refreshTimeOfMarkerAB() {
        if (mLayoutBottomPanel == null) return;

        int totalSentenceCount = getSentenceCount();

        ImageView imageMarkerA = mLayoutBottomPanel.findViewById(R.id.image_marker_a);
        ImageView imageMarkerB = mLayoutBottomPanel.findViewById(R.id.image_marker_b);
        View viewMarkALeft = mLayoutBottomPanel.findViewById(R.id.view_marka_left);
        View viewMarkARight = mLayoutBottomPanel.findViewById(R.id.view_marka_right);
        View viewMarkBLeft = mLayoutBottomPanel.findViewById(R.id.view_markb_left);
        View viewMarkBRight = mLayoutBottomPanel.findViewById(R.id.view_markb_right);

        if (AB_TYPE.AB_TYPE_NONE == mABType) {
            if (imageMarkerA != null) imageMarkerA.setVisibility(View.INVISIBLE);
            if (imageMarkerB != null) imageMarkerB.setVisibility(View.INVISIBLE);
        }
        else if (AB_TYPE.AB_TYPE_A == mABType) {
            // Nothing is drawn while marker A has no sentence.
            if (mSentenceOfMarkerA < 0) return;
            if (imageMarkerA != null) imageMarkerA.setVisibility(View.VISIBLE);
            if (imageMarkerB != null) imageMarkerB.setVisibility(View.INVISIBLE);

            SentenceInfo info = getSentenceInfo(mSentenceOfMarkerA);
            if  (info != null) {

                int audioBeginTime = (int) (info.sentenceBeginTime * 1000.f);
                // Marker position as a percentage of the audio duration, used as a layout weight
                // with the right-hand filler taking 100 minus it. Example: a sentence at 30 s with
                // base 0 and duration 120000 ms gives weight 25 on the left and 75 on the right.
                // Times are converted from seconds to ms and made relative to mAudioBaseTime.
                int posMarkA = (int) ((audioBeginTime - mAudioBaseTime)*100.0/getAudioDuration());
                if (viewMarkALeft != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, posMarkA);
                    viewMarkALeft.setLayoutParams(params);
                }
                if (viewMarkARight != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 100 - posMarkA);
                    viewMarkARight.setLayoutParams(params);
                }
            }
        }
        else if (AB_TYPE.AB_TYPE_B == mABType) {
            // A B marker before A is not drawn; the previous layout stays.
            if (mSentenceOfMarkerB < mSentenceOfMarkerA) return;
            if (imageMarkerA != null) imageMarkerA.setVisibility(View.VISIBLE);
            if (imageMarkerB != null) imageMarkerB.setVisibility(View.VISIBLE);

            SentenceInfo info = getSentenceInfo(mSentenceOfMarkerA);
            if  (info != null) {
                int audioTimeMarkA = (int) (info.sentenceBeginTime * 1000.f);
                int posMarkA = (int) ((audioTimeMarkA - mAudioBaseTime)*100.0/getAudioDuration());
                if (viewMarkALeft != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, posMarkA);
                    viewMarkALeft.setLayoutParams(params);
                }
                if (viewMarkARight != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 100 - posMarkA);
                    viewMarkARight.setLayoutParams(params);
                }
            }

            // The B marker sits at the end of sentence B, taken as the begin of the following
            // sentence. For the last sentence it uses that sentence's own end time. It stays -1
            // and is not drawn when no time is found or the time is not past the base.
            int audioTimeMarkBPlus1 = -1;
            if (mSentenceOfMarkerB + 1 < mArrayOfSentenceInfos.size()) {
                info = getSentenceInfo(mSentenceOfMarkerB + 1);
                if (info != null)
                    audioTimeMarkBPlus1 = (int) (info.sentenceBeginTime * 1000.f) - mAudioBaseTime;
            }
            else {
                info = getLastSentenceInfo();
                if (info != null)
                    audioTimeMarkBPlus1 = (int) (info.sentenceEndTime * 1000.f) - mAudioBaseTime;
            }

            if (audioTimeMarkBPlus1 > 0) {
                int posMarkB = (int) (audioTimeMarkBPlus1*100.0/getAudioDuration());
                if (viewMarkBLeft != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, posMarkB);
                    viewMarkBLeft.setLayoutParams(params);
                }
                if (viewMarkBRight != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 100 - posMarkB);
                    viewMarkBRight.setLayoutParams(params);
                }
            }
        }
    }

    public int getCrrSentenceIndex() {
        return mCrrTagIndex;
    }

    public int getSentenceCount() {
        return mArrayOfSentenceInfos.size();
    }

    public boolean isLastSentence(int nIndex) {
        return (nIndex == mArrayOfSentenceInfos.size() - 1);
    }
    public boolean isAnyTrlAvailable() {
        for (int i = 0; i < mArrayOfSentenceInfos.size(); ++i) {
            SentenceInfo info = mArrayOfSentenceInfos.get(i);

            if (info != null) {
                if (info.trlText != null && info.trlText.length() > 0) return true;
            }
        }

        return false;
    }

    public SentenceInfo getCrrSentenceInfo() {
        if (mCrrTagIndex < 0 || mCrrTagIndex >= mArrayOfSentenceInfos.size()) return null;
        return mArrayOfSentenceInfos.get(mCrrTagIndex);
    }

    public SentenceInfo getNextSentenceInfo() {
        // Bounds check on the next index; it returns null at the last sentence.
        if ((mCrrTagIndex + 1) < 0 || (mCrrTagIndex + 1) >= mArrayOfSentenceInfos.size()) return null;
        return mArrayOfSentenceInfos.get(mCrrTagIndex + 1);
    }

    public SentenceInfo getFirstSentenceInfo() {
        // Throws when the list is empty, unlike the other getters, which return null.
        return mArrayOfSentenceInfos.get(0);
    }

    public SentenceInfo getLastSentenceInfo() {
        if (mArrayOfSentenceInfos.size() > 0) return mArrayOfSentenceInfos.get(mArrayOfSentenceInfos.size() - 1);
        return null;
    }

    public SentenceInfo getSentenceInfo(int nPos) {
        if (nPos < 0 || nPos >= mArrayOfSentenceInfos.size()) return null;
        return mArrayOfSentenceInfos.get(nPos);
    }

    /**
     * Binary search over sentences kept in ascending order of sentenceBeginTime. Returns the index
     * whose begin time is <= timeValue and whose next sentence begins later; the last sentence
     * matches any time at or after its begin. A time before the first sentence, or an empty list,
     * yields 0, so callers cannot tell "first sentence" from "not found".
     */
    public int findSentence(float timeValue) {
        if (mArrayOfSentenceInfos.size() == 0) return 0;

        int index_begin = 0;
        int index_end = mArrayOfSentenceInfos.size() - 1;
        while (index_begin <= index_end) {
            SentenceInfo info1, info2;

            int index_middle = (index_begin + index_end)/2;
            info1 = mArrayOfSentenceInfos.get(index_middle);
            if (index_middle == mArrayOfSentenceInfos.size() - 1) info2 = null;
            else info2 = mArrayOfSentenceInfos.get(index_middle+1);

            // A match needs both bounds: at or after this sentence's begin and before the next
            // one's. Failing the upper bound means the time lies further right, so the search
            // narrows to the upper half.
            if (timeValue >= info1.sentenceBeginTime) {
                if (info2 != null) {
                    if (info2 != null && (timeValue < info2.sentenceBeginTime)) return index_middle;
                }
                else return index_middle;

                index_begin = index_middle + 1;
            }
            else {
                index_end = index_middle - 1;
            }
        }

        return 0;
    }
    /**
     * Builds the text handed to speech recognition for the current sentence. Bracket, brace and
     * square-bracket content is stripped first. Null is returned when nothing but line breaks is
     * left, or when any character is at or above U+0100 other than the full-width colon, comma and
     * question mark. The symbols ~, & and = are spelled out as words so they can be spoken.
     */
    private String getCurrentSentenceSpeechRecognitionText() {
        SentenceInfo info1 = getCrrSentenceInfo();
        if (info1 == null) return null;

        String orgText = info1.orgText;
        if (orgText == null || orgText.length() == 0) return null;

        String text = GlobalHelper.stripBracketContent(orgText);
        text = GlobalHelper.stripBraceContent(text);
        text = GlobalHelper.stripSquareBracketContent(text);
        if (text.length() == 0) return null;

        // text made only of line breaks has nothing to recognize
        char ch;
        boolean hasText = false;
        for (int i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            if (ch != '\r' && ch != '\n') {
                hasText = true;
                break;
            }
        }
        if (!hasText) return null;

        for (int i = 0; i < text.length(); ++i) {
            ch = text.charAt(i);
            if ((int) ch >= 0x100 && ch != '\uff1a' && ch != '\uff0c' && ch != '\uff1f') return null;
        }

        return text.replaceAll("~", " to ").replaceAll("&", " and ").replaceAll("=", " equal ");
    }

    /**
     * Walks backward from the sentence before the current one. It returns the first index whose
     * text, after bracket and square-bracket content is stripped, is non-empty and stays entirely
     * below U+0100, or -1 when none exists.
     */
    private int getPrevAvailableSentenceIndex() {
        String text = null;

        int nResult = getCrrSentenceIndex() - 1;

        while (nResult >= 0) {
            SentenceInfo info1 = getSentenceInfo(nResult);
            if (info1 == null) break;
            // text is reset to null on every skip, so a sentence with null or empty orgText is
            // never judged by the text of an earlier candidate.
            if (info1.orgText != null && info1.orgText.length() != 0)
                text = GlobalHelper.stripSquareBracketContent(GlobalHelper.stripBracketContent(info1.orgText));

            if (text == null || text.length() == 0) {
                --nResult;
                text = null;

                continue;
            }

            // only sentences without characters beyond Latin-1 are accepted
            int nIndex = 0;
            while (nIndex < text.length() && text.charAt(nIndex) < 256) ++nIndex;
            if (nIndex < text.length()) {
                text = null;
                --nResult;
            }
            else break;
        }

        if (text != null) {
            return nResult;
        }
        else return -1;
    }

    /**
     * Forward counterpart of getPrevAvailableSentenceIndex, applying the same acceptance rule and
     * returning -1 when none exists.
     */
    private int getNextAvailableSentenceIndex() {
        String text = null;

        int nCount = getSentenceCount();
        int nResult = getCrrSentenceIndex() + 1;
        while (nResult < nCount) {
            SentenceInfo info1 = getSentenceInfo(nResult);
            if (info1 == null) break;
            if (info1.orgText != null && info1.orgText.length() != 0)
                text = GlobalHelper.stripSquareBracketContent(GlobalHelper.stripBracketContent(info1.orgText));

            if (text == null || text.length() == 0) {
                ++nResult;
                text = null;

                continue;
            }

            // only sentences without characters beyond Latin-1 are accepted
            int nIndex = 0;
            while (nIndex < text.length() && text.charAt(nIndex) < 256) ++nIndex;
            if (nIndex < text.length()){
                text = null;
                ++nResult;
            }
            else break;
        }

        if (text != null) return nResult;
        else return -1;
    }

    /**
     * Playback idled by the handler is resumed before the index check, so tapping the current
     * sentence still restarts audio. On a real move, the repeat and interval counters are reloaded
     * from their settings, or zero when a setting is not positive.
     */
    public boolean gotoSentence(int nNewIndex) {
        if (!mMediaPlayer.isPlaying()) {
            if (mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(202);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
            }
        }

        // Returns false without redrawing when the index is unchanged or out of range.
        if (nNewIndex == mCrrTagIndex) return false;
        if (nNewIndex < 0 || nNewIndex >= mArrayOfSentenceInfos.size()) return false;

        mCrrTagIndex = nNewIndex;

        showContent();

        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) mPlayTimesCounter = mPlayTimesValue;
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) mPlayIntervalCounter = mPlayIntervalSeconds;

        return true;
    }

    /**
     * Same resume-then-move rule as gotoSentence; returns false at the first sentence.
     */
    public boolean gotoPrevSentence() {
        if (!mMediaPlayer.isPlaying()) {
            if (mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(202);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
            }
        }

        if (mCrrTagIndex > 0) {
            mCrrTagIndex -= 1;
        }
        else return false;

        showContent();

        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) mPlayTimesCounter = mPlayTimesValue;
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) mPlayIntervalCounter = mPlayIntervalSeconds;

        return true;
    }

    /**
     * Same resume-then-move rule as gotoSentence; returns false at the last sentence.
     */
    public boolean gotoNextSentence() {
        if (!mMediaPlayer.isPlaying()) {
            if (mIsPlayerIdling) {
                mIsPlayerIdling = false;
                mHandler.removeMessages(202);
                mIsPlayingAudio = true;
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(201);
            }
        }

        if ((mCrrTagIndex + 1) < mArrayOfSentenceInfos.size()) {
            mCrrTagIndex += 1;
        }
        else return false;

        showContent();

        mPlayTimesCounter = 0;
        if (mPlayTimesValue > 0) mPlayTimesCounter = mPlayTimesValue;
        mPlayIntervalCounter = 0;
        if (mPlayIntervalSeconds > 0) mPlayIntervalCounter = mPlayIntervalSeconds;

        return true;
    }

    @Override
    public void onClickTextSegment(int nSegment, boolean hasUnderLine) {
        // Underlined segments are left to other handling; only plain text jumps the audio. The
        // seek uses mAudioBeginTime, which this method expects showContent to have set for the new
        // sentence.
        if (!hasUnderLine) {
            if (gotoSentence(nSegment)) {
                mMediaPlayer.seekTo(mAudioBeginTime);
                showCurrentTime((mAudioBeginTime - mAudioBaseTime) / 1000.f);
                refreshSeekBar();
            }
        }
    }

    /**
     * Plays the range from nBegin to nEnd in ms. The position from before the first interval is
     * saved only once, so chained intervals still return to the original spot in
     * stopPlayingAudioInterval. Speed is reapplied after start, using the current speed factor.
     */
    protected void playAudioInterval(int nBegin, int nEnd) {
        if (mIsPlayingAudio) onPlayStop();

        if (mMediaPlayer != null && mAudioInitialized) {
            if (!mIsPlayingAudioInterval) {
                mIsPlayingAudioInterval = true;
                mSavedCurrentTime = mMediaPlayer.getCurrentPosition();
            }

            mAudioIntervalBeginTime = nBegin;
            mAudioIntervalEndTime = nEnd;

            mMediaPlayer.seekTo(nBegin);
            mMediaPlayer.start();
            mHandler.sendEmptyMessage(201);

            setPlayerSpeed(_speedFactor[mPlaySpeedIndex]);
        }
    }

    protected boolean isPlayingAudioInterval() {
        return mIsPlayingAudioInterval;
    }

    /**
     * Restores the saved position and leaves the player paused; it does nothing unless an interval
     * is playing.
     */
    protected void stopPlayingAudioInterval() {
        if (mIsPlayingAudioInterval) {
            mIsPlayingAudioInterval = false;

            mMediaPlayer.seekTo(mSavedCurrentTime);
            mMediaPlayer.pause();
        }
    }

    /**
     * Media buttons are taken on key-down only. Play and pause both route to a single toggle,
     * chosen by the active mode: PDF mode, then the visible teaching panel, then the main player.
     * Handled keys return true so the default handling does not also run.
     */
    private void createMediaSession() {
        mMediaSession = new MediaSessionCompat(this, "RenbeRioMediaSession");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSession.setActive(true);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent = (KeyEvent) mediaButtonEvent
                        .getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = keyEvent.getKeyCode();
                    if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                        if (isInPdfMode()) onPdfAudioPlayPause();
                        else {
                            if (mLayoutTeachingPanel.getVisibility() == View.VISIBLE)
                                onTeachingAudioPlayPause();
                            else if (mMediaPlayer != null)
                                onPlayStop();
                        }

                        return true;
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) onPlayStop();
                super.onPause();
            }

            @Override
            public void onPlay() {
                // onPlayStop serves as a toggle here: onPlay calls it only while stopped, and
                // onPause only while playing.
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) onPlayStop();
                super.onPlay();
            }
        });

        // The session starts out reported as paused at position 0 with speed 1.0.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PAUSED, 0L, 1.0f);
        mMediaSession.setPlaybackState(stateBuilder.build());

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        mediaStyle.setMediaSession(((MediaSession) mMediaSession.getMediaSession()).getSessionToken());
    }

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

    private void loadPdfContent() {
        PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
        if (pdfView != null) {
            GlobalBookHelper helper = GlobalBookHelper.getSharedInstance();
            if (helper != null) {
                String pdfFileName = helper.getPdfFilename(mTrackIndex - 1);
                if (pdfFileName == null) {
                    return;
                }
                // The PDF file lives at <app storage>/<sku>/<name>.pdf. The track index is
                // 1-based, while the helper's index is 0-based.
                String filePath = String.format("%s/%s/%s.pdf", StorageHelper.getAppStoragePath(this), mSkuID, pdfFileName);
                if (FileUtility.isFileExist(filePath)) {
                    mPdfScrollHandle = new PdfScrollHandle(this);
                    pdfView.fromFile(new File(filePath)).defaultPage(0).enableSwipe(true).enableDoubletap(true).swipeHorizontal(true).pageSnap(true).spacing(2).onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            // The page count is only known after loading, so the scroll handle
                            // gets it here.
                            mPdfScrollHandle.setPageCount(nbPages);
                            // Track N uses audio number N*2+2, padded to two digits. For example,
                            // track 1 gives "<sku>-01-04.mp3". This name is also built in the
                            // missing-PDF branch below, so the audio still loads without a PDF.
                            String audioFile = String.format(Locale.getDefault(), "%s/%s/%s-01-%02d.mp3", StorageHelper.getAppStoragePath(ReadingContentActivity.this), mSkuID, mSkuID, mTrackIndex * 2 + 2);
                            if (FileUtility.isFileExist(audioFile)) {
                                initPdfAudioPlayer(audioFile, false, false);
                            }
                        }
                    }).onTap(new OnTapListener() {
                        @Override
                        public boolean onTap(MotionEvent e) {
                            if (mLayoutPdfTopBar == null)
                                return true;

                            // Each tap toggles the top bar between VISIBLE and GONE. Returning
                            // true consumes the tap.
                            boolean showTopBar = mLayoutPdfTopBar.getVisibility() != View.VISIBLE;
                            mLayoutPdfTopBar.setVisibility(showTopBar ? View.VISIBLE : View.GONE);
                            return true;
                        }
                    }).onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            // ignore
                        }
                    }).scrollHandle(mPdfScrollHandle).enableAnnotationRendering(true).password(null).pageFitPolicy(FitPolicy.WIDTH).load();
                }
                else {
                    String audioFile = String.format(Locale.getDefault(), "%s/%s/%s-01-%02d.mp3", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID, mTrackIndex * 2 + 2);
                    if (FileUtility.isFileExist(audioFile)) {
                        initPdfAudioPlayer(audioFile, false, false);
                    }
                }
            }
        }
    }

    /**
     * Creates the PDF audio player once and reuses it on later calls, since reset() returns it to
     * the idle state so a new data source can be set. It returns false only on an empty path or a
     * failure while setting up the source. Playback state, button images, the seek position and
     * auto-play are all applied later, in onPrepared, because prepareAsync does not block.
     */
    private boolean initPdfAudioPlayer(final String pdfAudioFile, boolean isForTeaching, final boolean shouldPlay) {
        if (pdfAudioFile == null || pdfAudioFile.length() == 0) {
            return false;
        }
        // Stored in a field rather than read from the parameter, so the listeners read it when
        // they run. A second call made before the first prepare finishes changes which saved
        // position and button images the pending callback uses.
        mIsPdfAudioForTeaching = isForTeaching;

        if (mPdfAudioPlayer != null) {
            mPdfAudioPlayer.reset();
        }
        else {
            mPdfAudioPlayer = new MediaPlayer();
        }
        // Attributes must be set before setDataSource, because MediaPlayer accepts them only in
        // the idle state.
        mPdfAudioPlayer.setAudioAttributes(mAudioAttributes);
        try {
            mPdfAudioPlayer.setDataSource(pdfAudioFile);
            mPdfAudioPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IOException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        // The listeners are attached after prepareAsync has been called. This relies on
        // preparation finishing on a later turn of the looper, after these setters have run.
        mPdfAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The current file is recorded only once preparation succeeds, so it always names
                // a source that is ready to play.
                mCrrPdfAudioFile = pdfAudioFile;

                if (mIsPdfAudioForTeaching) {
                    if (mBtnPdfReading != null) {
                        mBtnPdfReading.setBackgroundResource(R.drawable.bt_pdfreada);
                    }
                    if (mBtnPdfTeaching != null) {
                        mBtnPdfTeaching.setBackgroundResource(R.drawable.bt_pdfteachb);
                    }
                }
                else {
                    if (mBtnPdfReading != null) {
                        mBtnPdfReading.setBackgroundResource(R.drawable.bt_pdfreadb);
                    }
                    if (mBtnPdfTeaching != null) {
                        mBtnPdfTeaching.setBackgroundResource(R.drawable.bt_pdfteacha);
                    }
                }

                int nLatestPlayTime = 0;
                if (mIsPdfAudioForTeaching) {
                    TeachingRecentDAO dao = TeachingRecentDAO.getSharedInstance();
                    if (dao != null) {
                        // Teaching audio resumes from the position saved for mCrrTeachingID, while
                        // reading audio resumes from the position saved for this content ID and
                        // track. Both values are in milliseconds, like seekTo.
                        nLatestPlayTime = dao.getTeachingRecentTime(mCrrTeachingID);
                    }
                }
                else {
                    PdfProgressDAO pdfDao = PdfProgressDAO.getSharedInstance();
                    if (pdfDao != null) {
                        nLatestPlayTime = pdfDao.getLatestPdfPlaybackTime(mBookContentID, mTrackIndex);
                    }
                }
                mPdfAudioPlayer.seekTo(nLatestPlayTime);

                // Checked against mIsPlayingPdfAudio because onPdfAudioPlayPause toggles. Calling
                // it while playback is already running would pause it instead of starting it.
                if (shouldPlay && !mIsPlayingPdfAudio) {
                    onPdfAudioPlayPause();
                }
                refreshPdfAudioSeekBar();
                // The saved position is in milliseconds. For example, 83500 ms shows as 83.5
                // seconds.
                showPdfCurrentTime((float)nLatestPlayTime / 1000);
                showPdfDurationTime((float)getPdfAudioDuration() / 1000);
            }
        });
        mPdfAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Calling start and then pause on a completed player moves it back into the paused
                // state. Afterwards a later start() plays again from the beginning, which matches
                // the seek bar being set to 0 below.
                mPdfAudioPlayer.start();
                mPdfAudioPlayer.pause();
                mIsPlayingPdfAudio = false;

                mBtnPdfAudioPlayPause.setBackgroundResource(R.drawable.bt_pdfplay);
                // Message 201 is the progress tick. Removing it stops the seek bar and time label
                // from updating after playback ends.
                mPdfAudioHandler.removeMessages(201);

                if (mPdfAudioSeekBar != null) {
                    mPdfAudioSeekBar.setProgress(0);
                }
                showPdfCurrentTime(0);
            }
        });

        return true;
    }

    private int getPdfAudioDuration() {
        if (mPdfAudioPlayer == null) {
            return 0;
        }
        return mPdfAudioPlayer.getDuration();
    }

    private void showPdfCurrentTime(float timeSeconds) {
        if (mLayoutPdfTopBar == null) {
            return;
        }

        String text = convertTimeToText(timeSeconds);
        TextView textView = (TextView) mLayoutPdfTopBar.findViewById(R.id.textview_pdf_current_time);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void showPdfDurationTime(float timeSeconds) {
        if (mLayoutPdfTopBar == null) {
            return;
        }

        String text = convertTimeToText(timeSeconds);
        TextView textView = (TextView) mLayoutPdfTopBar.findViewById(R.id.textview_pdf_duration_time);
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void refreshPdfAudioSeekBar() {
        if (mPdfAudioPlayer == null || mPdfAudioSeekBar == null) {
            return;
        }

        int duration = getPdfAudioDuration();
        if (duration > 0) {
            int curPosition = mPdfAudioPlayer.getCurrentPosition();
            // This maps the position onto a 0-100 range. For example, 45000 ms of a 180000 ms
            // track gives 25. The duration > 0 check above avoids dividing by zero while the
            // duration is still unknown, which is reported as -1 or 0.
            int percent = (int) (curPosition * 100.0 / duration);
            mPdfAudioSeekBar.setProgress(percent);
        }
    }

    /**
     * Toggles between play and pause based on mIsPlayingPdfAudio, not on the player's own state.
     * The flag and the button image always change together.
     */
    private void onPdfAudioPlayPause() {
        if (mPdfAudioPlayer == null) {
            return;
        }

        if (!mIsPlayingPdfAudio) {
            // Audio focus is requested only once and is then remembered in mIsAudioFocusGained. If
            // the request is refused, nothing changes, so the flag stays false and the button
            // keeps showing play.
            if (!mIsAudioFocusGained) {
                // request audio focus to play
                int result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    return;
                }
                mIsAudioFocusGained = true;
            }

            mIsPlayingPdfAudio = true;
            mBtnPdfAudioPlayPause.setBackgroundResource(R.drawable.bt_pdfpause);

            // If the player is already running, it is paused and its tick is cleared before
            // start(). That way, only one 201 tick chain is ever queued.
            if (mPdfAudioPlayer.isPlaying()) {
                mPdfAudioPlayer.pause();

                mPdfAudioHandler.removeMessages(201);
            }
            mPdfAudioPlayer.start();

            mPdfAudioHandler.sendEmptyMessage(201);
        }
        else {
            mIsPlayingPdfAudio = false;
            mBtnPdfAudioPlayPause.setBackgroundResource(R.drawable.bt_pdfplay);

            if (mPdfAudioPlayer.isPlaying()) {
                mPdfAudioPlayer.pause();

                mPdfAudioHandler.removeMessages(201);
            }
        }
    }

    /**
     * Marks this pause as automatic, so autoPdfAudioResume restarts only audio that was playing
     * before, and never audio the user paused.
     */
    private void autoPdfAudioPause() {
        if (mIsPlayingPdfAudio) {
            mIsAutoPdfAudioPaused = true;
            onPdfAudioPlayPause();
        }
    }

    private void autoPdfAudioResume() {
        if (mIsAutoPdfAudioPaused) {
            mIsAutoPdfAudioPaused = false;
            onPdfAudioPlayPause();
        }
    }

    /**
     * Returns true when there is no next sentence, which tells the caller to turn the page
     * instead. Otherwise it seeks the main audio to the start of the new sentence.
     */
    private boolean onTouchContentRight() {
        boolean gotoNextPage = false;
        if (gotoNextSentence()) {
            mMediaPlayer.seekTo(mAudioBeginTime);

            // The displayed time is relative to mAudioBaseTime. For example, a begin time of 12500
            // with a base of 10000 shows 2.5 seconds.
            showCurrentTime((float)(mAudioBeginTime - mAudioBaseTime) / 1000);
            refreshSeekBar();
        }
        else {
            gotoNextPage = true;
        }

        return gotoNextPage;
    }

    private void onAddToMyWords() {
        if (mContentView == null || mContentView.getVisibility() != View.VISIBLE) {
            return;
        }

        // Playback is stopped first, presumably so the selection is not changed by the playback
        // highlighting.
        if (mIsPlayingAudio) {
            onPlayStop();
        }
        // The selection comes back as a JSON-encoded string, so the quote characters are stripped.
        // An empty selection arrives as "" and becomes empty after trimming.
        mContentView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                String wordToLookUp = s.replace("\"", "");
                wordToLookUp = wordToLookUp.trim();
                if (wordToLookUp.length() == 0) {
                    GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_cannot_get_selected_text);
                    return;
                }
                wordToLookUp = wordToLookUp.toLowerCase();

                onAddToMyWords(wordToLookUp);
            }
        });
    }

    private void onAddToMyWords(String word) {
        if (word == null || word.length() == 0) {
            return;
        }

        WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
        if (wordBankDAO != null) {
            // A lookup counts as successful only when it returns exactly two entries: the headword
            // and its definition. The headword, not the typed text, is what gets stored, and only
            // if it isn't already in the word bank.
            String wordLookedup[] = lookupRenberioWord(word);
            if (wordLookedup != null && 2 == wordLookedup.length) {
                if (!wordBankDAO.isVocabularyExisting("mebookword", 1, wordLookedup[0])) {
                    wordBankDAO.updateVocabulary("mebookword", 1, wordLookedup[0], wordLookedup[1]);
                }
            }
            else {
                String str = String.format(Locale.getDefault(), getString(R.string.msg_word_not_in_dictionary), word);
                GlobalHelper.showMessageString(this, str);
            }
        }
    }

    private void onWebViewWordLookup() {
        if (mContentView == null || mContentView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (mIsPlayingAudio) {
            onPlayStop();
        }
        mContentView.evaluateJavascript("(function(){return window.getSelection().toString()})()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The original casing is kept for display, while the lowercase form is used for
                // the dictionary lookup.
                String originWord = s.replace("\"", "");
                originWord = originWord.trim();

                String wordToLookUp = originWord.toLowerCase();
                if (wordToLookUp.length() == 0) {
                    GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_cannot_get_selected_text_to_lookup);
                    return;
                }

                showWebSelectedWord(originWord, wordToLookUp);
            }
        });
    }

    private void showWebSelectedWord(String originWord, String lowerCaseWord) {
        if (lowerCaseWord == null || lowerCaseWord.length() == 0) {
            return;
        }

        final String wordLookuped[] = lookupRenberioWord(lowerCaseWord);
        if (wordLookuped != null && 2 == wordLookuped.length) {
            final StringBuilder builder = new StringBuilder();

            final String wordEntry = wordLookuped[0];
            String formattedContent = GlobalVocHelper.replaceWordTypeWithFormatText(this, wordLookuped[1]);
            if (formattedContent != null && formattedContent.length() > 0) {
                // Windows line breaks are turned into <br> tags, because the text is rendered with
                // Html.fromHtml, which ignores plain newlines.
                formattedContent = formattedContent.replace("\r\n", "<br>");
                builder.append(String.format(Locale.getDefault(), "<br>%s<br>", formattedContent));
            }
            final String wordContent = formattedContent;

            final RelativeLayout layoutDicLookup = (RelativeLayout) findViewById(R.id.layout_dic_lookup);
            if (layoutDicLookup != null) {
                layoutDicLookup.setVisibility(View.VISIBLE);

                // A new TextToSpeech is created each time a word is shown. It is shut down and
                // cleared only by the close button, and the speak handler skips it once it has
                // been cleared.
                mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // The US locale and rate are set only when init did not fail. If init
                        // fails, the engine keeps its default settings.
                        if (status != TextToSpeech.ERROR) {
                            if (mTTS != null) {
                                mTTS.setLanguage(Locale.US);
                                mTTS.setSpeechRate(1.0f);
                            }
                        }
                    }
                });

                ImageButton button = (ImageButton) layoutDicLookup.findViewById(R.id.btn_close_dic);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mTTS != null) {
                                mTTS.stop();
                                mTTS.shutdown();
                                mTTS = null;
                            }

                            layoutDicLookup.setVisibility(View.GONE);
                        }
                    });
                }
                ImageButton buttonAddToWordBank = (ImageButton) layoutDicLookup.findViewById(R.id.btn_add_word);
                if (buttonAddToWordBank != null) {
                    buttonAddToWordBank.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WordBankDAO wordBankDAO = WordBankDAO.getSharedInstance();
                            if (wordBankDAO == null) {
                                return;
                            }
                            if (!wordBankDAO.isVocabularyExisting("mebookword", 1, wordEntry)) {
                                wordBankDAO.updateVocabulary("mebookword", 1, wordEntry, wordContent);

                                GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_add_myword_successfully);
                            }
                            else {
                                GlobalHelper.showMessage(ReadingContentActivity.this, R.string.msg_myword_already_exist);
                            }
                        }
                    });
                }

                TextView textView = (TextView) layoutDicLookup.findViewById(R.id.textview_vocabulary);
                if (textView != null) {
                    textView.setText(wordEntry);
                }

                ImageButton btnPronounce = (ImageButton) layoutDicLookup.findViewById(R.id.btn_pronounce);
                if (btnPronounce != null) {
                    // The button is hidden when there is no headword to speak, but its listener is
                    // still attached.
                    if (wordEntry == null || wordEntry.length() == 0) {
                        btnPronounce.setVisibility(View.GONE);
                    }
                    btnPronounce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mTTS != null) {
                                mTTS.speak(wordEntry, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
                            }
                        }
                    });
                }

                textView = (TextView) layoutDicLookup.findViewById(R.id.textview_content);
                if (textView != null) {
                    textView.setMovementMethod(new ScrollingMovementMethod());

                    SpannableString spannableString = new SpannableString(Html.fromHtml(builder.toString()));
                    textView.setText(spannableString);
                }
            }
        }
        else {
            String str = String.format(Locale.getDefault(), getString(R.string.msg_word_not_in_dictionary), lowerCaseWord);
            GlobalHelper.showMessageString(this, str);
        }
    }

    /**
     * Returns {entry, explanation} or null. The order is: an exact entry match, then the Form
     * table's base form of a derived word, then GlobalUtility.getOriginalFormOfWord with
     * separators 1..12 until one hits. Any exception is logged and whatever was found so far is
     * returned.
     */
    private String[] lookupRenberioWord(String wordForLookup) {
        String[] wordAndExplainFound = null;
        String foundedWord = null;

        if (wordForLookup == null || wordForLookup.length() == 0)
            return null;

        RenberioWordDatabaseHelper databaseHelper = RenberioWordDatabaseHelper.getSharedInstance();
        if (databaseHelper == null)
            return null;

        SQLiteDatabase database = databaseHelper.getDataBase();
        if (database == null || !database.isOpen())
            return null;

        Cursor cursor = null;

        // The match uses LOWER(Entry) = ?, so the argument is expected to already be lowercase.
        String wordlistSqlQuery = "SELECT Entry, [Explain] FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
        String[] parameterArray = {wordForLookup};

        // Query for word list
        try {
            cursor = database.rawQuery(wordlistSqlQuery, parameterArray);
            if (cursor.moveToFirst()) {
                foundedWord = cursor.getString(0);
                // The word is kept even if its explanation cannot be read
                wordAndExplainFound = new String[]{foundedWord, null};
                wordAndExplainFound[1] = cursor.getString(1);

            } else {

                // Search in form table
                String formSqlQuery = "SELECT Derivative, Original FROM Form WHERE LOWER(Derivative) = ? ORDER BY Derivative";
                cursor = database.rawQuery(formSqlQuery, parameterArray);
                if (cursor.moveToFirst()) {
                    foundedWord = cursor.getString(1);
                    if (foundedWord != null && foundedWord.length() > 0) {

                        // Search in word list
                        wordlistSqlQuery = "SELECT Entry, [Explain] FROM Wordlist WHERE LOWER(Entry) = ? ORDER BY Entry";
                        String[] parameterArray2 = {foundedWord};
                        cursor = database.rawQuery(wordlistSqlQuery, parameterArray2);
                        if (cursor.moveToFirst()) {
                            foundedWord = cursor.getString(0);
                            // The word is kept even if its explanation cannot be read
                            wordAndExplainFound = new String[]{foundedWord, null};
                            wordAndExplainFound[1] = cursor.getString(1);
                        } else {
                            foundedWord = null;
                        }
                    } else {
                        foundedWord = null;
                    }
                }
            }
            // Only the last cursor is closed here; every earlier one is replaced by reassignment.
            cursor.close();
            // Try the original forms of the word
            if (foundedWord == null) {
                // -1 ends the list; the loop stops at the first separator whose original form is
                // found in Wordlist.
                int[] separatorArray = {
                        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                        -1
                };

                // The same Wordlist query is reused for every candidate original form.
                String helperForSqlQuery = wordlistSqlQuery;

                for (int index = 0; index < separatorArray.length; ++index) {
                    int separator = separatorArray[index];
                    if (separator < 0)
                        break; // End of separator list.

                    String originalWord = GlobalUtility.getOriginalFormOfWord(wordForLookup,
                            separator);

                    if (originalWord == null)
                        continue;

                    String[] parameterArray3 = {originalWord};
                    Cursor cursor2 = database.rawQuery(helperForSqlQuery, parameterArray3);
                    if (cursor2.moveToFirst()) {
                        foundedWord = cursor2.getString(0);
                        // The word is kept even if its explanation cannot be read
                        wordAndExplainFound = new String[]{foundedWord, null};
                        wordAndExplainFound[1] = cursor2.getString(1);
                    }
                    cursor2.close();
                    if (foundedWord != null)
                        break;
                } // for
            } // if
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wordAndExplainFound;
    }

    private boolean isLowercaseAlphabet(char c) {

        boolean isAlphabet = false;
        // Check if lowercase English alphabet
        if ((c >= 'a' && c <= 'z')) {
            isAlphabet = true;
        }
        return isAlphabet;
    }

    private boolean isMyAlphabet(char c) {
        boolean isAlphabet = false;
        // Check if English alphabet, digit, '-', '\'' or Latin-1 character
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || '-' == c || '\'' == c || (c >= '0' && c <= '9') || (c >= (char) 0x80 && c < (char) 0x100) ) {
            isAlphabet = true;
        }
        return isAlphabet;
    }

    /**
     * Holds the activity weakly so queued delayed messages do not keep a finished activity alive;
     * messages for a collected activity are dropped. Message 201 is the 50 ms playback poll and
     * 202 resumes after an interval pause.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ReadingContentActivity> mActivity;

        public MyHandler(ReadingContentActivity activity) {
            mActivity = new WeakReference<ReadingContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ReadingContentActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 201:
                        if (activity.mMediaPlayer != null
                                && activity.mMediaPlayer.isPlaying()) {
                            int currentPosition = activity.mMediaPlayer.getCurrentPosition();
                            if (!activity.mIsPlayingAudioInterval) {
                                int duration = activity.getAudioDuration();
                                if (duration > 0) {
                                    // Progress is a percentage of the clip, offset by
                                    // mAudioBaseTime; e.g. position 15000 ms, base 10000 ms,
                                    // duration 20000 ms gives 25.
                                    int progress = (int) (100.0 * (currentPosition - activity.mAudioBaseTime) / duration);
                                    activity.mSeekBar.setProgress(progress);
                                }
                                activity.showCurrentTime((float) (currentPosition - activity.mAudioBaseTime) / 1000.0f);
                            }

                            // onAudioTime returning true means the current sentence range is still
                            // playing, so polling continues every 50 ms; false means the range end
                            // was reached and one of the branches below decides what happens next.
                            if (activity.onAudioTime(currentPosition)) {
                                sendMessageDelayed(obtainMessage(201), 50);
                            }
                            else if (activity.mPlayCurrentSentenceOnceOnly) {
                                activity.mPlayCurrentSentenceOnceOnly = false;
                                activity.mMediaPlayer.pause();
                                if (activity.mIsPlayingAudio) {
                                    activity.mIsPlayingAudio = false;
                                    activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                }

                                activity.onFinishWithPlaySentenceOnce();
                            }
                            else {
                                // If the range just ended while the silent interval was playing,
                                // that interval is closed first; the next poll then decides what
                                // follows.
                                if (activity.mIsPlayingAudioInterval) {
                                    activity.stopPlayingAudioInterval();
                                }
                                else if (activity.mPlayIntervalCounter > 0) {
                                    // Interval is set. Pause playing within time specified by mPlayIntervalCounter ...
                                    if (activity.mIsPlayingAudio) {
                                        activity.mIsPlayingAudio = false;
                                        activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                    }
                                    activity.mMediaPlayer.pause();
                                    activity.mIsPlayerIdling = true;
                                    // The delay is in milliseconds, so an interval of 3 seconds
                                    // posts 202 after 3000 ms.
                                    sendMessageDelayed(obtainMessage(202), activity.mPlayIntervalCounter * 1000);
                                    activity.mPlayIntervalCounter = 0;
                                }
                                else {
                                    // Play loop ...
                                    if (activity.mPlayIntervalSeconds > 0) {
                                        activity.mPlayIntervalCounter = activity.mPlayIntervalSeconds;
                                    }

                                    // The count-down runs before the plain repeat check, so a
                                    // finite count wins over endless repeat until it reaches 0.
                                    if (activity.mPlayTimesCounter > 0) {
                                        // Play repeatedly mPlayTimesCounter more times ...
                                        --activity.mPlayTimesCounter;
                                        activity.mMediaPlayer.pause();
                                        activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                        activity.mMediaPlayer.start();
                                        activity.mHandler.sendEmptyMessage(201);
                                    }
                                    else if (activity.mIsRepeatOn && !activity.mIsSleepLearning) {
                                        // Play repeat ...
                                        activity.mMediaPlayer.pause();
                                        activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                        activity.mMediaPlayer.start(); // Play repeat
                                        activity.mHandler.sendEmptyMessage(201);
                                    }
                                    else if (!activity.mShouldAutoMoveToNextSentence && !activity.mIsSleepLearning) {
                                        // Not auto move to the next sentence.
                                        activity.mMediaPlayer.pause();
                                        activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);

                                        if (activity.mIsPlayingAudio) {
                                            activity.mIsPlayingAudio = false;
                                            activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                        }

                                        activity.showCurrentTime((float) (activity.mAudioBeginTime - activity.mAudioBaseTime) / 1000.0f);

                                        activity.refreshSeekBar();
                                    }
                                    else {
                                        // Auto move to the next sentence.
                                        if (1 == activity.mPlayRange && activity.mIsSentenceABMarked) {
                                            // AB range
                                            if (activity.mSentenceOfMarkerB >= activity.mSentenceOfMarkerA) {
                                                SentenceInfo sentenceBegin = activity.getSentenceInfo(activity.mSentenceOfMarkerA);
                                                int msBegin = 0;
                                                if (sentenceBegin != null) {
                                                    msBegin = (int) (1000.0f * sentenceBegin.sentenceBeginTime);
                                                }

                                                // End of the AB range: B's own end time when
                                                // positive, otherwise the start of the sentence
                                                // after B, otherwise 200 ms before the end of the
                                                // clip.
                                                int msEnd;
                                                SentenceInfo sentenceEnd = activity.getSentenceInfo(activity.mSentenceOfMarkerB);
                                                if (sentenceEnd != null) {
                                                    if (sentenceEnd.sentenceEndTime > 0) {
                                                        msEnd = (int) (1000.0f * sentenceEnd.sentenceEndTime);
                                                    }
                                                    else {
                                                        SentenceInfo sentenceNext = activity.getSentenceInfo(activity.mSentenceOfMarkerB + 1);
                                                        if (sentenceNext == null) {
                                                            // The 200 ms margin keeps the end mark before the
                                                            // actual clip end, so the position check below can
                                                            // be reached while playing.
                                                            msEnd = activity.mAudioBaseTime 
                                                                         + activity.getAudioDuration() - 200;
                                                        }
                                                        else {
                                                            msEnd = (int) (1000.0f * sentenceNext.sentenceBeginTime);
                                                        }
                                                    }
                                                }
                                                else {
                                                    msEnd = activity.mAudioBaseTime 
                                                                 + activity.getAudioDuration() - 200;
                                                }

                                                // Only a position outside A..B causes a jump back to
                                                // A; inside the range the normal next-sentence step
                                                // below is used.
                                                if (currentPosition < msBegin || currentPosition >= msEnd) {
                                                    activity.gotoSentence(activity.mSentenceOfMarkerA);
                                                    sentenceBegin = activity.getCrrSentenceInfo();
                                                    activity.mMediaPlayer.seekTo((int) (1000.0f * sentenceBegin.sentenceBeginTime));
                                                    // Here the times are in seconds: the base is divided
                                                    // by 1000 before subtracting, e.g. begin 12.5 s with
                                                    // base 10000 ms shows 2.5 s.
                                                    activity.showCurrentTime(sentenceBegin.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                                    activity.refreshSeekBar();
                                                    sendMessageDelayed(obtainMessage(201), 50);
                                                    return;
                                                }
                                            }
                                        }
                                        else if (2 == activity.mPlayRange) {
                                            // Play marked sentence
                                            boolean shouldStopOnLastMarkedSentence = false;
                                            // A negative index means no bookmark after the current
                                            // sentence; the true argument then asks for a
                                            // wrap-around search.
                                            int nextTagIndex = activity.getNextBookmarkIndex(false);
                                            if (nextTagIndex < 0) {
                                                nextTagIndex = activity.getNextBookmarkIndex(true);
                                                shouldStopOnLastMarkedSentence = !activity.mShouldAutoLooping;
                                            }

                                            if (nextTagIndex >= 0) {
                                                activity.gotoSentence(nextTagIndex);
                                                SentenceInfo sentence = activity.getCrrSentenceInfo();
                                                activity.mMediaPlayer.seekTo((int) (1000.0f * sentence.sentenceBeginTime));
                                                activity.showCurrentTime(sentence.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                                activity.refreshSeekBar();

                                                if (shouldStopOnLastMarkedSentence) {
                                                    activity.mMediaPlayer.pause();
                                                    if (activity.mIsPlayingAudio) {
                                                        activity.mIsPlayingAudio = false;
                                                        activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                                    }
                                                    return;
                                                }
                                                sendMessageDelayed(obtainMessage(201), 50);
                                                return; // Go playing next marked sentence.
                                            }

                                            // With no bookmarks at all the range falls back to
                                            // "play all" (0) and the button icon is reset to
                                            // match; otherwise the player rewinds to the sentence
                                            // start before pausing.
                                            if (activity.mBookmarkSet.isEmpty()) {
                                                activity.mPlayRange = 0;
                                                if (activity.mBtnPlayRange != null)
                                                    activity.mBtnPlayRange.setBackgroundResource(R.drawable.bt_playall);
                                            }
                                            else {
                                                activity.mMediaPlayer.seekTo(activity.mAudioBeginTime);
                                                activity.showCurrentTime((float) (activity.mAudioBeginTime - activity.mAudioBaseTime) / 1000.0f);
                                                activity.refreshSeekBar();
                                            }
                                            activity.mMediaPlayer.pause();
                                            if (activity.mIsPlayingAudio) {
                                                activity.mIsPlayingAudio = false;
                                                activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                            }
                                            return;
                                        }

                                        // Seeking to the next sentence is done only when an end
                                        // time is set; with mAudioEndTime 0 the player keeps
                                        // running into the next sentence.
                                        boolean shouldShowTime = activity.mAudioEndTime > 0;
                                        if (activity.gotoNextSentence()) {
                                            if (shouldShowTime) {
                                                SentenceInfo sentence = activity.getCrrSentenceInfo();
                                                activity.mMediaPlayer.seekTo((int) (1000.0f * sentence.sentenceBeginTime));
                                                activity.showCurrentTime(sentence.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                                activity.refreshSeekBar();
                                            }

                                            sendMessageDelayed(obtainMessage(201), 50);
                                            return;
                                        }
                                        else if (activity.isLastSentence(activity.getCrrSentenceIndex())) {
                                            // Track indices are 1-based: the next track exists
                                            // while mTrackIndex + 1 <= mTrackCount; at the last
                                            // track, auto-loop with more than one track also calls
                                            // onPressNextArticleButton to return to the first.
                                            if (activity.mShouldAutoMoveToNextArticle) {
                                                if (activity.mTrackIndex + 1 <= activity.mTrackCount) {
                                                    // Go to next track ...
                                                    activity.onPressNextArticleButton();
                                                    return;
                                                }
                                                else if (activity.mShouldAutoLooping && activity.mTrackIndex > 1) {
                                                    // Loop back to first track ...
                                                    activity.onPressNextArticleButton();
                                                    return;
                                                }
                                            }

                                            // At the end of the last article the position goes
                                            // back to sentence 0; playback carries on only when
                                            // auto-looping, otherwise it falls through to the
                                            // pause below.
                                            activity.gotoSentence(0);
                                            SentenceInfo sentence = activity.getCrrSentenceInfo();
                                            activity.mMediaPlayer.seekTo((int) (1000.0f * sentence.sentenceBeginTime));
                                            activity.showCurrentTime(sentence.sentenceBeginTime - activity.mAudioBaseTime / 1000.0f);
                                            activity.refreshSeekBar();

                                            if (activity.mShouldAutoLooping) {
                                                sendMessageDelayed(obtainMessage(201), 50);
                                                return;
                                            }
                                        }

                                        activity.mMediaPlayer.pause();
                                        if (activity.mIsPlayingAudio) {
                                            activity.mIsPlayingAudio = false;
                                            activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_play);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // Resumes after an interval pause, but only when nothing has restarted
                    // playback meanwhile, so a user's own play is not doubled.
                    case 202: // Recover from idle ...
                        if (!activity.mIsPlayingAudio) {
                            activity.mIsPlayingAudio = true;
                            activity.mBtnPlayStop.setBackgroundResource(R.drawable.bt_pause);
                            if (activity.mMediaPlayer != null)
                                activity.mMediaPlayer.start();
                            sendMessageDelayed(obtainMessage(201), 50L);
                        }
                        break;
                }
            }
        }
    };

}
