/*
 * Shows the table of contents for one downloaded book and sends the reader into the content
 * screen. onCreate reads the book IDs from the launching Intent and shows the stored cover image,
 * with an interstitial ad first for trial books. It then parses the book's -01-01.xml track list
 * and, when PDF support is on, its -01-71.xml, and hands both lists to GlobalBookHelper.
 * mArrayOfTrackItems is the state shared by TocListAdapter, the row-click handler and
 * launchContentActivity. onResume advances a five-step counter that picks which usage data to
 * upload, reselects the latest track, and redraws the rows so their read and teaching icons
 * reflect progress.
 */
package tw.com.renberio.scmagazine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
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
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SystemUtility;

/**
 * 目錄畫面
 *
 */
public class ReadingCatalogActivity extends BaseCatalogActivity {

	/**
	 * TAG also names the SharedPreferences file that holds the onResume counter.
	 */
	private static final String TAG = "ReadingCatalogActivity";

	// 閱讀進度門檻（做題率）
	public static final int TEACHING_PROGRESS_THRESHOLD = 70;

	// 帳號
	public static final String DEVICE_ID_KEY = "DeviceID";
	/**
	 * onCreate reads these extra keys, and launchContentActivity writes them again, so the content
	 * screen gets the values under the same names.
	 */
	public static final String ESHOP_ACCOUNT_KEY = "EShopAccount";
	public static final String BOOK_ID_KEY = "BookID";
	public static final String BOOK_SKU_ID_KEY = "BookSkuID";
	public static final String BOOK_IS_TRIAL_KEY = "BookIsTrial";

	// 是否有購買講解
	public static final String BOOK_IS_EXPLAINING_PURCHASED = "IsExplainingPurchased";

	// 紀錄 OnResume() 呼叫次數以儘量不干擾閱讀流程的方式決定什麼時候上傳閱讀歷程
	private static final String ON_RESUME_COUNT = "OnResumeCount";

	// 書 ID
	private String mBookRetailID;
	/**
	 * mBookContentID keys every progress, flag and latest-track query. It equals the retail ID, or
	 * the retail ID plus "_50" for a trial, so "X" becomes "X_50".
	 */
	private String mBookContentID;
	/**
	 * The SKU names both the storage folder and the file prefix, as in
	 * <storage>/<sku>/<sku>-01-01.xml. When it is null, onCreate skips the cover and all parsing.
	 */
	private String mSkuID;

	// 書已試閱 or 已購買
	private boolean mBookIsTrial;

	// 是否有購買講解
	private boolean mIsExplainingPurchased;

	// handler
	private Handler mHandler = null;

	// 封面圖 button
	private ImageButton mBtnBookCover;

	// Renberio 書本內容，解析好的 Track 單位資訊
	private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<>();

	// PDF 書本內容，解析好的 Track 單位資訊
	private ArrayList<PdfXmlTrackItem> mArrayOfPdfTrackItems = new ArrayList<>();

	// PDF 書本內容，解析好的目次資訊
	private ArrayList<PdfXmlContentsItem> mArrayOfContentsItems = new ArrayList<>();

	// xxx-01-01.xml 解析出的 extra XML
	private String mTeachingXml = null;

	// 目次 list
	private ListView				mListView;
	/**
	 * The adapter reads mArrayOfTrackItems directly instead of holding a copy, so any change to
	 * that list needs notifyDataSetChanged to show.
	 */
	private TocListAdapter			mListAdapter;

	// 已設定好，可以用在 launcher.launch(Intent)
	ActivityResultLauncher<Intent> mContentActivityResultLauncher;

	// Interstitial Ad
	private InterstitialAd mInterstitialAd = null;

	/**
	 * overriding method
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Edge-to-edge drawing is turned on before setContentView, so the insets listener below
		// must pad the root itself.
		super.onCreate(savedInstanceState);

		// get reference to Activity's Window
		Window window = this.getWindow();

		// 告知 Android to let this window's content go edge-to-edge
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Only API levels up to 34 get the black status bar; newer levels keep the edge-to-edge
		// default.
		if (Build.VERSION.SDK_INT <= 34) {
			// 設定系統 status bar 背景色
			window.setStatusBarColor(Color.BLACK);
		}

		// set content view and enable edge-to-edge
		setContentView(R.layout.activity_reading_catalog);

		// RelativeLayout: activity_reading_catalog.xml 根元件
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.root_layout);
		// The root is padded by the status-bar height on top and the navigation-bar height at the
		// bottom. The insets are returned unconsumed, so child views still receive them.
		if (rootView != null) {
			// set WindowInsets adjustments
			ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat inset) {
					// 取得系統 status bar 高度
					Insets insets = inset.getInsets(WindowInsetsCompat.Type.statusBars());

					// 依照系統推薦調整 View,(上, 下)
					view.setPadding(0, insets.top, 0, inset.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
					return inset;
				}
			});
		}

		// With no extras, every ID stays null, and the null SKU leaves the catalog with an empty
		// list.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDeviceID = bundle.getString(DEVICE_ID_KEY, "");
			mEShopAccount = bundle.getString(ESHOP_ACCOUNT_KEY, null);
			mBookRetailID = bundle.getString(BOOK_ID_KEY, null);
			mSkuID = bundle.getString(BOOK_SKU_ID_KEY, null);
			mBookIsTrial = bundle.getBoolean(BOOK_IS_TRIAL_KEY, false);
			// Trial books read their content and progress under a separate content ID, while the
			// retail ID is still passed on unchanged.
			if (mBookIsTrial) {
				mBookContentID = mBookRetailID + "_50";
			} else {
				mBookContentID = mBookRetailID;
			}

			mIsExplainingPurchased = bundle.getBoolean(BOOK_IS_EXPLAINING_PURCHASED, false);
		}

		// The no-argument Handler binds to the thread that calls onCreate, so the uploads posted
		// in onResume run on the main thread.
		mHandler = new Handler();

		// 封面 button
		mBtnBookCover = (ImageButton) findViewById(R.id.image_book_cover);

		// The cover, ad and parsing all need the SKU, because every path below is built from it.
		if (mSkuID != null) {
			if (mBtnBookCover != null) {
				// 先嘗試載入封面圖
				String coverItem = String.format("%s/%s/%s-01-02.jpg", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
				// The cover button only changes when the image file exists and decodes to a
				// bitmap.
				if (FileUtility.isFileExist(coverItem)) {
					Bitmap bmp = SystemUtility.loadBitmap(coverItem);
					if (bmp != null) {
						// 顯示封面 button:image_book_cover
						mBtnBookCover.setImageBitmap(bmp);
						mBtnBookCover.setVisibility(View.VISIBLE);

						// For a trial book the ad is shown as soon as it loads; nothing is kept
						// for later.
						if (mBookIsTrial) {
							// Load Ads
							AdRequest adRequest = new AdRequest.Builder().build();

							InterstitialAd.load(this, getString(R.string.ad_interstitial_id), adRequest,
									new InterstitialAdLoadCallback() {
								@Override
								public void onAdLoaded(@NonNull InterstitialAd ad) {
									mInterstitialAd = ad;
									mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
										@Override
										public void onAdDismissedFullScreenContent() {
											// Called when fullscreen content is dismissed.
											mBtnBookCover.post(new Runnable() {
												@Override
												public void run() {
													showNoAdMessage();
												}
											});
										}

										@Override
										public void onAdFailedToShowFullScreenContent(AdError adError) {
											// Called when fullscreen content failed to show.
											mBtnBookCover.setVisibility(View.INVISIBLE);
										}

										@Override
										public void onAdShowedFullScreenContent() {
											// Called when fullscreen content is shown.
											// Make sure to set your reference to null so you don't
											// show it a second time.
											mInterstitialAd = null;
										}
									});

									mInterstitialAd.show(ReadingCatalogActivity.this);
								}

								@Override
								public void onAdFailedToLoad(@NonNull LoadAdError adError) {
									// If the ad fails to load, the cover is dropped at once
									// instead of waiting for an ad that will not come.
									mInterstitialAd = null;
									mBtnBookCover.setVisibility(View.INVISIBLE);
								}
							});
						} else {
							// A purchased book shows its cover for 1.5 s and then hides it, with
							// no automatic launch.
							mBtnBookCover.postDelayed(new Runnable() {
								@Override
								public void run() {
									mBtnBookCover.setVisibility(View.INVISIBLE);
								}
							}, 1500L);
						}
					}
				}
			}

			// 解析文章內容，儲存於 xxx-01-01.xml
			String bookContent = String.format("%s/%s/%s-01-01.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
			// parseBookXml returns null when the file is missing, when parsing throws, or when no
			// tracks are found; all three cases end at the exit dialog.
			ArrayList<MetaXmlTrackItem> arrayTrackItems = parseBookXml(bookContent);
			if (arrayTrackItems != null) {
				mArrayOfTrackItems = arrayTrackItems;

				GlobalBookHelper book = GlobalBookHelper.getSharedInstance();
				if (book != null) {
					// The PDF file is optional. If it is missing, the PDF lists stay empty and are
					// still passed to setBookInfo.
					if (GlobalBookHelper.PDF_ENABLED) {
						// PDF 功能啟用時，解析 xxx-01-71.xml
						String pdfContent = String.format("%s/%s/%s-01-71.xml", StorageHelper.getAppStoragePath(this), mSkuID, mSkuID);
						if (FileUtility.isFileExist(pdfContent)) {
							parsePdfXml(pdfContent);
						}
					}

					// 將書本相關資訊儲存在 GlobalBookHelper
					book.setBookInfo(mBookRetailID, mBookContentID, mSkuID, mArrayOfTrackItems, mArrayOfPdfTrackItems);
				}
			} else {
				// The message dialog finishes this activity when dismissed, because the catalog
				// cannot work without a track list.
				showExitMessage(getString(R.string.msg_content_xml_not_found_please_redownload));
			}

		}

		// Setup ActivityResultLauncher
		mContentActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				// result code 2: 內容畫面要求一併關閉目錄
				if (2 == result.getResultCode()) {
					exitMe();
				}
			}
		});

		// create TocListAdapter
		mListAdapter = new TocListAdapter(this);

		// R.id.listview1: TOC listview
		mListView = (ListView) findViewById(R.id.listview1);
		if (mListView != null) {
			mListView.setAdapter(mListAdapter);
			// Single-choice mode lets setItemChecked highlight one current row, both here and in
			// onResume.
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MetaXmlTrackItem item = mListAdapter.getItem(position);
					if (item == null) return;

					// update highlight position
					mListView.setItemChecked(position, true);

					// update latest track
					if (mReadingProgressDAO != null) {
						// The latest track is stored before launching, so the onResume that runs
						// on return selects this row.
						mReadingProgressDAO.updateLatestTrack(mBookContentID, item.mTrackIndex);
					}

					// enter reading content screen (ReadingContentActivity)
					launchContentActivity(item);
				}
			});
		}

		ImageButton btn = (ImageButton) findViewById(R.id.btn_back);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exitMe();
				}
			});
		}
	}

	/**
	 * overriding method
	 *
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * overriding method
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// When access-data upload is disabled, the counter is neither read nor advanced.
		if (GlobalHelper.MAG_ACCESS_DATA_ENABLED) {
			// 紀錄 OnResume() 呼叫的次數，用以決定什麼時候上傳閱讀歷程資料
			final SharedPreferences sharedPref = getSharedPreferences(TAG, MODE_PRIVATE);
			int iOnResumeCount = sharedPref.getInt(ON_RESUME_COUNT, 0);
			// The counter cycles 0 to 4 and persists across instances: a stored 3 becomes 4, and a
			// stored 4 wraps to 0. apply() writes asynchronously.
			iOnResumeCount = (iOnResumeCount + 1) % 5;
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt(ON_RESUME_COUNT, iOnResumeCount);
			editor.apply();

			////////////////////////////////////////////////////////////////////////////////////////////////////
			// Task: 上傳閱讀歷程資料
			// 不干擾閱讀流程，以儘量不干擾閱讀流程的方式決定什麼時候上傳資料
			if (mHandler != null) {
				if (GlobalHelper.isNetworkAvailable(this)) {
					// Without a network nothing is uploaded, but the counter has still advanced.
					// When the count reaches 4, one resume in five, function usage is sent; the
					// other four send article reading time.
					if (4 == iOnResumeCount) {
						// Posting defers the data preparation until after onResume has returned.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 上傳功能使用次數資料
								String temp = prepareFuncUsageData();
								// Null or empty data means there is nothing to send, so no upload
								// is made.
								if (temp != null && temp.length() > 0)
									uploadFuncUsageData(temp);
							}
						}, 100L);
					} else {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// 上傳文章閱讀時間資料
								String temp = prepareMagAccessData();
								// The same empty check applies here, so an idle period causes no
								// network call.
								if (temp != null && temp.length() > 0)
									uploadMagAccessData(temp);
							}
						}, 100L);
					}
				}
			}
			////////////////////////////////////////////////////////////////////////////////////////////////////
		}

		if (mReadingProgressDAO != null && mListView != null) {
			// select the row that is the latest track
			int iLatestTrack = mReadingProgressDAO.getLatestTrack(mBookContentID);
			// The stored latest track is treated as one-based: track 3 selects row 2, and 0 or
			// less selects nothing.
			if (iLatestTrack > 0)
				mListView.setItemChecked(iLatestTrack - 1, true);
		}

		// 更新 catalog items
		if (mListAdapter != null) {
			// Each redraw asks the DAOs again, so icons reflect reading and teaching done in the
			// content screen.
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 離開
	 *
	 */
	private void exitMe() {
		// Every exit path goes through exitMe, whether from the back button, the result callback
		// or the error dialog.
		finish();
	}

	/**
	 * 顯示訊息後離開
	 *
	 */
	private void showExitMessage(String message) {
		// The dialog cannot be cancelled, so its only button is the only way out, and that button
		// always finishes the activity.
		AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
		mAlert.setMessage(message);
		mAlert.setCancelable(false);
		mAlert.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				exitMe();
			}
		});
		mAlert.create().show();
	}

	/**
	 * 自動 launch 第一篇 content activity
	 *
	 */
	private void launchFirstArticle() {
		// This runs only from the post-ad dialog and opens row 0, which exists whenever parsing
		// succeeded.
		MetaXmlTrackItem item = mListAdapter.getItem(0);
		if (item != null) {
			// 進入內容畫面
			launchContentActivity(item);
		}
	}

	/**
	 * alert to notify user to read advertisement
	 */
	private void showNoAdMessage() {
		// The ad callback can arrive after the activity has begun finishing; in that case no
		// dialog is built on it.
		if (isFinishing()) return;

		AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
		mAlert.setTitle(R.string.app_name);
		mAlert.setMessage(R.string.msg_ad_finished);

		mAlert.setCancelable(false);
		mAlert.setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				// user click OK, launch first article
				launchFirstArticle();

				// delay dismiss book info after 0.5s
				if (mBtnBookCover != null && mBtnBookCover.getVisibility() == View.VISIBLE) {
					// The cover is hidden 0.5 s after the dialog's button is pressed, and only if
					// it is still visible then.
					mBtnBookCover.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBtnBookCover.setVisibility(View.INVISIBLE);
						}
					}, 500L);
				}
			}
		});

		mAlert.create().show();
	}

	/**
	 * 解析文章內容 xml 檔案
	 *
	 */
	private ArrayList<MetaXmlTrackItem> parseBookXml(String xmlFile) {
		// The method succeeds only if the file exists, parses without an exception and yields at
		// least one track; every other case returns null.
		if (xmlFile != null) {
			if (FileUtility.isFileExist(xmlFile)) {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();

					MetaXmlHandler handler = new MetaXmlHandler();
					xr.setContentHandler(handler);

					// SAX streams the file through MetaXmlHandler, which collects the tracks and
					// the extra XML as it goes.
					FileInputStream rawData = new FileInputStream(xmlFile);
					xr.parse(new InputSource(rawData));

					ArrayList<MetaXmlTrackItem> arrayOfTrackItems = handler.getArrayOfTrackItems();
					if (arrayOfTrackItems != null && arrayOfTrackItems.size() > 0) {
						// mTeachingXml is set only on success, and launchContentActivity later
						// forwards it as "TeachingXml".
						mTeachingXml = handler.getExtraXml();
						return arrayOfTrackItems;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * 解析 PDF 內容 xml 檔案
	 * (僅在 GlobalBookHelper.PDF_ENABLED == true)
	 *
	 */
	private boolean parsePdfXml(String xmlFile) {
		if (xmlFile != null) {
			if (FileUtility.isFileExist(xmlFile)) {
				// Both lists are cleared before parsing, so a parse that throws leaves them empty
				// instead of holding earlier results.
				mArrayOfPdfTrackItems.clear();
				mArrayOfContentsItems.clear();
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();

					PdfXmlHandler handler = new PdfXmlHandler();
					xr.setContentHandler(handler);

					FileInputStream rawData = new FileInputStream(xmlFile);
					xr.parse(new InputSource(rawData));

					// The handler's lists replace the fields. The contents list is taken only when
					// the track list is non-null, and only then does the method return true.
					mArrayOfPdfTrackItems = handler.getArrayOfTrackItems();
					if (mArrayOfPdfTrackItems != null) {
						mArrayOfContentsItems = handler.getArrayOfContentsItems();
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Launch ReadingContentActivity to read and do learning activities
	 * @param item	MetaXMlTrackItem
	 */
	private void launchContentActivity(MetaXmlTrackItem item) {
		// 進入內容畫面
		if (item != null) {
			Intent intent = new Intent(this, ReadingContentActivity.class);
			// With CLEAR_TOP, if a content screen is already running in this task, the activities
			// above it are closed instead of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Bundle bundle = new Bundle();
			bundle.putString(BOOK_ID_KEY, mBookRetailID);
			bundle.putString(BOOK_SKU_ID_KEY, mSkuID);
			// The catalog always opens the content screen in non-PDF mode.
			bundle.putBoolean("BookIsPdfMode", false);
			bundle.putBoolean(BOOK_IS_TRIAL_KEY, mBookIsTrial);

			bundle.putBoolean(BOOK_IS_EXPLAINING_PURCHASED, mIsExplainingPurchased);
			bundle.putString("TeachingXml", mTeachingXml);

			bundle.putInt("TrackIndex", item.mTrackIndex);
			// TrackCount is the total number of parsed tracks, while TrackIndex and TrackDays come
			// from the chosen row.
			bundle.putInt("TrackCount", mArrayOfTrackItems.size());

			bundle.putString("TrackDays", item.mDays);

			// 進入閱讀文章畫面
			intent.putExtras(bundle);
			// The screen is launched through the registered launcher, so its result code reaches
			// the callback set up in onCreate.
			if (mContentActivityResultLauncher != null) {
				// 配合 ActivityResultLauncher 使用 ActivityResultContracts.StartActivityForResult()
				mContentActivityResultLauncher.launch(intent);
			}
		}
	}

	/**
	 * 判斷此文章（trackIndex）是否 "全部" 讀過
	 * @param trackIndex 代入文章 index
	 * @return Boolean
	 */
	private boolean isTrackFinishReading(int trackIndex) {
		String readingFlags = null;
		// With no DAO the flags stay null, and the track counts as unfinished.
		if (mReadingFlagsDAO != null) {
			// query current track reading flags
			readingFlags = mReadingFlagsDAO.getReadingFlags(mBookContentID, trackIndex);
		}

		if (readingFlags != null) {
			// The flags are compared against an all-'1' string of the same length: "111" gives
			// true and "101" gives false.
			char[] chFlags = new char[readingFlags.length()];
			Arrays.fill(chFlags, '1');
			if (readingFlags.compareTo(new String(chFlags)) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判斷此文章（trackIndex）是否 "有部分" 讀過
	 * @param trackIndex 代入文章 index
	 * @return Boolean
	 */
	private boolean isTrackRead(int trackIndex) {
		String readingFlags = null;
		if (mReadingFlagsDAO != null) {
			// query current track reading flags
			readingFlags = mReadingFlagsDAO.getReadingFlags(mBookContentID, trackIndex);
		}

		if (readingFlags != null) {
			// Any character other than '0' counts as read: "001" gives true, and "000" or null
			// gives false.
			for (int i = 0; i < readingFlags.length(); i++) {
				if (readingFlags.charAt(i) != '0')
					return true;
			}
		}

		return false;
	}

	/**
	 * 判斷此文章（MetaXmlTrackItem）是否已完成該 track 所有天數的教學題目
	 * @param trackItem 代入文章 MetaXmlTrackItem
	 * @return Boolean
	 */
	private boolean isTrackFinishTeaching(MetaXmlTrackItem trackItem) {
		// A missing item or DAO reports the teaching as not finished.
		if (trackItem == null) return false;
		if (mTeachingDAO == null) return false;

		if (trackItem.mDays != null) {
			// "1,3,6" --> [1][3][6]
			String days[] = trackItem.mDays.split(",");
			for (int i = 0; i < days.length; i++) {
				try {
					int iDay = Integer.parseInt(days[i].trim());

					// The chapter number is the retail ID plus a two-digit day, not the content
					// ID: with retail "X", day 3 gives "X03" and day 12 gives "X12".
					String chapterNumber = String.format(Locale.getDefault(), "%s%02d", mBookRetailID, iDay);
					// Every listed day must reach the threshold of 70; a single day below it fails
					// the whole track.
					if (mTeachingDAO.getTeachingProgress(chapterNumber) < TEACHING_PROGRESS_THRESHOLD)
						return false;
				} catch (NumberFormatException e) {
					// An entry that fails to parse is skipped and blocks nothing. A null mDays, or
					// a list where every entry is skipped, returns true.
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * <b>Inner Class</b>
	 * @see BaseAdapter<br>
	 * 目次列表 Adapter
	 *
	 */
	private class TocListAdapter extends BaseAdapter{
		private final Context mContext;

		public TocListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The count follows whichever list the field currently holds, and onCreate replaces
			// that list after parsing.
			return mArrayOfTrackItems.size();
		}

		@Override
		public MetaXmlTrackItem getItem(int position) {
			// Positions come from the ListView and so stay within the current list size.
			return mArrayOfTrackItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler works from the position alone.
			return 0;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MetaXmlTrackItem item = getItem(position);
			if (item == null) return null;

			View myView = convertView;
			// Recycled rows are reused; each branch below sets every icon so no state carries over
			// from an earlier row.
			if (convertView == null) {
				myView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_catalog_item, parent, false);
			}

			// textview_main_title: 文章標題
			TextView subtitle = myView.findViewById(R.id.textview_main_title);
			if (subtitle != null) {
				// The title and subtitle are joined with one space.
				subtitle.setText(String.format(Locale.getDefault(), "%s %s", item.mTitleName, item.mSubTitleName));

				// Any partly read track gets the highlight colour; an unread track is drawn in the
				// plain colour.
				if (isTrackRead(item.mTrackIndex)) {
					subtitle.setTextColor( 0xFF017064 );
				} else {
					subtitle.setTextColor( 0xFF000000 );
				}
			}

			// 難易度圖示
			ImageView completionStatus = myView.findViewById(R.id.image_level);
			if (completionStatus != null) {
				// Levels 0, 1 and 2 map to the L, M and H icons; any other value, negatives
				// included, gets the C icon.
				if (item.mContentLevel == 0)		// L- 淺
					completionStatus.setBackgroundResource(R.drawable.n_level_l);
				else if (1 == item.mContentLevel)	// M- 中
					completionStatus.setBackgroundResource(R.drawable.n_level_m);
				else if (2 == item.mContentLevel)	// H- 深
					completionStatus.setBackgroundResource(R.drawable.n_level_h);
				else								// C- 複
					completionStatus.setBackgroundResource(R.drawable.n_level_c);
			}

			// 文章圖示
			ImageView image = myView.findViewById(R.id.image_reading_indicator);
			if (image != null) {
				// The article icon switches only when every reading flag is '1'.
				if (isTrackFinishReading(item.mTrackIndex))
					image.setBackgroundResource(R.drawable.n_article_b);
				else
					image.setBackgroundResource(R.drawable.n_article_a);
			}

			// 文章講解圖示
			image = myView.findViewById(R.id.image_explaining_indicator);
			if (image != null) {
				// The teaching icon queries the DAO once for each listed day every time the row is
				// drawn.
				if (isTrackFinishTeaching(item))
					image.setBackgroundResource(R.drawable.n_teach_b);
				else
					image.setBackgroundResource(R.drawable.n_teach_a);
			}

			// 單字測驗圖示
			image = myView.findViewById(R.id.image_wordtest_indicator);
			if (image != null) {
				// The word-test and cloze-test icons are always hidden in this catalog.
				image.setVisibility(View.GONE);
			}

			// 克漏字測驗圖示
			image = myView.findViewById(R.id.image_clozetest_indicator);
			if (image != null) {
				image.setVisibility(View.GONE);
			}

			return myView;
		}
	}


}
