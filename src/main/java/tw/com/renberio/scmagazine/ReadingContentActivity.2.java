package tw.com.renberio.scmagazine;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Locale;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity implements SyEditText.ClickTextSegment, ReadingBookmarkDialog.ReadingBookmarkDelegate, ReadingWordBankDialog.ReadingWordBankDelegate, ReadingSearchDialog.ReadingSearchDelegate, ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener, ReadingSleepSettingDialog.ReadingSleepSettingDelegate, ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate, ReadingNoteDialog.ReadingNoteDelegate {

    private static final float[] _speedFactor = { 0.66f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f };
    private static int[] _fontSize = { 180, 200, 220, 240, 260, 280, 300, 320 };

    private int mTrackIndex = 1;
    private int mTrackCount;
    private int[] mArrayOfDayNumber = null;
    private int mSwitchToTrialPdfCount = 0;
    private String mBookRetailID;       // 原始書籍ID
    private String mBookContentID;      // 內容用書本ID, 試閱版加上 _50
    private String mSkuID;
    private boolean mBookIsTrial = false;
    private boolean mIsExplainingPurchased = false;
    private boolean mIsLaunchedAsPdfMode = false;
    private boolean mIsOtherContentFileSupported = false;
    private String mTeachingXmlName;

    private ArrayList<SentenceInfo> mArrayOfSentenceInfos = new ArrayList<SentenceInfo>();
    private ArrayList<TeachingTrackItem> mArrayOfTeachingTracks;
    private int mCrrTagIndex = 0;
    private int mPlaySpeedIndex = 3;
    private int mCrrFontIndex = 2;

    private int mSentenceOfMarkerA;
    private int mSentenceOfMarkerB;

    private boolean mIsPadDevice = false;
    private boolean mShowOrg = true;
    private boolean mShowTrl = true;
    private boolean mIsFullText = false;
    private boolean mIsAlreadySetFullText = false;
    private boolean mIsUserSeek;
    private boolean mIsContentAvailable;
    private boolean mScreenAlwaysOn;
    private boolean mIsSentenceABMarked = false;

    private SyEditText metOrg;
    private SyEditText metTrl;

    private RelativeLayout mLayoutPdfContent;

    private ImageButton mBtnPreviousArticle;
    private ImageButton mBtnNextArticle;
    private ImageButton mBtnMarkAB;
    private ViewGroup mLayoutBottomPanel;
    private ViewGroup mLayoutUpperHalfPanel;
    private ViewGroup mLayoutLowerHalfPanel;
    private LinearLayout mLayoutTopBar;

    private TextView mTextOfAudioTime;
    private SeekBar mSeekBar;
    private TeachingRecentDAO mTeachingRecentDAO = null;
    private MediaPlayer mMediaPlayer = null;
    private int mAudioBaseTime = 0;

    private enum AB_TYPE {
        AB_TYPE_NONE,
        AB_TYPE_A,
        AB_TYPE_B,
    }
    private AB_TYPE mABType = AB_TYPE.AB_TYPE_NONE;
    private int mPlayRange = 0;
    // NOTE: mPlayRange 的意義:
    //  當 mPlayRange = 0, play all;
    //  當 mPlayRange = 1, play A-B range;
    //  當 mPlayRange = 2, play marked sentences
    //    (i.e. mBookmarkSet[i] == true) sequentially

    private ReadingBookmarkDAO mBookmarkDAO = null;
    private BitSet mBookmarkSet = new BitSet();

    private ReadingNoteDAO mNoteDAO = null;
    private String mInitialNoteText = null;

    private ImageButton mBtnPlayRange;
    private int mTeachingSpeedIndex = 3;

    private BillingClient mBillingClient = null;
    private boolean mIsGooglePlayAvailable = false;

    Calendar mCalendarEntryTime;
    ActivityResultLauncher<Intent> mContentsListActivityResultLauncher;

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

}
