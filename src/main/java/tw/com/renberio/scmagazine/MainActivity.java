/*
 * Runs the main bookshelf screen of a reader for monthly issues. It builds a year bar and a grid
 * of book cells, and fills the grid from a per-year book list that is kept in a local database or
 * fetched from a server. From each cell the user can download, open, delete, trial or buy a book.
 * Ownership reaches PurchasedDAO from several places: Play Billing purchases and subscriptions, a
 * server check of subscription tokens, e-shop orders fetched after member login, and PCode
 * registration; the shelf is then repainted from those records. mArrayOfBooks is the shared model,
 * and its index maps to a row and column of mArrayOfBookLayouts, so rows must exist for an index
 * before its cell is drawn. Startup runs in a fixed order: onCreate sets up views, databases and
 * billing; a delayed runnable builds the rows once the scroll view has a height; an optional help
 * screen runs; the one-time restores follow; and the year's book list loads last.
 */
package tw.com.renberio.scmagazine;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;

/**
 * Acts as the delegate of four dialogs. SubscribeDialog reports a subscribe press, LoginDialog a
 * successful e-shop login, ProductSurveyDialog the member check, and InputPCodeDialog the PCode
 * registration result. Each callback is implemented near the end of the class and feeds the same
 * purchase database and bookshelf cells that the billing paths use.
 */
public class MainActivity extends AppCompatActivity
    implements SubscribeDialog.SubscribeDialogDelegate, LoginDialog.OnLoginListener,
        ProductSurveyDialog.OnCheckMemberListener, InputPCodeDialog.RegisterPCodeListener
{
    /**
     * Names the private SharedPreferences file that holds every flag and member value declared
     * below. Each read and write in this class opens the preferences under this name, so renaming
     * it would make existing installs start again with default flags and no saved login.
     */
    private static final String TAG = "MainActivity";

    /**
     * Request code for the first-run help screen. onActivityResult resumes startup for this code
     * whatever result the help screen returns, so leaving the guide by Back still reaches
     * onPostInitialization.
     */
    private static final int REQUESTCODE_HELP_GUIDE = 1001;

    // 應用程式版本碼的儲存
    private static final String APP_VERSION_CODE = "AppVersionCode";

    // 是否已清除先前留下的 .zip 檔案的儲存
    private static final String PREV_ZIPS_REMOVED = "PrevZipsRemoved";

    // 判斷內建書籍是否已搬移到外部儲存空間的儲存
    private static final String BUILDIN_MOVED = "BuildInMoved";

    // 是否已還原過內購項目的儲存
    private static final String PURCHASED_ITEMS_RESTORED = "PurchasedItemsRestored";

    // 是否已還原過訂閱項目的儲存
    private static final String SUBSCRIPTION_ITEMS_RESTORED = "SubscriptionItemsRestored";

    // 不再顯示評分提醒的儲存
    private static final String NO_RATING_DIALOG = "NoRatingDialog";

    // 是否要顯示「說明」的儲存
    private static final String SHOW_HELP_GUIDE = "ShowHelpGuide";

    // 儲存是否顯示過一次書籍圖示的提示
    private static final String BOOKSHELF_TIP_SHOWN_ONCE = "BookshelfTipShownOnce";

    // 儲存是否顯示過一次「支援PDF」的提示
    private static final String SUPPORTING_PDF_TIP_SHOWN_ONCE = "SupportingPdfShownOnce";

    // 登入網購會員是否成功的註記
    private static final String IS_LOGGED_IN_KEY = "IsLoggedIn";

    // 網購會員帳號的註記
    private static final String MEMBER_ACCOUNT = "MemberAccount";

    // 網購會員暱稱的註記
    private static final String MEMBER_NICKNAME = "MemberNickname";

    /**
     * ARGB text colours for the three states of the trial button in showTrialDialog: a trial that
     * can be downloaded, a downloaded trial that can be opened, and a book that offers no trial.
     */
    private static final int DOWNLOAD_TRIAL_TEXT_COLOR      = 0xFF000000;
    private static final int OPEN_TRIAL_TEXT_COLOR          = 0xFFD9278C;
    private static final int OFFER_NO_TRIAL_TEXT_COLOR      = 0xFF9E9E9E;

    /**
     * Product ID suffixes. An in-app ID ending in "_1" is recorded for the book ID before the
     * suffix with the explaining flag set. An ID ending in "_2" is recorded the same way by the
     * restore paths, but handlePurchase only schedules an indicator refresh for it. Any other
     * in-app ID is taken as the book ID itself, without the explaining flag.
     */
    public static final String IN_APP_READING_EXPLAINING_POSTFIX    = "_1";
    public static final String IN_APP_EXPLAINING_POSTFIX            = "_2";

    // 「毫米學習期刊」最古老的年份
    private static final int MAG_BEGINNING_YEAR = 2014;

    /**
     * Fallback selected year, used only when the device clock reports a year earlier than
     * MAG_BEGINNING_YEAR. It keeps the year bar loop from running with a start year after its end
     * year.
     */
    private static final int MAG_VERSION50_YEAR = 2021;

    /**
     * Cap on shelf rows. createInitialBookshelfRows stops at this count, and enlargeBookshelfRows
     * adds nothing when asked for more. With 4 columns the shelf therefore has at most 28 cells.
     */
    private static final int MAXIMAL_ROWS = 7;

    /**
     * Indexed by the book's month minus one when cell titles are built. reloadBookshelfCells
     * range-checks the index, so a month outside 1 to 12 leaves the title blank from the earlier
     * clear.
     */
    private static final String[] MONTH_NAMES = {
        "Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."
    };

    // 必須對應選單項目的順序
    private static final int[] mMenuIconResIDs = new int[] {
            R.drawable.ico_subscribe,
            R.drawable.ico_restore,
            R.drawable.ico_recommend,
            R.drawable.ico_rating,
            R.drawable.ico_about,
            R.drawable.ico_remind,
            R.drawable.ico_help,
            R.drawable.ico_questionnaire,
            R.drawable.ico_save,
    };

    /**
     * Drawer labels loaded from a string array in onCreate. MenuListAdapter reads this field
     * directly, and the positions of its entries are the ones the drawer click handler switches
     * on.
     */
    private String[] mArrayOfMenuItemNames;

    /**
     * True when the screen is at least 600 dp wide. In this class it is only passed on to
     * UnpublishedListDialog.
     */
    private boolean mIsPadDevice;
    /**
     * Books per shelf row, set to 2, 3 or 4 from the screen width. Every index-to-cell conversion
     * divides by this value and takes the remainder, and cell lookups only know the ids cell0 to
     * cell3, so it must never exceed 4.
     */
    private int mNumberOfColumns;
    /**
     * Identifier sent to the servers and passed to other activities. Subscription verification,
     * subscription restore and the subscribe button all stop early when it is null or empty.
     */
    private String mDeviceID;
    /**
     * E-shop member state. It is loaded from preferences in onCreate, and the three fields are
     * written back together by onLoginSuccessfully and doLogout.
     */
    private String mLoginAccount;
    private String mNickname;
    private boolean mIsEshopLoggedIn = false;

    /**
     * The slide-in menu panel. Its hidden position is a translation of minus the screen width, so
     * it sits just off the left edge.
     */
    private LinearLayout mLayoutDrawer;
    /**
     * Set true when the open animation starts and false when the close animation ends.
     */
    private boolean mIsDrawerIn = false;

    /**
     * The toolbar button that toggles delete mode. Its image is swapped by
     * toggleBookshelfDeleteMode.
     */
    private ImageButton mBtnBookshelfDelete;
    /**
     * While true, each cell shows a delete button for books that have local content, and tapping a
     * cover or a download button only shows a hint.
     */
    private boolean mIsInDeleteMode = false;

    private TextView mTextViewMemberName;
    private ImageButton mBtnEshopMember;

    /**
     * Storage choice held while the storage dialog is open. 0 is the first list entry (device
     * storage) and 1 the SD card entry. showStoragePathChangedMsg reads it afterwards to name the
     * new location.
     */
    private int mSelectedStorageIndex = 0;
    private ScrollView mScrollViewBookshelf;
    /**
     * Parent that row layouts are appended to. It is assigned only by createInitialBookshelfRows,
     * so enlargeBookshelfRows does nothing until that method has found the holder.
     */
    private LinearLayout mLayoutBookshelfHolder;
    /**
     * Database helpers, each opened in onCreate on its own file and closed in onDestroy.
     */
    private MagListDAO mMagListDAO = null;
    private PurchasedDAO mPurchasedDAO = null;
    private WordBankDAO mWordBankDAO = null;
    private RenberioWordDatabaseHelper mWordDbHelper = null;
    private MagAccessDAO mMagAccessDAO = null;
    private MagFuncUsageDAO mMagFuncUsageDAO = null;

    /**
     * Horizontal scroller around the year cells. The delayed startup runnable scrolls it fully
     * right so the newest year is in view.
     */
    private HorizontalScrollView mScrollViewYear;
    /**
     * First year shown in the year bar. It starts at MAG_BEGINNING_YEAR and is moved forward when
     * that would show more than 20 years.
     */
    private int mMagBeginningYear;
    /**
     * Year whose book list fills the shelf. Only a tap on another year cell changes it after
     * startup, and it forms the list key: store_id followed by the four-digit year.
     */
    private int mSelectedYear;
    private LinearLayout mLayoutYearCells;
    /**
     * The cell currently drawn as selected, kept so that the next year tap can restore its normal
     * button image and text colour.
     */
    private RelativeLayout mLayoutSelectedYearCell = null;

    /**
     * Shelf model in display order. parseMagListResult rebuilds it and sorts it by descending book
     * ID. Position i is drawn in row i / mNumberOfColumns and column i % mNumberOfColumns.
     */
    private ArrayList<BookItem> mArrayOfBooks = new ArrayList<>();
    /**
     * Newest book ID reported by the list. Purchased items whose IDs sort after it, ignoring case,
     * count as not yet published.
     */
    private String mLatestBookID = null;

    /**
     * Holder layout of each shelf row, in row order. After the first build it only grows, so it
     * can hold more rows than the current year's list needs; leftover rows are simply cleared.
     */
    private ArrayList<LinearLayout> mArrayOfBookLayouts = new ArrayList<>();

    /**
     * Built in onCreate with purchaseUpdateListener and released in onDestroy. Every purchase
     * query and billing flow goes through it.
     */
    private BillingClient mBillingClient = null;
    /**
     * Set from the billing setup callback. The one-time restores at startup and both menu restores
     * are skipped while it is false.
     */
    private boolean mIsGooglePlayAvailable = false;

    /**
     * Set by handlePurchase for "_2" products. onResume consumes it to repaint the labels of books
     * that have just gained the explaining course.
     */
    private boolean mUpdateBookIndicators = false;

    /**
     * Content downloads in flight, found by book ID ignoring case. Starting a download for an ID
     * that already has an entry cancels that entry instead, so one ID never gets two tasks through
     * downloadContentFile.
     */
    private ArrayList<DownloadContentFileAsyncTask> mDownloadContentTasks = new ArrayList<>();

    // 接收購買結果的 PurchasesUpdatedListener
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {

        // Result codes other than OK, such as a user cancel, are ignored silently. A null purchase
        // list is ignored too, and each purchase in an OK batch goes through handlePurchase.
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase: purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };

    /**
     * Registered in onCreate, because activity result launchers have to be registered before the
     * activity starts. It receives the PCode book list returned by the About screen.
     */
    ActivityResultLauncher<Intent> mAboutActivityResultLauncher;

    /**
     * Sets up the window, the column count, one-time file tasks, the drawer and toolbar buttons,
     * the databases, the billing connection and the year bar. Building the shelf rows and
     * everything after it is deferred to a posted runnable, because the shelf height is not known
     * yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 讓 ContentView 的高度根據狀態列和導覽列的狀態變化
        Window window = getWindow();
        // Lets content draw under the status and navigation bars. The insets listener below then
        // pads the root layout so nothing is hidden beneath them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // 把狀態列背景先塗成黑色
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The status bar colour is only set on API level 34 and below.
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_main);

        // 讓 ContentView 的高度根據狀態列和導覽列的狀態變化
        RelativeLayout rootRelativeLayout = findViewById(R.id.root_layout);
        if (rootRelativeLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootRelativeLayout,
                    new OnApplyWindowInsetsListener() {
                        @Override
                        public @NonNull
                        WindowInsetsCompat onApplyWindowInsets(@NonNull View view,
                                                               @NonNull WindowInsetsCompat insets) {
                            // Top padding takes the status bar height and bottom padding the
                            // navigation bar height, recomputed whenever insets change. Returning
                            // the insets unconsumed still passes them on to child views.
                            view.setPadding(0,
                                    insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                                    0,
                                    insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                            return insets;
                        }
                    });
        }

        // Columns come from the width in dp: 411 dp gives 2 columns, 600 gives 3 and 800 gives 4.
        // Each bound is exclusive on its upper side, as the inline notes say.
        int nScreenWidthDp = getResources().getConfiguration().screenWidthDp;
        if (nScreenWidthDp < 600) // 不含 600
            mNumberOfColumns = 2;
        else if (nScreenWidthDp < 720) // 含 600, 不含 720
            mNumberOfColumns = 3;
        else // 含 720
            mNumberOfColumns = 4;
        // Uses the same 600 dp bound as the column choice, so every device with 3 or more columns
        // counts as a pad.
        mIsPadDevice = (nScreenWidthDp >= 600) ? true : false;

        // API 28 and below use the Wi-Fi MAC address, later versions ANDROID_ID. Either may come
        // back empty, which is why every user of mDeviceID checks its length.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // API 28 以前使用 Wi-Fi MAC 位址作為裝置代碼
            mDeviceID = GlobalHelper.getWifiMacAddress();
        }
        else {
            // 之後改用 ANDROID_ID
            mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // All one-time flags and member values below live in this private preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // 清除 external storage 上的 .zip 檔案
        boolean bIsDeleted = sharedPreferences.getBoolean(PREV_ZIPS_REMOVED, false);
        // Runs once per install. The flag is written after the first sweep, so later launches skip
        // scanning external storage for zip files.
        if (!bIsDeleted) {
            removePreviousZipFiles(FileUtility.getExternalStoragePath(this));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(PREV_ZIPS_REMOVED, true);
            editor.apply();
        }

        // Only the built-in book's cover image is copied at first launch. The built-in book's zip
        // is copied later, on demand, by copyBuildInContentToStorage.
        mArrayOfAssetsFiles = new String[] { getString(R.string.buildin_book_icon) };
        // 將內建文件複製到外部儲存空間
        bIsDeleted = sharedPreferences.getBoolean(BUILDIN_MOVED, false);
        // Also runs once per install. Because the flag is set whatever the copy produced, a failed
        // copy is not retried on later launches.
        if (!bIsDeleted) {
            copyAssetFilesToStorage(FileUtility.getExternalStoragePath(this), mArrayOfAssetsFiles);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(BUILDIN_MOVED, true);
            editor.apply();
        }

        // APP_VERSION_CODE 改變
        int nLastVersionCode = sharedPreferences.getInt(APP_VERSION_CODE, 0);
        int nAppVersionCode = GlobalHelper.getAppVersionCode(this);
        // Stores the current version code whenever it differs from the stored one. This includes
        // the first launch, where the stored value defaults to 0.
        if ((nLastVersionCode == 0) || (nLastVersionCode != nAppVersionCode)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(APP_VERSION_CODE, nAppVersionCode);
            editor.apply();
        }

        // Restores the member session saved by onLoginSuccessfully. When the saved flag is true, a
        // tap on the member button leads to logout instead of the login dialog.
        mLoginAccount = sharedPreferences.getString(MEMBER_ACCOUNT, null);
        mNickname = sharedPreferences.getString(MEMBER_NICKNAME, null);
        mIsEshopLoggedIn = sharedPreferences.getBoolean(IS_LOGGED_IN_KEY, false);

        // Full display width in pixels. It is used as the off-screen distance for the drawer, and
        // the click listeners capture it.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int nScreenWidth = point.x;

        // The logo opens About on a tap and forces a list refetch on a long press.
        mLayoutDrawer = (LinearLayout) findViewById(R.id.layout_drawer_menu);
        ImageButton btnLogo = (ImageButton) findViewById(R.id.btn_logo);
        if (btnLogo != null) {
            btnLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAppAbout();
                }
            });
            btnLogo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // 長按時從伺服器重新取得目前年份的書籍清單
                    if (GlobalHelper.isNetworkAvailable(MainActivity.this)) {
                        // The list key is store_id followed by the year padded to four digits, the
                        // same format obtainMagListAndRefreshBookshelf uses for the database key.
                        // A long press therefore skips the same-day cache and always asks the
                        // server, and does nothing offline.
                        String szMagYear = String.format(Locale.getDefault(), "%s%04d",
                                getString(R.string.store_id), mSelectedYear);

                        getMagListFromServer(szMagYear);
                    }

                    return true;
                }
            });
        }

        ImageButton btnHamburger = (ImageButton) findViewById(R.id.btn_menu);
        if (btnHamburger != null) {
            if (mLayoutDrawer != null) {
                // Starts the drawer one screen width to the left and GONE, so it neither shows nor
                // takes touches until the menu button is pressed.
                mLayoutDrawer.setTranslationX(-nScreenWidth);
                mLayoutDrawer.setVisibility(View.GONE);
            }

            btnHamburger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLayoutDrawer == null)
                        return;

                    // 確保向右滑入之前，位置一定在螢幕寬度的左側外
                    mLayoutDrawer.setTranslationX(-nScreenWidth);
                    mLayoutDrawer.setVisibility(View.VISIBLE);
                    // Animates translationX to 0 to slide the panel in. closeDrawer reverses the
                    // slide but leaves the panel VISIBLE, just off-screen.
                    mLayoutDrawer.animate().translationX(0.0f);
                    mIsDrawerIn = true;
                }

            });
        }

        ImageButton btnHideMenuDrawer = (ImageButton) findViewById(R.id.btn_hide_menu_drawer);
        if (btnHideMenuDrawer != null) {
            btnHideMenuDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLayoutDrawer == null)
                        return;

                    // Both the hide and close buttons only call closeDrawer, which does nothing
                    // when the panel is not visible.
                    closeDrawer();
                }
            });
        }

        ImageButton btnCloseDrawer = (ImageButton) findViewById(R.id.btn_close_drawer);
        if (btnCloseDrawer != null) {
            btnCloseDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLayoutDrawer == null)
                        return;

                    closeDrawer();
                }
            });
        }

        // Opens the saved words and bookmarks screen. It needs no state from this activity.
        ImageButton btnWordsBookmarks = (ImageButton) findViewById(R.id.btn_words_bookmarks);
        if (btnWordsBookmarks != null) {
            btnWordsBookmarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, WordsAndBookmarksActivity.class);
                    startActivity(intent);
                }
            });
        }

        // Delete mode is a toggle. The same button enters and leaves it, and each change redraws
        // every cell.
        mBtnBookshelfDelete = (ImageButton) findViewById(R.id.btn_delete);
        if (mBtnBookshelfDelete != null) {
            mBtnBookshelfDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every running content download is cancelled before the mode flips, so the
                    // redraw starts with no cell showing progress.
                    cancelAllDownloadingTasks();
                    toggleBookshelfDeleteMode();
                }
            });
        }

        // Subscribing first cancels downloads, then queries the subscription product and opens the
        // subscribe panel.
        ImageButton btnSubscribe = (ImageButton) findViewById(R.id.btn_subscribe);
        if (btnSubscribe != null) {
            btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelAllDownloadingTasks();
                    queryThenLaunchSubscribePanel();
                }
            });
        }

        mBtnEshopMember = (ImageButton) findViewById(R.id.btn_member);
        if (mBtnEshopMember != null) {
            // The name label sits next to the member button. It shows the nickname in a highlight
            // colour when logged in, or the sign-in text in black.
            mTextViewMemberName = (TextView) findViewById(R.id.textview_member_name);

            if (mIsEshopLoggedIn) {
                mBtnEshopMember.setBackgroundResource(R.drawable.memberout);
                if (mTextViewMemberName != null) {
                    String szDisplayName = mNickname;
                    if (szDisplayName == null)
                        szDisplayName = "";
                    mTextViewMemberName.setText(szDisplayName);
                    mTextViewMemberName.setTextColor(ContextCompat.getColor(this, R.color.logged_in_member_name));
                }
            }
            else {
                mBtnEshopMember.setBackgroundResource(R.drawable.memberin);
                if (mTextViewMemberName != null) {
                    mTextViewMemberName.setText(R.string.sign_in);
                    mTextViewMemberName.setTextColor(0xFF000000);
                }
            }

            mBtnEshopMember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged in leads to a logout confirmation, logged out to the login dialog.
                    // The drawer is closed in both cases, even when it was not open.
                    if (mIsEshopLoggedIn) {
                        confirmToLogout();
                    }
                    else {
                        // The dialog receives the device ID, and onLoginSuccessfully is the
                        // callback that receives the account, nickname and order token.
                        LoginDialog loginDialog = LoginDialog.newInstance(mDeviceID);
                        loginDialog.setListener(MainActivity.this);
                        // LoginDialog.onLoginSuccessfully() will be called after
                        // the user logs in to our ESHOP.
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        loginDialog.show(fragmentManager, "Login Dialog");
                    }

                    closeDrawer();
                }
            });
        }

        // Labels come from resources, and the adapter pairs them by position with mMenuIconResIDs.
        mArrayOfMenuItemNames = getResources().getStringArray(R.array.drawer_menu_items);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            MenuListAdapter menuListAdapter = new MenuListAdapter(this);
            listView.setAdapter(menuListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions must match the order of the drawer_menu_items array and of
                    // mMenuIconResIDs. Adding or moving a menu entry means changing all three
                    // together.
                    if (0 == position) {
                        // 顯示「未出刊清單」
                        showUnpublishedList();
                    }
                    else if (1 == position) {
                        // 還原所有已購項目
                        restoreAllOwnedItems();
                    }
                    else if (2 == position) {
                        // 分享推薦
                        shareIt();
                    }
                    else if (3 == position) {
                        // 給分好評：從 menu 進入
                        showRatingDialog(true);
                    }
                    else if (4 == position) {
                        // 關於我們
                        showAppAbout();
                    }
                    else if (5 == position) {
                        // 閱讀提醒
                        AlarmSettingDialogFragment alarm = new AlarmSettingDialogFragment();
                        // Position 5 shows the reminder settings through the framework fragment
                        // manager, not the support one used by the other dialogs.
                        alarm.show(getFragmentManager(), "alarm setting");
                    } else if (6 == position) {
                        // 說明
                        showHelpGuide();
                    } else if (7 == position) {
                        // 產品調查
                        showProdctSurveyDialog();
                    } else if (8 == position) {
                        // 儲存位置
                        boolean bIsSecondaryStorageAvailable = StorageHelper.isSecondaryStorageAvailable(MainActivity.this);
                        // The current availability of a secondary storage decides which dialog
                        // flow confirmStorageChangeDialog shows.
                        confirmStorageChangeDialog(bIsSecondaryStorageAvailable);
                    }

                    // The drawer closes after any menu item, including positions that have no
                    // branch above.
                    closeDrawer();
                }
            });
        }

        // Each DAO uses its own database file name and is opened straight away, so the purchase
        // and list lookups made later in startup find them ready.
        mPurchasedDAO = new PurchasedDAO(this, "purchased.sqlite");
        mPurchasedDAO.open();

        mMagListDAO = new MagListDAO(this, "maglist.sqlite");
        mMagListDAO.open();

        mWordBankDAO = new WordBankDAO(this, "wordbank.sqlite");
        mWordBankDAO.open();

        mMagAccessDAO = new MagAccessDAO(this, "magaccess.sqlite");
        mMagAccessDAO.open();

        mMagFuncUsageDAO = new MagFuncUsageDAO(this, "magusage.sqlite");
        mMagFuncUsageDAO.open();

        // 開啟預先帶好單字的系統內建字庫
        mWordDbHelper = new RenberioWordDatabaseHelper(this);
        // Failure to create or open the bundled word database is only logged. The activity carries
        // on, and the helper is still closed in onDestroy.
        try {
            mWordDbHelper.createDataBase();
            mWordDbHelper.openDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Purchase results from any billing flow started later arrive through
        // purchaseUpdateListener.
        mBillingClient = BillingClient.newBuilder(this).setListener(purchaseUpdateListener)
                .enablePendingPurchases().build();

        mIsGooglePlayAvailable = false;
        // The connection is asynchronous. mIsGooglePlayAvailable stays false until
        // onBillingSetupFinished reports OK, so the startup restore only runs if setup finishes
        // before onPostInitialization checks the flag.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup shows a message saying a Google account is needed to purchase,
                // and leaves the availability flag false.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String szErrMsg = getString(R.string.msg_no_google_account_to_purchase);
                    GlobalHelper.showMessageString(MainActivity.this, szErrMsg);
                }
                else {
                    mIsGooglePlayAvailable = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection makes every later restore and startup restore skip billing
                // until the flag is set true again.
                mIsGooglePlayAvailable = false;
            }
        });

        Calendar calendar = Calendar.getInstance();
        // From day 20 of December onward the bar selects the next year, so the new year's issues
        // are shown early. On day 19 of December the current year stays selected.
        mSelectedYear = calendar.get(Calendar.YEAR);
        int nMonth0Based = calendar.get(Calendar.MONTH);
        int nDay = calendar.get(Calendar.DAY_OF_MONTH);
        // 12 月 20 日以後，預設選取下一年
        if ((Calendar.DECEMBER == nMonth0Based) && (nDay >= 20))
            mSelectedYear = mSelectedYear + 1;

        // A clock set before MAG_BEGINNING_YEAR falls back to MAG_VERSION50_YEAR, which keeps the
        // year loop below from running backwards.
        mMagBeginningYear = MAG_BEGINNING_YEAR;
        if (mSelectedYear < mMagBeginningYear) {
            mSelectedYear = MAG_VERSION50_YEAR;
        }

        mScrollViewYear = (HorizontalScrollView) findViewById(R.id.layout_year_bar);
        mLayoutYearCells = (LinearLayout) findViewById(R.id.ll_year_buttons_holder);

        if (mLayoutYearCells != null) {
            // 最多顯示 20 年
            if ((mSelectedYear - mMagBeginningYear) > 20) {
                // Keeps the bar to 20 cells. If the selected year is 26 years after the start, the
                // start moves to the selected year minus 19, giving exactly 20 cells ending at the
                // selected year.
                mMagBeginningYear = (mSelectedYear - 19);
            }

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            RelativeLayout layoutYearCell;

            // One cell per year, oldest on the left and the selected year last. Later taps only
            // restyle these cells; no cells are added or removed after onCreate.
            for (int nYear = mMagBeginningYear; nYear <= mSelectedYear; nYear++) {
                layoutYearCell = (RelativeLayout) layoutInflater.inflate(R.layout.layout_year_bar_cell,
                        mLayoutYearCells, false);
                // A failed inflate skips that year, leaving a gap in the bar rather than stopping
                // the loop.
                if (layoutYearCell == null)
                    continue;
                mLayoutYearCells.addView(layoutYearCell);

                // The selected year is always the last cell built, so this reference ends up set
                // whenever that cell inflates.
                if (nYear == mSelectedYear) {
                    mLayoutSelectedYearCell = layoutYearCell;
                }

                TextView textView = (TextView) layoutYearCell.findViewById(R.id.tv_year);
                if (textView != null) {
                    if (nYear == mSelectedYear) {
                        textView.setTextColor(ContextCompat.getColor(this, R.color.year_text_selected));
                    } else {
                        textView.setTextColor(ContextCompat.getColor(this, R.color.year_text_normal));
                    }

                    textView.setText(String.format(Locale.getDefault(), "%d", nYear));
                }

                // 連動的那個變數一定要是 final
                final ImageButton btnCurrentYear = (ImageButton) layoutYearCell.findViewById(R.id.btn_year);
                if (btnCurrentYear != null) {
                    // The year is kept in the button tag, so the shared click logic reads it back
                    // instead of capturing the loop variable.
                    btnCurrentYear.setTag(nYear);

                    if (nYear == mSelectedYear) {
                        btnCurrentYear.setBackgroundResource(R.drawable.h_bt_yearb);
                    } else {
                        btnCurrentYear.setBackgroundResource(R.drawable.h_bt_yeara);
                    }

                    btnCurrentYear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageButton button = (ImageButton) v;
                            if (button == null)
                                return;
                            // Tapping the year already selected returns here, so no download is
                            // cancelled and the list is not reloaded.
                            int nButtonYear = (int) button.getTag();
                            if (nButtonYear == mSelectedYear)
                                return;

                            // Downloads are cancelled before the year changes because the cells
                            // that show their progress are about to be refilled with another
                            // year's books.
                            cancelAllDownloadingTasks();
                            mSelectedYear = nButtonYear;

                            if (mLayoutSelectedYearCell != null) {
                                ImageButton btnOldYear = (ImageButton) mLayoutSelectedYearCell.findViewById(R.id.btn_year);
                                if (btnOldYear != null) {
                                    btnOldYear.setBackgroundResource(R.drawable.h_bt_yeara);
                                }

                                TextView tvOldYear = (TextView) mLayoutSelectedYearCell.findViewById(R.id.tv_year);
                                if (tvOldYear != null) {
                                    tvOldYear.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.year_text_normal));
                                }
                            }

                            button.setBackgroundResource(R.drawable.h_bt_yearb);
                            // The button's parent is the year cell, which becomes the new
                            // selection so the next tap can restyle it.
                            mLayoutSelectedYearCell = (RelativeLayout) button.getParent();
                            if (mLayoutSelectedYearCell != null) {
                                TextView tvCurrentYear = (TextView) mLayoutSelectedYearCell.findViewById(R.id.tv_year);
                                if (tvCurrentYear != null) {
                                    tvCurrentYear.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.year_text_selected));
                                }
                            }

                            // Loads the new year from the cache or the server; a missing list
                            // offline clears the shelf.
                            obtainMagListAndRefreshBookshelf(mSelectedYear);
                        }
                    });
                }
            }
        }

        // onCreate() 時尚未知道 getHeight() 的高度，因此延後建立書櫃
        mScrollViewBookshelf = (ScrollView) findViewById(R.id.scrollview_bookshelf);
        if (mScrollViewBookshelf != null) {
            // Waits 100 ms so the scroll view has been laid out. If the height is still 0,
            // createInitialBookshelfRows builds no rows, and later loads then get rows only
            // through enlargeBookshelfRows.
            mScrollViewBookshelf.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int nHeight = mScrollViewBookshelf.getHeight();

                    // Builds just enough rows to fill the visible height before any book is
                    // placed.
                    createInitialBookshelfRows(nHeight);

                    // 判定是否首次開啟應用程式，因此 onPostInitialBookshelfRowsCreated() 必須在此呼叫
                    onPostInitialBookshelfRowsCreated();

                    if (mScrollViewYear != null) {
                        // Scrolls the year bar to its right end, where the selected (newest) year
                        // sits.
                        mScrollViewYear.fullScroll(View.FOCUS_RIGHT);
                    }
                }
            }, 100);
        }

        // Handles the result of the About screen, which may carry a PCode registration.
        mAboutActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only a RESULT_OK with a non-empty PCodeBookList extra is handled; every
                        // other result is ignored.
                        if (RESULT_OK == result.getResultCode()) {
                            Intent intentData = result.getData();
                            if (intentData != null) {
                                String szKeyCode = intentData.getStringExtra("PCodeBookList");
                                if ((szKeyCode != null) && (szKeyCode.length() > 0)) {
                                    if (mPurchasedDAO != null) {
                                        // The extra is a comma-separated list of book IDs, so
                                        // "A,B" gives A and B. Empty fields are skipped, and each
                                        // ID is recorded with the explaining flag and source value
                                        // 4.
                                        String[] arrayBookIDs = szKeyCode.split(",");
                                        for (String szBookID: arrayBookIDs) {
                                            if ((szBookID != null) && (szBookID.length() > 0)) {
                                                // The trial folder removal and cell update run only
                                                // when addPurchasedItem returns true for that ID.
                                                if (mPurchasedDAO.addPurchasedItem(szBookID, true, 4)) {
                                                    removeTrialContent(szBookID);
                                                    setBookshelfItemPurchased(szBookID, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        // Starts the ads SDK. The completion callback only writes a log line under the package
        // name.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                String szPackageName = getPackageName();
                Log.w(szPackageName, "AdMob is initialized.");
            }
        });

    }

    /**
     * Cancels downloads and ends the billing connection before closing the five DAOs and the word
     * database. The word helper is also set to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelAllDownloadingTasks();

        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }

        if (mPurchasedDAO != null) {
            mPurchasedDAO.close();
        }

        if (mMagListDAO != null) {
            mMagListDAO.close();
        }

        if (mWordBankDAO != null) {
            mWordBankDAO.close();
        }

        if (mMagAccessDAO != null) {
            mMagAccessDAO.close();
        }

        if (mMagFuncUsageDAO != null) {
            mMagFuncUsageDAO.close();
        }

        // Nulls the word helper after closing it.
        if (mWordDbHelper != null) {
            mWordDbHelper.close();
            mWordDbHelper = null;
        }
    }

    /**
     * The help screen launched on first run returns here, and startup continues through
     * onPostInitialization.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the first-run help request leads here. The menu's help entry uses plain
        // startActivity and never re-enters startup.
        if (REQUESTCODE_HELP_GUIDE == requestCode) {
            onPostInitialization();
        }
    }

    /**
     * First-run check that decides whether the help guide is shown before purchases are restored.
     * The flag is cleared before HelpActivity starts, so the guide appears only once even if the
     * app is closed while it is open.
     */
    private void onPostInitialBookshelfRowsCreated() {
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean bShowHelpGuide = sharedPreferences.getBoolean(SHOW_HELP_GUIDE, true);
        // The default of true makes a fresh install show the guide.
        if (bShowHelpGuide) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SHOW_HELP_GUIDE, false);
            editor.apply();

            // 顯示「說明」畫面，結束後在 onActivityResult() 繼續初始化
            Intent intent = new Intent(this, HelpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Startup continues in onActivityResult with REQUESTCODE_HELP_GUIDE once the guide
            // closes.
            startActivityForResult(intent, REQUESTCODE_HELP_GUIDE);
        }
        else {
            // On later launches startup continues at once.
            onPostInitialization();
        }
    }

    /**
     * Decides whether startup still needs its one-time restores. With billing ready, in-app
     * purchases are restored first and subscriptions second, and each chain ends by loading the
     * book list. When billing is not ready or both flags are already set, the list is loaded
     * straight away. A flag is written only after its step succeeds, so a failed restore is tried
     * again on the next launch.
     */
    private void onPostInitialization() {
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean bPurchaesdItemsRestored = sharedPreferences.getBoolean(PURCHASED_ITEMS_RESTORED, false);
        boolean bSubscriptionItemsRestored = sharedPreferences.getBoolean(SUBSCRIPTION_ITEMS_RESTORED, false);

        // The restore branch needs billing and at least one unset flag. Everything else goes
        // straight to the list load.
        if (mIsGooglePlayAvailable && ((bPurchaesdItemsRestored == false) || (bSubscriptionItemsRestored == false))) {
            if (bPurchaesdItemsRestored == false) {
                restoreInAppPurchasedItemsOnce(new RestoreResultListener() {
                    @Override
                    public void onRestoreSuccessfully() {
                        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(PURCHASED_ITEMS_RESTORED, true);
                        editor.apply();

                        // Subscriptions are restored only after the in-app step succeeds.
                        // restoreSubscriptionItemsOnce loads the list on every outcome.
                        restoreSubscriptionItemsOnce();
                    }

                    @Override
                    public void onRestoreFailed(String errMsg) {
                        // After an in-app failure the subscription step is not tried on this
                        // launch. The list is still loaded, and a null or empty message shows
                        // nothing.
                        obtainMagListAndRefreshBookshelf(mSelectedYear);

                        if ((errMsg != null) && (errMsg.length() > 0)) {
                            GlobalHelper.showMessageString(MainActivity.this, errMsg);
                        }
                    }
                });
            }
            else {
                // In-app purchases were restored on an earlier launch, so only the subscription
                // step runs.
                restoreSubscriptionItemsOnce();
            }
        }
        else {
            // Billing is unavailable or both restores are done, so the year's list loads directly.
            obtainMagListAndRefreshBookshelf(mSelectedYear);
        }
    }

    /**
     * Runs the label refresh that handlePurchase defers for explaining-only purchases, repainting
     * only the indicator image of the affected cells.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The refresh runs only when handlePurchase has set the flag.
        if (mUpdateBookIndicators) {
            if (mPurchasedDAO != null) {
                // Cleared before the loop, so one purchase causes a single pass.
                mUpdateBookIndicators = false;

                for (int i = 0; i < mArrayOfBooks.size(); i++) {
                    BookItem bookItem = mArrayOfBooks.get(i);

                    // Trial entries never change here.
                    if (BookItem.isTrialBook(bookItem.bookID))
                        continue;

                    // 只考慮已購基礎閱讀、尚未購買解題教學的書籍
                    if ((!bookItem.isBasicReadingPurchased()) || (bookItem.isExplainingCoursePurchased()))
                        continue;

                    // Reads the stored record, not the purchase. A book and its label change only
                    // when that record has isExplainingPurchased set.
                    PurchasedItem purchasedItem = mPurchasedDAO.getPurchasedItem(bookItem.bookID);
                    if ((purchasedItem != null) && purchasedItem.isExplainingPurchased) {
                        bookItem.setPurchased(true);

                        // Same index mapping as reloadBookshelfCells: with 2 columns, index 5 is
                        // row 2, cell 1.
                        int nRow = i / mNumberOfColumns;
                        int nCell = i % mNumberOfColumns;

                        LinearLayout bookLayout = mArrayOfBookLayouts.get(nRow);
                        if (bookLayout == null)
                            continue;

                        ViewGroup layoutYearCell = null;

                        // Only cell ids 0 to 3 exist, matching the largest column count.
                        if (0 == nCell) {
                            layoutYearCell = (ViewGroup) bookLayout.findViewById(R.id.layout_bookshelf_cell0);
                        } else if (1 == nCell) {
                            layoutYearCell = (ViewGroup) bookLayout.findViewById(R.id.layout_bookshelf_cell1);
                        } else if (2 == nCell) {
                            layoutYearCell = (ViewGroup) bookLayout.findViewById(R.id.layout_bookshelf_cell2);
                        } else if (3 == nCell) {
                            layoutYearCell = (ViewGroup) bookLayout.findViewById(R.id.layout_bookshelf_cell3);
                        }

                        if (layoutYearCell != null) {
                            ImageView imageView = (ImageView) layoutYearCell.findViewById(R.id.image_book_indicator);
                            if (imageView != null) {
                                imageView.setBackgroundResource(R.drawable.label_book02);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slides the panel back to minus the current screen width and clears mIsDrawerIn when the
     * animation ends. It only acts while the panel is VISIBLE, and the panel stays VISIBLE
     * off-screen afterwards.
     */
    private void closeDrawer() {
        if ((mLayoutDrawer != null) && (mLayoutDrawer.getVisibility() == View.VISIBLE)) {
            // The screen width is read again here rather than reusing the value from onCreate.
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int nScreenWidth = point.x;

            // The listener only uses the end event. The other three callbacks are required by the
            // interface and left empty.
            mLayoutDrawer.animate().translationX(-nScreenWidth).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsDrawerIn = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }

    /**
     * Handles one purchase reported by a billing flow. Only completed purchases are handled, and
     * only the first product of each is examined. The subscription product goes to server
     * verification. A "_2" product only schedules an indicator refresh. Other products are stored
     * for their book, the trial folder is deleted and the cell repainted, and then the purchase is
     * acknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        // Pending and unspecified purchase states fall through untouched.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Product IDs are built as lowercase book IDs (see showTrialDialog), which is why the
            // shelf lookups used below match book IDs ignoring case.
            String szProductID = purchase.getProducts().get(0);
            if ((szProductID != null) && (mPurchasedDAO != null)) {
                // Subscriptions are recorded and acknowledged only after the server replies,
                // inside handleSubscription.
                if (isSubscriptionProductID(szProductID)) {
                    handleSubscription(purchase);
                    return;
                }

                // Takes the last two characters as the suffix. For "abc_1" the suffix is "_1" and
                // the book ID is "abc".
                String szSuffix = szProductID.substring(szProductID.length() - 2);
                // A "_2" product returns here, before the database is written and before the
                // acknowledgement block below.
                if (szSuffix.compareTo(IN_APP_EXPLAINING_POSTFIX) == 0) {
                    // 只需要在 onResume() 更新書籍圖示
                    mUpdateBookIndicators = true;
                    return;
                }

                String szBookID;
                // A "_1" product records the stripped book ID with the explaining flag and source
                // value 1.
                if (szSuffix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                    // 拿掉 IN_APP_READING_EXPLAINING_POSTFIX
                    szBookID = szProductID.substring(0, szProductID.length() - 2);
                    // 購買的是閱讀加解題教學
                    mPurchasedDAO.addPurchasedItem(szBookID, true, 1);

                    removeTrialContent(szBookID);
                    setBookshelfItemPurchased(szBookID, true);
                }
                else {
                    // Without a known suffix, the product ID is the book ID itself and is stored
                    // without the explaining flag.
                    szBookID = szProductID;
                    // 只有基礎閱讀
                    mPurchasedDAO.addPurchasedItem(szBookID, false, 1);

                    removeTrialContent(szBookID);
                    setBookshelfItemPurchased(szBookID, false);
                }

                // Acknowledges only purchases not acknowledged yet, and ignores the response. Play
                // Billing refunds purchases left unacknowledged for three days.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                }
                            });
                }

                // The success message appears once the local record is written, without waiting
                // for the acknowledgement.
                GlobalHelper.showMessage(this, R.string.msg_purchase_successfully);
            }
        }
    }

    /**
     * Sends the device ID and purchase token to the verification server. The reply is a
     * comma-separated list of book names; each is recorded with source value 17, its trial folder
     * removed and its cell repainted, and only then is the purchase acknowledged.
     */
    private void handleSubscription(Purchase purchase) {
        if (purchase == null)
            return;

        // Without a device ID nothing is sent and the purchase stays unacknowledged here.
        if ((mDeviceID == null) || (mDeviceID.length() == 0)) {
            GlobalHelper.showMessage(this, R.string.msg_fail_to_subcribe_because_no_device_id);
            return;
        }

        // Form body: "mac=" plus the device ID, then "&usertoken=" plus the purchase token.
        String szItemParameters = String.format("mac=%s", mDeviceID);
        szItemParameters += String.format("&usertoken=%s", purchase.getPurchaseToken());
        // The URL comes from a format resource filled with the server domain and the store ID.
        String szUrl = String.format(getString(R.string.url_verify_subscription),
                getString(R.string.renberio_domain_name), getString(R.string.store_id));

        GenericPostRequestAsyncTask postRequestAsyncTask;

        postRequestAsyncTask = new GenericPostRequestAsyncTask(this,
                new GenericPostRequestAsyncTask.GenericPostRequestListener() {
                    @Override
                    public void onGenericPostRequestSuccessfully(String szResponse) {
                        // An empty reply or a missing DAO returns before anything is recorded or
                        // acknowledged, and no message is shown.
                        if ((szResponse == null) || (szResponse.length() == 0))
                            return;

                        if (mPurchasedDAO == null)
                            return;

                        String[] arrayItemNames = szResponse.split(",");
                        // Stops one short of the array length, so the text after the last comma is
                        // never read as a name. For a reply "A_1,B,C", only A_1 and B are
                        // recorded.
                        for (int i = 0; i < (arrayItemNames.length - 1); i++) {
                            String szName = arrayItemNames[i];
                            // Names shorter than 2 characters are skipped, because the suffix
                            // check takes two characters.
                            if (szName.length() < 2)
                                continue;

                            // 閱讀加解題教學
                            String szSuffix = szName.substring(szName.length() - 2);
                            // A "_1" name records the stripped book ID with explaining. Every
                            // other name is recorded as given, without explaining.
                            if (szSuffix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                                String szBookID = szName.substring(0, szName.length() - 2);
                                mPurchasedDAO.addPurchasedItem(szBookID,  true, 17);

                                removeTrialContent(szBookID);
                                setBookshelfItemPurchased(szBookID, true);
                            }
                            else {
                                mPurchasedDAO.addPurchasedItem(szName,  false, 17);

                                removeTrialContent(szName);
                                setBookshelfItemPurchased(szName, false);
                            }
                        }

                        // The purchase is acknowledged only after the server reply has been
                        // applied.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        }
                                    });
                        }

                        GlobalHelper.showMessage(MainActivity.this, R.string.msg_subscribe_successfully);
                    }

                    @Override
                    public void onGenericPostRequestConnectionFailure() {
                        // A connection failure shows a message and leaves the purchase
                        // unacknowledged and unrecorded.
                        GlobalHelper.showMessage(MainActivity.this, R.string.msg_verifying_subscription_failure);
                    }
                },
                getString(R.string.msg_verifying_subscription_receipt)
        );
        postRequestAsyncTask.execute(szUrl, szItemParameters);
    }

    /**
     * Matches the one-year subscription product ID from resources, ignoring case. Null or empty
     * IDs are never treated as subscriptions.
     */
    private boolean isSubscriptionProductID(String szProductID) {
        if ((szProductID != null) && (szProductID.length() != 0)) {
            if (szProductID.compareToIgnoreCase(getString(R.string.subscription_product_id_1_year)) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Startup restore of owned in-app purchases. It writes them to the database without touching
     * the shelf or acknowledging anything, then reports the outcome to the listener on the UI
     * thread after the waiting dialog closes.
     */
    private void restoreInAppPurchasedItemsOnce(RestoreResultListener restoreListener) {
        // Without billing it fails at once with a null message, which onPostInitialization treats
        // as nothing to show.
        if ((mBillingClient == null) || !mIsGooglePlayAvailable) {
            if (restoreListener != null)
                restoreListener.onRestoreFailed(null);
            return;
        }

        WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_purchased_items));
        waitingDialog.startDialog();

        // Queries only in-app products. Subscriptions are handled by a separate query in
        // restoreSubscriptionItemsOnce.
        QueryPurchasesParams.Builder queryPurchasesBuilder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP);

        mBillingClient.queryPurchasesAsync(queryPurchasesBuilder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // An OK result with an empty list still counts as success, so the one-time flag
                // gets set even when nothing is owned.
                boolean bSucceeded = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? true : false;
                if (bSucceeded && (purchases.size() > 0)) {
                    if (mPurchasedDAO != null) {
                        for (Purchase purchase: purchases) {
                            // 只取第一個產品代碼
                            List<String> skus = purchase.getProducts();
                            if (skus.size() == 0)
                                continue;

                            String szProductID = skus.get(0);
                            String szSuffix = szProductID.substring(szProductID.length() - 2);

                            String szBookID;
                            if (szSuffix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                                // 拿掉 IN_APP_READING_EXPLAINING_POSTFIX
                                szBookID = szProductID.substring(0, szProductID.length() - 2);
                                mPurchasedDAO.addPurchasedItem(szBookID, true, 1);
                            }
                            else if (szSuffix.compareTo(IN_APP_EXPLAINING_POSTFIX) == 0) {
                                // Unlike handlePurchase, a "_2" product is recorded here, as the
                                // stripped book ID with the explaining flag set.
                                szBookID = szProductID.substring(0, szProductID.length() - 2);
                                mPurchasedDAO.addPurchasedItem(szBookID, true, 1);
                            }
                            else {
                                // 只有基礎閱讀
                                mPurchasedDAO.addPurchasedItem(szProductID, false, 1);
                            }
                        }
                    }
                }

                // The waiting dialog and the listener are run through runOnUiThread, because they
                // touch the UI and start the next restore step.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismissDialog();

                        // bSucceeded reflects only the query result code, not whether any database
                        // write happened.
                        if (bSucceeded) {
                            if (restoreListener != null) {
                                restoreListener.onRestoreSuccessfully();
                            }
                        }
                        else {
                            if (restoreListener != null) {
                                restoreListener.onRestoreFailed(getString(R.string.msg_fail_to_restore_purchased_items));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Second one-time restore step. It finds owned subscriptions and passes the first one, or null
     * when there are none, to restoreOneSubscriptionItem. Every outcome, including the early
     * return, ends in obtainMagListAndRefreshBookshelf, so startup always reaches the book list.
     * SUBSCRIPTION_ITEMS_RESTORED is set only when the server step succeeds.
     */
    private void restoreSubscriptionItemsOnce() {
        // The device ID is required because the server request is keyed by it.
        if ((mBillingClient == null) || !mIsGooglePlayAvailable ||
                (mDeviceID == null) || (mDeviceID.length() == 0)) {
            obtainMagListAndRefreshBookshelf(mSelectedYear);
            return;
        }

        WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_subscription_items));
        waitingDialog.startDialog();

        // Queries only subscription products.
        QueryPurchasesParams.Builder queryPurchasesBuilder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS);

        mBillingClient.queryPurchasesAsync(queryPurchasesBuilder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                boolean bSucceeded = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? true : false;
                if (bSucceeded) {
                    if (purchases.size() > 0) {
                        // 只取第一筆訂閱
                        Purchase purchase = purchases.get(0);

                        // The dialog is dismissed before the server request starts, which brings
                        // up its own waiting message.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitingDialog.dismissDialog();
                                restoreOneSubscriptionItem(purchase, new RestoreResultListener() {
                                    @Override
                                    public void onRestoreSuccessfully() {
                                        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean(SUBSCRIPTION_ITEMS_RESTORED, true);
                                        editor.apply();

                                        obtainMagListAndRefreshBookshelf(mSelectedYear);
                                    }

                                    @Override
                                    public void onRestoreFailed(String errMsg) {
                                        obtainMagListAndRefreshBookshelf(mSelectedYear);

                                        // A null message (connection failure or missing DAO) fails
                                        // silently, and the list still loads.
                                        if (errMsg != null)
                                            GlobalHelper.showMessageString(MainActivity.this, errMsg);
                                    }
                                });
                            }
                        });
                    }
                    else {
                        // 沒有訂閱紀錄時，直接向伺服器取得最新的訂閱項目
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitingDialog.dismissDialog();
                                // With no subscription on record, the server is asked using the
                                // device ID alone.
                                restoreOneSubscriptionItem(null, new RestoreResultListener() {
                                    @Override
                                    public void onRestoreSuccessfully() {
                                        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putBoolean(SUBSCRIPTION_ITEMS_RESTORED, true);
                                        editor.apply();

                                        obtainMagListAndRefreshBookshelf(mSelectedYear);
                                    }

                                    @Override
                                    public void onRestoreFailed(String errMsg) {
                                        obtainMagListAndRefreshBookshelf(mSelectedYear);

                                        if (errMsg != null)
                                            GlobalHelper.showMessageString(MainActivity.this, errMsg);
                                    }
                                });
                            }
                        });
                    }
                }
                else {
                    // A failed query still loads the list before the failure message is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingDialog.dismissDialog();
                            obtainMagListAndRefreshBookshelf(mSelectedYear);

                            GlobalHelper.showMessage(MainActivity.this, R.string.msg_fail_to_restore_subscription_items);
                        }
                    });
                }
            }
        });
    }

    // Verify the subscription receipt, or directly obtain the newest
    // subscriptions from our server if 'purchase' is null.
    private void restoreOneSubscriptionItem(Purchase purchase, RestoreResultListener restoreListener) {
        // Fails early when offline, with a message, or with null when the purchase database is
        // missing. Names follow the same suffix rule and source value 17 as handleSubscription,
        // but no trial folder is removed, no cell is repainted and nothing is acknowledged; each
        // caller refreshes the shelf afterwards.
        if (!GlobalHelper.isNetworkAvailable(this)) {
            if (restoreListener != null)
                restoreListener.onRestoreFailed(getString(R.string.msg_no_network_connection));
            return;
        }

        // The DAO is checked before any request, because the reply handler writes to it without
        // checking again.
        if (mPurchasedDAO == null) {
            if (restoreListener != null)
                restoreListener.onRestoreFailed(null);
            return;
        }

        String szUrl = String.format(getString(R.string.url_verify_subscription),
                getString(R.string.renberio_domain_name), getString(R.string.store_id));
        // A null purchase means no token is sent and the server is asked by device ID alone; the
        // waiting text changes to match.
        String szPurchaseToken = (purchase != null) ? purchase.getPurchaseToken() : null;
        String szItemParameters = String.format("mac=%s", mDeviceID);
        String szWaitMsg;

        if (szPurchaseToken != null) {
            szItemParameters += String.format("&usertoken=%s", szPurchaseToken);
            szWaitMsg = getString(R.string.msg_verifying_subscription_receipt);
        }
        else {
            szWaitMsg = getString(R.string.msg_please_wait);
        }

        GenericPostRequestAsyncTask postRequestAsyncTask;

        postRequestAsyncTask = new GenericPostRequestAsyncTask(this,
                new GenericPostRequestAsyncTask.GenericPostRequestListener() {
                    @Override
                    public void onGenericPostRequestSuccessfully(String szResponse) {
                        // An empty reply still reports success, which marks the subscription step
                        // as done.
                        if ((szResponse != null) && (szResponse.length() > 0)) {
                            String[] arrayItemNames = szResponse.split(",");
                            // Same loop as handleSubscription: the text after the last comma is
                            // never used.
                            for (int i = 0; i < (arrayItemNames.length - 1); i++) {
                                String szName = arrayItemNames[i];
                                if (szName.length() < 2)
                                    continue;

                                // 閱讀加解題教學
                                String szSuffix = szName.substring(szName.length() - 2);
                                if (szSuffix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                                    String szBookID = szName.substring(0, szName.length() - 2);
                                    mPurchasedDAO.addPurchasedItem(szBookID,  true, 17);
                                }
                                else {
                                    mPurchasedDAO.addPurchasedItem(szName,  false, 17);
                                }
                            }
                        }

                        // Success is reported once every name has been recorded.
                        if (restoreListener != null)
                            restoreListener.onRestoreSuccessfully();
                    }

                    @Override
                    public void onGenericPostRequestConnectionFailure() {
                        if (restoreListener != null)
                            restoreListener.onRestoreFailed(null);
                    }
                },
                szWaitMsg
        );
        postRequestAsyncTask.execute(szUrl, szItemParameters);
    }

    /**
     * Copies the stored purchase state onto each listed book and returns true when any listed book
     * has a record, telling the caller to reload the cells. It never clears a purchase: books
     * without a record keep their current state.
     */
    private boolean refreshPurchaseStateOfBooks() {
        boolean bRefreshed = false;

        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            BookItem bookItem = mArrayOfBooks.get(i);
            if (bookItem == null)
                continue;

            // The DAO is used without a null check.
            PurchasedItem purchasedItem = mPurchasedDAO.getPurchasedItem(bookItem.bookID);
            if (purchasedItem != null) {
                // setPurchased is given the record's explaining flag.
                bookItem.setPurchased(purchasedItem.isExplainingPurchased);
                bRefreshed = true;
            }
        }

        // True when at least one listed book had a purchase record.
        return bRefreshed;
    }

    /**
     * Menu-driven restore of everything the user owns. In-app purchases are written to the
     * database and the shelf state refreshed, then restoreOwnedSubscriptionItems continues the
     * chain, which may end with e-shop orders.
     */
    private void restoreAllOwnedItems() {
        // Without billing the menu item does nothing and shows no message.
        if ((mBillingClient == null) || !mIsGooglePlayAvailable) {
            return;
        }

        WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_purchased_items));
        waitingDialog.startDialog();

        QueryPurchasesParams.Builder queryPurchasesBuilder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP);

        mBillingClient.queryPurchasesAsync(queryPurchasesBuilder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                boolean bSucceeded = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? true : false;
                // Same recording rule as restoreInAppPurchasedItemsOnce, including "_2" products
                // recorded with the explaining flag.
                if (bSucceeded && (purchases.size() > 0)) {
                    if (mPurchasedDAO != null) {
                        for (Purchase purchase: purchases) {
                            // 只取第一個產品代碼
                            List<String> skus = purchase.getProducts();
                            if (skus.size() == 0)
                                continue;

                            String szProductID = skus.get(0);
                            String szSuffix = szProductID.substring(szProductID.length() - 2);

                            String szBookID;
                            if (szSuffix.compareTo(IN_APP_READING_EXPLAINING_POSTFIX) == 0) {
                                // 拿掉 IN_APP_READING_EXPLAINING_POSTFIX
                                szBookID = szProductID.substring(0, szProductID.length() - 2);
                                mPurchasedDAO.addPurchasedItem(szBookID, true, 1);
                            }
                            else if (szSuffix.compareTo(IN_APP_EXPLAINING_POSTFIX) == 0) {
                                // A "_2" product records the stripped book ID with explaining, the
                                // same as "_1".
                                szBookID = szProductID.substring(0, szProductID.length() - 2);
                                mPurchasedDAO.addPurchasedItem(szBookID, true, 1);
                            }
                            else {
                                // 只有基礎閱讀
                                mPurchasedDAO.addPurchasedItem(szProductID, false, 1);
                            }
                        }
                    }
                }

                // Only the UI thread reloads cells and starts the next step.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismissDialog();

                        if (bSucceeded) {
                            // Cells are reloaded only when some listed book has a purchase record.
                            if (refreshPurchaseStateOfBooks())
                                reloadBookshelfCells();

                            // 回復所有 in-app 之後再來回復訂閱項目
                            restoreOwnedSubscriptionItems();
                        }
                        else {
                            GlobalHelper.showMessage(MainActivity.this, R.string.msg_fail_to_restore_owned_items);
                        }
                    }
                });
            }
        });

    }

    /**
     * Menu counterpart of restoreSubscriptionItemsOnce. It reports each outcome in a dialog that
     * cannot be cancelled, and after OK it restores e-shop orders when a member is logged in.
     * After a failure that carries a message, such as no network, the e-shop step is skipped; a
     * null message still lets it run.
     */
    private void restoreOwnedSubscriptionItems() {
        if ((mBillingClient == null) || !mIsGooglePlayAvailable) {
            return;
        }

        WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_restoring_subscription_items));
        waitingDialog.startDialog();

        QueryPurchasesParams.Builder queryPurchasesBuilder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS);

        mBillingClient.queryPurchasesAsync(queryPurchasesBuilder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                boolean bSucceeded = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? true : false;
                if (bSucceeded) {
                    // Only the first subscription is sent to the server; any later entries are not
                    // read.
                    if (purchases.size() > 0) {
                        // 只取第一筆訂閱
                        Purchase purchase = purchases.get(0);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitingDialog.dismissDialog();
                                // The shelf is refreshed from the database only after the server
                                // names have been recorded.
                                restoreOneSubscriptionItem(purchase, new RestoreResultListener() {
                                    @Override
                                    public void onRestoreSuccessfully() {
                                        if (refreshPurchaseStateOfBooks()) {
                                            reloadBookshelfCells();
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setMessage(R.string.msg_restore_play_store_successfully);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Dismisses first, so the e-shop waiting dialog is
                                                // not stacked on this one.
                                                dialog.dismiss();

                                                // 用戶按了 OK 以後，再還原網購的項目
                                                if (mIsEshopLoggedIn)
                                                    restoreOwnEshopItems();
                                            }
                                        });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }

                                    @Override
                                    public void onRestoreFailed(String errMsg) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        String szMsgToDisplay;
                                        // A null message is replaced by the generic subscription
                                        // failure text.
                                        if (errMsg != null) {
                                            szMsgToDisplay = errMsg;
                                        }
                                        else {
                                            szMsgToDisplay = getString(R.string.msg_fail_to_restore_owned_subscriptions);
                                        }
                                        builder.setMessage(szMsgToDisplay);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Skips the e-shop step when the failure came with a
                                                // message.
                                                dialog.dismiss();

                                                // 用戶按了 OK 以後，再還原網購的項目
                                                if (mIsEshopLoggedIn && (errMsg == null))
                                                    restoreOwnEshopItems();
                                            }
                                        });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                });
                            }
                        });
                    }
                    else {
                        // 沒有訂閱紀錄時，直接向伺服器取得最新的訂閱項目
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                waitingDialog.dismissDialog();
                                // No subscription on record, so the server is asked by device ID
                                // alone, with the same dialogs as above.
                                restoreOneSubscriptionItem(null, new RestoreResultListener() {
                                    @Override
                                    public void onRestoreSuccessfully() {
                                        if (refreshPurchaseStateOfBooks()) {
                                            reloadBookshelfCells();
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setMessage(R.string.msg_restore_play_store_successfully);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // 用戶按了 OK 以後，再還原網購的項目
                                                if (mIsEshopLoggedIn)
                                                    restoreOwnEshopItems();
                                            }
                                        });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }

                                    @Override
                                    public void onRestoreFailed(String errMsg) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        String szMsgToDisplay;
                                        if (errMsg != null) {
                                            szMsgToDisplay = errMsg;
                                        }
                                        else {
                                            szMsgToDisplay = getString(R.string.msg_fail_to_restore_owned_subscriptions);
                                        }
                                        builder.setMessage(szMsgToDisplay);
                                        builder.setCancelable(false);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                // 用戶按了 OK 以後，再還原網購的項目
                                                if (mIsEshopLoggedIn && (errMsg == null))
                                                    restoreOwnEshopItems();
                                            }
                                        });
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                });
                            }
                        });
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingDialog.dismissDialog();
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(R.string.msg_fail_to_restore_owned_subscriptions);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Even after a failed subscription query, OK still leads to
                                    // the e-shop step for a logged-in member.
                                    dialog.dismiss();

                                    // 用戶按了 OK 以後，再還原網購的項目
                                    if (mIsEshopLoggedIn)
                                        restoreOwnEshopItems();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                }
            }
        });

    }

    /**
     * Two-step e-shop restore. First a shop token is fetched with fixed post data, then it is
     * URL-encoded as UTF-8 and used to request the member's orders.
     */
    private void restoreOwnEshopItems() {
        if (!mIsEshopLoggedIn) {
            return;
        }

        // Without a saved account nothing is requested and no message is shown.
        if ((mLoginAccount == null) || (mLoginAccount.length() == 0)) {
            return;
        }

        String szAccount = mLoginAccount;

        // First, obtain the token to go into the ESHOP
        String szPostData = getString(R.string.sc_get_token_post_data);
        // The token URL and post data both come from resources; no member data goes into this
        // first request.
        String szUrl = getString(R.string.url_sc_get_token);

        ObtainTokenAsyncTask obtainTokenAsyncTask = new ObtainTokenAsyncTask(this,
                new ObtainTokenAsyncTask.ObtainTokenResultListener() {
                    @Override
                    public void onObtainTokenSuccessfully(String szToken) {
                        // An empty or null token ends the chain with no message.
                        if ((szToken != null) && (szToken.length() > 0)) {
                            String szUrlEncodedToken = "";
                            try {
                                // UTF-8 is a charset every Java platform must support, so this
                                // catch does not run in practice; if it did, an empty token would
                                // be sent.
                                szUrlEncodedToken = URLEncoder.encode(szToken, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // The encoded token is used as given by restoreAccountEshopItems.
                            restoreAccountEshopItems(szAccount, szUrlEncodedToken);
                        }
                    }

                    @Override
                    public void onObtainTokenFailed(String errMsg) {
                        GlobalHelper.showMessageString(MainActivity.this, errMsg);
                    }
                });
        obtainTokenAsyncTask.execute(szUrl, szPostData);
    }

    /**
     * Posts account, book type, device ID and the already encoded token using a format resource.
     * The account is percent-encoded except for '@'.
     */
    private void restoreAccountEshopItems(String szAccount, String szEncodedToken) {
        int nBookType = getAppBookType();
        String szUrl = getString(R.string.url_sc_get_order_list);
        String szPostFormat = getString(R.string.sc_get_order_post_format);
        // The values fill the format in the order account, book type, device ID, token.
        String szPostData = String.format(Locale.getDefault(), szPostFormat,
                Uri.encode(szAccount, "@"), nBookType, mDeviceID, szEncodedToken);

        GenericPostRequestAsyncTask postRequestAsyncTask;

        postRequestAsyncTask = new GenericPostRequestAsyncTask(this,
                new GenericPostRequestAsyncTask.GenericPostRequestListener() {
                    @Override
                    public void onGenericPostRequestSuccessfully(String szResponse) {
                        // A reply that parses but reports an error shows no message; only success
                        // is announced.
                        if (onObtainedEShopOrders(szResponse)) {
                            GlobalHelper.showMessage(MainActivity.this, R.string.msg_restore_eshop_successfully);
                        }
                    }

                    @Override
                    public void onGenericPostRequestConnectionFailure() {
                        GlobalHelper.showMessage(MainActivity.this, R.string.msg_restore_eshop_failure);
                    }
                },
                getString(R.string.msg_wait_for_get_order_list)
        );
        postRequestAsyncTask.execute(szUrl, szPostData);
    }

    /**
     * Builds a comma-joined list of purchased book IDs that sort after mLatestBookID ignoring
     * case, and shows it in UnpublishedListDialog. The dialog gets null when the latest ID or the
     * records are unavailable, and an empty string when nothing sorts after the latest ID.
     */
    private void showUnpublishedList() {
        String szLatestBookID = null;
        // Without a known latest ID nothing can be called unpublished.
        if ((mLatestBookID != null) && (mLatestBookID.length() > 0) && (mPurchasedDAO != null)) {
            ArrayList<PurchasedItem> arrayOfItems = mPurchasedDAO.getArrayOfAscendingPurchasedItems();
            if ((arrayOfItems != null) && (arrayOfItems.size() > 0)) {
                StringBuilder builder = new StringBuilder();

                for (PurchasedItem purchasedItem: arrayOfItems) {
                    // Book IDs are store_id followed by a four-digit year and a two-digit month
                    // (see restoreEShopOrder), so string order is issue order and a later ID means
                    // a later issue.
                    if (purchasedItem.bookID.compareToIgnoreCase(mLatestBookID) > 0) {
                        if (builder.length() > 0)
                            builder.append(",");
                        builder.append(purchasedItem.bookID);
                    }
                }

                // IDs keep the ascending order from the DAO, joined without spaces.
                szLatestBookID = builder.toString();
            }
        }

        // The pad flag is passed on to the dialog along with the joined IDs.
        UnpublishedListDialog unpublishedListDialog = UnpublishedListDialog
                .newInstance(szLatestBookID, mIsPadDevice);
        unpublishedListDialog.show(getSupportFragmentManager(), "Unpublished subscriptions");
    }

    /**
     * Same test as showUnpublishedList, but stops at the first match. It decides what
     * SubscribeDialog is told.
     */
    private boolean isAnyUnpublishedItemAvailable() {
        if ((mLatestBookID != null) && (mLatestBookID.length() > 0) && (mPurchasedDAO != null)) {
            ArrayList<PurchasedItem> arrayOfItems = mPurchasedDAO.getArrayOfAscendingPurchasedItems();
            if ((arrayOfItems != null) && (arrayOfItems.size() > 0)) {
                for (PurchasedItem purchasedItem: arrayOfItems) {
                    // Case-insensitive comparison, matching how the rest of the class compares
                    // book IDs.
                    if (purchasedItem.bookID.compareToIgnoreCase(mLatestBookID) > 0)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Opens the system share sheet with a plain-text message.
     */
    private void shareIt() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The message format gets the app name and the package name.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),
                getString(R.string.share_app_message),
                getString(R.string.app_name), GlobalHelper.getAppPackageName(this)));

        // A chooser is always shown rather than a default share target.
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    /**
     * bIsManual is true when opened from the menu. The not-now row is then hidden, and the third
     * button reads cancel and stores nothing. When false, the not-now row is shown and the third
     * button turns the prompt off for good.
     */
    private void showRatingDialog(boolean bIsManual) {
        RelativeLayout ratingLayout = (RelativeLayout) getLayoutInflater().
                inflate(R.layout.layout_rating, null);
        if (ratingLayout == null)
            return;

        // Full-screen style with a transparent window background, so the inflated layout supplies
        // its own frame.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FullScreenDialogStyle);
        builder.setView(ratingLayout);
        final AlertDialog dialogRating = builder.create();
        dialogRating.show();

        Window window = dialogRating.getWindow();
        if (window != null) {
            // Set after show(), because the dialog window is available once the dialog has been
            // created.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        Button btnGotoRating = (Button) ratingLayout.findViewById(R.id.btn_goto_rating);
        if (btnGotoRating != null) {
            btnGotoRating.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRating.dismiss();
                    goRating();
                }
            });
        }

        Button btnRatingNotNow = (Button) ratingLayout.findViewById(R.id.btn_rating_not_now);
        if (btnRatingNotNow != null) {
            LinearLayout notNowLayout = (LinearLayout) ratingLayout.findViewById(R.id.layout_not_now);
            if (notNowLayout != null) {
                // Hidden for manual opens, since the not-now choice only applies to the automatic
                // prompt.
                notNowLayout.setVisibility(bIsManual ? View.GONE : View.VISIBLE);
            }

            btnRatingNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRating.dismiss();
                }
            });
        }

        Button btnNoRatingAlert = (Button) ratingLayout.findViewById(R.id.btn_no_rating_alert);
        if (btnNoRatingAlert != null) {
            // The label and the action change together with bIsManual.
            if (bIsManual) {
                btnNoRatingAlert.setText(getString(R.string.cancel));
            }
            else {
                btnNoRatingAlert.setText(getString(R.string.msg_no_rating_alert));
            }

            btnNoRatingAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogRating.dismiss();

                    // Only the automatic prompt stores NO_RATING_DIALOG.
                    if (!bIsManual) {
                        SharedPreferences sharedPreferences = getSharedPreferences(TAG,
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(NO_RATING_DIALOG, true);
                        editor.apply();
                    }
                }
            });
        }
    }

    // 如果有商店應用程式，就開啟商店的評分頁面；
    // 如果沒有商店應用程式，就開啟商店網頁。
    private void goRating() {
        // Opens the store listing through the market scheme.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Throws ActivityNotFoundException when no store app handles the market URI.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the public web page of the store listing.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }

        // Whichever page opened, the rating prompt is turned off afterwards.
        SharedPreferences sharedPreferences = getSharedPreferences(TAG,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(NO_RATING_DIALOG, true);
        editor.apply();
    }

    /**
     * Opens About with the device ID. Any PCode book list it returns is handled by
     * mAboutActivityResultLauncher.
     */
    private void showAppAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("DeviceID", mDeviceID);
        intent.putExtras(bundle);

        // Nothing opens if the launcher is not registered yet.
        if (mAboutActivityResultLauncher != null) {
            mAboutActivityResultLauncher.launch(intent);
        }
    }

    /**
     * Menu help is a plain startActivity, so closing it never re-runs onPostInitialization; only
     * the first-run launch uses the request code.
     */
    private void showHelpGuide() {
        // 顯示「說明」畫面
        Intent intent = new Intent(this, HelpActivity.class);
        // CLEAR_TOP brings an existing instance of the help screen forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The dialog checks the member and calls onCheckMemberSucceeded.
     */
    private void showProdctSurveyDialog() {
          ProductSurveyDialog accountDialog = ProductSurveyDialog.newInstance();
          accountDialog.setListener(MainActivity.this);
          FragmentManager fragmentManager = getSupportFragmentManager();
          accountDialog.show(fragmentManager, "Login Dialog");
    }

    /**
     * With an SD card available, warns first and then offers the chooser. Without one, a device
     * already on internal storage (index 0) only gets a message, while one still set to the SD
     * card is offered a switch back to internal with just an OK button.
     */
    private void confirmStorageChangeDialog(boolean bIsSecondaryStorageAvailable) {
        // The warning must be accepted before the chooser opens.
        if (bIsSecondaryStorageAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.setting_storage_change_warning);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    showStoragePathDialog(bIsSecondaryStorageAvailable);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            // 當原本在內部儲存時就說明無法切換儲存器
            if (StorageHelper.getAppStorageIndex(this) == 0) {
                // Already on internal storage with no SD card, so there is nothing to change.
                GlobalHelper.showMessage(this, R.string.setting_cannot_chage_storage);
            }
            else {
                // 當原本在外部儲存時就切換回內部儲存器
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Offered when the stored index is not 0 but no SD card is available.
                builder.setMessage(R.string.setting_restore_storage_to_internal);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Goes straight to index 0, with no chooser and no path message.
                        changeAppStoragePath(0);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    // 可選擇裝置儲存空間，或有外部儲存器時選擇 SD 卡
    private void showStoragePathDialog(boolean bIsSecondaryStorageAvailable) {
        // Without a secondary storage the list holds only device storage, and index 0 is
        // preselected.
        AlertDialog.Builder builder;
        String[] storageItems;
        int nSelectedIndex = 0;

        // Two entries, so indexes 0 and 1 are the only values the dialog can produce.
        if (bIsSecondaryStorageAvailable) {
            storageItems = new String[] {
                    getString(R.string.bookshelf_device_storage),
                    getString(R.string.bookshelf_sd_storage) };

            // Preselects the stored storage index.
            nSelectedIndex = StorageHelper.getAppStorageIndex(this);
        }
        else {
            storageItems = new String[] {
                    getString(R.string.bookshelf_device_storage) };
        }

        // Starts from the preselected index, so pressing OK without touching the list keeps the
        // current storage.
        mSelectedStorageIndex = nSelectedIndex;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_change_storage);

        builder.setSingleChoiceItems(storageItems, nSelectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedStorageIndex = which;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // changeAppStoragePath returns false when the choice equals the current one, so
                // choosing the same storage again shows no message.
                if (mSelectedStorageIndex <= 1) {
                    if (changeAppStoragePath(mSelectedStorageIndex)) {
                        showStoragePathChangedMsg();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Switches the storage index first, then rechecks each book's content readiness under the new
     * path and redraws all cells. Returns false with nothing changed when the index is already
     * selected.
     */
    private boolean changeAppStoragePath(int nSelectedIndex) {
        int nCurrentIndex = StorageHelper.getAppStorageIndex(this);
        // No change for the same index.
        if (nCurrentIndex == nSelectedIndex)
            return false;

        // 先設定改變的儲存器，再重新整理書櫃
        StorageHelper.setAppStorageIndex(this, nSelectedIndex);

        // Paths come from StorageHelper.getAppStoragePath, so the readiness checks below look
        // under the new location.
        boolean bIsContentReady;

        for (BookItem bookItem: mArrayOfBooks) {
            // Only purchased books can be content-ready. Trial readiness is checked from files
            // whenever it is needed, so it has no stored flag to update.
            bIsContentReady = (bookItem.isBookPurchased() && isPurchasedContentFileReady(bookItem));
            bookItem.setContentReady(bIsContentReady);
        }

        // Cells are redrawn so download buttons reflect the new location.
        reloadBookshelfCells();

        return true;
    }

    /**
     * Names the location chosen in the dialog: index 0 is device storage, anything else the SD
     * card.
     */
    private void showStoragePathChangedMsg() {
        String szPath = (mSelectedStorageIndex == 0) ?
                getString(R.string.bookshelf_device_storage) :
                getString(R.string.bookshelf_sd_storage);
        String szMsg = String.format(getString(R.string.bookshelf_storage_path_changed), szPath);
        GlobalHelper.showMessageString(this, szMsg);
    }

    /**
     * Receives the result of one product-details query on the UI thread. An OK reply with an empty
     * list calls neither method.
     */
    protected interface QueryProductCallback
    {
        /**
         * Called on success with the first returned product.
         */
        void onQuerySucceed(ProductDetails productDetails);
        void onQueryFailure();
    }

    /**
     * Looks up one product of the given type. Callers act when the callback arrives, for example
     * by storing the ProductDetails in a button tag or opening a panel.
     */
    private void queryInAppSkuDetails(String skuID, String skuType, @Nullable QueryProductCallback callback) {
        // 一次只查詢一個產品
        ArrayList<QueryProductDetailsParams.Product> arrayOfProducts = new ArrayList<>();
        // One product per query, so the first result is the requested one.
        arrayOfProducts.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(skuID)
                .setProductType(skuType)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(arrayOfProducts).build();

        // Uses mBillingClient without checking availability; a query made while billing is
        // disconnected comes back with an error code.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An OK reply with an empty list calls neither callback, so a waiting dialog
                    // opened by the caller stays up.
                    if ((list != null) && (list.size() > 0)) {
                        // 因為一次只查詢一個產品，所以只取第一個回傳值
                        ProductDetails productDetails = list.get(0);

                        // The callback is optional; a null callback makes the query a no-op for
                        // the UI.
                        if (callback != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onQuerySucceed(productDetails);
                                }
                            });
                        }
                    }
                }
                else {
                    // Any non-OK response code counts as failure.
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

    /**
     * Cache-first load of one year's book list. A list fetched today is parsed locally, an older
     * one is refetched when online but still used offline, and with nothing stored the server is
     * asked, or the shelf is cleared with a message when offline.
     */
    private void obtainMagListAndRefreshBookshelf(int nSelectedYear) {
        // The key is store_id plus the four-digit year, the same key getMagListFromServer stores
        // under.
        String szMagYear = String.format(Locale.getDefault(), "%s%04d",
                    getString(R.string.store_id), nSelectedYear);

        boolean isNetworkAvailable = GlobalHelper.isNetworkAvailable(this);
        // Today's date string is compared as a whole with the stored fetch date; any difference
        // means the cache is stale.
        String szToday = GlobalHelper.getNowDate();

        // mMagListDAO is used without a null check.
        MagListRecord magListRecord = mMagListDAO.getMagListRecord(szMagYear);
        // No cached list for this year.
        if (magListRecord == null) {
            if (isNetworkAvailable) {
                getMagListFromServer(szMagYear);
            }
            else {
                clearBookshelfCells();
                GlobalHelper.showMessage(this, R.string.msg_no_network_connection);
            }
            return;
        }

        // 不是今天取得的清單且有網路時，從伺服器重新取得
        if ((szToday.compareTo(magListRecord.obtainDate) != 0)&&(isNetworkAvailable)) {
            // A stale cache is replaced from the server when online.
            getMagListFromServer(szMagYear);
            return;
        }

        // A parse failure clears every cell instead of keeping the previous year's books.
        if (parseMagListResult(magListRecord.magList)) {
            // 只有內建書籍時，清除本地儲存的清單
            if (mArrayOfBooks.size() <= 1) {
                // The built-in book is always appended, so a size of 1 means the stored list gave
                // no real books. That cached list is deleted so the next load fetches again.
                mMagListDAO.removeMagList(szMagYear);
            }

            // Ceiling division: 7 books in 3 columns gives (7 + 2) / 3 = 3 rows.
            int nTotalRows = (mArrayOfBooks.size() + mNumberOfColumns - 1) / mNumberOfColumns;
            // Rows are only ever added, never removed.
            if (mArrayOfBookLayouts.size() < nTotalRows)
                enlargeBookshelfRows(nTotalRows);

            reloadBookshelfCells();
            // The one-time tips appear after the first successful load.
            showBookshelfTipOnce();
        }
        else {
            // A failed parse leaves the shelf empty.
            clearBookshelfCells();
        }
    }

    /**
     * Downloads the year's list. The URL format takes the domain, the list key and a third
     * argument fixed at 0. On success the text is cached with today's date only when it holds
     * books besides the built-in one, and the shelf is then sized and redrawn.
     */
    private void getMagListFromServer(String szMagYear) {
        if (szMagYear == null)
            return;

        // The same format and arguments are used for the long-press refetch and for the normal
        // load.
        String szUrl = String.format(Locale.getDefault(), getString(R.string.url_get_book_list),
                getString(R.string.renberio_domain_name), szMagYear, 0);

        GenericDownloadAsyncTask downloadAsyncTask;

        downloadAsyncTask = new GenericDownloadAsyncTask(this,
                new GenericDownloadAsyncTask.GenericDownloadListener() {
                    @Override
                    public void onGenericDownloadSuccessfully(String szResponse) {
                        // Parsing replaces mArrayOfBooks before the cache is written.
                        if (parseMagListResult(szResponse)) {
                            // 只有內建書籍時，不儲存到本地
                            if (mArrayOfBooks.size() > 1) {
                                // A list with only the built-in book is never cached, so the next
                                // load asks the server again.
                                mMagListDAO.updateMagList(szMagYear, GlobalHelper.getNowDate(),
                                        szResponse, false);
                            }

                            // Rows are sized the same way as for a cached list.
                            int nTotalRows = (mArrayOfBooks.size() + mNumberOfColumns - 1) / mNumberOfColumns;
                            if (mArrayOfBookLayouts.size() < nTotalRows)
                                enlargeBookshelfRows(nTotalRows);

                            reloadBookshelfCells();
                            showBookshelfTipOnce();
                        } else {
                            clearBookshelfCells();
                        }
                    }

                    @Override
                    public void onGenericDownloadConnectionFailure() {
                        // A failed download clears the shelf, even when an older cached list
                        // exists.
                        clearBookshelfCells();
                    }
                },
                getString(R.string.msg_please_wait)
        );
        downloadAsyncTask.execute(szUrl);
    }

    /**
     * Chains two first-time tips: the cover tip first and, after its button, the PDF tip. When the
     * cover tip was already shown, the PDF tip is tried straight away. Each flag is saved before
     * its dialog appears.
     */
    private void showBookshelfTipOnce() {
        SharedPreferences sharedPreferences = getSharedPreferences(TAG,
                MODE_PRIVATE);

        boolean isShown = sharedPreferences.getBoolean(BOOKSHELF_TIP_SHOWN_ONCE,
                false);
        // Shown once per install.
        if (!isShown) {
            // Saved before the dialog, so closing the app while it is open does not show it again.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(BOOKSHELF_TIP_SHOWN_ONCE, true);
            editor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_click_bookcover_to_purchase_or_read);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The PDF tip waits for this button, so the two dialogs never overlap.
                    showSupportPdfTipOnce();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            // The cover tip was already shown, so only the PDF tip remains.
            showSupportPdfTipOnce();
        }
    }

    /**
     * Second tip of the chain, shown once per install with the app name put into the message.
     */
    private void showSupportPdfTipOnce() {
        SharedPreferences sharedPreferences = getSharedPreferences(TAG,
                MODE_PRIVATE);

        boolean isShown = sharedPreferences.getBoolean(SUPPORTING_PDF_TIP_SHOWN_ONCE,
                false);
        // Shown once, regardless of whether the cover tip was shown on this launch.
        if (!isShown) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(SUPPORTING_PDF_TIP_SHOWN_ONCE, true);
            editor.apply();

            // The message format gets the app name.
            String szMessage = String.format(Locale.getDefault(),
                    getString(R.string.msg_tip_for_supporting_pdf),
                    getString(R.string.app_name));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(szMessage);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Replaces mArrayOfBooks with the books in an XML list parsed by MagListDataHandler. Trial
     * entries are dropped, each remaining book gets its book-to-SKU row created once, purchase and
     * content state are copied from the database, and books neither purchased nor purchasable are
     * hidden. The built-in book is then appended and everything sorted by descending book ID.
     */
    private boolean parseMagListResult(String szResult) {
        // The old list and latest ID are cleared first, so a failed parse never leaves the
        // previous year's books behind.
        mArrayOfBooks.clear();
        mLatestBookID = null;
        boolean bReturn = false;

        // Null or empty input returns false with the list empty.
        if ((szResult == null) || (szResult.length() == 0))
            return bReturn;

        // Any exception stops the parse. If it happens before the built-in book is appended, the
        // list stays empty and the method returns false.
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            MagListDataHandler dataHandler = new MagListDataHandler();
            xmlReader.setContentHandler(dataHandler);
            // Parses from an in-memory string, so no file is involved.
            xmlReader.parse(new InputSource(new StringReader(szResult)));

            // 最新上架書籍的代碼
            mLatestBookID = dataHandler.getLatestBookID();

            // The handler's list is filtered into mArrayOfBooks.
            ArrayList<BookItem> arrayOfBooks = dataHandler.getArrayOfBooks();
            if ((arrayOfBooks != null) && (arrayOfBooks.size() > 0)) {
                for (BookItem book: arrayOfBooks) {
                    // 略過試閱書籍
                    if (BookItem.isTrialBook(book.bookID))
                        continue;

                    // Two separate DAO blocks: the SKU mapping first, then the purchase state.
                    if (mPurchasedDAO != null) {
                        // The book-to-SKU row is written only the first time a book is seen.
                        // removeTrialContent and removeEShopPurchasedItems look SKUs up through it
                        // later.
                        if (!mPurchasedDAO.isBook2SkuEntryAvailable(book.bookID)) {
                            mPurchasedDAO.insertBook2SkuEntry(book.bookID,
                                    book.bookDeliveryID, book.bookTrialSkuID);
                        }
                    }

                    if (mPurchasedDAO != null) {
                        // The stored record, not the list, decides whether the book counts as
                        // purchased.
                        PurchasedItem purchasedItem = mPurchasedDAO.getPurchasedItem(book.bookID);
                        if (purchasedItem != null) {
                            // setPurchased receives the record's explaining flag.
                            book.setPurchased(purchasedItem.isExplainingPurchased);

                            // Content is marked ready only for purchased books whose catalog file
                            // exists.
                            if (isPurchasedContentFileReady(book)) {
                                book.setContentReady(true);
                            }
                        }
                    }

                    // 未購買且不可購買的書籍不顯示
                    if (!book.isBookPurchased() && !book.isBookPurchasable()) {
                        continue;
                    }

                    // Books are added in the handler's order; the sort below decides what is
                    // shown.
                    mArrayOfBooks.add(book);
                }
            }

            // 內建書籍附加上去
            BookItem bookItem = new BookItem();
            // The built-in book is built from resources on every parse and marked purchased, so it
            // is always on the shelf.
            bookItem.bookID = getString(R.string.buildin_book_bid);
            bookItem.bookDeliveryID = getString(R.string.buildin_book_delivery_id);
            bookItem.bookTitleName = getString(R.string.buildin_book_title_name);
            bookItem.bookIconName = getString(R.string.buildin_book_icon);
            // Not purchasable and with no trial, so it never shows a purchase panel.
            bookItem.isBookPurchasable = false;
            bookItem.isTrialOffered = false;
            bookItem.bookTrialSkuID = "";
            // Always counts as purchased, so covers open it directly instead of the trial panel.
            bookItem.setPurchased(true);
            // Ready only after its zip has been copied and unzipped into app storage.
            bookItem.setContentReady(isPurchasedContentFileReady(bookItem));
            mArrayOfBooks.add(bookItem);
        }
        catch (Exception e) {
            // Exceptions are logged; the size check below decides the result.
            e.printStackTrace();
        }

        // Any book at all, built-in included, counts as success.
        if (mArrayOfBooks.size() > 0)
            bReturn = true;

        if (bReturn) {
            // 根據書籍代碼由大到小排列，期號大的排在前面
            Collections.sort(mArrayOfBooks, new Comparator<BookItem>() {
                @Override
                public int compare(BookItem bookItem, BookItem bookItem2) {
                    // Descending order puts the newest issue first: store_id with year Y month 12
                    // comes before year Y month 11. The built-in book sorts by its own ID among
                    // the others.
                    return bookItem2.bookID.compareToIgnoreCase(bookItem.bookID);
                }
            });
        }

        return bReturn;
    }

    /**
     * Purchased content counts as downloaded when the catalog file <storage>/<delivery
     * ID>/<delivery ID>-01-01.xml exists. For delivery ID D that is <storage>/D/D-01-01.xml under
     * the current storage choice.
     */
    private boolean isPurchasedContentFileReady(@Nullable BookItem bookItem) {
        if (bookItem == null)
            return false;

        // The base path follows the storage choice, so a storage switch changes the answer.
        String catalogFile =
                String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this),
                        bookItem.bookDeliveryID, bookItem.bookDeliveryID);
        return FileUtility.isFileExist(catalogFile);
    }

    /**
     * Trial counterpart of isPurchasedContentFileReady, using the trial SKU in place of the
     * delivery ID for both the folder and the file name.
     */
    private boolean isTrialContentFileReady(@Nullable BookItem bookItem) {
        if (bookItem == null)
            return false;

        // A null trial SKU is never ready.
        if (bookItem.bookTrialSkuID == null)
            return false;

        // For trial SKU T the file is <storage>/T/T-01-01.xml.
        String catalogFile =
                String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this),
                        bookItem.bookTrialSkuID, bookItem.bookTrialSkuID);

        return FileUtility.isFileExist(catalogFile);
    }

    /**
     * Flips the mode, swaps the button image (h_bt_deloff while deleting) and redraws every cell,
     * since delete buttons are only set during a reload.
     */
    private void toggleBookshelfDeleteMode() {
        boolean bWasInDeleteMode = mIsInDeleteMode;
        mIsInDeleteMode = !bWasInDeleteMode;

        if (mBtnBookshelfDelete != null) {
            // Uses the previous value, so entering the mode shows h_bt_deloff and leaving it shows
            // h_bt_del.
            mBtnBookshelfDelete.setBackgroundResource(
                    !bWasInDeleteMode ? R.drawable.h_bt_deloff : R.drawable.h_bt_del);
        }

        // A full reload applies the new mode to every cell.
        reloadBookshelfCells();
    }

    /**
     * Fills the visible shelf height with rows, up to MAXIMAL_ROWS. Rows are added while their
     * summed layout heights stay below nHeight, so the last row may extend past the bottom.
     * Earlier row references are dropped from the list first.
     */
    private void createInitialBookshelfRows(int nHeight) {
        // A height of 0 builds nothing; see the delayed runnable in onCreate.
        if (nHeight == 0)
            return;

        mLayoutBookshelfHolder = (LinearLayout) findViewById(R.id.ll_bookshelf_holder);
        if (mLayoutBookshelfHolder == null)
            return;

        // Only references are cleared here; the method runs once, from the delayed startup
        // runnable.
        mArrayOfBookLayouts.clear();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        RelativeLayout layoutBookshelfRow;
        LinearLayout bookshelfRowHolder;

        // 建立足以填滿書櫃高度的列數
        int nCurrentRowsHeight = 0;
        int nBackgroundIndex;

        for (int nRow = 0; nRow < MAXIMAL_ROWS; nRow++) {
            // Stops once the rows already cover the visible height.
            if (nCurrentRowsHeight >= nHeight)
                break;

            layoutBookshelfRow = (RelativeLayout) layoutInflater.inflate(
                    R.layout.layout_bookshelf_row,
                    mLayoutBookshelfHolder, false);
            // A failed inflate stops adding rows.
            if (layoutBookshelfRow == null)
                break;

            // Uses the row's layout height, so the row layout must set a fixed height.
            // MATCH_PARENT and WRAP_CONTENT are negative constants and would never let the sum
            // reach nHeight.
            nCurrentRowsHeight += layoutBookshelfRow.getLayoutParams().height;

            // Backgrounds cycle every four rows: row 5 gives 5 % 4 = 1 and uses h_bg01_2.
            nBackgroundIndex = nRow % 4;
            if (0 == nBackgroundIndex) {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_1);
            }
            else if (1 == nBackgroundIndex) {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_2);
            }
            else if (2 == nBackgroundIndex) {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_3);
            }
            else {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_4);
            }

            mLayoutBookshelfHolder.addView(layoutBookshelfRow);

            // A row without a books holder is added to the view but not to the list, which would
            // shift the mapping from book index to row.
            bookshelfRowHolder = (LinearLayout) layoutBookshelfRow.findViewById(R.id.layout_books_holder);
            if (bookshelfRowHolder != null) {
                mArrayOfBookLayouts.add(bookshelfRowHolder);
            }
        }
    }

    /**
     * Appends rows from the current count up to nTargetRows, with the same four-image background
     * cycle. A target over MAXIMAL_ROWS adds nothing at all, not even up to the cap.
     */
    private void enlargeBookshelfRows(int nTargetRows) {
        // The cap applies to the target count, not to the rows already built.
        if (nTargetRows > MAXIMAL_ROWS)
            return;

        // Needs the holder found by createInitialBookshelfRows.
        if (mLayoutBookshelfHolder == null)
            return;

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        RelativeLayout layoutBookshelfRow;
        LinearLayout bookshelfRowHolder;
        int nBackgroundIndex;

        // Continues the background cycle from the current row count, so the pattern stays
        // unbroken.
        int nCurrentRows = mArrayOfBookLayouts.size();

        // Starting from the current count means existing rows are never inflated again.
        for (int nRow = nCurrentRows; nRow < nTargetRows; nRow++) {
            layoutBookshelfRow = (RelativeLayout) layoutInflater.inflate(
                    R.layout.layout_bookshelf_row,
                    mLayoutBookshelfHolder, false);
            if (layoutBookshelfRow == null)
                break;

            nBackgroundIndex = nRow % 4;
            if (0 == nBackgroundIndex) {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_1);
            }
            else if (1 == nBackgroundIndex) {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_2);
            }
            else if (2 == nBackgroundIndex) {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_3);
            }
            else {
                layoutBookshelfRow.setBackgroundResource(R.drawable.h_bg01_4);
            }

            mLayoutBookshelfHolder.addView(layoutBookshelfRow);

            bookshelfRowHolder = (LinearLayout) layoutBookshelfRow.findViewById(R.id.layout_books_holder);
            if (bookshelfRowHolder != null) {
                mArrayOfBookLayouts.add(bookshelfRowHolder);
            }
        }
    }

    /**
     * Blanks every cell of every row: the cover and indicator images are removed, the trial
     * overlay and delete button are gone, the title is emptied, and the download button and
     * progress bar are hidden but keep their space.
     */
    private void clearBookshelfCells() {
        int i, nCell;

        for (i = 0; i < mArrayOfBookLayouts.size(); i++) {
            LinearLayout linearLayout = mArrayOfBookLayouts.get(i);
            if (linearLayout == null)
                continue;

            // Only cells 0 to mNumberOfColumns - 1 are touched; unused cell ids in the row layout
            // are left alone.
            for (nCell = 0; nCell < mNumberOfColumns; nCell++) {
                ViewGroup layoutYearCell = null;

                // Cell id chosen by column, the same mapping the other cell lookups use.
                if ((nCell == 0)) {
                    layoutYearCell = (ViewGroup) linearLayout.
                            findViewById(R.id.layout_bookshelf_cell0);
                }
                else if (nCell == 1) {
                    layoutYearCell = (ViewGroup) linearLayout.
                            findViewById(R.id.layout_bookshelf_cell1);
                }
                else if (nCell == 2) {
                    layoutYearCell = (ViewGroup) linearLayout.
                            findViewById(R.id.layout_bookshelf_cell2);
                }
                else if (nCell == 3) {
                    layoutYearCell = (ViewGroup) linearLayout.
                            findViewById(R.id.layout_bookshelf_cell3);
                }

                if (layoutYearCell != null) {
                    ImageView imageView = (ImageView) layoutYearCell.findViewById(R.id.btn_book_cover);
                    if (imageView != null) {
                        // Resource 0 removes the background.
                        imageView.setBackgroundResource(0);
                    }

                    imageView = (ImageView) layoutYearCell.findViewById(R.id.image_trial_wrapper);
                    if (imageView != null) {
                        // GONE, so the overlay takes no space in an empty cell.
                        imageView.setVisibility(View.GONE);
                    }

                    imageView = (ImageView) layoutYearCell.findViewById(R.id.image_book_indicator);
                    if (imageView != null) {
                        imageView.setBackgroundResource(0);
                    }

                    ImageButton imageButton = (ImageButton) layoutYearCell.findViewById(R.id.btn_delete_book);
                    if (imageButton != null) {
                        imageButton.setVisibility(View.GONE);
                    }

                    TextView textView = (TextView) layoutYearCell.findViewById(R.id.tv_date_title);
                    if (textView != null) {
                        textView.setText("");
                    }

                    imageButton = (ImageButton) layoutYearCell.findViewById(R.id.btn_download);
                    if (imageButton != null) {
                        // INVISIBLE rather than GONE keeps the button's space, so the layout does
                        // not shift when it reappears.
                        imageButton.setVisibility(View.INVISIBLE);
                    }

                    ProgressBar progressBar = (ProgressBar) layoutYearCell.findViewById(R.id.progress_downloading);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Redraws the whole shelf from mArrayOfBooks. It clears every cell, then for each book fills
     * the cover, trial overlay, status label, delete button, date title, progress bar and download
     * button, rebinding the listeners each time, and finally scrolls back to the top.
     */
    private void reloadBookshelfCells() {
        // Clearing first blanks cells left over from a longer previous list.
        clearBookshelfCells();

        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            BookItem bookItem = mArrayOfBooks.get(i);
            if (bookItem == null)
                continue;

            // Index 5 with 3 columns is row 1, cell 2.
            int nRow = i / mNumberOfColumns;
            int nCell = i % mNumberOfColumns;

            // Needs enough rows for every book.
            LinearLayout linearLayout = mArrayOfBookLayouts.get(nRow);
            // A missing row stops the loop, since every later book would sit in that row or
            // further down.
            if (linearLayout == null)
                break;

            ViewGroup layoutYearCell = null;

            if ((nCell == 0)) {
                layoutYearCell = (ViewGroup) linearLayout.
                        findViewById(R.id.layout_bookshelf_cell0);
            }
            else if (nCell == 1) {
                layoutYearCell = (ViewGroup) linearLayout.
                        findViewById(R.id.layout_bookshelf_cell1);
            }
            else if (nCell == 2) {
                layoutYearCell = (ViewGroup) linearLayout.
                        findViewById(R.id.layout_bookshelf_cell2);
            }
            else if (nCell == 3) {
                layoutYearCell = (ViewGroup) linearLayout.
                        findViewById(R.id.layout_bookshelf_cell3);
            }

            if (layoutYearCell == null)
                continue;

            // Final copy so the download listener can pass this cell to toggleDownloadTask.
            final ViewGroup bookCellLayout = layoutYearCell;

            // Computed once per book; the download listener below uses it.
            boolean isBuildInBook = isBuildinBookItem(bookItem);

            // 書籍封面
            ImageButton btnBookCover = (ImageButton) layoutYearCell.findViewById(R.id.btn_book_cover);
            if (btnBookCover != null) {
                if (bookItem.bookIconName != null) {
                    // Covers always live under the external storage path, while book content
                    // follows the storage choice.
                    final String iconFile = String.format("%s/%s", FileUtility.getExternalStoragePath(this), bookItem.bookIconName);
                    // A cover already on disk is shown at once.
                    if (FileUtility.isFileExist(iconFile)) {
                        btnBookCover.setBackground(new BitmapDrawable(getResources(), iconFile));
                    }
                    else {
                        // Shows the default cover until the download finishes; a failed download
                        // keeps it.
                        btnBookCover.setBackgroundResource(R.drawable.bookcover_default);

                        final String iconURL = String.format(Locale.getDefault(), getString(R.string.url_book_icon),
                                bookItem.bookIconName);

                        // Each reload starts one icon download per missing cover. The listener
                        // sets the cover only if the file now exists.
                        DownloadIconAsyncTask downloadIconAsyncTask = new DownloadIconAsyncTask(
                                new DownloadIconAsyncTask.DownloadIconListener() {
                                    @Override
                                    public void onDownloadIconComplete() {
                                        if (FileUtility.isFileExist(iconFile)) {
                                            btnBookCover.setBackground(new BitmapDrawable(getResources(), iconFile));
                                        }
                                    }

                                    @Override
                                    public void onDownloadIconFailure() {
                                    }
                                }
                        );

                        // Arguments are the source URL and the destination file path.
                        downloadIconAsyncTask.execute(iconURL, iconFile);
                    }
                }
                else {
                    btnBookCover.setBackgroundResource(0);
                }

                btnBookCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Covers do nothing in delete mode except show a hint.
                        if (mIsInDeleteMode) {
                            GlobalHelper.showMessage(MainActivity.this,
                                    R.string.msg_end_delete_mode_before_open);
                            return;
                        }

                        // The tap is passed on with this cell's book.
                        onPressBookCover(bookItem);
                    }
                });
            }

            // 試閱浮水印
            ImageView imageTrialWrapper = (ImageView) layoutYearCell.findViewById(R.id.image_trial_wrapper);
            // The overlay marks unpurchased books whose trial is not downloaded; it disappears
            // once the trial is on disk.
            if (imageTrialWrapper != null) {
                if (!bookItem.isBookPurchased() && !isTrialContentFileReady(bookItem))
                    imageTrialWrapper.setVisibility(View.VISIBLE);
                else
                    imageTrialWrapper.setVisibility(View.GONE);
            }

            // 書籍狀態標籤
            ImageView imageBookIndicator = (ImageView) layoutYearCell.findViewById(R.id.image_book_indicator);
            // Label priority: the built-in book gets label_book04. Otherwise explaining purchased
            // gives label_book02, basic reading label_book03, a downloaded trial label_book01, and
            // anything else no label.
            if (imageBookIndicator != null) {
                // The built-in book always gets its own label.
                if (isBuildInBook) {
                    imageBookIndicator.setBackgroundResource(R.drawable.label_book04);
                }
                else {
                    // The explaining course outranks basic reading.
                    if (bookItem.isExplainingCoursePurchased()) {
                        imageBookIndicator.setBackgroundResource(R.drawable.label_book02);
                    }
                    else if (bookItem.isBasicReadingPurchased()) {
                        imageBookIndicator.setBackgroundResource(R.drawable.label_book03);
                    }
                    else if (bookItem.isTrialContentOffered() && isTrialContentFileReady(bookItem))
                        imageBookIndicator.setBackgroundResource(R.drawable.label_book01);
                    else
                        imageBookIndicator.setBackgroundResource(0);
                }
            }

            // 刪除書籍功能按鈕
            ImageButton btnDeleteBook = (ImageButton) layoutYearCell.findViewById(R.id.btn_delete_book);
            if (btnDeleteBook != null) {
                // The delete button appears for a purchased book with content, or for an
                // unpurchased book with a downloaded trial, and only in delete mode.
                boolean isDataReady = bookItem.isBookPurchased() ?
                        bookItem.isContentReady() : isTrialContentFileReady(bookItem);
                // Hidden outside delete mode.
                btnDeleteBook.setVisibility((mIsInDeleteMode && isDataReady) ? View.VISIBLE : View.GONE);

                btnDeleteBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmToDeleteBook(bookItem);
                    }
                });
            }

            TextView textView = (TextView) layoutYearCell.findViewById(R.id.tv_date_title);
            if (textView != null) {
                // The built-in book is recognised by its title here, but by ID in
                // isBuildinBookItem.
                if (bookItem.bookTitleName.compareTo(getString(R.string.buildin_book_title_name)) == 0) {
                    textView.setText(bookItem.bookTitleName);
                }
                else {
                    // Year and month come from BookItem.
                    int nYear = bookItem.getBookYear();
                    // Month 3 gives index 2, "Mar.", so the title reads "Mar." followed by the
                    // year.
                    int nMonthIndex = bookItem.getBookMonth() - 1;

                    // Out-of-range values leave the cleared blank title.
                    if ((nYear > 0) && (nMonthIndex >= 0) && (nMonthIndex < MONTH_NAMES.length)) {
                        String szTitle = String.format(Locale.getDefault(), "%s %d",
                                MONTH_NAMES[nMonthIndex], nYear);

                        textView.setText(szTitle);
                    }
                }
            }

            // For downloading book items
            boolean isDownloading = false;
            // A cancelled task still in the list does not count as downloading, so its cell shows
            // no progress.
            DownloadContentFileAsyncTask downloadAsyncTask = getContentDownloadingTask(bookItem.bookID);
            // Uses the task list, not a field on BookItem.
            if ((downloadAsyncTask != null) && !downloadAsyncTask.isCancelled()) {
                isDownloading = true;
            }

            // The progress bar follows the download state, shown only while downloading.
            ProgressBar progressBar = (ProgressBar) layoutYearCell.findViewById(R.id.progress_downloading);
            if (progressBar != null) {
                if (isDownloading)
                    progressBar.setVisibility(View.VISIBLE);
                else
                    progressBar.setVisibility(View.INVISIBLE);
            }

            // 下載書籍的按鈕
            ImageButton btnDownload = (ImageButton) layoutYearCell.findViewById(R.id.btn_download);
            // The download button is bound on every reload so it refers to this book.
            if (btnDownload != null) {
                // Shown only for purchased books whose content is missing.
                if (bookItem.isBookPurchased() && !bookItem.isContentReady())
                    btnDownload.setVisibility(View.VISIBLE);
                else
                    btnDownload.setVisibility(View.INVISIBLE);

                // h_download_b marks a download in progress, h_download_a an idle one.
                btnDownload.setBackgroundResource(isDownloading ?
                        R.drawable.h_download_b : R.drawable.h_download_a);

                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIsInDeleteMode) {
                            GlobalHelper.showMessage(MainActivity.this,
                                    R.string.msg_end_delete_mode_before_download);
                            return;
                        }

                        // The built-in book is copied from assets instead of downloaded.
                        if (isBuildInBook) {
                            copyBuildInContentToStorage(bookItem);
                            return;
                        }

                        // The button image follows the toggle result: true means a download
                        // started, false that one was cancelled or none could start.
                        if (toggleDownloadTask(bookItem.bookID, bookItem.bookDeliveryID, bookCellLayout))
                            btnDownload.setBackgroundResource(R.drawable.h_download_b);
                        else
                            btnDownload.setBackgroundResource(R.drawable.h_download_a);
                    }
                });
            }
        }

        // Each reload returns the shelf to its top.
        if (mScrollViewBookshelf != null) {
            mScrollViewBookshelf.scrollTo(0, 0);
        }
    }

    /**
     * After confirmation, deletes the whole folder named by the delivery ID of a purchased book or
     * by the trial SKU of an unpurchased one. Only a purchased book has its content-ready flag
     * cleared; a trial's state is read from files when the cell is redrawn. The purchase record
     * itself stays.
     */
    private void confirmToDeleteBook(@Nullable BookItem bookItem) {
        if (bookItem == null)
            return;

        // Purchase state is read once and used for the message, the folder and the refresh.
        boolean isPurchasedBook = bookItem.isBookPurchased();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(isPurchasedBook ? R.string.msg_confirm_to_delete_purchased_book :
                R.string.msg_confirm_to_delete_trial_book);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The folder name uses the same ID as the catalog file paths above.
                String szDirectoryPath = String.format("%s/%s",
                        StorageHelper.getAppStoragePath(MainActivity.this),
                        isPurchasedBook ? bookItem.bookDeliveryID : bookItem.bookTrialSkuID);

                // When the folder is absent nothing changes, and no message is shown.
                if (FileUtility.isDirectoryExist(szDirectoryPath)) {
                    FileUtility.deleteDirectory(szDirectoryPath);

                    // Only purchased books carry a content flag.
                    if (isPurchasedBook) {
                        int nBookIndex = setContentReady(bookItem.bookID, false);
                        if (nBookIndex >= 0) {
                            refreshBookItemCell(nBookIndex);
                        }
                    }
                    else {
                        // For a trial, redrawing the cell is enough, because readiness is read
                        // from the files.
                        int nBookIndex = getBookItemIndex(bookItem.bookID);
                        if (nBookIndex >= 0) {
                            refreshBookItemCell(nBookIndex);
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets the content flag on the first book whose ID matches ignoring case. Returns its index,
     * or -1 when the book is not on the current shelf.
     */
    private int setContentReady(String szBookID, boolean isContentReady) {
        int nCount;

        for (nCount = 0; nCount < mArrayOfBooks.size(); nCount++) {
            BookItem book = mArrayOfBooks.get(nCount);
            // Case-insensitive, like the other book ID lookups.
            if (book.bookID.compareToIgnoreCase(szBookID) == 0) {
                book.setContentReady(isContentReady);
                break;
            }
        }

        // The loop only ends early on a match, so an index below the size means one was found.
        return (nCount < mArrayOfBooks.size()) ? nCount : -1;
    }

    /**
     * True only for the built-in book's ID from resources, compared exactly.
     */
    private boolean isBuildinBookItem(@Nullable BookItem bookItem) {
        if (bookItem == null)
            return false;

        // Case-sensitive, unlike the other book ID comparisons.
        return (bookItem.bookID.compareTo(getString(R.string.buildin_book_bid)) == 0);
    }

    /**
     * Copies <delivery ID>.zip from assets into app storage on a background thread, unzips it into
     * a folder of the same name and deletes the zip, then marks the book ready and repaints its
     * cell on the UI thread.
     */
    private void copyBuildInContentToStorage(@Nullable final BookItem bookItem) {
        if (bookItem == null)
            return;

        // The waiting dialog covers the whole copy and unzip.
        final WaitingDialog waitingDialog = new WaitingDialog(this);
        waitingDialog.startDialog();

        // The path is read on the UI thread before the worker starts.
        final String szStoragePath = StorageHelper.getAppStoragePath(this);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The asset name is the delivery ID plus ".zip".
                String szZipAssetFile = String.format("%s.zip", bookItem.bookDeliveryID);
                String[] szArrayFiles = new String[1];
                szArrayFiles[0] = szZipAssetFile;
                // Reuses the first-launch asset copier with one file.
                copyAssetFilesToStorage(szStoragePath, szArrayFiles);

                String szZipFilePath = String.format("%s/%s", szStoragePath, szZipAssetFile);
                // Unzips only when the copy produced the file.
                if (FileUtility.isFileExist(szZipFilePath)) {
                    unzipZippedFile(szZipFilePath);
                    // 解壓縮後刪除 zip 檔
                    FileUtility.deleteFile(szZipFilePath);
                }

                // Shelf state changes only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waitingDialog.dismissDialog();

                        // Marked ready whatever the unzip returned.
                        int nBookIndex = setContentReady(bookItem.bookID, true);
                        if (nBookIndex >= 0) {
                            refreshBookItemCell(nBookIndex);
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Opens or offers a book by state. The built-in book opens if its catalog exists. A purchased
     * book opens with the PDF catalog when PDF support is on and its -01-71.xml file exists,
     * otherwise with the reading catalog; if its content is missing, the user is offered removal
     * of the folder so it can be downloaded again. An unpurchased book shows the trial and
     * purchase panel.
     */
    private void onPressBookCover(@Nullable BookItem bookItem) {
        if (bookItem == null)
            return;

        // The built-in book opens without any download step.
        if (isBuildinBookItem(bookItem)) {
            // Its catalog exists only after copyBuildInContentToStorage has run.
            if (isPurchasedContentFileReady(bookItem))
                openBuildInContent(bookItem);
            else {
                GlobalHelper.showMessage(this, R.string.msg_fail_to_open_buildin_content);
            }
        }
        else if (bookItem.isBookPurchased()) {
            // 已購或訂購內容從本地端開啟
            if (isPurchasedContentFileReady(bookItem)) {
                // 書籍開啟存取紀錄
                if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && (mMagAccessDAO != null)) {
                    // Counts openings only when access logging is enabled in GlobalHelper.
                    mMagAccessDAO.increaseOpeningCount(bookItem.bookID);
                }

                // The presence of <delivery ID>-01-71.xml in the book folder selects the PDF
                // catalog.
                String szFilename = String.format("%s/%s/%s-01-71.xml",
                        StorageHelper.getAppStoragePath(this), bookItem.bookDeliveryID,
                        bookItem.bookDeliveryID);

                // The PDF catalog needs both the global switch and that file.
                if (GlobalBookHelper.PDF_ENABLED && FileUtility.isFileExist(szFilename)) {
                    Intent intent = new Intent(MainActivity.this, PdfCatalogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("DeviceID", mDeviceID);
                    // The e-shop account is passed only while logged in.
                    if (mIsEshopLoggedIn) {
                        bundle.putString("EShopAccount", mLoginAccount);
                    }
                    bundle.putString("BookID", bookItem.bookID);
                    bundle.putString("BookSkuID", bookItem.bookDeliveryID);
                    bundle.putBoolean("IsExplainingPurchased", bookItem.isExplainingCoursePurchased());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else {
                    // Same extras as the PDF path, plus BookIsTrial false.
                    Intent intent = new Intent(MainActivity.this, ReadingCatalogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();
                    bundle.putString("DeviceID", mDeviceID);
                    if (mIsEshopLoggedIn) {
                        bundle.putString("EShopAccount", mLoginAccount);
                    }
                    bundle.putString("BookID", bookItem.bookID);
                    bundle.putString("BookSkuID", bookItem.bookDeliveryID);
                    bundle.putBoolean("BookIsTrial", false);
                    bundle.putBoolean("IsExplainingPurchased", bookItem.isExplainingCoursePurchased());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
            else {
                // The catalog is missing, so this dialog explains it before deleting.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.msg_fail_to_open_purchased_content);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // OK deletes the folder, with no cancel choice.
                        String szDirectoryPath = String.format("%s/%s",
                                StorageHelper.getAppStoragePath(MainActivity.this),
                                bookItem.bookDeliveryID);

                        // Clearing the flag brings the download button back.
                        if (FileUtility.isDirectoryExist(szDirectoryPath)) {
                            FileUtility.deleteDirectory(szDirectoryPath);

                            // 刪除不完整的內容，讓使用者可以重新下載
                            int nBookIndex = setContentReady(bookItem.bookID, false);
                            if (nBookIndex >= 0) {
                                refreshBookItemCell(nBookIndex);
                            }
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        else {
            showTrialDialog(bookItem);
        }
    }

    /**
     * Unzips a given zip on a background thread, then opens the built-in book or shows a failure
     * message on the UI thread.
     */
    private void unzipAndOpenBuildInContent(final String szZipPathFile,
                                            final BookItem bookItem) {
        // Null arguments return without showing a dialog.
        if ((szZipPathFile == null) || (bookItem == null))
            return;

        final WaitingDialog waitingDialog = new WaitingDialog(this);
        waitingDialog.startDialog();

        // Unzipping runs off the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The book opens only when the unzip reports success.
                if (unzipZippedFile(szZipPathFile)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingDialog.dismissDialog();
                            openBuildInContent(bookItem);
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingDialog.dismissDialog();
                            GlobalHelper.showMessage(MainActivity.this, R.string.msg_fail_to_unzip_buildin_content);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Opens a book in the reading catalog with the explaining flag always true, and BookIsTrial
     * false.
     */
    private void openBuildInContent(BookItem bookItem) {
        Intent intent = new Intent(MainActivity.this, ReadingCatalogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("DeviceID", mDeviceID);
        if (mIsEshopLoggedIn) {
            bundle.putString("EShopAccount", mLoginAccount);
        }
        bundle.putString("BookID", bookItem.bookID);
        bundle.putString("BookSkuID", bookItem.bookDeliveryID);
        bundle.putBoolean("BookIsTrial", false);
        // Always true here, whatever the book's purchase state.
        bundle.putBoolean("IsExplainingPurchased", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens a downloaded trial. PDF trials get only the book and SKU IDs; the others get the
     * device ID, the account when logged in, and BookIsTrial true.
     */
    private void openTrialContent(BookItem trialItem) {
        // Does nothing if the trial catalog is missing.
        if (isTrialContentFileReady(trialItem)) {
            // The same -01-71.xml check as for purchased books, but under the trial SKU folder.
            String szFilename = String.format("%s/%s/%s-01-71.xml",
                    StorageHelper.getAppStoragePath(this), trialItem.bookTrialSkuID,
                    trialItem.bookTrialSkuID);

            // The PDF trial catalog needs both the global switch and that file.
            if (GlobalBookHelper.PDF_ENABLED && FileUtility.isFileExist(szFilename)) {
                Intent intent = new Intent(this, PdfTrialCatalogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("BookID", trialItem.bookID);
                bundle.putString("BookSkuID", trialItem.bookTrialSkuID);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else {
                // The reading catalog gets the trial SKU as BookSkuID.
                Intent intent = new Intent(this, ReadingCatalogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("DeviceID", mDeviceID);
                if (mIsEshopLoggedIn) {
                    bundle.putString("EShopAccount", mLoginAccount);
                }
                bundle.putString("BookID", trialItem.bookID);
                bundle.putString("BookSkuID", trialItem.bookTrialSkuID);
                bundle.putBoolean("BookIsTrial", true);
                bundle.putBoolean("IsExplainingPurchased", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the track items of a metadata XML file, or null when the file is missing, the parse
     * fails or there are no items.
     */
    private ArrayList<MetaXmlTrackItem> parseTrialBookXml(final String szXmlPathFile) {
        // The file must exist before parsing.
        if ((szXmlPathFile != null) && FileUtility.isFileExist(szXmlPathFile)) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                MetaXmlHandler dataHandler = new MetaXmlHandler();
                xmlReader.setContentHandler(dataHandler);

                // The input stream is handed to the parser and not closed here.
                FileInputStream fileInputStream = new FileInputStream(szXmlPathFile);
                xmlReader.parse(new InputSource(fileInputStream));

                // An empty list is reported as null.
                ArrayList<MetaXmlTrackItem> arrayOfTrackItems = dataHandler.getArrayOfTrackItems();
                if ((arrayOfTrackItems != null) && (arrayOfTrackItems.size() > 0))
                    return arrayOfTrackItems;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Starts or cancels the trial download for a book in its own cell. The task key is the book ID
     * plus "_50", and the zip is named after the trial SKU.
     */
    private void downloadTrialContent(BookItem bookItem) {
        if (bookItem == null)
            return;

        // A book not on the shelf has no cell, so nothing starts.
        int nIndex = getBookItemIndex(bookItem.bookID);
        if (nIndex < 0)
            return;

        // Same row and column mapping as reloadBookshelfCells.
        int nRow = nIndex / mNumberOfColumns;
        int nCell = nIndex % mNumberOfColumns;

        // Needs a row for the book's index.
        LinearLayout linearLayout = mArrayOfBookLayouts.get(nRow);
        if (linearLayout == null)
            return;

        ViewGroup layoutYearCell = null;
        if ((nCell == 0)) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell0);
        }
        else if (nCell == 1) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell1);
        }
        else if (nCell == 2) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell2);
        }
        else if (nCell == 3) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell3);
        }

        if (layoutYearCell == null)
            return;

        // A cell without a progress bar starts no download at all.
        ProgressBar progressBar = (ProgressBar) layoutYearCell.findViewById(R.id.progress_downloading);
        if (progressBar != null) {
            // Shown before toggling; the task callbacks hide it again.
            progressBar.setVisibility(View.VISIBLE);

            // 試閱書籍的代碼後面加上 "_50"
            String szTrialBookID = String.format(Locale.getDefault(), "%s%s", bookItem.bookID,
                    "_50");
            // The trial key differs from the purchased book ID, so a trial and a full download of
            // the same book are tracked as separate tasks.
            toggleDownloadTask(szTrialBookID, bookItem.bookTrialSkuID, layoutYearCell);
        }

    }

    /**
     * Deletes a book's trial folder once it is owned, finding the trial SKU through the
     * book-to-SKU table that parseMagListResult fills.
     */
    private void removeTrialContent(String szBookID) {
        if ((szBookID == null) || (szBookID.length() == 0) || (mPurchasedDAO == null))
            return;

        // When the lookup gives null or empty, nothing is deleted.
        String szSkuID = mPurchasedDAO.getTrialSkuFromBookID(szBookID);
        // Only a known trial SKU leads to a deletion.
        if ((szSkuID != null) && (szSkuID.length() > 0)) {
            String szDirectoryPath = String.format("%s/%s",
                    StorageHelper.getAppStoragePath(this), szSkuID);
            // The folder is <storage>/<trial SKU>.
            if (FileUtility.isDirectoryExist(szDirectoryPath)) {
                FileUtility.deleteDirectory(szDirectoryPath);
            }
        }
    }

    /**
     * Marks the first listed book with a matching ID, ignoring case, as purchased and repaints its
     * cell. Returns its index, or -1 when the book is not on the current year's shelf, in which
     * case only the database record carries the change.
     */
    private int setBookshelfItemPurchased(String szBookID, boolean bExplainingPurchased) {
        int nIndex = -1;

        if ((szBookID == null) || (szBookID.length() == 0))
            return -1;

        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            BookItem bookItem = mArrayOfBooks.get(i);
            // Product IDs are lowercase book IDs, so the match ignores case.
            if (bookItem.bookID.compareToIgnoreCase(szBookID) == 0) {
                nIndex = i;
                bookItem.setPurchased(bExplainingPurchased);
                // Repaints only this cell.
                refreshBookItemCell(nIndex);
                break;
            }
        }

        return nIndex;
    }

    /**
     * Clears the purchase on the matching shelf book and repaints its cell. Returns its index, or
     * -1 when the book is not listed.
     */
    private int setBookshelfItemNotPurchased(String szBookID) {
        int nIndex = -1;

        if ((szBookID == null) || (szBookID.length() == 0))
            return -1;

        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            BookItem bookItem = mArrayOfBooks.get(i);
            if (bookItem.bookID.compareToIgnoreCase(szBookID) == 0) {
                nIndex = i;
                // setNotPurchased is called on the BookItem; the database is not touched here.
                bookItem.setNotPurchased();
                refreshBookItemCell(nIndex);
                break;
            }
        }

        return nIndex;
    }

    /**
     * Repaints one cell's overlay, label, download button and delete button from its book. The
     * cover, title and listeners are left as they are. When shown, the download button is reset to
     * its idle image.
     */
    private void refreshBookItemCell(int nIndex) {
        // Out-of-range indexes are ignored.
        if ((nIndex < 0) || (nIndex >= mArrayOfBooks.size()))
            return;

        BookItem bookItem = mArrayOfBooks.get(nIndex);
        if (bookItem == null)
            return;

        // Same mapping as reloadBookshelfCells.
        int nRow = nIndex / mNumberOfColumns;
        int nCell = nIndex % mNumberOfColumns;

        LinearLayout linearLayout = mArrayOfBookLayouts.get(nRow);
        if (linearLayout == null)
            return;

        ViewGroup layoutYearCell = null;
        if ((nCell == 0)) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell0);
        }
        else if (nCell == 1) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell1);
        }
        else if (nCell == 2) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell2);
        }
        else if (nCell == 3) {
            layoutYearCell = (ViewGroup) linearLayout.
                    findViewById(R.id.layout_bookshelf_cell3);
        }

        if (layoutYearCell == null)
            return;

        // 試閱浮水印
        ImageView imageTrialWrapper = (ImageView) layoutYearCell.findViewById(R.id.image_trial_wrapper);
        // Same overlay rule as reloadBookshelfCells.
        if (imageTrialWrapper != null) {
            if (!bookItem.isBookPurchased() && !isTrialContentFileReady(bookItem))
                imageTrialWrapper.setVisibility(View.VISIBLE);
            else
                imageTrialWrapper.setVisibility(View.GONE);
        }

        // 書籍狀態標籤
        ImageView imageBookIndicator = (ImageView) layoutYearCell.findViewById(R.id.image_book_indicator);
        // Same label priority as reloadBookshelfCells.
        if (imageBookIndicator != null) {
            if (isBuildinBookItem(bookItem)) {
                imageBookIndicator.setBackgroundResource(R.drawable.label_book04);
            }
            else {
                if (bookItem.isExplainingCoursePurchased()) {
                    imageBookIndicator.setBackgroundResource(R.drawable.label_book02);
                }
                else if (bookItem.isBasicReadingPurchased()) {
                    imageBookIndicator.setBackgroundResource(R.drawable.label_book03);
                }
                else if (bookItem.isTrialContentOffered() && isTrialContentFileReady(bookItem))
                    imageBookIndicator.setBackgroundResource(R.drawable.label_book01);
                else
                    imageBookIndicator.setBackgroundResource(0);
            }
        }

        // 下載書籍的按鈕
        ImageButton btnDownload = (ImageButton) layoutYearCell.findViewById(R.id.btn_download);
        // The download button is updated but its listener stays as bound by the last reload.
        if (btnDownload != null) {
            // A shown button always gets the idle image, because this path does not check the task
            // list.
            if (bookItem.isBookPurchased() && !bookItem.isContentReady()) {
                btnDownload.setVisibility(View.VISIBLE);
                btnDownload.setBackgroundResource(R.drawable.h_download_a);
            }
            else
                btnDownload.setVisibility(View.INVISIBLE);
        }

        // 刪除書籍功能按鈕
        ImageButton btnDeleteBook = (ImageButton) layoutYearCell.findViewById(R.id.btn_delete_book);
        // Same delete-button rule as reloadBookshelfCells.
        if (btnDeleteBook != null) {
            boolean isDataReady = bookItem.isBookPurchased() ?
                    bookItem.isContentReady() : isTrialContentFileReady(bookItem);
            btnDeleteBook.setVisibility((mIsInDeleteMode && isDataReady) ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Index of the first book with this ID ignoring case, or -1 for a null, empty or unknown ID.
     */
    private int getBookItemIndex(String szBookID) {
        int nIndex = -1;

        if ((szBookID == null) || (szBookID.length() == 0))
            return -1;

        for (int i = 0; i < mArrayOfBooks.size(); i++) {
            BookItem book = mArrayOfBooks.get(i);
            if (book.bookID.compareToIgnoreCase(szBookID) == 0) {
                nIndex = i;
                break;
            }
        }

        return nIndex;
    }

    /**
     * Trial and purchase panel for an unpurchased book. It loads the description page when online,
     * shows the local cover, sets the trial button to one of three states, and starts three
     * product queries whose ProductDetails end up in button tags. A purchase button tapped before
     * its query returns shows a message instead of buying.
     */
    private void showTrialDialog(final BookItem bookItem) {
        // Purchased books never reach this panel.
        if ((bookItem == null) || bookItem.isBookPurchased())
            return;

        // The layout is inflated without a parent because the dialog supplies one.
        RelativeLayout trialLayout = (RelativeLayout) getLayoutInflater().
                inflate(R.layout.layout_trial_panel, null);
        if (trialLayout == null)
            return;

        // Can be cancelled, so a tap outside closes the panel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(trialLayout);
        builder.setCancelable(true);
        final AlertDialog dialogBox = builder.create();
        dialogBox.show();

        Window window = dialogBox.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The description comes from the server page for the book ID.
        WebView webView = (WebView) trialLayout.findViewById(R.id.webview_description);
        if (webView != null) {
            // Offline, an empty page is loaded instead of the URL.
            if (GlobalHelper.isNetworkAvailable(this)) {
                String szUrl = String.format(Locale.getDefault(),
                        getString(R.string.url_book_description),
                        getString(R.string.renberio_domain_name), bookItem.bookID);

                webView.loadUrl(szUrl);
            }
            else {
                // Loads an empty document against the asset base URL.
                webView.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
            }

            // A transparent background lets the panel art show through.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        ImageButton btnClose = (ImageButton) trialLayout.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();
                }
            });
        }

        ImageView imageView = (ImageView) trialLayout.findViewById(R.id.image_book_cover);
        if (imageView != null) {
            // The cover comes from the same external path reloadBookshelfCells downloads into; if
            // it is missing the image stays empty.
            String iconFile = String.format("%s/%s", FileUtility.getExternalStoragePath(this), bookItem.bookIconName);
            if (FileUtility.isFileExist(iconFile)) {
                imageView.setBackground(new BitmapDrawable(getResources(), iconFile));
            }
        }

        Button btnOpenTrial = (Button) trialLayout.findViewById(R.id.btn_trial);
        if (btnOpenTrial != null) {
            // Checked once when the panel opens; the button keeps that state until the panel
            // closes.
            boolean isTrialContentReady = isTrialContentFileReady(bookItem);
            // Disabled only when no trial is on disk and none is offered. A downloaded trial still
            // opens even if the offer was withdrawn later.
            if (!isTrialContentReady && !bookItem.isTrialContentOffered()) {
                btnOpenTrial.setEnabled(false);
                btnOpenTrial.setText(getString(R.string.offer_no_trial));
                btnOpenTrial.setTextColor(OFFER_NO_TRIAL_TEXT_COLOR);
            }
            else {
                // Enabled: opens the trial when it is on disk, otherwise downloads it.
                btnOpenTrial.setEnabled(true);

                // A ready trial shows the open label and colour.
                if (isTrialContentReady) {
                    btnOpenTrial.setText(getString(R.string.open_trial));
                    btnOpenTrial.setTextColor(OPEN_TRIAL_TEXT_COLOR);
                }
                else {
                    btnOpenTrial.setText(getString(R.string.download_trial));
                    btnOpenTrial.setTextColor(DOWNLOAD_TRIAL_TEXT_COLOR);
                }

                btnOpenTrial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBox.dismiss();

                        // Uses the state captured when the panel opened.
                        if (isTrialContentReady) {
                            // 試閱書籍開啟存取紀錄
                            if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && (mMagAccessDAO != null)) {
                                // Trial openings are counted under the book ID plus "_50", the
                                // same key used for trial downloads.
                                String szTrialBookID = String.format(Locale.getDefault(), "%s%s",
                                        bookItem.bookID, "_50");
                                mMagAccessDAO.increaseOpeningCount(szTrialBookID);
                            }

                            // Opens the trial downloaded earlier.
                            openTrialContent(bookItem);
                        }
                        else
                            downloadTrialContent(bookItem);
                    }
                });
            }
        }

        Button btnSubscribe = (Button) trialLayout.findViewById(R.id.btn_subscribe);
        if (btnSubscribe != null) {
            // The subscription product is queried and its ProductDetails stored in the button tag.
            queryInAppSkuDetails(getString(R.string.subscription_product_id_1_year), BillingClient.ProductType.SUBS,
                    new QueryProductCallback() {
                        @Override
                        public void onQuerySucceed(ProductDetails productDetails) {
                            if (productDetails == null)
                                return;

                            // A tap before this runs finds no tag and shows a message.
                            btnSubscribe.setTag(productDetails);
                        }

                        @Override
                        public void onQueryFailure() {

                        }
                    });

            btnSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();

                    // The subscription needs a device ID for later server verification, so it
                    // stops here without one.
                    if ((mDeviceID == null) || (mDeviceID.length() == 0)) {
                        GlobalHelper.showMessage(MainActivity.this,
                                R.string.msg_fail_to_subcribe_because_no_device_id);
                        return;
                    }

                    // The tag is set by the query callback above.
                    ProductDetails productDetails = (ProductDetails) v.getTag();
                    if (productDetails != null) {
                        launchSubscribePanel(productDetails);
                    }
                    else {
                        GlobalHelper.showMessage(MainActivity.this, R.string.msg_cannot_query_subscription_sku_details);
                    }
                }
            });
        }

        // Holds the product ID for each of the two purchase buttons.
        String szPostfix;
        Button btnPurchaseAll = (Button) trialLayout.findViewById(R.id.btn_purchase_reading_explaining);
        if (btnPurchaseAll != null) {
            // Books without an ID get no price query, so their button stays without a tag.
            if ((bookItem.bookID != null) && (bookItem.bookID.length() > 0)) {
                // Product ID for reading plus explaining: the lowercased book ID plus "_1", so
                // "ABC" gives "abc_1".
                szPostfix = bookItem.bookID.toLowerCase() + IN_APP_READING_EXPLAINING_POSTFIX;
                queryInAppSkuDetails(szPostfix, BillingClient.ProductType.INAPP, new QueryProductCallback() {
                    @Override
                    public void onQuerySucceed(ProductDetails productDetails) {
                        if (productDetails != null) {
                            // The tag carries the details that onPressPurchaseButton needs.
                            btnPurchaseAll.setTag(productDetails);

                            ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                                    productDetails.getOneTimePurchaseOfferDetails();
                            if (offerDetails != null) {
                                String szPriceAmount = offerDetails.getFormattedPrice();
                                // Drops a trailing ".00", so "$5.00" becomes "$5" while "$5.50"
                                // stays as it is.
                                if (szPriceAmount.substring(szPriceAmount.length() - 3).equalsIgnoreCase(".00")) {
                                    szPriceAmount = szPriceAmount.substring(0, szPriceAmount.length() - 3);
                                }

                                // The button label has two lines: the label text, then the price.
                                String szLabel = String.format(Locale.getDefault(), "%s\n%s",
                                        getString(R.string.reading_explaining_price_label), szPriceAmount);
                                btnPurchaseAll.setText(szLabel);
                            }
                        }
                    }

                    @Override
                    public void onQueryFailure() {

                    }
                });
            }

            // Uses whatever details the query stored.
            btnPurchaseAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();

                    // The tag is null until the query succeeds.
                    ProductDetails productDetails = (ProductDetails) v.getTag();
                    if (productDetails != null) {
                        onPressPurchaseButton(productDetails);
                    }
                    else {
                        // Without a tag, the message depends on whether the device is offline.
                        if (!GlobalHelper.isNetworkAvailable(MainActivity.this)) {
                            GlobalHelper.showMessage(MainActivity.this,
                                    R.string.msg_no_network_connection_to_query_price);
                        }
                        else {
                            GlobalHelper.showMessage(MainActivity.this, R.string.msg_cannot_query_inapp_sku_details);
                        }
                    }
                }
            });
        }

        Button btnPurchaseReading = (Button) trialLayout.findViewById(R.id.btn_purchase_reading_only);
        if (btnPurchaseReading != null) {
            if ((bookItem.bookID != null) && (bookItem.bookID.length() > 0)) {
                // The basic reading product ID is the lowercased book ID with no suffix.
                szPostfix = bookItem.bookID.toLowerCase();
                queryInAppSkuDetails(szPostfix, BillingClient.ProductType.INAPP, new QueryProductCallback() {
                    @Override
                    public void onQuerySucceed(ProductDetails productDetails) {
                        if (productDetails != null) {
                            btnPurchaseReading.setTag(productDetails);

                            ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                                    productDetails.getOneTimePurchaseOfferDetails();
                            if (offerDetails != null) {
                                String szPriceAmount = offerDetails.getFormattedPrice();
                                // Same ".00" trimming as above.
                                if (szPriceAmount.substring(szPriceAmount.length() - 3).equalsIgnoreCase(".00")) {
                                    szPriceAmount = szPriceAmount.substring(0, szPriceAmount.length() - 3);
                                }

                                String szLabel = String.format(Locale.getDefault(), "%s\n%s",
                                        getString(R.string.reading_price_label), szPriceAmount);
                                btnPurchaseReading.setText(szLabel);
                            }
                        }
                    }

                    @Override
                    public void onQueryFailure() {

                    }
                });
            }

            // Same tag rule as the combined purchase button.
            btnPurchaseReading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBox.dismiss();

                    ProductDetails productDetails = (ProductDetails) v.getTag();
                    if (productDetails != null) {
                        onPressPurchaseButton(productDetails);
                    }
                    else {
                        if (!GlobalHelper.isNetworkAvailable(MainActivity.this)) {
                            GlobalHelper.showMessage(MainActivity.this,
                                    R.string.msg_no_network_connection_to_query_price);
                        }
                        else {
                            GlobalHelper.showMessage(MainActivity.this, R.string.msg_cannot_query_inapp_sku_details);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the in-app billing flow for one product; the outcome arrives later through
     * purchaseUpdateListener. Only already-owned and unavailable responses get an immediate
     * message.
     */
    private void onPressPurchaseButton(ProductDetails productDetails) {
        if (productDetails != null) {
            // No offer token is set, unlike the subscription flow.
            BillingFlowParams.ProductDetailsParams skuDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(skuDetailsParams);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launching returns at once, and the actual purchase result comes through the
            // listener.
            BillingResult result = mBillingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
            int responseCode = result.getResponseCode();
            // Other response codes, cancels included, get no message here.
            if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode) {
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_purchase_already_owned_item);
            }
            else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == responseCode) {
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_purchase_unavailable_item);
            }
        }
    }

    /**
     * Checks the network, shows a waiting dialog, queries the one-year subscription product and
     * opens the subscribe panel when details arrive.
     */
    private void queryThenLaunchSubscribePanel() {
        // Offline, nothing is queried.
        if (!GlobalHelper.isNetworkAvailable(this)) {
            GlobalHelper.showMessage(this, R.string.msg_no_network_connection_to_subscribe);
            return;
        }

        // The callbacks dismiss this dialog; an OK reply with no products calls neither of them
        // and leaves it showing.
        final WaitingDialog waitingDialog = new WaitingDialog(this,
                getString(R.string.msg_wait_for_query_subscription));
        waitingDialog.startDialog();

        // The query and the panel both use the one-year product ID from resources.
        queryInAppSkuDetails(getString(R.string.subscription_product_id_1_year), BillingClient.ProductType.SUBS,
                new QueryProductCallback() {
            @Override
            public void onQuerySucceed(ProductDetails productDetails) {
                waitingDialog.dismissDialog();
                if (productDetails != null) {
                    launchSubscribePanel(productDetails);
                }
            }

            @Override
            public void onQueryFailure() {
                waitingDialog.dismissDialog();
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_cannot_query_subscription_sku_details);
            }
        });
    }

    /**
     * Shows SubscribeDialog with the price of the first pricing phase of the first offer, minus a
     * trailing ".00", and whether any unpublished purchases exist. The purchase itself starts in
     * onPressSubscribeButton.
     */
    private void launchSubscribePanel(ProductDetails productDetails) {
        String szPriceAmount;

        if (productDetails != null) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails =
                    productDetails.getSubscriptionOfferDetails();
            // Without offers no panel is shown and no message appears.
            if ((offerDetails != null) && (offerDetails.size() > 0)) {
                ProductDetails.SubscriptionOfferDetails offerDetail0 = offerDetails.get(0);
                if (offerDetail0 != null) {
                    // 使用第一個價格階段的價格
                    ProductDetails.PricingPhases pricingPhases = offerDetail0.getPricingPhases();
                    // Takes the first phase of the first offer as the price shown.
                    List<ProductDetails.PricingPhase> phaseList = pricingPhases.getPricingPhaseList();
                    // First phase only; later phases of the offer are not shown.
                    ProductDetails.PricingPhase pricingPhase = phaseList.get(0);

                    // Already formatted with its currency.
                    szPriceAmount = pricingPhase.getFormattedPrice();
                    // "$30.00" becomes "$30".
                    if (szPriceAmount.substring(szPriceAmount.length() - 3).equalsIgnoreCase(".00")) {
                        szPriceAmount = szPriceAmount.substring(0, szPriceAmount.length() - 3);
                    }

                    // The panel also learns whether unpublished purchases exist.
                    SubscribeDialog subscribeDialog = SubscribeDialog.newInstance(szPriceAmount,
                            isAnyUnpublishedItemAvailable());

                    // SubscribeDialog.onPressSubscribeButton() will be called after
                    // the user presses the subscription button in the panel
                    subscribeDialog.setDelegate(MainActivity.this);
                    // The dialog keeps the details and returns them in onPressSubscribeButton.
                    subscribeDialog.setSubscribeProductDetails(productDetails);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    subscribeDialog.show(fragmentManager, "Subscription Dialog");
                }
            }
        }
    }

    /**
     * Called by SubscribeDialog. It launches the subscription flow using the first offer's token,
     * and the result arrives through purchaseUpdateListener.
     */
    @Override
    public void onPressSubscribeButton(ProductDetails productDetails) {
        // Null details only produce an unavailable message.
        if (productDetails == null) {
            GlobalHelper.showMessage(MainActivity.this, R.string.msg_subscribe_unavailable_item);
        }
        else {
            // Stays null when there are no offers, and then no token is set.
            String szOfferToken = null;
            List<ProductDetails.SubscriptionOfferDetails> offerDetails =
                    productDetails.getSubscriptionOfferDetails();
            if ((offerDetails != null) && (offerDetails.size() > 0)) {
                // First offer only, the same one whose price the panel showed.
                szOfferToken = offerDetails.get(0).getOfferToken();
            }

            BillingFlowParams.ProductDetailsParams.Builder builder =
                    BillingFlowParams.ProductDetailsParams.newBuilder();
            builder.setProductDetails(productDetails);
            // The token is added only when one exists.
            if (szOfferToken != null) {
                builder.setOfferToken(szOfferToken);
            }
            BillingFlowParams.ProductDetailsParams skuDetailsParams = builder.build();

            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(skuDetailsParams);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launching returns at once; the purchase result comes through the listener.
            BillingResult result = mBillingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
            int responseCode = result.getResponseCode();
            // An already-owned subscription shows the subscribed message instead of an error.
            if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == responseCode) {
                GlobalHelper.showMessage(MainActivity.this, R.string.during_subscription);
            }
            else if (BillingClient.BillingResponseCode.ITEM_UNAVAILABLE == responseCode) {
                GlobalHelper.showMessage(MainActivity.this, R.string.msg_subscribe_unavailable_item);
            }
        }
    }

    /**
     * Wraps downloadContentFile with a listener that updates the given cell. On completion, a
     * trial ID hides the overlay and gets the trial label, while a full book is marked
     * content-ready and its download button hidden. Failures show the error text in a dialog.
     * Returns whether a download started.
     */
    private boolean toggleDownloadTask(final String szBookID, final String szSkuID,
                                       final ViewGroup layoutYearCell) {
        if (szBookID == null)
            return false;

        if (layoutYearCell == null)
            return false;

        // Views are looked up once and captured by the callbacks.
        final ProgressBar progressBar = (ProgressBar) layoutYearCell.findViewById(R.id.progress_downloading);
        final ImageButton btnDownload = (ImageButton) layoutYearCell.findViewById(R.id.btn_download);
        final ImageView imageTrialWrapper = (ImageView) layoutYearCell.findViewById(R.id.image_trial_wrapper);
        final ImageView imageBookIndicator = (ImageView) layoutYearCell.findViewById(R.id.image_book_indicator);

        // The listener updates only the cell passed in; the index is not looked up again.
        return downloadContentFile(szBookID, szSkuID, progressBar, new DownloadContentFileAsyncTask.DownloadContentFileListener() {
            @Override
            public void onDownloadContentFileCompleted(DownloadContentFileAsyncTask task) {
                // Finished tasks leave the list, so the next tap starts a fresh download.
                mDownloadContentTasks.remove(task);

                // Trial IDs are told apart by BookItem.isTrialBook.
                if (BookItem.isTrialBook(szBookID)) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                    if (imageTrialWrapper != null)
                        imageTrialWrapper.setVisibility(View.GONE);
                    if (imageBookIndicator != null)
                        imageBookIndicator.setBackgroundResource(R.drawable.label_book01);
                }
                else {
                    // Only a full book gets a content flag.
                    setContentReady(szBookID, true);
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);
                    if (btnDownload != null) {
                        btnDownload.setVisibility(View.INVISIBLE);
                        btnDownload.setBackgroundResource(R.drawable.h_download_a);
                    }
                }

                // 書籍下載時間紀錄
                if (GlobalHelper.MAG_ACCESS_DATA_ENABLED && (mMagAccessDAO != null)) {
                    // The download time is stored under the task ID, so trials keep their "_50"
                    // key.
                    mMagAccessDAO.updateDownloadTime(szBookID);
                }
            }

            @Override
            public void onDownloadContentFileFailure(DownloadContentFileAsyncTask task, String errorCode) {
                // Failed tasks leave the list too.
                mDownloadContentTasks.remove(task);

                if (progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                if (btnDownload != null) {
                    btnDownload.setBackgroundResource(R.drawable.h_download_a);
                }

                // Shows the error code text as the message of a dialog that cannot be cancelled.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(errorCode)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            // Cancelled tasks stay in the list; reloadBookshelfCells ignores them through
            // isCancelled.
            @Override
            public void onDownloadContentFileCancelled(DownloadContentFileAsyncTask task) {
                // Resets the cell to idle.
                if (progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                if (btnDownload != null)
                    btnDownload.setBackgroundResource(R.drawable.h_download_a);
            }
        });
    }

    // 若該書籍正在下載則取消下載，否則開始下載；回傳是否開始下載
    private boolean downloadContentFile(final String szBookID, final String szSkuID,
                                        final ProgressBar progressBar,
                                        final DownloadContentFileAsyncTask.DownloadContentFileListener downloadContentFileListener) {

        // A null ID starts nothing.
        if (szBookID == null)
            return false;

        // A tracked task for this ID means the tap cancels it instead of starting another.
        DownloadContentFileAsyncTask downloadAsyncTask = getContentDownloadingTask(szBookID);
        if (downloadAsyncTask != null) {
            // Cancels with interruption and removes the task from the list.
            downloadAsyncTask.cancel(true);
            mDownloadContentTasks.remove(downloadAsyncTask);
            return false;
        }

        // The installer package name decides the download SKU.
        String szAppInstaller = GlobalHelper.getAppInstallerPackageName(this);

        // 不是從 Google Play 安裝時，SKU 後面加上 "X"
        String szDownloadSku =
                (((szAppInstaller != null) && (szAppInstaller.compareToIgnoreCase(getString(R.string.google_play_package_name)) == 0)))
                        ? szBookID : (szBookID + "X");

        // The URL format takes the domain and the download SKU. Installs from outside Google Play
        // request the ID with "X" appended.
        String szUrl = String.format(Locale.getDefault(), getString(R.string.url_download_content_file),
                getString(R.string.renberio_domain_name), szDownloadSku);

        // Saved under the current storage choice.
        String szParentDir = StorageHelper.getAppStoragePath(this);
        // The zip is saved as <storage>/<SKU>.zip; the SKU is the delivery ID or the trial SKU.
        String szSavedZipFilePath = String.format(Locale.getDefault(), "%s/%s.zip",
                szParentDir, szSkuID);

        // The task key is the book ID, used by getContentDownloadingTask.
        DownloadContentFileAsyncTask asyncTask = new DownloadContentFileAsyncTask(this, szBookID,
                progressBar, downloadContentFileListener);
        // Runs on the thread pool so several books can download at once; plain execute would run
        // AsyncTasks one after another.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, szUrl, szSavedZipFilePath);

        // Hold a reference so you can later cancel it if needed.
        mDownloadContentTasks.add(asyncTask);

        return true;
    }

    /**
     * First tracked task whose book ID matches ignoring case, or null when there is none.
     * Cancelled tasks still in the list are returned too.
     */
    @Nullable
    private DownloadContentFileAsyncTask getContentDownloadingTask(String szBookID) {
        DownloadContentFileAsyncTask downloadAsyncTask = null;
        // Walks the whole list in insertion order.
        for (DownloadContentFileAsyncTask contentAsyncTask : mDownloadContentTasks) {
            if (contentAsyncTask.getBookID().equalsIgnoreCase(szBookID)) {
                downloadAsyncTask = contentAsyncTask;
                break;
            }
        }

        return downloadAsyncTask;
    }

    /**
     * Requests cancellation of every tracked download with interruption. The list itself is not
     * cleared here. Returns whether any task was tracked.
     */
    private boolean cancelAllDownloadingTasks() {
        // True when the list held any task, cancelled or not.
        boolean bTasksRunning = (mDownloadContentTasks.size() > 0) ? true : false;

        // Each task is cancelled where it stands; none is removed here.
        for (DownloadContentFileAsyncTask contentAsyncTask : mDownloadContentTasks) {
            contentAsyncTask.cancel(true);
        }

        // The return value tells whether anything was tracked.
        return bTasksRunning;
    }

    /**
     * Called by LoginDialog. It saves the session, switches the member button to its logged-in
     * look, then fetches the member's orders with the token the dialog supplies. The login message
     * appears whether the order request succeeds or not.
     */
    @Override
    public void onLoginSuccessfully(String szAccount,
                                    String szNickname,
                                    String szOrderToken) {
        // Fields are set before saving, so the preferences match them.
        mLoginAccount = szAccount;
        mNickname = szNickname;
        mIsEshopLoggedIn = true;

        // The three values are written together, as doLogout does.
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MEMBER_ACCOUNT, mLoginAccount);
        editor.putString(MEMBER_NICKNAME, mNickname);
        editor.putBoolean(IS_LOGGED_IN_KEY, mIsEshopLoggedIn);
        editor.apply();

        // The button switches to its logged-in image.
        if (mBtnEshopMember != null) {
            mBtnEshopMember.setBackgroundResource(R.drawable.memberout);
        }

        if (mTextViewMemberName != null) {
            String szDisplayName = mNickname;
            if (szDisplayName == null)
                szDisplayName = "";
            mTextViewMemberName.setText(szDisplayName);
            mTextViewMemberName.setTextColor(ContextCompat.getColor(this, R.color.logged_in_member_name));
        }

        // Obtain the member's order list after logging in.
        int nBookType = getAppBookType();
        // Same order request as restoreAccountEshopItems, but with the token from the login
        // dialog.
        String szUrl = getString(R.string.url_sc_get_order_list);
        String szPostFormat = getString(R.string.sc_get_order_post_format);
        // The account is percent-encoded except for '@'.
        String szPostData = String.format(Locale.getDefault(), szPostFormat,
                Uri.encode(szAccount, "@"), nBookType, mDeviceID, szOrderToken);

        GenericPostRequestAsyncTask postRequestAsyncTask;

        postRequestAsyncTask = new GenericPostRequestAsyncTask(this,
                new GenericPostRequestAsyncTask.GenericPostRequestListener() {
                    @Override
                    public void onGenericPostRequestSuccessfully(String szResponse) {
                        // The parse result is ignored; the message is the same either way.
                        onObtainedEShopOrders(szResponse);
                        GlobalHelper.showMessage(MainActivity.this, R.string.msg_login_successfully);
                    }

                    @Override
                    public void onGenericPostRequestConnectionFailure() {
                        // A failed order request still reports the login as successful.
                        GlobalHelper.showMessage(MainActivity.this, R.string.msg_login_successfully);
                    }
                },
                getString(R.string.msg_wait_for_get_order_list)
        );
        postRequestAsyncTask.execute(szUrl, szPostData);
    }

    // 依 store_id 決定書籍類型：LT=1, SC=2, AD=3，其餘為 0
    private int getAppBookType() {
        // The returned number must equal the BOOKID_TYPE field of an e-shop order for that order
        // to be restored.
        int nBookType = 0;
        String szStoreID = getString(R.string.store_id);

        // Exact, case-sensitive match on the store ID resource.
        if (szStoreID.compareTo("LT") == 0) {
            nBookType = 1;
        }
        else if (szStoreID.compareTo("SC") == 0) {
            nBookType = 2;
        }
        else if (szStoreID.compareTo("AD") == 0) {
            nBookType = 3;
        }

        return nBookType;
    }

    // 解析網購訂單清單，ERROR 為 0 時表示成功
    private boolean onObtainedEShopOrders(String szResponse) {
        // Expected shape: an object whose DATA array has a first element with ERROR and ORDERS.
        // Each order that is not cancelled (CANCEL_ORDER_FLAG 0) and has this app's book type is
        // expanded by restoreEShopOrder. A missing field stops the rest with false, but orders
        // already handled stay recorded.
        boolean bIsSucceeded = false;

        // Empty replies fail without parsing.
        if ((szResponse == null) || (szResponse.length() <= 0))
            return bIsSucceeded;

        JSONObject jsonOrdersObj = null;
        try {
            jsonOrdersObj = new JSONObject(szResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonOrdersObj == null)
            return bIsSucceeded;

        try {
            // A missing DATA array throws and is caught below.
            JSONArray jsonDataArray = jsonOrdersObj.getJSONArray("DATA");
            // Only the first DATA element is read.
            JSONObject jsonDataObj = jsonDataArray.getJSONObject(0);
            // ERROR 0 is success; any other value returns false.
            int nError = jsonDataObj.getInt("ERROR");
            if (nError == 0) {
                JSONArray jsonOrdersArray = jsonDataObj.getJSONArray("ORDERS");
                int nSelfBookType = getAppBookType();

                // Orders are applied one by one, in array order.
                for (int i = 0; i < jsonOrdersArray.length(); i++) {
                    JSONObject jsonOrderObj = jsonOrdersArray.getJSONObject(i);
                    // Cancelled orders and orders for other book types are skipped.
                    if ((jsonOrderObj.getInt("CANCEL_ORDER_FLAG") == 0) &&
                        (nSelfBookType == jsonOrderObj.getInt("BOOKID_TYPE"))) {
                        // APP_BEGIN_YEAR_MONTH is read as a six-character year and month.
                        String szStartYearMonth = jsonOrderObj.getString("APP_BEGIN_YEAR_MONTH");
                        int nPeriods = jsonOrderObj.getInt("APP_NUMBER_OF_PERIODS");

                        // Expands the order into monthly book IDs.
                        restoreEShopOrder(szStartYearMonth, nPeriods);
                    }
                }

                // Success is set only after every order has been read.
                bIsSucceeded = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bIsSucceeded;
    }

    /**
     * Expands an order into consecutive monthly book IDs: store_id, a four-digit year and a
     * two-digit month. Starting at month 11 of year Y with 3 periods gives months 11 and 12 of Y
     * and month 1 of Y + 1. Each ID is recorded with explaining and source value 2, its trial
     * folder removed and its cell repainted if it is on the shelf.
     */
    private void restoreEShopOrder(String szStartYearMonth, int nPeriods) {
        // The start must be exactly six characters.
        if ((szStartYearMonth == null) || (szStartYearMonth.length() != 6) || (mPurchasedDAO == null))
            return;

        int nYear = 0;
        int nMonth = 0;

        try {
            // The first four characters are the year.
            nYear = Integer.valueOf(szStartYearMonth.substring(0, 4));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            // The last two characters are the month.
            nMonth = Integer.valueOf(szStartYearMonth.substring(4, 6));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // A year or month that did not parse stays 0 and stops the expansion; a month above 12 is
        // not rejected.
        if ((nYear <= 0) || (nMonth <= 0))
            return;

        // A period count of 0 or below records nothing.
        for (int i = 0; i < nPeriods; i++) {
            // The ID format matches the list keys and sorts in issue order.
            String szBookID = String.format(Locale.getDefault(), "%s%04d%02d",
                    getString(R.string.store_id), nYear, nMonth);
            mPurchasedDAO.addPurchasedItem(szBookID, true, 2);
            removeTrialContent(szBookID);
            setBookshelfItemPurchased(szBookID, true);

            // The month wraps to 1 and the year advances after 12.
            nMonth++;
            if (nMonth > 12) {
                nYear++;
                nMonth = 1;
            }
        }
    }

    /**
     * Undoes e-shop grants at logout. A record whose flags are exactly 2 is deleted along with its
     * content folder, and its cell is reset. A record with other bits as well keeps the purchase
     * and only loses bit 2: sourceFlags 6 is stored as 4.
     */
    private void removeEShopPurchasedItems(){
        if (mPurchasedDAO == null)
            return;

        // Works from every stored record, not just the shelf.
        ArrayList<PurchasedItem> ascendingItemList = mPurchasedDAO.getArrayOfAscendingPurchasedItems();
        if ((ascendingItemList == null) || (ascendingItemList.size() <= 0))
            return;

        // Any record with bit 2 set is handled.
        for (PurchasedItem purchasedItem: ascendingItemList) {
            // 2 為網購來源的旗標
            if ((purchasedItem.sourceFlags & 2) != 0)
            {
                // Bit 2 is the only source, so the purchase goes entirely.
                if (2 == purchasedItem.sourceFlags) {
                    mPurchasedDAO.removePurchasedItem(purchasedItem.bookID);
                    setBookshelfItemNotPurchased(purchasedItem.bookID);

                    // The content folder is found through the book-to-SKU table.
                    String szSkuID = mPurchasedDAO.getSkuFromBookID(purchasedItem.bookID);
                    if (szSkuID != null) {
                        String szDirectoryPath = String.format("%s/%s",
                                StorageHelper.getAppStoragePath(this), szSkuID);

                        if (FileUtility.isDirectoryExist(szDirectoryPath)) {
                            FileUtility.deleteDirectory(szDirectoryPath);
                        }
                    }
                }
                else {
                    // Other sources keep the book, and the record is saved without bit 2.
                    purchasedItem.sourceFlags = purchasedItem.sourceFlags & ~2;
                    mPurchasedDAO.updatePurchasedItem(purchasedItem);
                    setBookshelfItemPurchased(purchasedItem.bookID, purchasedItem.isExplainingPurchased);
                }
            }
        }
    }

    /**
     * Clears the member session in the fields and preferences, restores the logged-out look, then
     * removes e-shop-only purchases from the database and the shelf.
     */
    private void doLogout() {
        mLoginAccount = null;
        mNickname = null;
        mIsEshopLoggedIn = false;

        // Null strings are saved for the account and nickname.
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MEMBER_ACCOUNT, mLoginAccount);
        editor.putString(MEMBER_NICKNAME, mNickname);
        editor.putBoolean(IS_LOGGED_IN_KEY, mIsEshopLoggedIn);
        editor.apply();

        if (mBtnEshopMember != null) {
            mBtnEshopMember.setBackgroundResource(R.drawable.memberin);
        }

        if (mTextViewMemberName != null) {
            mTextViewMemberName.setText(R.string.sign_in);
            mTextViewMemberName.setTextColor(0xFF000000);
        }

        // Purchases are removed after the session is cleared.
        removeEShopPurchasedItems();
        GlobalHelper.showMessage(this, R.string.msg_logout_successfully);
    }

    /**
     * Asks before logging out. Downloads are cancelled when the dialog opens, even if the user
     * then cancels.
     */
    private void confirmToLogout() {
        // Runs before the question, whatever the answer turns out to be.
        cancelAllDownloadingTasks();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_to_logout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                doLogout();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 1 opens the product survey page in GenericWebActivity, with the account percent-encoded
     * except for '@' and the URL from the dialog. 2 asks for a PCode. Any other value does
     * nothing.
     */
    @Override
    public void onCheckMemberSucceeded(int nHasForumAcccount, String szAccount, String szURL) {
        // The survey URL format takes the encoded account and the URL the dialog returned.
        if (1 == nHasForumAcccount)  {
            String szConvertedURL =  getString(R.string.url_sc_product_survey);
            String szProductSurveyUrl = String.format(Locale.getDefault(),
                    szConvertedURL, Uri.encode(szAccount, "@"), szURL);

            Intent intent = new Intent(this, GenericWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("UrlAddress", szProductSurveyUrl);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if (2 == nHasForumAcccount) {
            // InputPCodeDialog gets the device ID and account, and reports back through the two
            // PCode callbacks below.
            InputPCodeDialog inputPCodeDialog = InputPCodeDialog.newInstance(mDeviceID, szAccount);
            inputPCodeDialog.setListener(MainActivity.this);
            FragmentManager fragmentManager = getSupportFragmentManager();
            inputPCodeDialog.show(fragmentManager, "PCode Dialog");
        }
    }

    /**
     * Applies a comma-separated book list from InputPCodeDialog, the same way the About result
     * does: each ID is recorded with explaining and source value 4.
     */
    @Override
    public void onRegisterPCodeSuccessfully(String szBookList) {
        // Null or empty lists show no message.
        if (szBookList == null)
            return;

        if (szBookList.length() == 0)
            return;

        if (mPurchasedDAO != null) {
            String[] arrayBookIDs = szBookList.split(",");

            // Empty fields between commas are skipped.
            for (String szBookID: arrayBookIDs) {
                if ((szBookID != null) && (szBookID.length() > 0)) {
                    // The trial folder and cell change only when addPurchasedItem returns true.
                    if (mPurchasedDAO.addPurchasedItem(szBookID, true, 4)) {
                        removeTrialContent(szBookID);
                        setBookshelfItemPurchased(szBookID, true);
                    }
                }
            }

            // Shown even when no ID was newly added.
            GlobalHelper.showMessage(this, R.string.msg_register_pcode_successfully);
        }
    }

    /**
     * Shows the error text from InputPCodeDialog unless it is null or "0".
     */
    @Override
    public void onRegisterPCodeFailed(String szErrorCode) {
        // The error code "0" is never displayed.
        if ((szErrorCode != null) && (szErrorCode.compareTo("0") != 0)) {
            GlobalHelper.showMessageString(this, szErrorCode);
        }
    }

    // 刪除指定目錄下的 .zip 檔案
    private void removePreviousZipFiles(final String szPath) {
        // Only regular files ending in ".zip" directly inside the folder are deleted. Subfolders
        // are not entered, and a missing folder does nothing.
        File directory = new File(szPath);
        if (!directory.isDirectory())
            return;

        // A null listing means it could not be read.
        String[] filenames =  directory.list();
        if (filenames == null)
            return;

        int nIndex = 0;
        File nextFile;

        // Walks the names the listing returned.
        while (nIndex < filenames.length) {
            nextFile = new File(directory, filenames[nIndex]);
            if (nextFile.isFile() && filenames[nIndex].endsWith(".zip"))
                nextFile.delete();
            nIndex++;
        }
    }

    /**
     * Asset names copied at first launch, set in onCreate before use.
     */
    private String[] mArrayOfAssetsFiles;

    /**
     * Draws drawer rows from mArrayOfMenuItemNames with the icon at the same position. Positions
     * beyond the icon table get no icon set.
     */
    public class MenuListAdapter extends BaseAdapter {
        private final Context mContext;

        public MenuListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Zero rows until the labels are loaded.
            return (mArrayOfMenuItemNames != null) ? mArrayOfMenuItemNames.length : 0;
        }

        @Override
        public String getItem(int position) {
            return (mArrayOfMenuItemNames != null) ? mArrayOfMenuItemNames[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row has ID 0; the click handler goes by position.
            return 0;
        }

        /**
         * Reuses convertView when offered, so text and icon are set on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            // Inflates only when there is no view to reuse.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                itemView = layoutInflater.inflate(R.layout.layout_drawer_item, parent, false);
            }
            else {
                itemView = convertView;
            }

            TextView textView = (TextView) itemView.findViewById(R.id.textItem);
            if (textView != null)
                textView.setText(getItem(position));

            ImageView imageView = (ImageView) itemView.findViewById(R.id.image_menu_icon);
            // The icon index is range-checked against the icon table.
            if ((imageView != null) && (position >= 0) && (position < mMenuIconResIDs.length)) {
                imageView.setBackgroundResource(mMenuIconResIDs[position]);
            }

            return itemView;
        }
    }

    /**
     * A null errMsg in onRestoreFailed means no message; callers display non-null ones.
     */
    private interface RestoreResultListener {
        void onRestoreSuccessfully();
        void onRestoreFailed(String errMsg);
    }

    // 從 assets 複製檔案到指定目錄
    private void copyAssetFilesToStorage(String szParentPath, String[] szArrayFiles) {
        // Creates the target folder, one level only, if it is missing, then copies each asset. An
        // asset that fails is logged and the rest are still copied. Existing files are
        // overwritten.
        final AssetManager assetManager = getAssets();
        InputStream inputStream;
        File outFile;
        OutputStream outputStream;
        final String szAssetParentDir = String.format("%s", szParentPath);

        // mkdir creates only the last folder, so the parent must already exist.
        if (FileUtility.isDirectoryExist(szAssetParentDir) == false) {
            outFile = new File(szAssetParentDir);
            outFile.mkdir();
        }

        // Each file is copied on its own, so one failure does not stop the rest.
        for (String szFilename: szArrayFiles) {
            try {
                // The asset name is also the output file name.
                inputStream = assetManager.open(szFilename);
                outFile = new File(szAssetParentDir, szFilename);
                outputStream = new FileOutputStream(outFile);
                copyFile(inputStream, outputStream);
                inputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The caller closes both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] szBuffer = new byte[1024];
        int read;

        // read returns -1 at end of stream.
        while((read = in.read(szBuffer)) != -1){
            out.write(szBuffer, 0, read);
        }
    }

    // 解壓縮到與 zip 檔同名的子目錄
    public boolean unzipZippedFile(String szZipFile) {
        // Returns false when the zip is missing, the target folder cannot be created, or reading
        // fails. Entries are written in order, so a failure can leave part of the files.
        if (!FileUtility.isFileExist(szZipFile))
            return false;

        // The target folder is built from the zip's path and its name without extension, with a
        // trailing slash.
        String szDestFile = String.format("%s/%s/",
                FileUtility.getPath(szZipFile),
                FileUtility.getPureFilename(szZipFile)
        );

        // An existing folder is reused and its files are overwritten.
        if (!FileUtility.isDirectoryExist(szDestFile)) {
            if (!new File(szDestFile).mkdirs()) {
                return false;
            }
        }

        // Kept outside the try so the finally block can close it.
        ZipInputStream zis = null;
        boolean returnValue = false;

        // Buffer size for both reads and writes.
        final int BUFFER_SIZE = 4096;

        try {
            BufferedOutputStream outputStream;
            ZipEntry ze;
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            String szFilename;
            String szPathFileName;

            // get a ZipInputStream of the specified file path
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(szZipFile)));

            // loop while there are more entries (files) in the .zip;
            while ((ze = zis.getNextEntry()) != null) {
                // Directory entries are skipped; folders are created from each file's parent path
                // instead.
                if (!ze.isDirectory()){
                    szFilename = ze.getName();

                    // 略過解壓縮後會落在目的目錄以外的項目
                    File newFile = new File(szDestFile, szFilename);
                    // An entry whose canonical path does not start with the target folder string
                    // is skipped.
                    if (!newFile.getCanonicalPath().startsWith(szDestFile)) {
                        continue;
                    }

                    // Written using the raw entry name appended to the target folder.
                    szPathFileName = szDestFile + szFilename;
                    // Parent folders are created before the file is opened.
                    newFile.getParentFile().mkdirs();
                    outputStream = new BufferedOutputStream(
                            new FileOutputStream(szPathFileName), BUFFER_SIZE);
                    // Reads until the current entry ends.
                    while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }

                    outputStream.flush();
                    outputStream.close();
                }
            }

            // Reached only when every entry was read without an exception.
            returnValue = true;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (ZipException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The stream is closed whatever happened above.
            if (zis != null) {
                try {
                    zis.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // False after any caught exception.
        return returnValue;
    }
}
