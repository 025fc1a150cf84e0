package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import java.util.ArrayList;
import java.util.List;
import tw.com.ralvotra.utility.SyEditText;

public class ReadingContentActivity extends AppCompatActivity
        implements SyEditText.ClickTextSegment,
                   ReadingBookmarkDialog.ReadingBookmarkDelegate,
                   ReadingWordBankDialog.ReadingWordBankDelegate,
                   ReadingSearchDialog.ReadingSearchDelegate,
                   ReadingSpeechRecognitionDialog.ReadingSpeechRecognitionActionListener,
                   ReadingSleepSettingDialog.ReadingSleepSettingDelegate,
                   ReadingSleepPlayingDialog.ReadingSleepPlayingDelegate,
                   ReadingNoteDialog.ReadingNoteDelegate {

    private SyEditText metOrg;
    private SyEditText metTrl;

    private static int[]    _fontSize = {180, 200, 220, 240, 260, 280, 300, 320};

    private int mCrrFontIndex = 2;
    private int mBkgndMode = 0;

    private int     mContentBkgndColor;
    private int     mContentTextColor;
    private int     mVocTextColor;
    private ActionMode mActionMode = null;
    private ImageButton mBtnExpandContent;
    private WebView mContentView;
    private LinearLayout mLayoutRecordingPanel;
    private ImageButton mBtnRecordRec;
    private ImageButton mBtnRecordStop;
    private ImageButton mBtnRecordPlay;
    private TextView mTextViewRecordingMsg;
    private int         mPlayTimesValue;
    private int         mPlayIntervalSeconds;
    private boolean     mShouldAutoMoveToNextSentence;
    private boolean     mShouldAutoMoveToNextArticle;
    private boolean     mShouldAutoLooping;
    private boolean     mShouldBkgndPlaying;
    private boolean     mShouldAutoFullScreen;
    @SuppressWarnings({"unused"})
    private boolean     mScreenAlwaysOn;
    private int         mClozeRatioIndex;

    private AudioRecorder mAudioRecorder = null;
    private boolean     mTeachingAutoLooping;
    private int         mTeachingSkipTimeIndex;

    private boolean         mIsExplainingPurchased;

    private BillingClient   mBillingClient = null;
    private boolean         mIsGooglePlayAvailable = false;
    private static final int[] _teachingSkipTimes = {5, 10, 20, 30, 40, 50, 60};
    private ProductDetails  mExplainingProductDetails = null;
    private RelativeLayout  mTextSeparator;

    private boolean         mIsContentExpanded;

    private BackgroundColorSpan mBackgroundColorSpan = new BackgroundColorSpan(0xffd1dad9);
    private LinearLayout    mLayoutTopBar;
    private ViewGroup       mLayoutUpperHalfPanel;
    private ViewGroup       mLayoutLowerHalfPanel;
    private ImageButton     mBtnRightBar;
    private RelativeLayout  mLayoutContent;

    private final MyHandler mHandler = new MyHandler(this);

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
}
