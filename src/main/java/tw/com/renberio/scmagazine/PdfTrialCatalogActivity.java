/*
 * Opens the trial issue of a magazine. It reads the book and SKU ids from the launching intent,
 * shows the cover from app storage, parses the track list XML and, when enabled, the PDF XML, and
 * hands both lists to GlobalBookHelper. The first track then opens in ReadingContentActivity in
 * PDF trial mode: right after an interstitial ad loads, after a short delay when loading fails or
 * the device is offline, or on a cover tap. When the reading screen returns, a pending ad is shown
 * and closing it leads to a final message; without one the screen simply finishes.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

public class PdfTrialCatalogActivity extends BaseCatalogActivity {

    public static final String BOOK_ID_KEY = "BookID";
    public static final String BOOK_SKU_ID_KEY = "BookSkuID";

    /**
     * Holds a loaded ad until it is shown; it is cleared once the ad appears or when loading
     * fails, so a return from the reading screen with no pending ad finishes the activity
     * directly.
     */
    private InterstitialAd mInterstitialAd = null;

    private String mBookRetailID, mBookContentID, mSkuID;
    /**
     * Starts empty, so launchTrialArticle does nothing until parsing fills it.
     */
    private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<MetaXmlTrackItem>();
    /**
     * Stays empty unless the PDF XML is parsed, and is passed to GlobalBookHelper either way.
     */
    private ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems = new ArrayList<PdfXmlTrackItem>();

    private ImageButton mBtnBookCover;

    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity starts; launchTrialArticle skips launching while this is null.
     */
    ActivityResultLauncher<Intent> mContentActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        // Content draws behind the system bars; the insets listener below pads the root layout by
        // the status bar height at the top and the navigation bar height at the bottom to keep
        // content clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The status bar colour is set only on API 34 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_pdf_trial_catalog);

        RelativeLayout rootView = findViewById(R.id.root_layout);
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                    v.setPadding(0, statusBarHeight, 0, navigationBarHeight);
                    return insets;
                }
            });
        }

        // Without extras all ids stay null and the whole setup guarded by mSkuID is skipped. The
        // content id appends "_50" to the retail id, e.g. "B01" becomes "B01_50".
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mBookRetailID = bundle.getString(BOOK_ID_KEY, null);
            mSkuID = bundle.getString(BOOK_SKU_ID_KEY, null);
            mBookContentID = mBookRetailID + "_50";
        }

        mBtnBookCover = findViewById(R.id.image_book_cover);
        if (mSkuID != null) {
            if (mBtnBookCover != null) {

                // The cover path is <storage>/<sku>/<sku>-01-02.jpg, e.g. SKU "M7" gives
                // ".../M7/M7-01-02.jpg"; if the file is missing or does not decode, the layout's
                // own image stays.
                String coverPath = String.format("%s/%s/%s-01-02.jpg", StorageHelper.getAppStoragePath(PdfTrialCatalogActivity.this), mSkuID, mSkuID);
                if (FileUtility.isFileExist(coverPath)) {
                    Bitmap b = SystemUtility.loadBitmap(coverPath);
                    if (b != null) {
                        mBtnBookCover.setImageBitmap(b);
                    }
                }

                // Each outcome enters the reading screen: immediately after an ad loads, or 100 ms
                // later through the cover view's queue when loading fails or there is no network.
                if (GlobalHelper.isNetworkAvailable(this)) {
                    // Load Advertisement
                    AdRequest adRequest = new AdRequest.Builder().build();

                    InterstitialAd.load(PdfTrialCatalogActivity.this, getString(R.string.ad_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;

                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Posted to the UI thread through the cover view; the dialog
                                    // it shows finishes the activity on confirm.
                                    mBtnBookCover.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showNoAdMessage();
                                        }
                                    });
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Cleared so that a later return from the reading screen
                                    // finishes instead of trying to show the same ad again.
                                    mInterstitialAd = null;
                                }
                            });

                            // The reading screen opens at once; the loaded ad waits in
                            // mInterstitialAd until that screen returns.
                            launchTrialArticle();
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd = null;

                            // 無廣告可用，進入內文
                            mBtnBookCover.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    launchTrialArticle();
                                }
                            }, 100);
                        }
                    });
                } else {
                    // 非連網狀態，進入內文
                    mBtnBookCover.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchTrialArticle();
                        }
                    }, 100);
                }

                // A tap on the cover opens the first track again.
                mBtnBookCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mBtnBookCover.post(new Runnable() {
                            @Override
                            public void run() {
                                launchTrialArticle();
                            }
                        });
                    }
                });
            }

            // parse book xml file (track list)
            String xmlFileName = String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
            // Every launch scheduled above is asynchronous or posted, so it runs after this parse
            // has filled mArrayOfTrackItems. The list comes from <sku>-01-01.xml; null means the
            // file is missing, unreadable or yields no tracks, which leads to the exit dialog.
            ArrayList<MetaXmlTrackItem> arrayOfTrackItems = parseBookXml(xmlFileName);
            if (arrayOfTrackItems != null) {
                mArrayOfTrackItems = arrayOfTrackItems;
                // update GlobalBookHelper
                GlobalBookHelper globalBookHelper = GlobalBookHelper.getSharedInstance();
                if (globalBookHelper != null) {
                    // Reads <sku>-01-71.xml only when PDF support is on and the file exists;
                    // otherwise the PDF list stays empty.
                    if (GlobalBookHelper.PDF_ENABLED) {
                        // load Pdf extra information
                        xmlFileName = String.format("%s/%s/%s-01-71.xml", StorageHelper.getAppStoragePath(PdfTrialCatalogActivity.this), mSkuID, mSkuID);
                        if (FileUtility.isFileExist(xmlFileName)) {
                            parsePdfXml(xmlFileName);
                        }
                    }

                    globalBookHelper.setBookInfo(mBookRetailID, mBookContentID, mSkuID, mArrayOfTrackItems, mArrayOfPdfTrackItems);
                }
            } else {
                // warn user to update content
                showExitMessage(getString(R.string.msg_content_xml_not_found_please_redownload));
            }
        }

        // The result code is ignored: any return from the reading screen either shows the pending
        // ad or finishes.
        mContentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(PdfTrialCatalogActivity.this);
                        } else {
                            exitMe();
                        }
                    }
                });
    }

    private void exitMe() {
        finish();
    }

    /**
     * The dialog cannot be cancelled, so its only way out is OK, which closes the activity.
     */
    private void showExitMessage(String messageString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PdfTrialCatalogActivity.this);
        builder.setMessage(messageString);
        builder.setCancelable(false);

        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitMe();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showNoAdMessage() {
        // This runs posted after the ad closes, when the activity may already be finishing; in
        // that case no dialog is built.
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(PdfTrialCatalogActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.msg_ad_finished);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitMe();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the first track is opened; with an empty list or a null first item nothing is launched.
     * TrackCount still carries the whole list size, e.g. 12 parsed tracks send the first item's
     * index with TrackCount 12.
     */
    private void launchTrialArticle() {
        int nTrackCount = mArrayOfTrackItems.size();
        if (nTrackCount != 0) {
            MetaXmlTrackItem trackItem = mArrayOfTrackItems.get(0);
            if (trackItem != null) {
                Intent intent = new Intent(this, ReadingContentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("BookID", mBookRetailID);
                bundle.putString("BookSkuID", mSkuID);
                bundle.putBoolean("BookIsPdfMode", true); // get pdf mode
                bundle.putBoolean("BookIsTrial", true);
                bundle.putBoolean("IsExplainingPurchased", false);
                bundle.putInt("TrackIndex", trackItem.mTrackIndex);
                bundle.putInt("TrackCount", mArrayOfTrackItems.size());
                bundle.putString("TrackDays", trackItem.mDays);
                intent.putExtras(bundle);

                if (mContentActivityResultLauncher != null) {
                    mContentActivityResultLauncher.launch(intent);
                }
            }
        }
    }

    /**
     * Returns a non-empty list, or null for a null path, a missing file, a parse exception, or a
     * handler result that is null or empty.
     */
    private ArrayList<MetaXmlTrackItem> parseBookXml(String xmlFilePath) {
        ArrayList<MetaXmlTrackItem> arrayOfTrackItems = null;

        if (xmlFilePath != null) {
            if (FileUtility.isFileExist(xmlFilePath)) {
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    MetaXmlHandler pdfXmlHandler = new MetaXmlHandler();

                    reader.setContentHandler(pdfXmlHandler);
                    FileInputStream xmlFileInputStream = new FileInputStream(xmlFilePath); // get the metadata
                    reader.parse(new InputSource(xmlFileInputStream));

                    arrayOfTrackItems = pdfXmlHandler.getArrayOfTrackItems();
                    if (arrayOfTrackItems != null && arrayOfTrackItems.size() > 0) {
                        // parsing OK
                    } else {
                        // parsing problem, the xml might be corrupted, suggest user to update contents
                        arrayOfTrackItems = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return arrayOfTrackItems;
    }

    /**
     * The PDF list is cleared before parsing, so after an exception it stays empty; on success the
     * field takes the handler's own list object.
     */
    private boolean parsePdfXml(String xmlFilePath) {
        boolean bReturn = false;

        if (xmlFilePath != null) {
            if (FileUtility.isFileExist(xmlFilePath)) {
                mArrayOfPdfTrackItems.clear();

                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    PdfXmlHandler pdfXmlHandler = new PdfXmlHandler();

                    reader.setContentHandler(pdfXmlHandler);
                    FileInputStream xmlFileInputStream = new FileInputStream(xmlFilePath);
                    reader.parse(new InputSource(xmlFileInputStream));

                    mArrayOfPdfTrackItems = pdfXmlHandler.getArrayOfTrackItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bReturn;
    }
}
