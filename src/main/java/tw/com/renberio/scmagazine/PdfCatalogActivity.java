/*
 * Shows an issue's table-of-contents pages as one wide image and turns taps on it into article
 * launches. onCreate reads the book IDs from the intent extras and shows the cover briefly. It
 * parses the book's meta XML for its track list and the contents XML for per-article PDF tracks
 * and tap rectangles. It then draws every contents page side by side into a single bitmap and
 * shifts each page's rectangles into that bitmap's coordinates. A tap whose rectangle is found
 * picks a PDF track, which is recorded as the latest track and opened in ReadingContentActivity
 * through a result launcher; the buttons reopen the latest track, open the appendix, help or a
 * share sheet, and each resume may upload usage data.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

/**
 * Receives taps from the contents image view through hitTest and onSingleClickImageCoordinate,
 * which compare the tap point against the rectangles built in onCreate.
 */
public class PdfCatalogActivity extends BaseCatalogActivity implements ScaleHeightImageView.OnClickImageListener {
    private static final String TAG = "PdfCatalogActivity";

    /**
     * Extras keys that callers put in the starting intent; the retail ID read with this key is
     * also reused as the content ID.
     */
    public static final String BOOK_ID_KEY = "BookID";                              // 書籍ID
    public static final String BOOK_SKU_ID_KEY = "BookSkuID";                       // 書籍SkuID
    public static final String BOOK_IS_EXPLAINING_PURCHASED = "IsExplainingPurchased";
    /**
     * Preference key, in a preferences file named after TAG, holding a resume counter that cycles
     * through 0 to 4.
     */
    private static final String ON_RESUME_COUNT = "OnResumeCount";

    private String mBookRetailID;       // 銷售商ID
    private String mSkuID;              // SkuID
    /**
     * Always set equal to the retail ID; it keys reading progress and supplies the year and month
     * for sharing.
     */
    private String mBookContentID;      // 內容ID
    /**
     * Passed through unchanged to ReadingContentActivity.
     */
    private boolean mIsExplainingPurchased = false;

    /**
     * Created in onCreate; onResume posts its delayed uploads on it.
     */
    private Handler mHandler = null;

    /**
     * Shows the cover image for 1500 ms after the screen opens.
     */
    private ImageButton mBtnBookCover;

    private ScaleHeightImageView mImagePdfContents;
    /**
     * Tracks from the meta XML; it is stored in GlobalBookHelper and its size is passed to the
     * reader as TrackCount.
     */
    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
    /**
     * Per-article tracks from the contents XML; article number n from a tap rectangle selects
     * element n-1.
     */
    private ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems = new ArrayList<PdfXmlTrackItem>();
    /**
     * One entry per contents page; after onCreate each page's rectangles are in the composed
     * bitmap's coordinates, keyed by article number.
     */
    private ArrayList<PdfXmlContentsItem> mArrayOfContentsItems = new ArrayList<PdfXmlContentsItem>();

    /**
     * Extra XML taken from a successful meta parse and forwarded to the reader as TeachingXml;
     * stays null if that parse did not succeed.
     */
    private String mTeachingXml = null;

    /**
     * Registered in onCreate, before the activity starts, as the result API requires; every
     * reading launch goes through it so the result callback can close this screen too.
     */
    ActivityResultLauncher<Intent> mContentActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Draws the layout behind the system bars; the insets listener below adds padding back so
        // content stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Only API 34 and below get a black status bar color; newer levels skip the call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_pdf_catalog);

        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                    Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                    // Top padding equals the status bar height and bottom padding the navigation
                    // bar height, with no side padding. The insets are returned unchanged so child
                    // views still see them.
                    view.setPadding(0, systemBarsInsets.top, 0, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    return windowInsets;
                }
            });
        }

        // 取得輸入參數
        Bundle bundle = getIntent().getExtras();
        // Without extras all IDs stay null, so the loading below is skipped and only the buttons
        // are wired.
        if (bundle != null) {
            mDeviceID = bundle.getString("DeviceID", "");
            mEShopAccount = bundle.getString("EShopAccount", null);
            mBookRetailID = bundle.getString(BOOK_ID_KEY, null);
            mSkuID = bundle.getString(BOOK_SKU_ID_KEY, null);
            mBookContentID = mBookRetailID; // bookid
            mIsExplainingPurchased = bundle.getBoolean(BOOK_IS_EXPLAINING_PURCHASED, false);
        }

        // 建立Handler物件
        mHandler = new Handler();

        mImagePdfContents = (ScaleHeightImageView)findViewById(R.id.imagePdfContents);
        if (mImagePdfContents != null) {
            mImagePdfContents.setOnClickImageListener(this);
        }

        mBtnBookCover = (ImageButton)findViewById(R.id.image_book_cover);


        // All content files live under <storage>/<sku>/ and are named after the SKU: -01-02.jpg is
        // the cover, -01-01.xml the meta track list, -01-71.xml the contents, and -01-998.pdf the
        // appendix.
        if (mSkuID != null) {
            if (mBtnBookCover != null) {
                String filename = String.format("%s/%s/%s-01-02.jpg", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
                if (FileUtility.isFileExist(filename)) {
                    Bitmap bitmap = SystemUtility.loadBitmap(filename);
                    if (bitmap != null) {
                        mBtnBookCover.setImageBitmap(bitmap);
                        // INVISIBLE rather than GONE, so the cover keeps its layout space after it
                        // is hidden.
                        mBtnBookCover.setVisibility(View.VISIBLE);

                        mBtnBookCover.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBtnBookCover.setVisibility(View.INVISIBLE);
                            }
                        }, 1500);
                    }
                }
            }

            String xmlPath = String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
            ArrayList<MetaXmlTrackItem> listOfTrackItems = parseBookXml(xmlPath);
            // A null result means the meta file is missing, could not be parsed, or lists no
            // tracks; an exit dialog is then shown.
            if (listOfTrackItems != null) {
                mArrayOfTrackItems = listOfTrackItems;

                GlobalBookHelper helper = GlobalBookHelper.getSharedInstance();
                // If the shared helper is null, nothing is composed and no dialog appears.
                if (helper != null) {
                    int numberOfItems = 0;
                    int itemWidth = 0;

                    String contentsPath = String.format("%s/%s/%s-01-71.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
                    // Once this file exists, the book info is stored in GlobalBookHelper
                    // afterwards even if parsing or drawing fails, with whatever the PDF track
                    // list then holds.
                    if (FileUtility.isFileExist(contentsPath)) {
                        boolean isSucceed = false;
                        if (mImagePdfContents != null) {
                            // On success this replaces both the PDF track list and the contents
                            // list.
                            isSucceed = parsePdfXml(contentsPath);
                            if (isSucceed) {
                                numberOfItems = mArrayOfContentsItems.size();
                                // 目次頁
                                PdfXmlContentsItem contentsItem = mArrayOfContentsItems.get(0);

                                // Every contents page is taken to have the first page's size:
                                // width and height come from that page's header only, without
                                // decoding pixels.
                                int mainHeight = 0;
                                Bitmap mainBitmap = null;

                                if (contentsItem != null) {
                                    String itemPath = String.format(Locale.getDefault(), "%s/%s/%s.jpg", StorageHelper.getAppStoragePath(this), mSkuID, contentsItem.contentsPageFilename);
                                    if (FileUtility.isFileExist(itemPath)) {

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(itemPath, options);
                                        itemWidth = options.outWidth;
                                        mainHeight = options.outHeight;
                                        // Example: three pages 800 px wide and 1200 px high give a
                                        // 2400 x 1200 bitmap. If the first page's image is
                                        // missing, mainBitmap stays null and the view gets no
                                        // image.
                                        mainBitmap = Bitmap.createBitmap(itemWidth * numberOfItems, mainHeight, Bitmap.Config.ARGB_8888);
                                    }
                                }

                                if (mainBitmap != null) {
                                    // Create a canvas wrapper for the bitmap
                                    Canvas canvas = new Canvas(mainBitmap);

                                    int left = 0;

                                    for (int i = 0; i < numberOfItems; i++) {
                                        contentsItem = mArrayOfContentsItems.get(i);
                                        if (contentsItem != null) {
                                            String itemPath = String.format(Locale.getDefault(), "%s/%s/%s.jpg", StorageHelper.getAppStoragePath(this), mSkuID, contentsItem.contentsPageFilename);
                                            // A missing page image leaves its slot blank, but that
                                            // page's rectangles are still shifted below.
                                            if (FileUtility.isFileExist(itemPath)) {
                                                Bitmap bitmap = SystemUtility.loadBitmap(itemPath);

                                                // Page i starts at itemWidth times i; in the
                                                // example, page 2 is drawn at x = 1600.
                                                left = itemWidth * i;
                                                canvas.drawBitmap(bitmap, left, 0, null);
                                            }

                                            // The XML rectangles are relative to their own page,
                                            // so each later page is shifted right by its start x,
                                            // while page 0 already starts at 0. The offset changes
                                            // the Rect objects in place, so it must run only once
                                            // per parse.
                                            if (i > 0) {
                                                for (Map.Entry<Integer, Rect> rect : contentsItem.mapOfCoordinates.entrySet()) {
                                                    rect.getValue().offset(itemWidth * i, 0);
                                                }
                                            }
                                        }
                                    }

                                    mImagePdfContents.setImageBitmap(mainBitmap);
                                }
                            }
                        }

                        // 儲存全域書本資訊
                        helper.setBookInfo(mBookRetailID, mBookContentID, mSkuID, mArrayOfTrackItems, mArrayOfPdfTrackItems);
                    } else {
                        // Without the contents file the issue cannot be shown, so the dialog asks
                        // for a redownload and closes the screen.
                        showExitMessage(getString(R.string.msg_pdf_xml_not_found_please_redownload));
                    }
                }
            } else {
                showExitMessage(getString(R.string.msg_content_xml_not_found_please_redownload));
            }
        }

        // 文章開啟後回來此頁
        mContentActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Result code 2 from the reader means close this catalog as well.
                        if (2 == result.getResultCode()) {
                            exitMe();
                        }
                    }
                });


        // 最新PDF內容按鈕
        ImageButton buttonLatestPdf = (ImageButton)findViewById(R.id.btn_latest_pdf);
        if (buttonLatestPdf != null) {
            buttonLatestPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchLatestPdfContent();
                }
            });
        }

        // 高度整合按鈕
        ImageButton buttonInteration = (ImageButton)findViewById(R.id.btn_latest_interaction);
        if (buttonInteration != null) {
            buttonInteration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchLatestInteractionContent();
                }
            });
        }

        // 附錄按鈕
        ImageButton buttonAppendix = (ImageButton)findViewById(R.id.btn_appendix);
        if (buttonAppendix != null) {
            // The enabled state is fixed at creation from whether the appendix PDF exists; the
            // click handler checks again.
            buttonAppendix.setEnabled(isAppendixPdfFileAvailable());
            buttonAppendix.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAppendixContent();
                }
            });
        }

        // 教學按鈕
        ImageButton buttonHelp = (ImageButton)findViewById(R.id.btn_help);
        if (buttonHelp != null) {
            buttonHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 教學檔
                    Intent intent = new Intent(PdfCatalogActivity.this, HelpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ShowPdfOnly", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        // 分享按鈕
        ImageButton buttonShare = (ImageButton)findViewById(R.id.btn_share);
        if (buttonShare != null) {
            buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareCurrentIssue();
                }
            });
        }

        // 回到上層按鈕
        ImageButton backButton = (ImageButton)findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitMe();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 收集使用者上傳資訊
        if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
            SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
            int onResumeCount = pref.getInt(ON_RESUME_COUNT, 0);
            // The counter cycles 1, 2, 3, 4, 0. Stored 3 becomes 4 and uploads function usage;
            // stored 4 becomes 0 and uploads magazine access data. So one resume in five sends
            // function usage and the rest send access data.
            onResumeCount = (onResumeCount + 1) % 5;

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(ON_RESUME_COUNT, onResumeCount);
            // Saved before the network check, so resumes while offline still advance the cycle.
            editor.apply();

            if (mHandler != null && GlobalHelper.isNetworkAvailable(this)) {
                if (4 == onResumeCount) {
                    // Runs 100 ms later through mHandler; null or empty data is not uploaded.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String funcUsageData = prepareFuncUsageData();
                            if (funcUsageData != null && funcUsageData.length() > 0) {
                                uploadFuncUsageData(funcUsageData);
                            }
                        }
                    }, 100);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String magAccessData = prepareMagAccessData();
                            if (magAccessData != null && magAccessData.length() > 0) {
                                uploadMagAccessData(magAccessData);
                            }
                        }
                    }, 100);
                }
            }
        }

    }

    private void exitMe() {
        finish();
    }

    /**
     * The dialog is not cancelable, so it closes only through its button, which also finishes the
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
                exitMe();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void shareCurrentIssue() {
        // The content ID must be at least 8 characters long: characters 2 to 5 are read as the
        // year and 6 to 7 as the month. For an ID like "AB202405" that gives year 2024 and month
        // 5. A non-numeric year becomes 0 and a non-numeric month becomes 1.
        if (mBookContentID == null)
            return;

        String strYear = mBookContentID.substring(2, 6);
        int year = 0;
        try {
            year = Integer.valueOf(strYear);
        } catch(NumberFormatException e) {
            year = 0;
            e.printStackTrace();
        }
        String strMonth = mBookContentID.substring(6, 8);
        int month = 0;
        try {
            month = Integer.valueOf(strMonth);
        } catch(NumberFormatException e) {
            month = 1;
            e.printStackTrace();
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The format string receives the app name, year, month, the app name again and the package
        // name, in that order.
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), getString(R.string.share_issue_message), getString(R.string.app_name), year, month, getString(R.string.app_name), GlobalHelper.getAppPackageName(this)));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    private void showAppendixContent() {
        String appendixFilename = getAppendixPdfFilename();
        // Nothing happens if the appendix PDF is missing.
        if (FileUtility.isFileExist(appendixFilename)) {
            Intent intent = new Intent(PdfCatalogActivity.this, PdfAppendixActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("AppendixFilename", appendixFilename);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private String getAppendixPdfFilename() {
        String appendixFilename = String.format("%s/%s/%s-01-998.pdf", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
        return appendixFilename;
    }

    private boolean isAppendixPdfFileAvailable() {
        String filename = getAppendixPdfFilename();
        return FileUtility.isFileExist(filename);
    }

    /**
     * Parses the meta XML with a SAX handler and returns its track list. It returns null if the
     * file is missing, parsing throws, or no tracks are found, and it sets mTeachingXml only on
     * success.
     */
    private ArrayList<MetaXmlTrackItem> parseBookXml(String xmlPath) {
        if (xmlPath == null || !FileUtility.isFileExist(xmlPath))
            return null;

        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            MetaXmlHandler handler = new MetaXmlHandler();
            xr.setContentHandler(handler);

            InputStream in = new FileInputStream(xmlPath);
            xr.parse(new InputSource(in));

            ArrayList<MetaXmlTrackItem> listOfTrackItems = handler.getArrayOfTrackItems();
            if (listOfTrackItems != null) {
                if (listOfTrackItems.size() > 0) {
                    mTeachingXml = handler.getExtraXml();       // 取得快速入門附加訊息檔
                    return listOfTrackItems;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the contents XML into mArrayOfPdfTrackItems and mArrayOfContentsItems. Both lists are
     * cleared first and then replaced by the handler's lists. It returns true only when the
     * handler yields a PDF track list, taking the contents list from the same handler.
     */
    private boolean parsePdfXml(String xmlPath) {
        if (xmlPath == null || !FileUtility.isFileExist(xmlPath))
            return false;

        mArrayOfPdfTrackItems.clear();
        mArrayOfContentsItems.clear();

        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            PdfXmlHandler handler = new PdfXmlHandler();
            xr.setContentHandler(handler);

            InputStream in = new FileInputStream(xmlPath);
            xr.parse(new InputSource(in));

            mArrayOfPdfTrackItems = handler.getArrayOfTrackItems();
            if (mArrayOfPdfTrackItems != null) {
                mArrayOfContentsItems = handler.getArrayOfContentsItems();
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the first rectangle, in list order, that contains the point, or null when none does;
     * pages without a coordinate map are skipped.
     */
    @Override
    public Rect hitTest(int x, int y) {
        PdfXmlContentsItem pdfXmlContentsItem;
        Rect rect = null;
        for (int ii = 0; ii < mArrayOfContentsItems.size(); ii++) {
            pdfXmlContentsItem = mArrayOfContentsItems.get(ii);
            if (pdfXmlContentsItem.mapOfCoordinates == null)
                continue;

            for (Map.Entry<Integer, Rect> rectItem : pdfXmlContentsItem.mapOfCoordinates.entrySet()) {
                if (rectItem.getValue().contains(x, y)) {
                    rect = rectItem.getValue();
                    break;
                }
            }
            if (rect != null)
                return rect;
        }

        return rect;
    }

    @Override
    public void onSingleClickImageCoordinate(int x, int y) {
        int whichArticle = hitWhichArticle(x, y);
        // hitWhichArticle returns the rectangle's key, a 1-based article number, or 0 for no hit.
        // Example: key 3 selects mArrayOfPdfTrackItems element 2; keys beyond the list are
        // ignored.
        if (whichArticle > 0) {
            // calculate which article it is

            int articleIndex = whichArticle - 1;
            if (articleIndex < mArrayOfPdfTrackItems.size()) {
                PdfXmlTrackItem pdfXmlTrackItem = mArrayOfPdfTrackItems.get(articleIndex);
                if (pdfXmlTrackItem != null) {

                    // Stores the tapped track as the book's latest, which the two latest-content
                    // buttons later read back.
                    if (mReadingProgressDAO != null) {
                        mReadingProgressDAO.updateLatestTrack(mBookContentID, pdfXmlTrackItem.mTrackIndex);
                    }
                    launchContentActivity(pdfXmlTrackItem, true);
                }
            }
        }
    }

    /**
     * Searches in the same order as hitTest but returns the key of the first rectangle that
     * contains the point. A result of 0 means no hit, so valid article keys must be positive.
     */
    private int hitWhichArticle(int x, int y) {
        PdfXmlContentsItem pdfXmlContentsItem;
        int index = 0;
        // find hit article
        for (int ii = 0; ii < mArrayOfContentsItems.size(); ii++) {
            pdfXmlContentsItem = mArrayOfContentsItems.get(ii);
            if (pdfXmlContentsItem.mapOfCoordinates == null)
                continue;

            for (Map.Entry<Integer, Rect> rectItem : pdfXmlContentsItem.mapOfCoordinates.entrySet()) {
                if (rectItem.getValue().contains(x, y)) {
                    index = rectItem.getKey();
                    return index;
                }
            }
        }

        return index;
    }

    /**
     * Passes the book identity, mode and track details to ReadingContentActivity. isPdfMode is
     * true for catalog taps and the PDF button and false for the interaction button. Launching
     * through the result launcher lets a result of 2 close this screen.
     */
    private void launchContentActivity(PdfXmlTrackItem pdfXmlTrackItem, boolean isPdfMode) {
        if (pdfXmlTrackItem != null) {
            Intent intent = new Intent(PdfCatalogActivity.this, ReadingContentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("BookID", mBookRetailID);
            bundle.putString("BookSkuID", mSkuID);
            bundle.putBoolean("BookIsPdfMode", isPdfMode);
            bundle.putBoolean("BookIsTrial", false);
            bundle.putBoolean("IsExplainingPurchased", mIsExplainingPurchased);
            bundle.putString("TeachingXml", mTeachingXml);
            bundle.putInt("TrackIndex", pdfXmlTrackItem.mTrackIndex);
            bundle.putInt("TrackCount", mArrayOfTrackItems.size());
            bundle.putString("TrackDays", pdfXmlTrackItem.mDays);
            intent.putExtras(bundle);

            if (mContentActivityResultLauncher != null) {
                mContentActivityResultLauncher.launch(intent);
            }
        }
    }

    private void launchLatestPdfContent() {
        if (mReadingProgressDAO != null) {
            int latestTrackIndex = mReadingProgressDAO.getLatestTrack(mBookContentID);
            // A stored index outside 1..size falls back to the first track. An empty track list
            // opens nothing.
            if (mArrayOfPdfTrackItems.isEmpty()) {
                return;
            }
            // Example: a stored track 5 with 3 PDF tracks becomes 1 and opens element 0.
            if (latestTrackIndex <= 0 || latestTrackIndex > mArrayOfPdfTrackItems.size()) {
                latestTrackIndex = 1;
            }

            PdfXmlTrackItem pdfXmlTrackItem = mArrayOfPdfTrackItems.get(latestTrackIndex - 1);
            if (pdfXmlTrackItem != null) {
                launchContentActivity(pdfXmlTrackItem, true);
            }
        }
    }

    /**
     * Same lookup and fallback as launchLatestPdfContent, but opens the track with isPdfMode
     * false.
     */
    private void launchLatestInteractionContent() {
        if (mReadingProgressDAO != null) {
            int latestTrackIndex = mReadingProgressDAO.getLatestTrack(mBookContentID);
            if (mArrayOfPdfTrackItems.isEmpty()) {
                return;
            }
            if (latestTrackIndex <= 0 || latestTrackIndex > mArrayOfPdfTrackItems.size()) {
                latestTrackIndex = 1;
            }

            PdfXmlTrackItem pdfXmlTrackItem = mArrayOfPdfTrackItems.get(latestTrackIndex - 1);
            if (pdfXmlTrackItem != null) {
                launchContentActivity(pdfXmlTrackItem, false);
            }
        }
    }
}
