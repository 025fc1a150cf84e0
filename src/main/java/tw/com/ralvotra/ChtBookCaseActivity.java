/*
 * Runs the bookcase screen: it fetches and caches an XML catalogue of issues, works out which
 * issues the user owns from Google Play billing, a serial-number server and an e-shop account, and
 * lists the owned issues of a chosen year. Start-up is a chain: onCreate posts mUpdateResults,
 * which starts the mUpdateXML thread, and its result reaches mHandler as WM_INIT0 and then
 * WM_INIT. Network work runs in sendPostRunnable threads that report back through mHandler
 * messages. Ownership is kept as string flags in the CHTSC_PREF preference file and as serialized
 * BookItem lists in files. Waiting usage records are uploaded on each resume.
 */
package tw.com.ralvotra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.AndroidLibrary;
import tw.com.ralvotra.utility.R;

public class ChtBookCaseActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {

	/**
	 * Device details read once at class load: the model goes out as device_name at e-shop login,
	 * and the release string goes out as device_version in uploads and at login.
	 */
	public static String Build_MODEL = Build.MODEL;
	public static String Build_VERSION_RELEASE = android.os.Build.VERSION.RELEASE;
	public static String Build_VERSION_SDK_INT = String.valueOf(android.os.Build.VERSION.SDK_INT);
	/**
	 * initXMLReader creates a new handler for each parse, and _initAdapter later reads the cover
	 * URL, error, update time and entry count from whichever handler ran last.
	 */
	private XmlParseHandler mXMLhandler;
	public static String mDownloadCoverUrl;

	private SharedPreferences expPreferences;
	/**
	 * Name of the main preference file. SpGetStiring, SpSetStirng, _getPreferences and
	 * _setPreferences all use it, so purchase flags, id lists and screen state such as
	 * yearsCheckFlg share one key space.
	 */
	private static String mPreName = "CHTSC_PREF";
	/**
	 * Key under which _initList stores the catalogue URL prefix; GetPreferenceKey exposes it.
	 */
	private static String mPreKey = "SC_DL_EXPLAIN";
	public static String mPackageName = "";
	public static String myVerName = "";
	public static String nickname = "";
	/**
	 * Separate preference file for e-shop login state, holding LOGIN ("1" while logged in) and
	 * username.
	 */
	private static String mPreName_ESHOP = "ESHOP_PREF";

	/**
	 * Codes shared by mHandler messages and sendPostRunnable conditions. Some codes, such as
	 * REQUEST_TOKEN, SEND_DATA and the ESHOP_*_TOKEN pair, only select a background job.
	 * SET_TOKEN_RESULT only comes back through mHandler.
	 */
	private static final int REQUEST_TOKEN = 801;
	private static final int SET_TOKEN_RESULT = 802;
	private static final int SEND_DATA = 803;
	private static final int SET_SENDDATA_RESULT = 804;
	private static final int SET_TOAST = 806;
	private static final int ESHOP_LOGIN_MSG = 807;
	private static final int ESHOP_LOGIN_OVER = 808;
	private static final int ESHOP_LOGIN_TOKEN = 809;
	private static final int ESHOP_LOGOUT_TOKEN = 810;
	private static final int ESHOP_LOGIN_SUCCESS = 811;
	private static final int ESHOP_LOGOUT_SUCCESS = 812;

	/**
	 * Busy flags for the parallel restore steps. RESTORE_STATUS_SN and RESTORE_STATUS_MARKET are
	 * set to 1 while their step runs and reset to 0 when it ends. WM_RESTORE_FINISH does its work
	 * only when all three read 0.
	 */
	private static int RESTORE_STATUS_SN = 0;
	private static int RESTORE_STATUS_SUBSCRIPTION = 0;
	private static int RESTORE_STATUS_MARKET = 0;
	/**
	 * sendPostRunnable condition that restores serial-number registrations from the server.
	 */
	private static final int RESTORE_LIST_SN = 630;

	/**
	 * Serialized list of RecordItem usage records. A non-empty file is what makes onResume fetch a
	 * token and upload.
	 */
	public static final String RECORD_FILENAME = "record.bin";
	private static final boolean D = false;
	private static final boolean D_Toast = false;

	private static final String TAG = "ChtBookCase";
	private static final String TAG2 = "ChtBookCaseT2";
	private static final String TAG3 = "ChtBookCaseT3";
	private static final int STATUS_END = 0;
	private static final int STATUS_START = 1;

	/**
	 * mHandler message codes. WM_INIT0 and WM_INIT drive start-up, and WM_RESTORE_FINISH closes a
	 * restore. WM_DIALOG shows a message that closes the screen on OK; WM_DIALOG2 shows one that
	 * does not.
	 */
	private static final int WM_REQUEST_OK = 100;
	private static final int WM_REQUEST_FINISH = 110;
	private static final int WM_REQUEST_ERROR = 200;
	private static final int WM_RESTORE_OK = 300;
	private static final int WM_REQUEST_GOOGLE_INIT = 600;
	private static final int WM_REG_GOOGLE_SUBS_SERVER = 621;
	private static final int WM_RESTORE_GOOGLE_SUBS_SERVER = 622;
	private static final int WM_RESTORE_GOOGLEPLAY = 650;
	private static final int WM_TOAST = 700;
	private static final int WM_DIALOG = 710;
	private static final int WM_DIALOG2 = 711;
	private static final int WM_DISMISS_DLG = 400;
	private static final int WM_INIT0 = 610;
	private static final int WM_INIT = 611;

	private static final int WM_RESTORE_FINISH = 620;
	private static final int WM_DATA_FINISH = 500;
	/**
	 * Error text gathered by _paraserXML. mUpdateXML shows it only when no catalogue could be
	 * loaded.
	 */
	private String paraserXMLMsg = "";
	/**
	 * Catalogue files in the storage directory. A download is first written to the temp name and
	 * is copied to booklist.xml only after it parses with entries.
	 */
	private String mBooklistfile = "booklist.xml";
	private String mBooklistfiletmp = "booklisttmp.xml";

	private static final int PROGRESS_DLG_REQUEST = 0;

	/**
	 * Pending one-shot timer from _startTimer. It is non-null while a run is scheduled, and
	 * _stopTimer resets it to null.
	 */
	private Timer m_Timer = null;
	private Object lock = new Object();
	/**
	 * bShutdown is true between onStop and the next onResume. The dismiss and data-finish messages
	 * return early while it is set.
	 */
	private boolean bShutdown = false;
	/**
	 * Once this is false, the three-argument showDialog shows nothing more, so only the first
	 * success or network message appears.
	 */
	private boolean bShowsuccessdlg = true;
	/**
	 * Makes WM_DATA_FINISH do its closing work only on its first arrival.
	 */
	private boolean bRecvFinish = false;

	private static final int TIME_DLG_REQUEST = 1;

	/**
	 * A value of 1 tells _paraserXML to download the catalogue; -1 means only the stored copy is
	 * used. mUpdateXML sets it before each load.
	 */
	public static int getInputStreamFlg = -1;
	public static int productRequestFlg = -1;
	public static int restoreRequestFlg = -1;
	public static int intPdSize_forPdRequest = 0;
	public static int intPdSize_forPdRequest_tmp = 0;
	/**
	 * Request codes for startActivityForResult. onActivityResult only acts on UPDATE_BOOK_REQUEST.
	 */
	private static int UPDATE_ESHOP_LOGINSTATE = 3;
	private static int UPDATE_BOOK_REQUEST = 2;

	/**
	 * Last result of haveInternet, refreshed before each network-dependent action.
	 */
	public static boolean bNetwork = false;
	private static boolean startedFlag = false;

	/**
	 * Set once an IabHelper setup succeeds. gotoBookstore opens the store screen directly only
	 * while it is true.
	 */
	public static boolean googleSetupfinished = false;

	private ProgressDialog mDlgProgress;
	/**
	 * Static handler that onCreate uses to delay start-up work by 500 ms.
	 */
	private static Handler mInitHandler = new Handler();

	/**
	 * Storage directory, ending in a slash, set in onCreate. Every catalogue, book-list, alarm and
	 * record file path is built from it.
	 */
	private static String saveFilelocation;
	private static String sn;

	private ChtBookCaseAdapter mAdapter;
	/**
	 * _renberioList holds every catalogue entry from the last parse, each a map with keys such as
	 * bid and CHTBookUrl. _mRetailBookList is the filtered subset the adapter shows.
	 * _mProductBookList holds the entries found purchasable or purchased.
	 */
	public static ArrayList<Map<String, String>> _mProductBookList;
	public static ArrayList<Map<String, String>> _renberioList;
	public static ArrayList<Map<String, String>> _mRetailBookList;
	private ArrayList<Map<String, String>> _mRecvBookList;

	private TextView tv_yeartitle;
	private String yearsCheckFlg;
	private TextView tv_nickname;
	private TextView tv_sn_msg;
	private ImageButton btn_about;
	private ImageButton btn_store;
	private ImageButton btn_eshoplogin;
	private ImageButton btn_years;
	private ImageButton btn_subscribe;
	private ImageButton btn_login;
	private ImageButton btn_alarm;
	private ImageButton btn_help;
	private ImageButton btn_restore;
	private ListView lv_bookcase;
	private TextView tv_survey_msg;
	private EditText et_id;
	private EditText et_pw;

	/*** google paltform***/
	public static IabHelper mHelper;
	/**
	 * Billing product ids built from the catalogue: grouped by bid in ls, and the same ids in one
	 * flat list in listAllPd. Both are filled by _queryInventoryGoogle.
	 */
	public static ArrayList<ArrayList<String>> ls;
	public static List<String> listAllPd;
	/**
	 * Comma-terminated list of the trial bids (those containing _50) from the last parse.
	 */
	public static String strTrials = "";

	/**
	 * Two-letter catalogue type from resources. It starts every bid, and a server reply counts as
	 * naming this app's books when it contains it.
	 */
	public static String bookType;
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";


	private Context mCtx;
	private Dialog dialog;
	protected AlertDialog dialog1;
	protected Dialog dialog_sn;
	protected Dialog dialog_confirm;

	private RadioGroup mrdg;
	private AlarmManagerBroadcastReceiver alarm;
	private TextView displayTime;
	private ArrayList<ChtBookAlarm> al_ChtBookAlarm = new ArrayList<ChtBookAlarm>();// 儲存所有的警報資料
	private ArrayAdapter<String> aa_alarm;
	private ArrayList<String> al_alarm;
	/**
	 * Alarm list file in saveFilelocation, read by loadClassFile and rewritten after every alarm
	 * change.
	 */
	private final String alarmFile = "chtBookAlarm.bin";
	private final int mRequestCode = 0;

	/**
	 * Set by _checkList when any non-trial catalogue entry is marked bought. It makes _checkList
	 * hide the ad area.
	 */
	private boolean isBuyFlg = false;
	/**
	 * While true, _checkList adds the free 210001 entry and marks it bought, unless the
	 * 210001_trial key holds a value.
	 */
	private boolean isBookCaceEmpty = true;
	private String restoreProcessFlg = "";

	private int transactionsQuantity;
	private int transactionsQuantityTotal;

	/**
	 * 1, 2 or 3 for catalogue type LT, SC or AD. It is set in _initData and sent to the servers.
	 */
	String bookid_type;
	private AdView adView;
	/**
	 * Owned-book lists by source: case for single Google purchases, subs_google for Google
	 * subscriptions, subs, and sn for serial registrations. Each has its own file below, and
	 * loadLocalState replays each list into preference flags.
	 */
	public static ArrayList<BookItem> mBookList_store = new ArrayList<BookItem>();
	public static ArrayList<BookItem> mBookList_case = new ArrayList<BookItem>();
	public static ArrayList<BookItem> mBookList_case_subs_google = new ArrayList<BookItem>();
	public static ArrayList<BookItem> mBookList_case_subs = new ArrayList<BookItem>();
	public static ArrayList<BookItem> mBookList_case_sn = new ArrayList<BookItem>();

	public static final String BOOKITEMS_CASE_SN_FILENAME = "csn.bin";
	public static final String BOOKITEMS_CASE_SUBSGOOGLE_FILENAME = "csg.bin";
	public final String BOOKITEMS_STORE_FILENAME = "st.bin";
	public final String BOOKITEMS_CASE_FILENAME = "ca.bin";
	public final String BOOKITEMS_CASE_SUBS_FILENAME = "cs.bin";

	ChtBookCaseActivity bkActivity = null;

	
	/**
	 * Schedules one WM_DISMISS_DLG after 20 seconds, so the progress dialog closes even if no
	 * finish message arrives. A call while a timer is pending does nothing.
	 */
	private void _startTimer() {
		if (m_Timer != null) {
			return;
		}

		m_Timer = new Timer();
		m_Timer.schedule(new MyTimerTask(), 20 * 1000); // 20秒後執行
	}

	/**
	 * Cancels the pending run and clears m_Timer so a later _startTimer can schedule again.
	 */
	private void _stopTimer() {
		if (m_Timer == null) {
			return;
		}

		m_Timer.cancel();
		m_Timer = null;
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// The task stops its own timer first, so the guard in _startTimer allows a new run.
			// The message then carries the dismiss work to the UI thread.
			_stopTimer();
			mHandler.sendEmptyMessage(WM_DISMISS_DLG);
		}
	}

	/**
	 * Binds the views and shows the selected year: the stored yearsCheckFlg, or the current year
	 * when none is stored. The e-shop button shows the logout image while the ESHOP_PREF LOGIN
	 * flag is "1", and the login image otherwise.
	 */
	private void _initControls() {
		lv_bookcase = (ListView) findViewById(R.id.cht_bookcase_lv);
		btn_about = (ImageButton) findViewById(R.id.cht_bookcase_about);
		btn_store = (ImageButton) findViewById(R.id.cht_bookcase_explain);
		btn_eshoplogin = (ImageButton)findViewById(R.id.cht_bookcase_eshoplogin);
		btn_years = (ImageButton)findViewById(R.id.cht_bookcase_years);
		btn_subscribe = (ImageButton)findViewById(R.id.cht_bookcase_subscribe);
		btn_restore = (ImageButton)findViewById(R.id.cht_bookcase_restore);
		tv_yeartitle = (TextView)findViewById(R.id.cht_bookcase_titlebar_txt);
		btn_login = (ImageButton)findViewById(R.id.cht_bookcase_order);
		btn_alarm = (ImageButton)findViewById(R.id.cht_bookcase_alarm);
		btn_help = (ImageButton)findViewById(R.id.cht_bookcase_help);
		tv_nickname = (TextView)findViewById(R.id.eshop_login_name);
		yearsCheckFlg = _getPreferences("yearsCheckFlg");
		if(yearsCheckFlg.equals("")) {
			GregorianCalendar calendar=new GregorianCalendar();
			yearsCheckFlg = String.valueOf(calendar.get(GregorianCalendar.YEAR));			
		}
		tv_yeartitle.setText(yearsCheckFlg);
		btn_eshoplogin.setBackgroundResource((SpGetStiring(mCtx,"LOGIN","0",mPreName_ESHOP).equals("1")) ? R.drawable.main_memberout_btn:R.drawable.main_memberin_btn);	

	}

	private void _initListeners() {
		btn_about.setOnClickListener(_OnBtnAboutClick);
		lv_bookcase.setOnItemClickListener(_OnlvbookListItemClick);
		lv_bookcase.setOnItemLongClickListener(_OnlvbookListItemLongClick);
		btn_store.setOnClickListener(_OnBtnStoreClick);
		btn_eshoplogin.setOnClickListener(_OnBtnEShopClick);
		btn_years.setOnClickListener(_OnBtnYearsClick);
		btn_subscribe.setOnClickListener(_OnBtnSubscribeClick);
		btn_restore.setOnClickListener(_OnBtnRestoreClick);
		btn_login.setOnClickListener(_OnBtnLoginClick);
		btn_alarm.setOnClickListener(_OnBtnAlarmClick);
		btn_help.setOnClickListener(_OnBtnHelpClick);

	}

	/**
	 * Runs on the UI thread. It is where background results reach views, lists and dialogs, and
	 * each case handles one message code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Stores the sale month thisYearMonth as ymFlg2 and records in restoreFlg that a
			// restore has completed.
			case WM_REQUEST_FINISH: {
				_setPreferences("ymFlg2",thisYearMonth);
				_setPreferences("restoreFlg","checked");
				break;
			}
			// Appends every catalogue entry whose bid equals msg.obj to the product list. If the
			// catalogue repeats a bid, each copy is added.
			case WM_REQUEST_OK: {
				String bid = (String) msg.obj;
				int index = 0;
				for (Map<String, String> map : _renberioList) {
					String bookid = map.get("bid");
					if (bookid.equals(bid)) {
						_mProductBookList.add(_renberioList.get(index));
					}
					index++;
				}
				break;
			}
			// The connection-error dialog is shown only when a network is reported available.
			case WM_REQUEST_ERROR:
				bNetwork = haveInternet(bkActivity);
				if (bNetwork) {
					showDialog(R.string.cht_network_connect, true, 1);
				}
				break;
			case WM_RESTORE_OK: {
				String bid = (String) msg.obj;
				String subs = SpGetStiring(bkActivity, bid, "");
				subs.indexOf("購買");
				break;
			}
			// Rebuilds the product list from the catalogue entries whose bid key holds exactly
			// 已購買.
			case WM_REQUEST_GOOGLE_INIT: {
				if (_mProductBookList.size() > 0) {
					_mProductBookList.removeAll(_mProductBookList);
				}
				String bid = (String) msg.obj;
				int index = 0;
				for (Map<String, String> map : _renberioList) {
					String bookid = map.get("bid");
					String subs = SpGetStiring(bkActivity, bookid, "");
					if (subs.equals("已購買")) {
						_mProductBookList.add(_renberioList.get(index));
					}
					index++;
				}
				break;
			}
			// Closes the progress dialog, redraws the list and shows the sync-success dialog once.
			// Clearing bShowsuccessdlg blocks later dialogs from the three-argument showDialog.
			case WM_DISMISS_DLG: {
				if (bShutdown)
					return;

				if (mDlgProgress != null && mDlgProgress.isShowing()) {
					mDlgProgress.dismiss();
					mDlgProgress = null;
				}

				mAdapter.notifyDataSetChanged();
				showDialog(R.string.cht_syncbooklist_ok, false, 1);
				bShowsuccessdlg = false;
				break;
			}
			// Rebuilds the list and stops the fallback timer. It then returns while the activity
			// is stopped. Otherwise bRecvFinish lets only the first arrival dismiss the progress
			// dialog, record the restore and toast.
			case WM_DATA_FINISH: {
				_checkList();
				restoreRequestFlg = 2;
				_stopTimer();
				if (bShutdown)
					return;

				if (!bRecvFinish) {
					bRecvFinish = true;
				} else {
					return;
				}

				if (mDlgProgress != null && mDlgProgress.isShowing()) {
					mDlgProgress.dismiss();
					mDlgProgress = null;
				}
				_setPreferences("restoreFlg", "checked");
				Toast.makeText(bkActivity, "資料更新完成!", Toast.LENGTH_SHORT).show();
				restoreProcessFlg = "";
				bShowsuccessdlg = false;
				break;
			}
			// Each restore step sends this when it ends, and the work runs only when no step is
			// still busy. It then saves or reloads the owned lists, replays them into flags,
			// rebuilds the product list, refreshes the shown year with fallback and closes the
			// progress dialog.
			case WM_RESTORE_FINISH: {
				if (RESTORE_STATUS_SN == 0 && RESTORE_STATUS_SUBSCRIPTION == 0 && RESTORE_STATUS_MARKET == 0) {
					checkBookItems();
					loadLocalState();
					genProductList(ChtBookCaseActivity.this);					
					mHandler.sendEmptyMessage(WM_REQUEST_FINISH);
					_checkList("init");
					Toast.makeText(bkActivity, getResources().getString(R.string.cht_syncbooklist_ok), Toast.LENGTH_LONG).show();
					dismissProgressDlg();					
					// If the list is still empty after the year fallback, no issue is shown as
					// owned, so the user is taken to the store.
					if(_mRetailBookList.size() == 0) {
						gotoBookstore();
					}
				}	
				break;
			}
			// msg.obj carries the message text. This variant finishes the activity when OK is
			// pressed; WM_DIALOG2 below only closes the dialog.
			case WM_DIALOG: {
				String msgdata = (String) msg.obj;
				mShowDialog(msgdata, true);
				break;
			}
			case WM_DIALOG2: {
				String msgdata = (String) msg.obj;
				mShowDialog(msgdata, false);
				break;
			}
			// msg.obj is the token reply. data[0].oauth_token is read from it and passed to a new
			// SEND_DATA thread. A reply that is not such JSON, such as ERROR, is caught, and
			// nothing is uploaded.
			case SET_TOKEN_RESULT: {
				
				String TokenJSon = (String) msg.obj;
				try {
					JSONObject receive = new JSONObject(TokenJSon);
					JSONArray jary = receive.getJSONArray("data");
					JSONObject jobj = jary.getJSONObject(0);
					String Token = jobj.getString("oauth_token");

					Thread ET = new Thread(new sendPostRunnable(SEND_DATA, Token));
					ET.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			}
			// Shows the login error inside the login dialog and restores the user name and
			// password that addDataToJSON_eshopLogin had read.
			case ESHOP_LOGIN_MSG:
				String loginMsg = (String) msg.obj;
				tv_survey_msg.setText(loginMsg);	
				et_id.setText(username);	
				et_pw.setText(pwd);
				break;				
			// Closes the login dialog, shows the nickname and rebuilds the list. The order thread
			// has already written the _1 flags of the e-shop issues.
			case ESHOP_LOGIN_SUCCESS:
				dialog_confirm.dismiss();	
				btn_eshoplogin.setBackgroundResource(R.drawable.main_memberout_btn);	
				tv_nickname.setText(nickname);
				loadLocalState();
				_checkList("init");
				break;
			// Clears the _1, _1_STATE and _BOOKID_FREE keys of every bid in the comma list stored
			// under eshop, so e-shop issues no longer count as owned, and then rebuilds the list.
			case ESHOP_LOGOUT_SUCCESS:
				btn_eshoplogin.setBackgroundResource(R.drawable.main_memberin_btn);
				tv_nickname.setText("");
				String eshopbookId = SpGetStiring(mCtx, "eshop", "");
				if(!eshopbookId.equals("")) {
					String[] allbookId = eshopbookId.split("\\,");
					for (int i = 0; i < allbookId.length; i++) {
						SpSetStirng(mCtx, allbookId[i] + "_1", "");
						SpSetStirng(mCtx, allbookId[i] + "_1_STATE", "");
						SpSetStirng(mCtx, allbookId[i] + "_BOOKID_FREE", "");
					}
				}					
				loadLocalState();
				_checkList();
				break;
			// Sent for login error code 4. It opens EShopLoginActivity with the token, nickname
			// and user name for result UPDATE_ESHOP_LOGINSTATE, and closes the login dialog.
			case ESHOP_LOGIN_OVER: {
				String token = (String) msg.obj;
				Intent intent = new Intent();
				intent.setClass(ChtBookCaseActivity.this, EShopLoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("oauth_token", token);
				bundle.putString("nickname", nickname);
				bundle.putString("username", username);
				intent.putExtras(bundle);
				startActivityForResult(intent, UPDATE_ESHOP_LOGINSTATE);
				dialog_confirm.dismiss();
				break;
			}
			case SET_TOAST:
			case WM_TOAST: {
				String msgdata = (String) msg.obj;
				Toast.makeText(bkActivity, msgdata, Toast.LENGTH_LONG).show();
				break;
			}
			// When online, loads the single-purchase list from its file and empties the other
			// three so the restore fills them fresh. It then marks the market step busy and starts
			// Google setup and the serial thread, both ending in WM_RESTORE_FINISH. When offline,
			// it reloads all four lists from files and rebuilds the view.
			case WM_INIT: {
				bNetwork = haveInternet(bkActivity);
				if (bNetwork) {
					_initProgress();
					mBookList_case = loadBookItems(BOOKITEMS_CASE_FILENAME);
					mBookList_case_subs.clear();
					mBookList_case_subs_google.clear();
					mBookList_case_sn.clear();
					RESTORE_STATUS_MARKET = 1;
					_initGooglePlay("");
					new Thread(new sendPostRunnable(RESTORE_LIST_SN, null)).start();
				} else {
					mBookList_case = loadBookItems(BOOKITEMS_CASE_FILENAME);
					mBookList_case_subs = loadBookItems(BOOKITEMS_CASE_SUBS_FILENAME);
					mBookList_case_subs_google = loadBookItems(BOOKITEMS_CASE_SUBSGOOGLE_FILENAME);
					mBookList_case_sn = loadBookItems(BOOKITEMS_CASE_SN_FILENAME);
					loadLocalState();
					_checkList();					
				}
				break;
			}
			// Moves subscription verification to a background thread; msg.obj goes to the server
			// as usertoken.
			case WM_REG_GOOGLE_SUBS_SERVER: {
				String subs = (String) msg.obj;
				new Thread(new sendPostRunnable(WM_REG_GOOGLE_SUBS_SERVER, subs)).start();
				break;
			}
			// msg.obj is the purchase token, or null when none was found. Either way the server
			// check runs, and that thread clears the market busy flag and sends WM_RESTORE_FINISH.
			case WM_RESTORE_GOOGLEPLAY: {
				String purchaseToken = (String) msg.obj;
				new Thread(new sendPostRunnable(WM_RESTORE_GOOGLE_SUBS_SERVER, purchaseToken)).start();
				break;
			}
			// Runs after a catalogue parsed with entries. It stores the URL prefix, creates the
			// adapter, shows what the saved files already mark as owned, and then starts the
			// online restore through WM_INIT.
			case WM_INIT0: {
				_initList();
				_initAdapter();
				alarm = new AlarmManagerBroadcastReceiver();// new AlarmManagerBroadcastReceiver object
				mBookList_case = loadBookItems(BOOKITEMS_CASE_FILENAME);
				mBookList_case_subs_google = loadBookItems(BOOKITEMS_CASE_SUBSGOOGLE_FILENAME);
				mBookList_case_subs = loadBookItems(BOOKITEMS_CASE_SUBS_FILENAME);
				mBookList_case_sn = loadBookItems(BOOKITEMS_CASE_SN_FILENAME);
				loadLocalState();				
				_checkList();					
				mHandler.sendEmptyMessage(WM_INIT);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Posted from onCreate. It prepares data, views and listeners on the UI thread, then moves the
	 * catalogue load to a background thread because that load may download.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			_initData();
			_initControls();
			_initListeners();
			new Thread(mUpdateXML).start();
		}
	};

	// 下載或解析XML
	final Runnable mUpdateXML = new Runnable() {
		// Decides whether the catalogue must be downloaded, loads it, and reports to the UI
		// thread: WM_INIT0 when entries exist, otherwise a WM_DIALOG that closes the screen on OK.
		public void run() {
			String ymFlg = _getPreferences("ymFlg");
			// Both values are six-digit yyyyMM numbers. ymFlg is the largest month found in the
			// last parsed catalogue, so a later sale month means the stored copy lacks the current
			// issue. _initData seeds ymFlg with 0, so the first start always downloads.
			if (Integer.valueOf(thisYearMonth) > Integer.valueOf(ymFlg)) {
				getInputStreamFlg = 1;
			} else {
				getInputStreamFlg = -1;
			}			
			// A new app version also forces a download. The version is recorded only after a load
			// that yields entries, so a failed load is retried on the next start.
			String myVerFlg = _getPreferences("myVerName");
			if (!myVerFlg.equals(myVerName)) {
				getInputStreamFlg = 1;
			}	

			// The first start on each new calendar day also forces a download. SavedDate is
			// updated before the attempt, so under this rule a failed download is not retried that
			// day.
			String nowDate = getNowDate();
			String savedDate = _getPreferences("SavedDate");
			if (nowDate.compareTo(savedDate) != 0) {
				  _setPreferences("SavedDate",nowDate);
				  getInputStreamFlg = 1;
			}

			_paraserXML();
				
			// An empty list means neither the download nor the stored copy gave entries. Clearing
			// myVerName forces a download on the next start.
			if (_renberioList.size() > 0) {
				_setPreferences("myVerName",myVerName);
				mHandler.sendEmptyMessage(WM_INIT0);
			} else {
				_setPreferences("myVerName", "");
				paraserXMLMsg += getResources().getString(R.string.cht_beforeclose);
				mHandler.sendMessage(mHandler.obtainMessage(WM_DIALOG, paraserXMLMsg));
			}
		}
	};
	
	/**
	 * Returns today's local date as yyyyMMdd, which mUpdateXML compares with SavedDate.
	 */
	public static String getNowDate() {
		
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);  
		// Calendar.MONTH counts from 0, hence the +1.
		int month = calendar.get(Calendar.MONTH) + 1;  
		int day = calendar.get(Calendar.DAY_OF_MONTH); 

		return String.format(Locale.getDefault(), "%4d%02d%02d",year, month, day);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startedFlag = true;
		saveFilelocation = getExternalStoreageName();
		setContentView(R.layout.chtbookcase);
		bkActivity = this;
		
		Toast.makeText(bkActivity, "清單更新中  請稍候!", Toast.LENGTH_SHORT).show();
		mCtx = getApplicationContext();
		mInitHandler.postDelayed(mUpdateResults, 500);
		
	}
	
	/**
	 * True only when an active network exists and reports itself both connected and available.
	 * Unlike testNetwork, it does not reject roaming.
	 */
	public static boolean haveInternet(Context ct) {
		NetworkInfo info = ((ConnectivityManager) ct.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected() || !info.isAvailable()) {
			return false;
		}
		return true;
	}
	/**
	 * Creates a new IabHelper and starts its asynchronous setup. In goStore mode, success
	 * registers the purchase-update receiver, builds the product ids if they are missing and opens
	 * the store. Otherwise this is the market step of a restore: a setup failure clears
	 * RESTORE_STATUS_MARKET and sends WM_RESTORE_FINISH, and success queries the inventory.
	 */
	private void _initGooglePlay(String processFlg) {

		String base64EncodedPublicKey = getString(R.string.app_public_key);
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(false);

		if(processFlg.equals("goStore")) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						googleSetupfinished = false;
						String sMsg = getResources().getString(R.string.cht_network_nogoogleaccount);								
						mHandler.sendMessage(mHandler.obtainMessage(WM_DIALOG2, sMsg));
						return;
					}

					// onDestroy disposes and nulls mHelper, so a setup callback that arrives after
					// destroy stops here.
					if (mHelper == null)
						return;
					
					mBroadcastReceiver = new IabBroadcastReceiver(bkActivity);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(mBroadcastReceiver, broadcastFilter);
					googleSetupfinished = true;
					// ls is static, so product ids built by an earlier setup are reused.
					if(ls==null) {
						_queryInventoryGoogle();						
					}
					gotoBookstore();				
					
				}
			});
		}else {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						googleSetupfinished = false;
						RESTORE_STATUS_MARKET = 0;
						String sMsg = getResources().getString(R.string.cht_network_nogoogleaccount);								
						mHandler.sendMessage(mHandler.obtainMessage(WM_DIALOG2, sMsg));
						mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
						return;
					}

					if (mHelper == null)
						return;
					
					mBroadcastReceiver = new IabBroadcastReceiver(bkActivity);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(mBroadcastReceiver, broadcastFilter);
					// The product id list must exist before queryInventoryAsync, which asks
					// billing about exactly those ids in listAllPd.
					_queryInventoryGoogle();
					try {							
						mHelper.queryInventoryAsync(true, listAllPd, null, mGotInventorySingleListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
						String sMsg = getResources().getString(R.string.cht_network_nogoogleaccount);								
						mHandler.sendMessage(mHandler.obtainMessage(WM_DIALOG2, sMsg));
						mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
						return;
					}
					googleSetupfinished = true;				
					
				}
			});			
		}
	}

	/**
	 * Builds billing product ids from the catalogue. Each bid with no underscore whose six digits
	 * after the prefix are above 201305 and not above thisYearMonth yields its lower-cased id and
	 * the _1 and _2 forms. These go into listAllPd and, as one group, into ls.
	 */
	private void _queryInventoryGoogle(){
		ls = new ArrayList<ArrayList<String>>();
		ArrayList<String> tt = new ArrayList<String>();
		listAllPd = new ArrayList<String>();
		int cnt = 0;
		for (Map<String, String> map : _renberioList) {
			String bid = map.get("bid").toLowerCase();
			
			// The underscore test runs first, so trial and other underscored bids never reach
			// Integer.valueOf.
			if (!bid.contains("_") && Integer.valueOf(bid.substring(2, 8)) <= Integer.valueOf(thisYearMonth)
					&& Integer.valueOf(bid.substring(2, 8)) > 201305) {
				// cnt grows by three for each accepted bid, so the modulo test closes a group
				// after every bid, and each group holds that bid's three ids.
				cnt = cnt + 3;
				tt.add(bid);
				tt.add(bid + "_1");
				tt.add(bid + "_2");

				listAllPd.add(bid);
				listAllPd.add(bid + "_1");
				listAllPd.add(bid + "_2");
				
				if (cnt % 3 == 0) {
					ls.add(tt);
					tt = new ArrayList<String>();
				}
			}
		}
		
		if (cnt % 3 != 0) {
			ls.add(tt);
			tt = new ArrayList<String>();
		}
	}

	/**
	 * Replays the four owned lists into preference flags. Only the three source lists also save
	 * their comma id list, under subs_google, subs and snreg; the upload builders read those lists
	 * to classify each book.
	 */
	private void loadLocalState() {
		loadLocalState(mBookList_case, "");
		loadLocalState(mBookList_case_subs_google, "subs_google");
		loadLocalState(mBookList_case_subs, "subs");
		loadLocalState(mBookList_case_sn, "snreg");
	}

	/**
	 * Marks every non-trial id, upper-cased, with 已購買 under both id and id_STATE, and joins the
	 * ids with commas. The start sentinel is removed afterwards: ids A and B give start,A,B and
	 * then A,B, while an empty or all-trial list gives an empty string.
	 */
	private void loadLocalState(ArrayList<BookItem> aryList, String type) {
		String bookID = "start";
		for (BookItem bi : aryList) {
			String bookIDforSc = bi.mBookID.toUpperCase();
			if (bookIDforSc.indexOf("_50") == -1) {
				SpSetStirng(bkActivity, bookIDforSc + "_STATE", "已購買");
				SpSetStirng(bkActivity, bookIDforSc, "已購買");
				bookID += "," + bookIDforSc;
			}
		}

		bookID = bookID.replace("start,", "");
		bookID = bookID.replace("start", "");
		if (type.length() > 0) {
			getSharedPreferences(mPreName, 0).edit().putString(type, bookID).commit();
		}
	}

	/**
	 * Receives the inventory for listAllPd. A failed query still sends WM_RESTORE_GOOGLEPLAY,
	 * without a token, so the restore step can end. An owned id containing both sb and 0000 is a
	 * subscription and supplies the token; other owned ids become single purchases. The last token
	 * found goes to the server check.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventorySingleListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				mHandler.sendEmptyMessage(WM_RESTORE_GOOGLEPLAY);
				return;
			}						

			String googleSubs = "";
			String single = "";			
			String purchaseToken = "";
			for (String pd : listAllPd) {
				pd = pd.toLowerCase();				
				// Billing ids are lower case, while book lists and preference flags use the
				// upper-case form.
				String appName = pd.toUpperCase();
				boolean hasPurchase = inventory.hasPurchase(pd);
				boolean hasDetails = inventory.hasDetails(pd);			
				String appLabel = getResources().getString(R.string.app_name);

				if (hasDetails) {
					String title = inventory.getSkuDetails(pd).getTitle();
					String price = inventory.getSkuDetails(pd).getPrice();
					title = title.replace("(" + appLabel + ")", "");
					price = price.replace("NT$", "");
				}
				if (hasPurchase) {
					// A subscription purchase is turned into its first issue id by
					// transSubsFromDate and collected in googleSubs.
					if (pd.contains("sb") && pd.contains("0000")) {
						googleSubs += transSubsFromDate(epochConvertToDate(inventory.getPurchase(pd).getPurchaseTime()));
						purchaseToken = inventory.getPurchase(pd).getToken();
					} else {
						addBookItem(appName, "title", "price", false, mBookList_case);
						single += appName + ",";
					}
				}
			}
			
			// single_google is a comma-terminated list of upper-case ids. The upload builders use
			// it to set order_type 3 and the subscription bit.
			SpSetStirng(mCtx, "single_google", single);

			// The subscription product is also checked directly by its own id. Because this check
			// runs after the loop, its token wins when it is owned.
			String googleSubsBid = "sb" + bookType + "0000";
			googleSubsBid = googleSubsBid.toLowerCase();
			if (inventory.hasPurchase(googleSubsBid)) {
				googleSubs += transSubsFromDate(epochConvertToDate(inventory.getPurchase(googleSubsBid).getPurchaseTime()));
				purchaseToken = inventory.getPurchase(googleSubsBid).getToken();
			}
					
			// An empty string means no subscription was found, so the message goes with a null
			// obj.
			if (purchaseToken.equals("")) {
				mHandler.sendEmptyMessage(WM_RESTORE_GOOGLEPLAY);
			}else {
				mHandler.sendMessage(mHandler.obtainMessage(WM_RESTORE_GOOGLEPLAY, purchaseToken));
			}

		}
	};
	
	IabBroadcastReceiver mBroadcastReceiver;

	@Override
	public void receivedBroadcast() {

	}

	void complain(String message) {
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}	
	
	/**
	 * Formats a millisecond timestamp as yyyyMMddHHmmss in GMT+8, whatever the device time zone
	 * is. transSubsFromDate reads the first eight digits.
	 */
	public static String  epochConvertToDate(long timestamp) {
		 
		Date d = new Date(timestamp);
		
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String receiveTime = df.format(d);
		return receiveTime;
	}

	/**
	 * Maps a purchase time to the issue id the subscription starts with: from day 20 on, that is
	 * the next month's issue. Example: day 20 of month 12 in year Y gives month 13, which rolls
	 * over to month 1 of Y+1, so the result is bookType, Y+1, 01, _1 and a comma. Empty or
	 * non-numeric input gives an empty string.
	 */
	public static String transSubsFromDate(String receiveTime) {
		String productBid = "";	
		String isEmpty = "";
		if(receiveTime.length() > 0 && isNumeric(receiveTime)) {
			int year = Integer.valueOf(receiveTime.substring(0, 4));
			int month = Integer.valueOf(receiveTime.substring(4, 6));
			int day = Integer.valueOf(receiveTime.substring(6, 8));
			if(day>19) {
				month += 1;
				if(month>12) {
					month = 1;
					year += 1;
				}
			}
			
			// Adds a leading zero to single-digit months so the id keeps six digits.
			isEmpty = (month>9) ? "":"0";
			productBid = bookType + String.valueOf(year) + isEmpty + String.valueOf(month) +"_1"+ ",";	
		}				
						
		return productBid;
	}
	
	/**
	 * Matches an optional minus sign, digits and an optional decimal part.
	 */
	private static boolean isNumeric(String str) {
		return str.matches("-?\\d+(\\.\\d+)?");
	}
	private Long getCurDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhh");
		return Long.valueOf(dateFormat.format(new Date(System.currentTimeMillis())));
	}

	/**
	 * Appends a new BookItem unless the id is already present. The existing ids are joined with
	 * trailing commas after a start sentinel, and the text is searched for the id plus a comma.
	 * Example: ids A and B give start,A,B, so adding A again is skipped.
	 */
	public static void addBookItem(String bookID, String title, String price, boolean hasPurchase, ArrayList<BookItem> aryList) {
		BookItem bi;
		String cmpBookID = bookID + ",";
		String bookIDs = "start,";
		for (BookItem bookItem : aryList) {
			bookIDs += bookItem.mBookID + ",";
		}
		if (!bookIDs.contains(cmpBookID)) {
			bi = new BookItem();
			bi.mBookID = bookID;
			bi.mBookPrice = price;
			bi.mBookTitle = title;
			bi.mHasPurchase = hasPurchase;
			aryList.add(bi);
		}
	}

	/**
	 * Joins saveFilelocation with the name, so onCreate must run first; before that the static
	 * field is null and the path begins with "null".
	 */
	public static String getBookItemsFilename(String fileName) {
		return saveFilelocation + fileName;
	}

	/**
	 * Reconciles each owned list with its file. An empty list is replaced by the file's contents,
	 * and a non-empty one overwrites the file. The restore therefore adds the LT000000_50
	 * placeholder when a source returns nothing: the list is then saved over the old file instead
	 * of being reloaded from it.
	 */
	private void checkBookItems() {
		if (mBookList_case.isEmpty()) {
			mBookList_case = loadBookItems(BOOKITEMS_CASE_FILENAME);
		} else {
			saveBookItems(BOOKITEMS_CASE_FILENAME, mBookList_case);
		}

		if (mBookList_case_subs_google.isEmpty()) {
			mBookList_case_subs_google = loadBookItems(BOOKITEMS_CASE_SUBSGOOGLE_FILENAME);
		} else {
			saveBookItems(BOOKITEMS_CASE_SUBSGOOGLE_FILENAME, mBookList_case_subs_google);
		}
		if (mBookList_case_subs.isEmpty()) {
			mBookList_case_subs = loadBookItems(BOOKITEMS_CASE_SUBS_FILENAME);
		} else {
			saveBookItems(BOOKITEMS_CASE_SUBS_FILENAME, mBookList_case_subs);
		}
		if (mBookList_case_sn.isEmpty()) {
			mBookList_case_sn = loadBookItems(BOOKITEMS_CASE_SN_FILENAME);
		} else {
			saveBookItems(BOOKITEMS_CASE_SN_FILENAME, mBookList_case_sn);
		}
		if (mBookList_store.isEmpty()) {
			mBookList_store = loadBookItems(BOOKITEMS_STORE_FILENAME);
		} else {
			saveBookItems(BOOKITEMS_STORE_FILENAME, mBookList_store);
		}
	}

	/**
	 * Writes the whole list with Java serialization, replacing the file. BookItem must stay
	 * serialization-compatible for older files to load. Errors are only printed.
	 */
	public static void saveBookItems(String filename, ArrayList<BookItem> aryList) {
		String filenameStr = getBookItemsFilename(filename);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filenameStr);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryList);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list when the file is missing, unreadable or holds an unknown class, so
	 * callers never receive null.
	 */
	private ArrayList<BookItem> loadBookItems(String fn) {
		String localFile = getBookItemsFilename(fn);
		ArrayList<BookItem> aryList = new ArrayList<BookItem>();
		FileInputStream fis;
		try {
			fis = new FileInputStream(localFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			try {
				aryList = (ArrayList<BookItem>) ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return aryList;
	}


	/**
	 * Must run after a parse that gave entries, because it reads the cover URL, error, update time
	 * and count from the parser handler. The adapter holds _mRetailBookList itself, so _checkList
	 * refills that list in place and only notifies.
	 */
	private void _initAdapter() {
		mAdapter = new ChtBookCaseAdapter(ChtBookCaseActivity.this, _mRetailBookList);
		mAdapter.setSavePath(saveFilelocation);
		mAdapter.setCoverData(mXMLhandler.getPicUrl());
		mAdapter.setError(mXMLhandler.getError());
		mAdapter.setUpdate_at(mXMLhandler.getUpdateAt());
		mAdapter.settotal_entries(mXMLhandler.getRenberioCount());

		lv_bookcase.setAdapter(mAdapter);
		mAdapter.notifyDataSetInvalidated();

	}

	/**
	 * Closes the progress dialog if it is showing. Unlike the handler's own dismiss code, it
	 * leaves mDlgProgress set.
	 */
	public void dismissProgressDlg() {
		if (mDlgProgress != null && mDlgProgress.isShowing()) {
			mDlgProgress.dismiss();
		}
	}

	/**
	 * Shows the latest year that has owned issues. After one rebuild with the stored year, it
	 * tries the current year and then each earlier year down to 2012, storing each as
	 * yearsCheckFlg, until the list is non-empty. If every year is empty, it goes back to the
	 * current year and sets isBookCaceEmpty so the free 210001 entry appears.
	 */
	private void _checkList(String obj) {
		_checkList();
		GregorianCalendar calendar_ini=new GregorianCalendar();
		int y = calendar_ini.get(GregorianCalendar.YEAR);
		
		while(_mRetailBookList.size() == 0 && y > 2011){
			yearsCheckFlg = String.valueOf(y);
			_setPreferences("yearsCheckFlg",yearsCheckFlg);
			tv_yeartitle.setText(yearsCheckFlg);
			_checkList();				
			y--;
		}
		
		if (_mRetailBookList.size() == 0 && y == 2011) {
			yearsCheckFlg = String.valueOf(calendar_ini.get(GregorianCalendar.YEAR));
			_setPreferences("yearsCheckFlg", yearsCheckFlg);
			tv_yeartitle.setText(yearsCheckFlg);
			isBookCaceEmpty = true;
			_checkList();
		}

	}
	/**
	 * Refills _mRetailBookList in place with the owned catalogue entries of the selected year. An
	 * entry counts as owned when its bid or bid_1 key contains 購買; a trial bid (_50) is shown only
	 * when its own key holds exactly 已購買. A bid matches the year when it contains the four year
	 * digits as a substring.
	 */
	private void _checkList() {
		_mRetailBookList.removeAll(_mRetailBookList);
		yearsCheckFlg = _getPreferences("yearsCheckFlg");
		GregorianCalendar calendar_ini=new GregorianCalendar();
		int y = calendar_ini.get(GregorianCalendar.YEAR);
		
		if(yearsCheckFlg.equals("")) {		
			yearsCheckFlg = String.valueOf(y);
			_setPreferences("yearsCheckFlg",yearsCheckFlg);
			tv_yeartitle.setText(yearsCheckFlg);	
		}
				
		for (Map<String, String> map : _renberioList) {
			String bookid = map.get("bid");	
			
			String subs = SpGetStiring(bkActivity, bookid, "");
			boolean bought = subs.contains("購買");
			subs = SpGetStiring(bkActivity, bookid+"_1", "");
			boolean bought_1 = subs.contains("購買");
			// Trial bids do not count as bought for the ad rule, and the flag is set if any other
			// entry in any year is owned.
			if(!bookid.contains("_50") && (bought || bought_1)){
				isBuyFlg = true;
			}
						
			if (bookid.contains(yearsCheckFlg)) {
				if(bookid.contains("_50")){
					subs = SpGetStiring(bkActivity, bookid, "");
					if(subs.contains("已購買")){
						_mRetailBookList.add(map);				
					}					
				}else if(bought || bought_1) {
					_mRetailBookList.add(map);				
				}
			}
			
			// The 210001 entry's _1 keys are written so later rebuilds see it as owned through the
			// normal bid_1 test.
			if (isBookCaceEmpty) {
				if (bookid.contains("210001") && SpGetStiring(bkActivity, "210001_trial", "").equals("")) {
					SpSetStirng(mCtx, bookid +"_1", "已購買");
					SpSetStirng(mCtx, bookid +"_1_STATE", "已購買");
					_mRetailBookList.add(map);						
				}
				
			}


		}
		
		// The adapter holds this same list, so notifying is enough to redraw it.
		mAdapter.notifyDataSetChanged();
		
		RelativeLayout ad_layout = (RelativeLayout)findViewById(R.id.ad_layout_bookcase);
		// The ad area is hidden as soon as anything is owned and visible otherwise.
		if(isBuyFlg) {
			ad_layout.setVisibility(View.INVISIBLE);
	    }else {
	    	ad_layout.setVisibility(View.VISIBLE);
	    }			

	}

	/**
	 * Shows the progress dialog through onCreateDialog with PROGRESS_DLG_REQUEST, which sets
	 * mDlgProgress.
	 */
	private void _initProgress() {
		showDialog(PROGRESS_DLG_REQUEST);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		Calendar c;
		int mHour;
		int mMinute;

		switch (id) {
		case PROGRESS_DLG_REQUEST: {
			String title = getResources().getString(R.string.cht_syncbooklist);
			String msg = getResources().getString(R.string.cht_pleasewait);
			mDlgProgress = new ProgressDialog(this);
			mDlgProgress.setTitle(title); // title
			mDlgProgress.setMessage(msg); // messages
			mDlgProgress.setIndeterminate(true);
			mDlgProgress.setCancelable(true);
			return mDlgProgress;
		}
		case TIME_DLG_REQUEST:
			c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
			
		}
		return dialog;
	}

	/**
	 * Resets per-start state and fills the identity values sent by the uploads: version name, type
	 * code, device id and platform string. It seeds ymFlg and ymFlg2 with "0" so later
	 * Integer.valueOf calls on them receive a number.
	 */
	private void _initData() {
		productRequestFlg = -1;
		restoreRequestFlg = -1;
		_renberioList = new ArrayList<Map<String, String>>();
		_mRetailBookList = new ArrayList<Map<String, String>>();
		_mRecvBookList = new ArrayList<Map<String, String>>();
		mPackageName = getPackageName();	
		
		_mProductBookList = new ArrayList<Map<String, String>>();
		bookType = getResources().getString(R.string.cht_booktype);
		
		if(_getPreferences("ymFlg").equals("")) {
			_setPreferences("ymFlg", "0");
		}
		 if(_getPreferences("ymFlg2").equals("")) {
			 _setPreferences("ymFlg2", "0");
		 }
		
		try {
			String pkName = getPackageName();
			myVerName = getPackageManager().getPackageInfo(pkName, 0).versionName;			
		    } catch (PackageManager.NameNotFoundException e) {
		      e.printStackTrace();
	    }
		
		String tmp_myVerName = _getPreferences("myVerName");
		// A changed app version clears the stored year, so _checkList falls back to the current
		// year.
		if(!tmp_myVerName.equals(myVerName)) {
			_setPreferences("yearsCheckFlg","");		
		}		
		
		try {
			  String pkName = getPackageName();	
			  PACKAGE_VERSION_NAME = getPackageManager().getPackageInfo(pkName, 0).versionName;			 
			  }catch (PackageManager.NameNotFoundException e) {
			  e.printStackTrace();
		}

		String bookTypeT = mCtx.getResources().getString(R.string.cht_booktype);

		if (bookTypeT.equals("LT")) {
			bookid_type = "1";
		}
		if (bookTypeT.equals("SC")) {
			bookid_type = "2";
		}
		if (bookTypeT.equals("AD")) {
			bookid_type = "3";
		}

		// The device id is the IMEI when it can be read, otherwise a Wi-Fi MAC address, which can
		// be an empty string.
		if(getIMEI(mCtx)==null) {
			device_id = getMacAddress(mCtx);
		}else {
			device_id = getIMEI(mCtx);
		}
		
		// Large and extra-large screens report as a pad, all others as a phone.
		if (isPad(mCtx)) {
			device_platform_string = "Android pad";
		} else {
			device_platform_string = "Android phone";
		}

		// The last logged-in e-shop user name, read from ESHOP_PREF; empty when logged out.
		username = SpGetStiring(mCtx,"username", "", mPreName_ESHOP);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		_stopTimer();
	}
	@Override
	protected void onResume() {
		super.onResume();
		bShutdown = false;
		AndroidLibrary.LoadPreferences(this, "CHTBook", "bid");
		if (lv_bookcase != null && mAdapter != null) { // 判斷兩個都不是NULL，才執行
			mAdapter.notifyDataSetChanged(); // 更新資料
		}

		new Thread(new sendPostRunnable(REQUEST_TOKEN, null)).start();
		
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		// Sets the flag that makes the dismiss and data-finish messages return early.
		super.onStop();
		bShutdown = true;
	}
	/**
	 * Background job selected by condition, with param holding a token or value where the
	 * condition needs one. Results reach the UI through mHandler messages, and preference flags
	 * are written directly from the thread.
	 */
	class sendPostRunnable implements Runnable {

		int condition = 0;
		String param = null;

		public sendPostRunnable(int condition, String param) {
			this.condition = condition;
			this.param = param;

		}

		@Override
		public void run() {
			// Serial-number restore. It queries the server with the fixed value "2" and applies
			// the reply, then clears its busy flag and sends WM_RESTORE_FINISH whatever the
			// outcome.
			if(condition == RESTORE_LIST_SN ) {
				RESTORE_STATUS_SN = 1;
				String id = mSetSNInfo(ChtBookCaseActivity.this,"2");
				if(id.equals("ERROR")) {					
					String sMsg = getResources().getString(R.string.cht_network_connect);								
					mHandler.sendMessage(mHandler.obtainMessage(WM_DIALOG2, sMsg));
				}
				RESTORE_STATUS_SN = 0;
				mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
				return;
			}
			// Forwards to mHandler so the restore starts on the UI thread.
			if(condition == WM_INIT ) {
				mHandler.sendEmptyMessage(WM_INIT);
			}
			// Google restore step: verifies param with the server and stores the returned
			// subscription ids. Only then is the market flag cleared, so WM_RESTORE_FINISH can
			// complete.
			if(condition == WM_RESTORE_GOOGLE_SUBS_SERVER ) {
				String rec = mRequestSubscript_google(ChtBookCaseActivity.this, this.param);
				mSetSubcriptInfo_google(ChtBookCaseActivity.this, rec);
				RESTORE_STATUS_MARKET = 0;
				mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
			}
			// The same verification, after a purchase registration, without touching the restore
			// flags.
			if(condition == WM_REG_GOOGLE_SUBS_SERVER ) {
				String rec = mRequestSubscript_google(ChtBookCaseActivity.this, this.param);
				mSetSubcriptInfo_google(ChtBookCaseActivity.this, rec);
			}
			// E-shop login: fetch a token, post the credentials, and on success download the
			// account's orders and turn each into owned-issue flags. Every error path sends a
			// toast, usually sends an ESHOP_LOGIN_MSG for the dialog, and returns. Parse failures
			// fall into the final catch.
			if (condition == ESHOP_LOGIN_TOKEN) {	
			
				String TokenJSon = requestToken(ChtBookCaseActivity.this);
				try {					
					JSONObject receive = new JSONObject(TokenJSon);
					JSONArray jary = receive.getJSONArray("data");
					JSONObject jobj = jary.getJSONObject(0);
					String Token = jobj.getString("oauth_token");	
					String post_data = addDataToJSON_eshopLogin();					
					String url_eshop_status = getResources().getString(R.string.eshop_login);		
					String rec = sendData(url_eshop_status, Token, post_data, "");	
					JSONObject reObj = new JSONObject(rec);
					// STATUS 200 only means the request was handled; SUCCESS and ERROR in DATA[0]
					// carry the login result. A SUCCESS other than 1 shows a toast, but the ERROR
					// code still decides whether to continue.
					if(reObj.getString("STATUS").equals("200")) {
						int login_result = reObj.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
						if (login_result != 1) {
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure)));	
						}
						
						nickname = reObj.getJSONArray("DATA").getJSONObject(0).getString("NICKNAME");
						int error_code = reObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
						if (error_code != 0) {
							if(error_code == 1) {
								mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_id)));
								mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_id)));															
								return;
							}
							if(error_code == 2) {
								mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_pw)));
								mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_pw)));
								return;
							}
							// Code 4 hands the token to EShopLoginActivity through
							// ESHOP_LOGIN_OVER instead of showing the message in the dialog.
							if(error_code == 4) {
								mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_max)));
								mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_OVER, Token));	
								return;
							}
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_sys)));
							mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_sys)));	
							return;						
						}
					}else {
						mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.server_SocketException2)));							
						return;
					}
					
					// Extra fields are key#value pairs joined by commas; sendData splits them back
					// into form fields.
					String url_order = getResources().getString(R.string.eshop_order_list);		
					String extra_params = "username#" + username;	
					extra_params += ",bookid_type#" + bookid_type; 
					extra_params += ",device_id#"+device_id; 

					rec = sendData(url_order, Token, "", extra_params);
	    			reObj = new JSONObject(rec);
					if(reObj.getString("STATUS").equals("200")) {
						int order_result = reObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
						if (order_result == 0) {	
			    			// Both lists start with the sentinel eshop, so ids can be appended and
			    			// removed as ",id". The sentinel is stripped after the loop.
			    			String Eshop_eshopbookId = "eshop";
			    			String Eshop_eshopbookId_subs_fee = "eshop";
			    			// a malformed order list keeps the orders read before it
			    			try {
				    			JSONArray orderAry = reObj.getJSONArray("DATA").getJSONObject(0).getJSONArray("ORDERS");
				    			for (int i = 0; i < orderAry.length(); ++i) {
										JSONObject obj = orderAry.getJSONObject(i);
										String bookId_type = obj.getString("BOOKID_TYPE");
										String app_number_of_periods = obj.getString("APP_NUMBER_OF_PERIODS");
										String app_begin_year_month = obj.getString("APP_BEGIN_YEAR_MONTH");
										String cancel_order_flag = obj.getString("CANCEL_ORDER_FLAG");
										obj.getString("CANCEL_ORDER_DATETIME");
										obj.getString("APP_OID");
										String bookID_FREE = obj.getString("BOOKID_FREE");
						    			// Maps the order's type code back to the two-letter bid
						    			// prefix; an unknown code leaves the prefix empty.
						    			String per = "";
						    			if(bookId_type.equals("1")) {
						    				per = "LT";
						    			}
						    			if(bookId_type.equals("2")) {
						    				per = "SC";
						    			}
						    			if(bookId_type.equals("3")) {
						    				per = "AD";
						    			}
						    											
										// APP_BEGIN_YEAR_MONTH is read as yyyyMM: four digits of
										// year, then two of month.
										int begin_year = Integer.valueOf(app_begin_year_month.substring(0, 4)); 
										int begin_month = Integer.valueOf(app_begin_year_month.substring(4, 6));
						    			int number_of_periods = Integer.valueOf(app_number_of_periods);
						    				
						    			// Each order covers number_of_periods consecutive monthly
						    			// issues. Example: begin month 11 with 3 periods gives ids
						    			// for months 11 and 12 of the begin year and month 01 of
						    			// the next year.
						    			for (int x = 0; x < number_of_periods; ++x) {
						    				String bookid = per + String.valueOf(begin_year) + String.format("%02d",begin_month);
							    			// A live order (flag "0") marks the issue owned
							    			// through its _1 keys and stores its BOOKID_FREE
							    			// value. A cancelled order clears those keys and
							    			// removes the id from both lists. Orders apply in
							    			// reply order, so a later order for the same issue
							    			// decides.
							    			if(cancel_order_flag.equals("0")) {
							    				SpSetStirng(mCtx, bookid+"_1", "已購買");									    				
							    				SpSetStirng(mCtx, bookid+"_1_STATE", "已購買");	
							    				Eshop_eshopbookId = Eshop_eshopbookId + "," + bookid;
							    				// eshop_real leaves out issues whose BOOKID_FREE is
							    				// "2".
							    				if(!bookID_FREE.equals("2")) {
							    					Eshop_eshopbookId_subs_fee = Eshop_eshopbookId_subs_fee + "," + bookid;
							    				}
							    				SpSetStirng(mCtx, bookid+"_BOOKID_FREE", bookID_FREE);
							    			}else {
							    				SpSetStirng(mCtx, bookid+"_1", "");									    				
							    				SpSetStirng(mCtx, bookid+"_1_STATE", "");					
							    				Eshop_eshopbookId = Eshop_eshopbookId.replace("," + bookid, "");	
							    				if(!bookID_FREE.equals("2")) {
							    					Eshop_eshopbookId_subs_fee = Eshop_eshopbookId_subs_fee.replace("," + bookid, "");
							    				}
							    				SpSetStirng(mCtx, bookid+"_BOOKID_FREE", "");
							    			}		
							    			begin_month++;
							    			if(begin_month>12) {
							    				begin_year++;
							    				begin_month = 1;
							    			}						    		
						    			}
			    				}
			    			} catch (Exception e) {
			    			}
			    			
			    			// Strips the sentinel: "eshop,A,B" becomes "A,B", and a bare "eshop"
			    			// becomes an empty string.
			    			Eshop_eshopbookId = (Eshop_eshopbookId.equals("eshop") ? "" : Eshop_eshopbookId.replace("eshop,", ""));
			    			SpSetStirng(mCtx, "eshop", Eshop_eshopbookId);
			    			Eshop_eshopbookId_subs_fee = (Eshop_eshopbookId_subs_fee.equals("eshop") ? "" : Eshop_eshopbookId_subs_fee.replace("eshop,", ""));	
			    			SpSetStirng(mCtx, "eshop_real", Eshop_eshopbookId_subs_fee);
			    			// Login state and user name are saved only after the order list has
			    			// been processed.
			    			SpSetStirng(mCtx, "LOGIN", "1", mPreName_ESHOP);
			    			SpSetStirng(mCtx, "username", username, mPreName_ESHOP);
							mHandler.sendEmptyMessage(ESHOP_LOGIN_SUCCESS);

						}else if (order_result == 1) {
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_id)+"(1)"));
							mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_id)+"(1)"));
							return;
						}else if (order_result == 2) {
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_id)+"(2)"));
							mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_id)+"(2)"));
							return;
						}else {
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_sys)));							
							mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_sys)));
							return;
						}
					}else {
						mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.server_SocketException2)));							
					}	
					
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_JSONException)));
					mHandler.sendMessage(mHandler.obtainMessage(ESHOP_LOGIN_MSG, getResources().getString(R.string.eshop_login_failure_JSONException)));
				}
				 	
				
			}else if (condition == ESHOP_LOGOUT_TOKEN) {
				
				// E-shop logout: fetch a token, then post the user name, type code and device id
				// to the logout URL.
				String TokenJSon = requestToken(ChtBookCaseActivity.this);
				try {
					JSONObject receive = new JSONObject(TokenJSon);
					JSONArray jary = receive.getJSONArray("data");
					JSONObject jobj = jary.getJSONObject(0);
					String Token = jobj.getString("oauth_token");
					
					String url_eshop_status = getResources().getString(R.string.eshop_logout);		
					
					String extra_params = "";	
					// With no user name the extra fields begin with a comma, and sendData drops
					// that empty entry.
					if(!username.equals("")) {
						extra_params += "username#" + username;												
					}

					extra_params += ",bookid_type#" + bookid_type; 
					extra_params += ",device_id#"+device_id; 

					String rec = sendData(url_eshop_status, Token, "", extra_params);	
					JSONObject reObj = new JSONObject(rec);
					if(reObj.getString("STATUS").equals("200")) {
						int logout_result = reObj.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
						if (logout_result != 1) {
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_logout_failure)));
						}	
						
						int error_code = reObj.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
						
						// Only error code 0 clears the saved login state. The owned-issue keys are
						// cleared on the UI thread by ESHOP_LOGOUT_SUCCESS.
						if (error_code == 0) {	
							SpSetStirng(ChtBookCaseActivity.this.mCtx, "LOGIN", "0", mPreName_ESHOP);
							SpSetStirng(ChtBookCaseActivity.this.mCtx, "username", "", mPreName_ESHOP);						
							mHandler.sendEmptyMessage(ESHOP_LOGOUT_SUCCESS);		
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_logout_success)));
						}else {
							if(error_code == 1) {
								mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_id)));								
								return;
							}
							if(error_code == 2) {
								mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_device)));
								return;
							}
							mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.eshop_login_failure_sys)));
							return;
						}
					}else {
						mHandler.sendMessage(mHandler.obtainMessage(SET_TOAST, getResources().getString(R.string.server_SocketException2)));								
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else if (condition == REQUEST_TOKEN) {
									
				// Checks for waiting usage records before asking for a token, so no request is
				// made when there is nothing to upload. The token reply goes to SET_TOKEN_RESULT,
				// which starts SEND_DATA.
				ArrayList<RecordItem> aryList = loadRecordItems(RECORD_FILENAME);
				if (aryList.size() <= 0) {
					return;
				}
				
				String TokenJSon = requestToken(ChtBookCaseActivity.this);
				mHandler.sendMessage(mHandler.obtainMessage(SET_TOKEN_RESULT, TokenJSon));
			}else if (condition == SEND_DATA) {
				
				// Uploads two batches with the same token: the download and open counts from
				// preferences, then the usage-record file. A batch is skipped when its builder
				// returns ERROR, which means nothing to send or a build failure.
				String Token = param;
				String post_data_dl = addDataToJSON_dl();
				if (!post_data_dl.equals("ERROR")) {
					String url_post_dl = getResources().getString(R.string.Send_Data_dl);
					String rec = sendData(url_post_dl, Token, post_data_dl, "");
					if (!rec.equals("ERROR")) {
						try {							
							JSONObject receive = new JSONObject(rec);
							String rec_status = receive.getString("STATUS");					
							int success = receive.getJSONArray("DATA").getJSONObject(0).getInt("SUCCESS");
							int error = receive.getJSONArray("DATA").getJSONObject(0).getInt("ERROR");
							// Download counters are cleared only when the reply has STATUS 200,
							// SUCCESS 1 and ERROR 0.
							if((rec_status.equals("200") & (success == 1) & (error == 0) )) {
								clearRecordDL();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
					mHandler.sendMessage(mHandler.obtainMessage(SET_SENDDATA_RESULT, rec));
				}
				
				String post_data = addDataToJSON();
				if (!post_data.equals("ERROR")) {
					String url_post = getResources().getString(R.string.Send_Data);
					String rec = sendData(url_post, Token, post_data, "");
					// Usage records are cleared on any reply other than the literal ERROR.
					if (!rec.equals("ERROR")) {
						clearRecordItems();
					}
					mHandler.sendMessage(mHandler.obtainMessage(SET_SENDDATA_RESULT, rec));
				}								
			}
		}
	}

	/**
	 * Stores the first entry's CHTBookUrl, cut after its last "ID=", as the URL prefix under
	 * mPreKey. If the URL has no "ID=", lastIndexOf gives -1 and only the first two characters are
	 * kept.
	 */
	private void _initList() {
		String m = "";
		if (_renberioList.size() == 0)
			return;
		Map<String, String> map = _renberioList.get(0);
		m = map.get("CHTBookUrl");

		m = m.substring(0, m.lastIndexOf("ID=") + 3);
		SpSetStirng(this, mPreKey, m);
	}
	
	/**
	 * Loads the catalogue into _renberioList. When a download is due and a non-roaming network is
	 * up, the response is saved to the temp file and parsed from there; only a parse with entries
	 * copies it over booklist.xml, so a bad download never replaces the stored copy. If the list
	 * is still empty, the stored booklist.xml is parsed.
	 */
	private void _paraserXML() {
		XMLReader xreader = initXMLReader();
		if (xreader == null) {
			paraserXMLMsg += getResources().getString(R.string.drm_issue_unknow);
			return;
		}
		
		if (1 == getInputStreamFlg) {
			if(testNetwork()) {
				InputStream inputStream = null;
				inputStream = requestXml(getResources().getString(R.string.cht_bookcase_downloadbooklisturl) + getString(R.string.cht_booktype));

				if (inputStream == null) {
					paraserXMLMsg += getResources().getString(R.string.server_Response_error);
				} else {
					if(_paraser(xreader, saveXml(inputStream, mBooklistfiletmp))) {
						// saveXml reopens the temp file and copies it onto the main file name.
						saveXml(_getBooklistfile(null, getExternalStoreageName()+mBooklistfiletmp), mBooklistfile);
					}else{						
						paraserXMLMsg += getResources().getString(R.string.server_Response_error);
					}					
				}				
			}
		}
					
		if (_renberioList.size() <= 0) {
			InputStream inputStream = null;
			inputStream = _getBooklistfile(inputStream, getExternalStoreageName()+mBooklistfile);
			// A missing stored file adds the network message only when testNetwork reports no
			// usable network.
			if (inputStream == null) {
				if(!testNetwork()){
					paraserXMLMsg += getResources().getString(R.string.cht_network_connect);
				}
			}else{
				_paraser(xreader, inputStream);
			}
		}
	
	}

	/**
	 * Creates a new XmlParseHandler for each parse, seeded with the stored index preference, and a
	 * SAX reader with external general and parameter entities turned off. If the factory rejects
	 * those features, that is logged and the factory is used as it is.
	 */
	private XMLReader initXMLReader() {
		String index = AndroidLibrary.LoadPreferences(this, "CHTBook", "index");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		mXMLhandler = new XmlParseHandler(index);
		SAXParser parser;
		parser = null;
		try {
			parser = spf.newSAXParser();	
		} catch (ParserConfigurationException e1) {			
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}
		XMLReader xreader = null;
		try {
			xreader = parser.getXMLReader();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}
		return xreader;
	}

	/**
	 * Parses the stream with the current handler and replaces _renberioList with its result, even
	 * when the result is empty. For a non-empty result it rebuilds strTrials and stores in ymFlg
	 * the largest number formed by a bid after its two-letter prefix. Returns true only for a
	 * non-empty result; any exception or error gives false.
	 */
	private boolean _paraser(XMLReader xreader, InputStream inputStream) {
		boolean ret = false;
		try {
			xreader.setContentHandler(mXMLhandler);
			xreader.parse(new InputSource(inputStream));
			_renberioList = mXMLhandler.getResult();
			String mPicUrl = mXMLhandler.getPicUrl();
			mDownloadCoverUrl = mPicUrl;
			if (_renberioList.size() > 0) {
				strTrials = "";
				String ym = "0";
				ret = true;
				for (Map<String, String> map : _renberioList) {
					// Only an index above zero counts, so a bid that begins with _50 is not
					// collected.
					int trialsA = ((String)map.get("bid")).indexOf("_50");
					if(trialsA>0) {
						strTrials += (String)map.get("bid") + ",";	
					}		
					// A bid of two letters and six digits gives those six digits. Bids with an
					// underscore fail to parse and are skipped through the catch.
					try {
						String tym = ((String)map.get("bid")).substring(2);
						if(Integer.valueOf(tym)>Integer.valueOf(ym)){
							ym = tym;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
				_setPreferences("ymFlg",ym);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ret;
	}

	/**
	 * helper function which will populate a String from an InputStream
	 * 
	 * @param is
	 *            the InputStream to get the String from
	 * @return the String you were trying to parse
	 * @throws IOException
	 *             if an IO error occurs
	 */
	public static String readIt(InputStream is) throws IOException {
		// Reads in 1024-character chunks until the end of the stream; the caller closes the
		// stream.
		Reader reader = new InputStreamReader(is, "UTF-8");
		char[] buffer = new char[1024];
		StringBuilder sbToBeReturned = new StringBuilder();
		for (;;) {
			int count = reader.read(buffer);
			if (-1 == count) {
				break;
			}
			sbToBeReturned.append(buffer, 0, count);
		}
		return sbToBeReturned.toString();
	}


	/**
	 * Runs a GET with a 15-second connect timeout and a 10-second read timeout, and reads the
	 * whole body before the connection closes. It returns the body as a new in-memory UTF-8
	 * stream. Any failure, including a status of 400 or above that makes getInputStream throw, or
	 * an empty body, returns null.
	 */
	private InputStream requestXml(String url) {
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		String str = null;
		try {
			URL urlPost;
			urlPost = new URL(url);
			urlConnection = (HttpURLConnection) urlPost.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("GET");
			
			urlConnection.setDoInput(true);

			urlConnection.connect();
			urlConnection.getResponseCode();
			in = urlConnection.getInputStream();
			str = readIt(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (str != null && str.length() > 0) {
			in = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			return in;
		}
		return null;
	}

	/**
	 * Copies the stream into the named file in the storage directory, closes the stream, and
	 * returns a new stream over the written file. Returns null on any I/O error.
	 */
	private InputStream saveXml(InputStream inputStream, String file) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(new File(getExternalStoreageName()+file));
			byte[] buffer = new byte[2048];
			int read = 0;
			while ((read = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, read);
			}
			fos.flush();
			fos.close();
			inputStream.close();
			inputStream = _getBooklistfile(null, getExternalStoreageName()+file);
			if (inputStream != null) {
				return inputStream;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * With checkflg true, pressing OK finishes the activity; mUpdateXML uses this when no
	 * catalogue could be loaded.
	 */
	private void mShowDialog(String msg, final boolean checkflg) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setMessage(msg)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(checkflg){
					finish();
				}
			}
		}).show();

	}

	/**
	 * Shows a message with OK only when v is 1, otherwise with OK and Cancel; neither button does
	 * anything. It does nothing at all once bShowsuccessdlg is false.
	 */
	private void showDialog(int msgId, final boolean checkflg, int v) {
		if (!bShowsuccessdlg)
			return;
		if (v==1)
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(msgId)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		} else {			
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(msgId)
			.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					
				}
			}).show();
		}
	}

	/**
	 * Writes catalogue entries as XML: error, updated_at and total_entries, each defaulting to 0
	 * when null, then one eBook element per entry with its five fields, then picurl.
	 */
	@SuppressWarnings("unused")
	private void exportXML(String file, ArrayList<Map<String, String>> aryList, String error, String total_entries,
			String update_at, String pic) {
		Map<String, String> map = null;
		String tmp = null;
		int i = 0;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<mebooks>");

		if (update_at == null)
			update_at = "0";

		if (total_entries == null)
			total_entries = "0";

		if (error == null)
			error = "0";

		error = String.format("<error>%s</error>", error);
		update_at = String.format("<updated_at>%s</updated_at>", update_at);
		total_entries = String.format("<total_entries>%s</total_entries>", total_entries);
		sb.append(error);
		sb.append(update_at);
		sb.append(total_entries);
		int length = aryList.size();
		for (; i < length; ++i) { // 每筆資料
			map = aryList.get(i);
			StringBuilder prop = new StringBuilder();
			tmp = String.format("<bid>%s</bid>", (String) map.get("bid"));
			prop.append(tmp);
			tmp = String.format("<icon>%s</icon>", (String) map.get("icon"));
			prop.append(tmp);
			tmp = String.format("<Delivery-ID>%s</Delivery-ID>", (String) map.get("Delivery-ID"));
			prop.append(tmp);
			tmp = String.format("<CHTBookName>%s</CHTBookName>", (String) map.get("CHTBookName"));
			prop.append(tmp);
			tmp = String.format("<CHTBookUrl>%s</CHTBookUrl>", (String) map.get("CHTBookUrl"));
			prop.append(tmp);
			tmp = String.format("<eBook>%s</eBook>", prop);
			sb.append(tmp);
		}

		tmp = String.format("<picurl>%s</picurl>", pic);
		sb.append(tmp);
		sb.append("</mebooks>");
		BufferedOutputStream bfos = null;
		try {
			bfos = new BufferedOutputStream(new FileOutputStream(new File(file)));
			bfos.write(sb.toString().getBytes());
			bfos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bfos != null) {
				try {
					bfos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the file for reading. When the file is missing, the passed stream is returned
	 * unchanged, and callers pass null.
	 */
	private InputStream _getBooklistfile(InputStream is, String file) {
		try {
			is = new FileInputStream(new File(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}
	
	/**
	 * Rebuilds _mProductBookList from the catalogue entries that have a stored bid_PRICE value,
	 * then sets productRequestFlg to 2.
	 */
	public static void genProductList(Context ct) {
		if (_mProductBookList.size() > 0) {
			_mProductBookList.removeAll(_mProductBookList);
		}
		int index = 0;
		for (Map<String, String> map : _renberioList) {
			String bid = map.get("bid");
			String price = SpGetStiring(ct, bid+"_PRICE", "");
			if(!price.equals("")) {
				_mProductBookList.add(_renberioList.get(index));
			}
			index++;
		}
		productRequestFlg = 2;
	}
	/**
	 * Opens the store screen, or explains the lack of a network.
	 */
	private void gotoBookstore(){
		bNetwork = haveInternet(bkActivity);
		if (!bNetwork) {
			showDialog(R.string.cht_network_connect, false, 1);
			return;
		}
		// The store screen needs billing to be ready. Otherwise setup runs in goStore mode, and
		// its success callback calls this method again.
		if (mHelper != null && googleSetupfinished) {
			getPackageName().contains("google");
			Intent intent = new Intent();
			intent.setClass(ChtBookCaseActivity.this, ChtBookBuyExplainActivity.class);
			startActivityForResult(intent, UPDATE_BOOK_REQUEST);
		}else {
			_initGooglePlay("goStore");	
		}											
	}
			
	/**
	 * Merges two comma lists. When subs is empty, subs_google is used whole; otherwise each id of
	 * subs_google not already found in subs as a substring is appended.
	 */
	private String combineSubs(String subs, String subs_google) {
		if(!subs_google.equals("")) {
			if(subs.equals("")) {
				subs = subs_google;
			}else {
				String[] allgoogle = subs_google.split("\\,");
				for (int i = 0; i < allgoogle.length; i++) {
					if(!subs.contains(allgoogle[i])){
						subs += "," + allgoogle[i];
					}
				}							
			}
		}				
		
		return subs;
	}
	
	/**
	 * Current sale month as yyyyMM, computed once per activity instance; from day 20 on, the next
	 * month counts. Example: day 25 of month 12 gives a zero-based MONTH of 11, plus 2 gives 13,
	 * so the year goes up by one and the month becomes 01.
	 */
	private String thisYearMonth = getThisYearMonth();
	private String getThisYearMonth(){
		Calendar mycal = Calendar.getInstance();
		int mYear = mycal.get(Calendar.YEAR);
		
		mycal = Calendar.getInstance();
		int mMonth = mycal.get(Calendar.MONTH)+ (mycal.get(Calendar.DAY_OF_MONTH)>19 ? 2 : 1);
		
		if(mMonth >12) {
			mYear+=1;
			mMonth = 1;
		}
		
		// Right("00" + month, 2) pads the month to two digits, so month 7 becomes 07.
		return String.valueOf(mYear)+ Right("00" + String.valueOf(mMonth),2);
	}
	
	/**
	 * Keeps the comma-separated ids whose last six digits, read as yyyyMM, are later than
	 * thisYearMonth, so only running subscriptions remain. The # sentinel lets each kept id be
	 * appended as ",id" and then stripped. If none is kept the result is a bare #, which the
	 * caller's length test treats as none; empty input gives an empty string.
	 */
	private String checkSubscribe(String subs) {
		String productBid = "#";	
		if(!subs.equals("")) {
			String[] subAll_for_google_pd = subs.split("\\,");
			for (int i = 0; i < subAll_for_google_pd.length; i++) {
				int expireDate = Integer.valueOf(Right(subAll_for_google_pd[i],6));
				if(expireDate > Integer.valueOf(thisYearMonth)) {
					productBid += "," + subAll_for_google_pd[i];	
				}
			}			
			productBid = productBid.replace("#,", "");		
			return productBid;
		}				
						
		return "";
	}
	
	/**
	 * Returns the last Count characters; a shorter string makes substring throw.
	 */
	private String Right(String str, int Count) {
	    return str.substring(str.length() - Count, str.length());
	}
	
	/**
	 * Uses a renberio folder under the app's external files directory, creating it if needed. If
	 * that folder cannot be made, it falls back to the internal files directory. The path ends in
	 * a slash so file names can be appended.
	 */
	public String getExternalStoreageName() {
		String savedFilelocation = new File(this.getExternalFilesDir(null),"renberio").getPath() + "/";
		File destPathObj = new File(savedFilelocation);
		destPathObj.mkdir();
		destPathObj = new File(savedFilelocation);
		if (!destPathObj.exists() || !destPathObj.isDirectory()) {
			savedFilelocation = getBaseContext().getFilesDir().toString()+ "/";	
			destPathObj = new File(savedFilelocation);
			destPathObj.mkdir();				
		}			
		return savedFilelocation;
	}
	
	/**
	 * Reads the hardware address of the wlan0 interface directly and formats it as upper-case hex
	 * pairs joined by colons. Returns an empty string when the interface or its address is
	 * unavailable, or on any exception.
	 */
	public static String getWifiMacAddress() {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null) return "";
	            
	            StringBuilder buf = new StringBuilder();
	            // Java formats a negative byte as its unsigned value, so -1 prints FF; the
	            // trailing colon is removed below.
	            for (byte aMac : mac) buf.append(String.format("%02X:",aMac));  
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    } catch (Exception ex) {
	    	return "";
	    }
	    return "";
	}
	/**
	 * 02:00:00:00:00:00 is the fixed value Android reports when the real Wi-Fi address is
	 * withheld, so it is treated as empty and the interface read is tried instead.
	 */
	public static String getMacAddress(Context ct) {
	    WifiManager wifiManager = (WifiManager) ct.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wInfo = wifiManager.getConnectionInfo();
	    String macAddress = "";
	    try {
	        macAddress = wInfo.getMacAddress();
	        if (macAddress == null) macAddress = "";
		    if (macAddress.equals("02:00:00:00:00:00")) {
		    	macAddress = "";
		    }
	    } catch (Exception ex) {

	    }
	    if (macAddress.equals(""))
	    	macAddress =  getWifiMacAddress();
	    return macAddress;
	}
	/**
	 * Reads the telephony device id only when READ_PHONE_STATE is granted. An empty id or a
	 * SecurityException leaves the result null.
	 */
	public static String getIMEI(Context ct) {
	    String deviceId = null;	    
	    if (ContextCompat.checkSelfPermission(ct, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	        TelephonyManager telephonyMgr = (TelephonyManager) ct.getSystemService(Context.TELEPHONY_SERVICE);
	        try {
	            deviceId = telephonyMgr.getDeviceId();
	            if (deviceId != null && deviceId.length() <= 0) {
	                deviceId = null;
	            }
	        } catch (SecurityException e) {
	            e.printStackTrace();
	        }
	    }

	    return deviceId;
	}
	
	public static String getSerialID() {
	    return (Build.VERSION.SDK_INT >= 9) ? Build.SERIAL:"";
	}

	/**
	 * True when the masked screen size class is large or above.
	 */
	public static boolean isPad(Context context) {        
	    int screenLayout = context.getResources().getConfiguration().screenLayout;
	    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

	    return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Stores the server reply under subs_google. For each non-empty comma-separated id it writes
	 * 已購買 under the id and id_STATE and adds the id to the Google subscription list. An empty
	 * reply adds the LT000000_50 placeholder, so checkBookItems saves the emptied state instead of
	 * reloading the old file.
	 */
	public static void mSetSubcriptInfo_google(Context ct, String subs) {
		ct.getSharedPreferences(mPreName, 0).edit().putString("subs_google", subs).commit();
		String[] goodgleType = subs.split("\\,");
		for (int i = 0; i < goodgleType.length; i++) {		
			if (goodgleType[i].length() == 0)
				continue;
			SpSetStirng(ct, goodgleType[i], "已購買");
			SpSetStirng(ct, goodgleType[i] + "_STATE", "已購買");
			addBookItem(goodgleType[i], "title", "price", false, mBookList_case_subs_google);
		}		
		if(subs.length() == 0){
			addBookItem("LT000000_50", "title", "price", false, mBookList_case_subs_google);
		}
	}
	
	/**
	 * Posts the MAC, IMEI, fixed account and OS values and the purchase token as usertoken to the
	 * verification URL for this book type, with 10-second timeouts. Returns the body on status
	 * 200, and otherwise the localized connection-error text.
	 */
	private static String mRequestSubscript_google(Context ct, String subs) {
		String rs = ct.getResources().getString(R.string.cht_network_connect);
		String subsURL_google = "";
		if(subs=="2") {
			subsURL_google = ct.getResources().getString(R.string.cht_bookwebdetail_verifysubscriptgoogle) + ct.getResources().getString(R.string.cht_booktype);	
		}else {
			subsURL_google = ct.getResources().getString(R.string.cht_bookwebdetail_verifysubscriptgoogle) + ct.getResources().getString(R.string.cht_booktype);	
		}				
		HttpPost request_google = new HttpPost(subsURL_google);
		BasicHttpParams httpParameters_google = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters_google, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters_google, 10000);
		// set httpParameters to HttpClient
		DefaultHttpClient client_google = new DefaultHttpClient(httpParameters_google);
		List<NameValuePair> params_google = new ArrayList<NameValuePair>();
		String mac = getMacAddress(ct);
		String imei = getIMEI(ct);
		params_google.add(new BasicNameValuePair("mac", mac));
		params_google.add(new BasicNameValuePair("imei", imei));
		params_google.add(new BasicNameValuePair("acc", "google"));
		params_google.add(new BasicNameValuePair("os", "android"));
		params_google.add(new BasicNameValuePair("usertoken", subs));	
		try {
			request_google.setEntity(new UrlEncodedFormEntity(params_google, "UTF-8"));
			HttpResponse response_google = client_google.execute(request_google);
			if (response_google.getStatusLine().getStatusCode() == 200) {
				String result_google = EntityUtils.toString(response_google.getEntity());					
				return result_google;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rs;
	}

	/**
	 * Asks the serial server about snstr. When the reply contains bookType, it is stored as snreg
	 * and its comma-separated items are applied: eid_ and sn_ items set the eid and sn keys, and
	 * every other item is an issue id marked owned through its _1 keys and added to the serial
	 * list.
	 */
	public static String mSetSNInfo(Context context, String snstr) {
		String eid = "";
		SharedPreferences mPre = context.getSharedPreferences(mPreName, 0);
		String sn = mRequestSN(context, snstr);
		if(sn.contains(bookType)) {
			mPre.edit().putString("snreg", sn).commit();
			eid = "";
			String[] sMark = sn.split("\\,");
			for (int i = 0; i < sMark.length; i++) {
				if (sMark[i].contains("eid_")) {
					SpSetStirng(context, "eid", sMark[i].replace("eid_", ""));
				} else if (sMark[i].contains("sn_")) {
					SpSetStirng(context, "sn", sMark[i].replace("sn_", ""));
				} else {
					SpSetStirng(context, sMark[i] +"_1", "已購買");
					SpSetStirng(context, sMark[i] +"_1_STATE", "已購買");
					eid += sMark[i];
					addBookItem(sMark[i], "title", "price", false, mBookList_case_sn);
					
				}
			}
		}
			
		// Here eid collects the issue ids. A reply other than ERROR with no issue ids gets the
		// placeholder, so the empty result is saved.
		if(!sn.equals("ERROR")) {
			if(eid.length() == 0){
				addBookItem("LT000000_50", "title", "price", false, mBookList_case_sn);
			}			
		}			

		// The raw reply is returned; the registration dialog treats it as success when it contains
		// bookType.
		return sn;
	}
	
	/**
	 * Posts the MAC, IMEI, fixed account and OS values, the serial as sn and geteid=y to the
	 * serial URL for this book type, with 10-second timeouts. Returns the body on status 200, and
	 * otherwise the localized connection-error text.
	 */
	private static String mRequestSN(Context ct, String sn) {
		String rs = ct.getResources().getString(R.string.cht_network_connect);
		String snURL = ct.getResources().getString(R.string.cht_bookwebdetail_verifysnurl) + ct.getResources().getString(R.string.cht_booktype);	
		HttpPost request = new HttpPost(snURL);
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// set httpParameters to HttpClient
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String mac = getMacAddress(ct);
		String imei = getIMEI(ct);
		params.add(new BasicNameValuePair("mac", mac));
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("acc", "google"));
		params.add(new BasicNameValuePair("os", "android"));
		params.add(new BasicNameValuePair("sn", sn));	
		params.add(new BasicNameValuePair("geteid", "y"));
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());					
				return result;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rs;
	}
	
	/**
	 * Returns v when the key is absent, and the stored string otherwise.
	 */
	public static String SpGetStiring(Context ct, String tag, String v) {
		SharedPreferences mPre;
		mPre = ct.getSharedPreferences(mPreName, 0);
		String result;
		if (mPre.contains(tag)) {
			result = mPre.getString(tag, v);
		} else {
			result = v;
		}
		return result;
	}
	/**
	 * commit writes synchronously, so the value is saved before the call returns. The restore and
	 * login threads call it directly.
	 */
	public static void SpSetStirng(Context ct, String tag, String v) {
		SharedPreferences mPre;
		mPre = ct.getSharedPreferences(mPreName, 0);
		SharedPreferences.Editor ed = mPre.edit();
		ed.putString(tag, v);
		ed.commit();
	}
	
	/**
	 * Same lookup in a named preference file, used for ESHOP_PREF.
	 */
	public static String SpGetStiring(Context ct, String tag, String v, String preferences) {
		SharedPreferences mPre;
		mPre = ct.getSharedPreferences(preferences, 0);
		String result;
		if (mPre.contains(tag)) {
			result = mPre.getString(tag, v);
		} else {
			result = v;
		}
		return result;
	}
	
	public static void SpSetStirng(Context ct, String tag, String v, String preferences) {
		SharedPreferences mPre;
		mPre = ct.getSharedPreferences(preferences, 0);
		SharedPreferences.Editor ed = mPre.edit();
		ed.putString(tag, v);
		ed.commit();
	}
	
	/**
	 * Removes one key from the named preference file.
	 */
	public static void SpMoveStirng(Context ct, String tag, String preferences) {
		SharedPreferences mPre;
		mPre = ct.getSharedPreferences(preferences, 0);
		SharedPreferences.Editor ed = mPre.edit();
		ed.remove(tag);
		ed.commit();
	}
	
	/**
	 * Removes every key from the named preference file.
	 */
	public static void SpClear(Context ct, String preferences) {
		SharedPreferences mPre;
		mPre = ct.getSharedPreferences(preferences, 0);
		SharedPreferences.Editor ed = mPre.edit();
		ed.clear();
		ed.commit();
	}
	
	public static String GetPreferenceName() {
		return mPreName;
	}
	
	public static String GetPreferenceKey() {
		return mPreKey;
	}

	/**
	 * True only for a connected network that is not roaming; _paraserXML uses it so the catalogue
	 * is not downloaded while roaming.
	 */
	public Boolean testNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			if (!activeNetInfo.isRoaming()) {
				return true;
			} else {
				return false;
			}
		}
		return false;

	}
	
	/**
	 * Writes to the same file as SpSetStirng, but with apply, which updates memory at once and
	 * saves to disk in the background.
	 */
	private void _setPreferences(String Name, String Value) {
		expPreferences = this.getSharedPreferences(mPreName, 0);
		SharedPreferences.Editor ed = expPreferences.edit();
		ed.putString(Name, Value);				
		ed.apply();
	}
	/**
	 * A missing key reads as an empty string.
	 */
	private String _getPreferences(String Name) {
		String strSavedTime = "";
		expPreferences = this.getSharedPreferences(mPreName, 0);
		strSavedTime = expPreferences.getString(Name, "");
		if ("".equals(strSavedTime)) {
			return strSavedTime;
		}
		return strSavedTime;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if (requestCode == UPDATE_BOOK_REQUEST){
	          if (resultCode == -1){
	            _checkList("init");
	          }
	     }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isFinishing()) {
			startedFlag = false;
		}		
	    Log.d(TAG, "Destroying helper.");
        try{
			if (mHelper != null) {
				mHelper.dispose();
			}
			mHelper = null;
        }catch(Exception e){             
            e.printStackTrace();     
        }
	}
	
	
    // updates the time we display in the TextView
    private void updateDisplay(int H, int M) {
        // Shows the time as HH:MM, with pad adding a leading zero to single digits.
        displayTime.setText(
            new StringBuilder()
                    .append(pad(H)).append(":")
                    .append(pad(M)));
    }
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
        // Adds the picked time as an alarm, then confirms with a toast.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        		addlist(hourOfDay, minute);
                displayToast();
        }

        // Builds an alarm for the weekday chosen in mrdg, taken as the button's position in the
        // group, at the picked time, and ignores an exact duplicate. The request code day*1440 +
        // hour*60 + minute is different for each weekday and minute, so it also identifies the
        // alarm when cancelling. Example: position 2 at 07:30 gives 2880 + 420 + 30 = 3330.
        protected void addlist(int hourOfDay, int minute) {
        	ChtBookAlarm ca = new ChtBookAlarm();
            
            ca.setmHour(hourOfDay);
            
            ca.setmMinute(minute);
            
            
            int rdoMark = mrdg.getCheckedRadioButtonId();
            
            View rdoTemp = mrdg.findViewById(rdoMark);
            int mark = mrdg.indexOfChild(rdoTemp);
            
            ca.setmDay(mark);

            for (ChtBookAlarm cbAlarm : al_ChtBookAlarm) {
            	if(cbAlarm.getmDay() == ca.getmDay() && cbAlarm.getmHour() == ca.getmHour()  && cbAlarm.getmMinute() == ca.getmMinute() ) {
            		return;
            	}
			}

            ca.setmRequestCode( (mark*24*60) +  (hourOfDay*60) + minute);
            
            al_ChtBookAlarm.add(ca);

  
            // R.string.date_0 + mark selects the day label by offset, so the day strings need
            // consecutive resource ids in position order.
            al_alarm.add(String.format("%02d:%02d", hourOfDay, minute) + getResources().getString(R.string.date_0+mark));
            // The whole list is saved after each change, so the file matches al_ChtBookAlarm.
            saveClassFile(new File(saveFilelocation + alarmFile), al_ChtBookAlarm);
            
            Log.i(TAG,  "alarm d,h,m " + ca.getmDay() + ","  + ca.getmHour() + "," + ca.getmMinute());
            // alarm is created in WM_INIT0; before that, a toast is shown instead of scheduling.
            if (alarm != null) {
            	alarm.setOnetimeTimer(mCtx, ca.getmRequestCode(), ca.getmDay(), ca.getmHour(), ca.getmMinute(), false);
            } else {
                Toast.makeText(mCtx, "Alarm is null", Toast.LENGTH_SHORT).show();
            }
            
            aa_alarm.notifyDataSetChanged();
		}
    };

	private void displayToast() {
		String time=  getResources().getString(R.string.alarm_setting_complete);				

		Toast.makeText(this, new StringBuilder().append(time), Toast.LENGTH_SHORT).show();
	}    
    /**
     *  Add '0' when the single bit is used to display
     */
    private static String pad(int c) {
        // Pads single-digit values to two digits, so 7 becomes 07.
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
    
    
	/**
	 * Returns null when the file is missing or unreadable; the alarm dialog then keeps the alarms
	 * already in memory.
	 */
	public ArrayList<ChtBookAlarm> loadClassFile(File file) {
		ArrayList<ChtBookAlarm> al =null;
		try {
			@SuppressWarnings("resource")
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			al = (ArrayList<ChtBookAlarm>)ois.readObject();
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
			e.printStackTrace();
		}
		
		return al;
	}
    /**
     * Save the list of alarm information object back file
     * 
     */
    public void saveClassFile(File file, ArrayList<ChtBookAlarm> arr) {
        // Overwrites the file with the whole list; errors are only printed.
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(arr);
            oos.flush();
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    

    
	/**
	 * Writes the record list to the storage directory with Java serialization, replacing the file.
	 */
	private void saveRecordItems(String filename, ArrayList<RecordItem> aryList) {
		String filenameStr = saveFilelocation + filename;
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filenameStr);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(aryList);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list when the file is missing or unreadable, so callers can test its size
	 * directly.
	 */
	private ArrayList<RecordItem> loadRecordItems(String fn) {
		String localFile = saveFilelocation + fn;
		ArrayList<RecordItem> aryList = new ArrayList<RecordItem>();
		FileInputStream fis;
		try {
			fis = new FileInputStream(localFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			try {
				aryList = (ArrayList<RecordItem>) ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return aryList;
	}
	
	/**
	 * Rewrites the file as an empty list, but only when it held records.
	 */
	private void clearRecordItems() {
		ArrayList<RecordItem> aryList = loadRecordItems(RECORD_FILENAME);
		if (aryList.size() > 0) {
			aryList.clear();
			saveRecordItems(RECORD_FILENAME, aryList);

		}
	}

	/**
	 * Builds the upload body {"data":[...]} with one object per usage record, or returns ERROR
	 * when there are no records or building fails. The ownership source is found by substring
	 * search for the book id in the comma lists kept in preferences.
	 */
	private String addDataToJSON() {
		JSONObject json = null;
		try {
			ArrayList<RecordItem> aryList = loadRecordItems(RECORD_FILENAME);
			if (aryList.size() <= 0) {
				return "ERROR";
			}

			String eid = SpGetStiring(mCtx, "eid", "");
			String sn = SpGetStiring(mCtx, "sn", device_id);
			JSONObject j3 = new JSONObject();
			JSONArray j2 = new JSONArray();
			for (RecordItem rItem : aryList) {
				JSONObject j1 = new JSONObject();
				// user_type starts at 2, becomes 6 for serial-registered books and 4 for e-shop
				// books; the e-shop check runs last, so it wins.
				int user_type = 2;
				if (SpGetStiring(mCtx, "snreg", "").contains(rItem.book_id)) {
					user_type = 6;
				}
				if (SpGetStiring(mCtx, "eshop", "").contains(rItem.book_id)) {
					user_type = 4;
				}
				
				j1.put("user_type", user_type);
				j1.put("uid", sn);
				j1.put("eid", eid);
				// The eighteen func counters are sent only for records in mode "1".
				if (rItem.mode.equals("1")) {
					j1.put("func_1", rItem.func_1);
					j1.put("func_2", rItem.func_2);
					j1.put("func_3", rItem.func_3);
					j1.put("func_4", rItem.func_4);
					j1.put("func_5", rItem.func_5);
					j1.put("func_6", rItem.func_6);
					j1.put("func_7", rItem.func_7);
					j1.put("func_8", rItem.func_8);
					j1.put("func_9", rItem.func_9);
					j1.put("func_10", rItem.func_10);
					j1.put("func_11", rItem.func_11);
					j1.put("func_12", rItem.func_12);
					j1.put("func_13", rItem.func_13);
					j1.put("func_14", rItem.func_14);
					j1.put("func_15", rItem.func_15);
					j1.put("func_16", rItem.func_16);
					j1.put("func_17", rItem.func_17);
					j1.put("func_18", rItem.func_18);
				}

				j1.put("book_id", rItem.book_id);
				try {
					j1.put("mode", Integer.valueOf(rItem.mode));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					j1.put("lesson", Integer.valueOf(rItem.lesson));
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Later checks override earlier ones: 2 by default, 3 for a single Google
				// purchase, back to 2 for e-shop, subscription or serial, 4 when BOOKID_FREE is
				// "2", and 1 for trials and the 210001 issue.
				int order_type = 2;
				if (SpGetStiring(mCtx, "single_google", "").contains(rItem.book_id)) {
					order_type = 3;
				}
				if (SpGetStiring(mCtx, "eshop", "").contains(rItem.book_id)) {
					order_type = 2;
				}
				if (SpGetStiring(mCtx, "subs_google", "").contains(rItem.book_id)) {
					order_type = 2;
				}
				if (SpGetStiring(mCtx, "snreg", "").contains(rItem.book_id)) {
					order_type = 2;
				}
				if (SpGetStiring(mCtx, rItem.book_id + "_BOOKID_FREE", "").equals("2")) {
					order_type = 4;
				}
				
				if (rItem.book_id.contains("_50") || rItem.book_id.contains("210001")) {
					order_type = 1;
				} 
				
				j1.put("order_type", order_type);
				j1.put("bookid_type", Integer.valueOf(bookid_type));

				try {
					// A book id is two letters, four year digits and two month digits. For ids
					// that do not fit, the catch leaves out the year and month fields.
					j1.put("bookid_year", Integer.valueOf(rItem.book_id.substring(2, 6)));
					j1.put("bookid_month", Integer.valueOf(rItem.book_id.substring(6, 8)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				j1.put("device_platform", 3);
				j1.put("device_platform_string", device_platform_string);
				j1.put("device_version", Build_VERSION_RELEASE);
				j1.put("debug", 0);
				j1.put("program_version", PACKAGE_VERSION_NAME);
				j1.put("device_id", device_id);
				try {
					j1.put("begin_time", timeFormat(rItem.begin_time));
					j1.put("entry_time", timeFormat(rItem.entry_time));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				j1.put("total_read_time", rItem.total_read_time);
				j1.put("total_play_time", rItem.total_play_time);
				
				String a1 = "0";// b0 eshop
				String a2 = "0";// b1 subscription
				String a3 = "0";// b2 SN
				if(!rItem.book_id.contains("_50")) {
					a1 = SpGetStiring(mCtx, "eshop", "").contains(rItem.book_id) ? "1": "0";
					a2 = SpGetStiring(mCtx, "subs_google", "").contains(rItem.book_id) ? "1" : "0";
					if (SpGetStiring(mCtx, "single_google", "").contains(rItem.book_id)) {
						a2 = "1";
					}
					a3 = SpGetStiring(mCtx, "snreg", "").contains(rItem.book_id) ? "1": "0";
				}
				
				try {
					// The bits a3 a2 a1 form source_type in binary. Example: a book that is
					// serial-registered and from the e-shop but not subscribed gives 0101, which
					// is 5. Trial ids keep 0.
					j1.put("source_type", Integer.valueOf(String.valueOf(Integer.parseInt("0"+a3+a2+a1,2))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				j2.put(j1);
			}
			j3.put("data", j2);
			json = j3;
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ERROR";
	}
	
	/**
	 * Turns a 14-digit yyyyMMddHHmmss number into yyyy-MM-dd HH:mm:ss. A shorter value makes
	 * substring throw, and the plain digits are returned.
	 */
	String timeFormat(long mTime) {
		String mDate =  "";
		try {
			mDate = String.valueOf(mTime);
			mDate = mDate.substring(0, 4) + "-" + mDate.substring(4, 6) + "-" + mDate.substring(6, 8) + " " + mDate.substring(8, 10) + ":" +
					mDate.substring(10, 12) + ":" + mDate.substring(12, 14);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mDate;
	}
	
	/**
	 * Version name filled in _initData and sent as program_version.
	 */
	public static String PACKAGE_VERSION_NAME;
	
	/**
	 * Filled in _initData and sent with every upload and e-shop request. addDataToJSON_eshopLogin
	 * replaces username with the login field, and pwd is kept so ESHOP_LOGIN_MSG can refill the
	 * dialog.
	 */
	String device_platform_string;
	String device_id;
	String username;
	String pwd;
	
	/**
	 * Builds download and open statistics for the ids in the DLRecord comma list. An id is
	 * included only when its download or open count is above zero, and the download count is
	 * capped at 1. Returns ERROR when DLRecord is empty, when no id qualifies, or when building
	 * fails.
	 */
	private String addDataToJSON_dl() {
		JSONObject json = null;
		String retStr_for_check_all_pd = "ERROR"; 
		try {
			json = new JSONObject();
			JSONArray j2 = new JSONArray();
			String eid = SpGetStiring(mCtx, "eid", "");
			String sn = SpGetStiring(mCtx, "sn", device_id);			
			String DLRecord = SpGetStiring(mCtx, "DLRecord", "");	
			if(DLRecord.equals("")) {
				return retStr_for_check_all_pd;
			}				
			String[] DLRecordAll = DLRecord.split("\\,");
			for (int i = 0; i < DLRecordAll.length; i++) {
				String bookid = DLRecordAll[i];
				int AppDownload = Integer.valueOf(SpGetStiring(mCtx, "DLRecord"+bookid, "0"));	
				if(AppDownload>1) {
					AppDownload = 1;
				}
				int AppOpen =  Integer.valueOf(SpGetStiring(mCtx, "OpenRecord"+bookid, "0"));	
				if(AppDownload>0 || AppOpen>0) {
					JSONObject j1 = new JSONObject();
					int user_type = 2;
					if (SpGetStiring(mCtx, "snreg", "").contains(bookid)) {
						user_type = 6;
					}
					if (SpGetStiring(mCtx, "eshop", "").contains(bookid)) {
						user_type = 4;
					}		
					
					j1.put("user_type", user_type);
					j1.put("uid", sn);
					j1.put("eid", eid);
					// The free 210001 issue is reported under the id 2Lite.
					j1.put("book_id", bookid.replace("210001", "2Lite"));

					int order_type = 2;
					if (SpGetStiring(mCtx, "single_google", "").contains(bookid)) {
						order_type = 3;
					}
					if (SpGetStiring(mCtx, "eshop", "").contains(bookid)) {
						order_type = 2;
					}
					if (SpGetStiring(mCtx, "subs_google", "").contains(bookid)) {
						order_type = 2;
					}
					if (SpGetStiring(mCtx, "snreg", "").contains(bookid)) {
						order_type = 2;
					}
					if (SpGetStiring(mCtx, bookid + "_BOOKID_FREE", "").equals("2")) {
						order_type = 4;
					}	
					if (bookid.contains("_50") || bookid.contains("210001")) {
						order_type = 1;
					} 
					
					j1.put("order_type", order_type);
					j1.put("bookid_type", Integer.valueOf(bookid_type));

					try {
						j1.put("bookid_year", Integer.valueOf(bookid.substring(2, 6)));
						j1.put("bookid_month", Integer.valueOf(bookid.substring(6, 8)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					j1.put("device_platform", 3);
					j1.put("device_platform_string", device_platform_string);
					j1.put("device_version", Build_VERSION_RELEASE);
					j1.put("debug", 0);
					j1.put("program_version", PACKAGE_VERSION_NAME);
					j1.put("device_id", device_id);
					// JSONObject.put with a null value removes the key, so a book with no download
					// or no open leaves both matching fields out.
					if(AppDownload>0) {
						j1.put("bookid_download", AppDownload);
						j1.put("app_download_time", SpGetStiring(mCtx, "DLTime"+bookid, ""));
					}else {
						j1.put("bookid_download", null);
						j1.put("app_download_time", null);
					}
					
					// bookid_open is set here and then overwritten or removed by the branch below.
					j1.put("bookid_open", AppOpen);
					if(AppOpen>0) {
						j1.put("bookid_open", AppOpen);
						j1.put("app_open_time", SpGetStiring(mCtx, "OpenTime" + bookid, ""));
					}else {
						j1.put("bookid_open", null);
						j1.put("app_open_time", null);
					}					
			
					String a1 = "0";// b0 eshop
					String a2 = "0";// b1 subscription
					String a3 = "0";// b2 SN
					if(!bookid.contains("_50")) {
						a1 = SpGetStiring(mCtx, "eshop", "").contains(bookid) ? "1": "0";
						a2 = SpGetStiring(mCtx, "subs_google", "").contains(bookid) ? "1" : "0";
						if (SpGetStiring(mCtx, "single_google", "").contains(bookid)) {
							a2 = "1";
						}
						a3 = SpGetStiring(mCtx, "snreg", "").contains(bookid) ? "1": "0";
					}
					try {
						j1.put("source_type", Integer.valueOf(String.valueOf(Integer.parseInt("0"+a3+a2+a1,2))));
					} catch (Exception e) {
						e.printStackTrace();
					}															
					j2.put(j1);
				}
			}	
				
			if(j2.length()>0) {
				json.put("data", j2);
				retStr_for_check_all_pd = json.toString();					
			}				
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retStr_for_check_all_pd;
	}
	
	/**
	 * True when any ownership list in preferences mentions this book type: subs, subs_google with
	 * _1 removed, single_google, snreg or eshop_real.
	 */
	private boolean isBuy() {
		boolean junk = false;
		
		String subcribe = SpGetStiring(this, "subs", "");
		junk = subcribe.contains(bookType);
		
		subcribe = SpGetStiring(this, "subs_google", "").replace("_1", "");
		junk = subcribe.contains(bookType) ? true : junk;
			
		subcribe = SpGetStiring(this, "single_google", "");
		junk = subcribe.contains(bookType) ? true : junk;
		
		subcribe = SpGetStiring(this, "snreg", "");
		junk = subcribe.contains(bookType) ? true : junk;

		subcribe = SpGetStiring(this, "eshop_real", "");
		junk = subcribe.contains(bookType) ? true : junk;
		
		return junk;
	}

	/**
	 * Reads the ESHOP_PREF LOGIN flag; "1" means logged in.
	 */
	private boolean isLogin() {
		return SpGetStiring(mCtx, "LOGIN", "0", mPreName_ESHOP).equals("1");
	}
	
	/**
	 * Reads the user name and password from the login dialog fields into username and pwd, and
	 * wraps them with device details as {"data":[{...}]}. Returns ERROR if building fails.
	 */
	private String addDataToJSON_eshopLogin() {
		JSONObject json = null;
		String retStr_for_check_all_pd = "ERROR"; 
		try {
			username = et_id.getText().toString();
			pwd = et_pw.getText().toString();
			String device_version = Build_VERSION_RELEASE;
			String device_name = Build_MODEL;
			json = new JSONObject();			
			JSONArray j2 = new JSONArray();
			JSONObject j1 = new JSONObject();
			j1.put("username", username);
			j1.put("pwd", pwd);
			j1.put("device_platform", "3");
			j1.put("device_platform_string", device_platform_string);
			j1.put("device_version", device_version);
			j1.put("device_id", device_id);
			j1.put("device_name", device_name);
			j1.put("bookid_type", bookid_type);
			j1.put("debug", "0");	
			j2.put(j1);	
			json.put("data", j2);
			retStr_for_check_all_pd = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retStr_for_check_all_pd;
	}
	/**
	 * Resets each listed id's download and open counters to 0 and empties the list, so the next
	 * addDataToJSON_dl finds nothing to send.
	 */
	private void clearRecordDL() {
		String DLRecord = SpGetStiring(mCtx, "DLRecord", "");	
		if(!DLRecord.equals("")) {
			String[] DLRecordAll = DLRecord.split("\\,");
			for (int i = 0; i < DLRecordAll.length; i++) {
				String bookid = DLRecordAll[i];
				SpSetStirng(mCtx, "DLRecord" + bookid, "0");
				SpSetStirng(mCtx, "OpenRecord" + bookid, "0");
			}
		}
		SpSetStirng(mCtx, "DLRecord", "");
	}
	/**
	 * Posts the fixed client parameters to the token URL with 10-second timeouts. Returns the body
	 * on status 200, ERROR for any other status, or the exception type's name after a failure.
	 * Callers parse the result as JSON and treat a parse error as no token.
	 */
	private static String requestToken(Context ct) {
		String result = "ERROR";
		String url_get_token = ct.getResources().getString(R.string.Get_Token);
		HttpPost request = new HttpPost(url_get_token);
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// set httpParameters to HttpClient
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("response_type", "token"));
		params.add(new BasicNameValuePair("uid", "service-user@company.example"));
		params.add(new BasicNameValuePair("accept", "Yep"));
		params.add(new BasicNameValuePair("scope", ""));
		params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		params.add(new BasicNameValuePair("state", "test_state"));
		params.add(new BasicNameValuePair("redirect_uri", "/"));
		params.add(new BasicNameValuePair("pwd", "YOUR_CLIENT_SECRET"));

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rec = EntityUtils.toString(response.getEntity());
				return rec;
			}
		} catch (ClientProtocolException e) {
			Log.d("Main", "ClientProtocolException");
			result = "ClientProtocolException";
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("Main", "IOException");
			result = "IOException";
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("Main", "Exception");
			result = "Exception";
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts oauth_token, then post_data when it is non-empty, then each key#value entry of the
	 * comma-separated extra_params as form fields. Example: "username#a,device_id#b" becomes
	 * username=a and device_id=b, so values must not contain commas or #. Returns the body on
	 * status 200, ERROR for other statuses, or an exception type's name.
	 */
	private static String sendData(String url, String Token, String post_data, String extra_params) {
		String result = "ERROR";
		HttpPost request = new HttpPost(url);
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// set httpParameters to HttpClient
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
			
		params.add(new BasicNameValuePair("oauth_token", Token));
		if(!post_data.equals("")) {
			params.add(new BasicNameValuePair("post_data", post_data));	
		}
		if(!extra_params.equals("")) {
			String[] AllExtra = extra_params.split("\\,");
			for (int i = 0; i < AllExtra.length; i++) {			
				String[] extra = AllExtra[i].split("#");
				// skip empty entries, e.g. a missing user name
				if (extra.length < 2) {
					continue;
				}
				params.add(new BasicNameValuePair(extra[0], extra[1]));					
			}			
		}	

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String rec = EntityUtils.toString(response.getEntity());			
				return rec;
			}
		} catch (ClientProtocolException e) {
			Log.d("Main", "ClientProtocolException");
			result = "ClientProtocolException";
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("Main", "IOException");
			result = "IOException";
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("Main", "Exception");
			result = "Exception";
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Adds a smart banner to the ad area and loads it with the area hidden; _checkList decides
	 * later whether the area is shown.
	 */
	private void setupAdView() {
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		
	    RelativeLayout ad_layout = (RelativeLayout)findViewById(R.id.ad_layout_bookcase);
		ad_layout.addView(adView);
		ad_layout.setVisibility(View.INVISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	
	/**
	 * Opens the serial registration dialog, unless no network is available.
	 */
	private View.OnClickListener _OnBtnLoginClick = new View.OnClickListener() {
		public void onClick(View v) { 
			bNetwork = haveInternet(bkActivity);	

			if (!bNetwork) {
				showDialog(R.string.cht_network_connect, false, 1);
				return;
			}	

			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.order, null);
			final Button btn_regbook = (Button) layout.findViewById(R.id.btn_regbook);
			btn_regbook.setOnClickListener(new View.OnClickListener() 
	        {

				public void onClick(View v) {
					EditText edt_id = (EditText)layout.findViewById(R.id.edt_id);
					TextView tv_id = (TextView)layout.findViewById(R.id.tv_id);
					
					final String eid = edt_id.getText().toString();
					String sError = "";
					if(eid.equals("")) {
						return;
					}else {
						// A serial must be longer than two characters and start with bookType.
						// Only then is it sent, and the serial list file is saved at once.
						if(eid.length()<=2) {
							sError = getResources().getString(R.string.input_reg_err_text);
						}else {
							if(eid.substring(0,2).equals(bookType)) {
								sError = mSetSNInfo(ChtBookCaseActivity.this, eid );
								saveBookItems(BOOKITEMS_CASE_SN_FILENAME, mBookList_case_sn);
							}else {
								sError = getResources().getString(R.string.input_reg_err_text);
							}							
						}						
					}	
					
					
					// Success means the reply contains bookType. Any other text, including a local
					// error message, is shown in the dialog.
					if (!sError.contains(bookType)) {
						
						tv_id.setText(sError);	
					} else {
						
						dialog.dismiss();	
						Toast.makeText(bkActivity, getResources().getString(R.string.input_reg_ok_text), Toast.LENGTH_LONG).show();		
					}
				}
	        	
	        });
	        dialog_builder.setView(layout);
	        dialog = dialog_builder.create();
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	      			 	        
	        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  		             	        	
	        dialog.show();	        	        
		}
		};
		
	/**
	 * Opens the alarm dialog. It reloads the saved alarms, lists each as HH:MM plus a day label,
	 * opens the time picker when the time text is tapped, and offers deletion on a long press.
	 */
	private View.OnClickListener _OnBtnAlarmClick = new View.OnClickListener() {
		public void onClick(View v) { 
			 
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.alarmdialog, null);

			mrdg = (RadioGroup) layout.findViewById(R.id.rdg1);
			mrdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
				}
			});
			
            //get alarm information from file
			ArrayList<ChtBookAlarm> al_chtBookAlarm = loadClassFile(new File(saveFilelocation+alarmFile));
			// A missing or unreadable file keeps the alarms already held in memory.
			if(al_chtBookAlarm != null)
			{
				al_ChtBookAlarm= al_chtBookAlarm;
			}
			// capture our View elements
			displayTime = (TextView)layout.findViewById(R.id.tv_time);
			displayTime.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                showDialog(TIME_DLG_REQUEST);
	            }
	        });
			
			String date[] =  {getResources().getString(R.string.date_0)} ;
			
			al_alarm = new ArrayList<String>();
			if(al_ChtBookAlarm.size()!=0)
			{
				for(ChtBookAlarm cb:al_ChtBookAlarm)
				{
					al_alarm.add(pad(cb.getmHour()) + ":" + pad(cb.getmMinute()) + getResources().getString(R.string.date_0+cb.getmDay()));
				}
			}
			aa_alarm = new ArrayAdapter<String>(ChtBookCaseActivity.this,R.layout.res_filerow, al_alarm);
			ListView lv_alarm = (ListView) layout.findViewById(R.id.lv_alarm);
			lv_alarm.setCacheColorHint(0);
			lv_alarm.setAdapter(aa_alarm);
			lv_alarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

				}

			});
			lv_alarm.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View v,
						final int position, long id) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ChtBookCaseActivity.this);

			        dialog.setTitle(R.string.app_name)
			                .setMessage(R.string.delete_alarm)
			                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    	
			                    }
			                })
			                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			                    // The request code is read before the entry is removed. The file
			                    // is then rewritten, the label removed by position, and the system
			                    // alarm cancelled with the same code.
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    	
									int requestCode  =  al_ChtBookAlarm.get(position).getmRequestCode();
									al_ChtBookAlarm.remove(position);
									
									saveClassFile(new File(saveFilelocation+alarmFile), al_ChtBookAlarm);
									aa_alarm.remove(aa_alarm.getItem(position));
									// Cancel the alarm clock
									alarm.CancelAlarm(mCtx, requestCode);
									mHandler.post(new Runnable(){

										public void run() {
											aa_alarm.notifyDataSetChanged();
										}
										
									});
			                    }
			                }).show();
					// Returning false means the long press is not marked as consumed.
					return false;
				}

			});
						
	        dialog_builder.setView(layout);
	        dialog = dialog_builder.create();
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.show();	   			
		}

	};
	
	private View.OnClickListener _OnBtnHelpClick = new View.OnClickListener()
    {
		public void onClick(View v)
		{
				Intent intent = new Intent();
				intent.setClass(ChtBookCaseActivity.this, GuideActivity.class);
				startActivity(intent);
		}
    };
    
	/**
	 * Shows the restore dialog. Its OK reloads the catalogue and restarts the online restore, but
	 * only in builds whose package name contains google; its store button opens the store.
	 */
	private View.OnClickListener _OnBtnRestoreClick = new View.OnClickListener()
    {
		public void onClick(View v)
		{	
			Log.d(TAG, "Restore is Clicked");

			bNetwork = haveInternet(bkActivity);	
			if (!bNetwork) {
				showDialog(R.string.cht_network_connect, false, 1);
				return;
			}
			
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.restore, null);
			
			final Button btn_restore_cancel = (Button) layout.findViewById(R.id.btn_restore_cancel);
			final Button btn_restore_ok = (Button) layout.findViewById(R.id.btn_restore_ok);
			final Button btn_restore_gotobookstore = (Button) layout.findViewById(R.id.btn_restore_gotobookstore);
			final String APP_NAME = getResources().getString(R.string.app_name);
			
			String restore_txt = getResources().getString(R.string.restore_txt);
			restore_txt = restore_txt.replace("app_name", APP_NAME);
			final TextView restoreMsg = (TextView)layout.findViewById(R.id.restore_msg);
			restoreMsg.setText(restore_txt);	
			
			btn_restore_cancel.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{	
					dialog.dismiss();
				}
	        });
			
			btn_restore_ok.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					if(getPackageName().contains("google")) {
						Toast.makeText(bkActivity, getResources().getString(R.string.cht_pleasewait), Toast.LENGTH_LONG).show();
						// _paraserXML runs here on the UI thread with the current download flag;
						// the WM_INIT thread then starts the restore through mHandler.
						_paraserXML();
						Thread ET = new Thread(new sendPostRunnable(WM_INIT, null));
						ET.start();
					}
			
					dialog.dismiss();
				}
	        });
			
			btn_restore_gotobookstore.setOnClickListener(new View.OnClickListener() 
	        {
				public void onClick(View v) 
				{
					gotoBookstore();					
					dialog.dismiss();
				}
	        });
			
			
			dialog_builder.setView(layout);
	        dialog = dialog_builder.create();
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      
	        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  

	        dialog.show();
		}
    };
    
    

	
	private View.OnClickListener _OnBtnEShopLoginClick = new View.OnClickListener()
	    {
	      public void onClick(View v) {
	    	  
	    	Log.d(TAG, "EShopLogin is Clicked");
	    	Intent intent = new Intent();
			intent.setClass(ChtBookCaseActivity.this, EShopLoginActivity.class);
			
			startActivityForResult(intent, UPDATE_ESHOP_LOGINSTATE);
	      }
		};
    
	/**
	 * Opens the about screen with request code UPDATE_BOOK_REQUEST, so a RESULT_OK return rebuilds
	 * the list.
	 */
	private View.OnClickListener _OnBtnAboutClick = new View.OnClickListener()
    {
      public void onClick(View v) {
    	  
    	Log.d(TAG, "About is Clicked");
    	Intent intent = new Intent();
		intent.setClass(ChtBookCaseActivity.this, ChtBookCaseAboutActivity.class);
		
		startActivityForResult(intent, UPDATE_BOOK_REQUEST);
      }


	};
	
	private View.OnClickListener _OnBtnStoreClick = new View.OnClickListener()
    {
		public void onClick(View v)
		{	
			Log.d(TAG, "Explain is Clicked");
			gotoBookstore();	
		} 
    };
    
    /**
     * Offers the years from 2012 to the current year, adding the next year from day 19 of December
     * on. Example: day 19 of month 12 adds the following year to the list.
     */
    private View.OnClickListener _OnBtnYearsClick = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			GregorianCalendar calendar_ini=new GregorianCalendar();
			int y = calendar_ini.get(GregorianCalendar.YEAR);
			int m = calendar_ini.get(GregorianCalendar.MONTH)+1;
			int d = calendar_ini.get(GregorianCalendar.DAY_OF_MONTH);
			if(m==12){
				if(d>=19) {
					y+=1;
				}
			}
			String b = "2012";
			for(int i=2013;i<=y;i++){
				b += "," + String.valueOf(i);
			}
			final String[] Year_array = b.split("\\,");

		    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChtBookCaseActivity.this, R.layout.res_filerow, Year_array);
		    dialog = new Dialog(ChtBookCaseActivity.this);
	        AlertDialog.Builder builderPopup = new AlertDialog.Builder(ChtBookCaseActivity.this);
	        ListView listView_BookStore = new ListView(ChtBookCaseActivity.this);
	        listView_BookStore.setCacheColorHint(0);
	        listView_BookStore.setFadingEdgeLength(210);
	        listView_BookStore.setAdapter(adapter);

	        builderPopup.setView(listView_BookStore);
	        dialog = builderPopup.create();
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
	        lp.gravity = Gravity.TOP | Gravity.RIGHT;  
	        lp.x = 100;  
	        lp.y = 100;  
	        lp.width = 60;  
	        lp.height = 100;  
	        dialog.getWindow().setAttributes(lp);  
	        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
		        	        	
	        dialog.show();

		    listView_BookStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> p, View arg1, int arg2,
						long arg3) {
					// The chosen year is shown, stored as yearsCheckFlg and used to rebuild the
					// list, without the empty-year fallback.
					dialog.dismiss();
					String yearcheck = p.getItemAtPosition(arg2).toString();
					tv_yeartitle.setText(yearcheck);
					yearsCheckFlg = yearcheck;
					_setPreferences("yearsCheckFlg",yearsCheckFlg);	
					_checkList();					
				}
		    });	
		              
		    
		}
    };
    
    
	/**
	 * Lists the subscriptions still running. The subs, serial, Google subscription and e-shop
	 * lists are merged, each only if it mentions bookType, then filtered by checkSubscribe, sorted
	 * and shown as text built from a template whose Y and M are replaced by year and month.
	 */
	private View.OnClickListener _OnBtnSubscribeClick = new View.OnClickListener()
    {
		public void onClick(View v) 
		{
			
			String subcribe = SpGetStiring(ChtBookCaseActivity.this, "subs", "");
			if (!subcribe.contains(bookType)) {
				subcribe = "";
			}
			String subcribe_google = SpGetStiring(ChtBookCaseActivity.this, "subs_google", "").replace("_1", "");
			if (!subcribe_google.contains(bookType)) {
				subcribe_google = "";
			}
			String sn_register = SpGetStiring(ChtBookCaseActivity.this, "snreg", "");
			if (!sn_register.contains(bookType)) {
				sn_register = "";
			}
			String eshop = SpGetStiring(ChtBookCaseActivity.this, "eshop", "");
			if (!eshop.contains(bookType)) {
				eshop = "";
			}
			subcribe = combineSubs(subcribe, sn_register);
			subcribe = combineSubs(subcribe, subcribe_google);
			subcribe = combineSubs(subcribe, eshop);
			
			if(subcribe.equals("") ) {
				Toast.makeText(bkActivity, getResources().getString(R.string.cht_unsell3), Toast.LENGTH_SHORT).show();
				return;
			}
				
			subcribe = checkSubscribe(subcribe);	
			
			// A result shorter than 8 characters holds no complete id, and that includes the bare
			// # from checkSubscribe.
			if (subcribe.length()<8) {
				Toast.makeText(bkActivity, getResources().getString(R.string.cht_unsell3), Toast.LENGTH_SHORT).show();
			} else {				
				
				String[] Subscribe_array = subcribe.split("\\,");
				String[] Subscribe_array_google_list = new String[Subscribe_array.length];
				String appName = getResources().getString(R.string.app_name);
				String cht_bookcase_subscribeinfo = getResources().getString(R.string.cht_bookcase_subscribeinfo);
				Arrays.sort(Subscribe_array);	
				for (int i = 0; i < Subscribe_array.length; i++) {
					if(Subscribe_array[i].length() >= 8) {
						// The month digits are parsed as a number to drop a leading zero before
						// they go into the template.
						String day = String.valueOf(Integer.valueOf(Subscribe_array[i].substring(6, 8)));
						Subscribe_array_google_list[i] = appName + cht_bookcase_subscribeinfo.replace("Y", Subscribe_array[i].substring(2, 6)).replace("M", day);		
					}
															
				}

			    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChtBookCaseActivity.this, R.layout.res_filerow2, Subscribe_array_google_list);
			    dialog = new Dialog(ChtBookCaseActivity.this);
		        AlertDialog.Builder builderPopup = new AlertDialog.Builder(ChtBookCaseActivity.this);
		        ListView listView_BookStore = new ListView(ChtBookCaseActivity.this);
		        listView_BookStore.setCacheColorHint(0);
		        listView_BookStore.setFadingEdgeLength(210);
		        listView_BookStore.setAdapter(adapter);
				
		        builderPopup.setView(listView_BookStore);
		        dialog = builderPopup.create();
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        
		        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
		        lp.gravity = Gravity.TOP | Gravity.RIGHT;  
		        lp.x = 100;  
		        lp.y = 100;  
		        lp.width = 60;  
		        lp.height = 100;  
		        dialog.getWindow().setAttributes(lp);  
		        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
			        	        	
		        dialog.show();
		        listView_BookStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> p, View arg1, int arg2,
							long arg3) {
						Toast.makeText(bkActivity, getResources().getString(R.string.cht_unsell2), Toast.LENGTH_SHORT).show();
					}
			    });
			}
		}
    };
    

    
    private AdapterView.OnItemClickListener _OnlvbookListItemClick= new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> adapter, View view, int position,
                long arg) {
    		
    	}
    };

    private AdapterView.OnItemLongClickListener _OnlvbookListItemLongClick = new AdapterView.OnItemLongClickListener()
    {
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

			String[] items = { getResources().getString(R.string.delete_book_title) };
            AlertDialog.Builder dialog = new AlertDialog.Builder(ChtBookCaseActivity.this);
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                        	AlertDialog.Builder ad = new AlertDialog.Builder(ChtBookCaseActivity.this);
                            ad.setTitle(R.string.delete_book_title)
                            .setMessage(R.string.delete_book_message)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	

                                }
                            })
                            .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	

                                }
                            }).show();
                        break;
                    }
                }
            }).setCancelable(true).show();
			return false;
		}
    	
    };

	/**
	 * When logged in, asks for confirmation and then logs out in a thread. Otherwise it shows the
	 * login dialog: its login button starts the login thread, and the other two buttons open the
	 * forgot-password and registration links in a browser and close the dialog.
	 */
	private View.OnClickListener _OnBtnEShopClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (!haveInternet(mCtx)) {
				Toast.makeText(ChtBookCaseActivity.this, getResources().getString(R.string.eshop_network_connect), Toast.LENGTH_LONG).show();
				return;
			}	
						
			if (SpGetStiring(mCtx,"LOGIN","0",mPreName_ESHOP).equals("1")) {
				new AlertDialog.Builder(ChtBookCaseActivity.this)
	            .setTitle(R.string.eshop_logout_title)
	            .setMessage(R.string.eshop_logout_confirm)
	            // Yes, please Button
	            .setPositiveButton(R.string.eshop_logout_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,	int which) {	                 	
			                Thread ET = new Thread(new sendPostRunnable(ESHOP_LOGOUT_TOKEN, null));
							ET.start();		 
	                }
	                
	            })			          
	            // No, thanks Button
	            .setNegativeButton(R.string.eshop_logout_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	               
	                }
	            }).show();			

			}else {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.survey_login, null);
				final Button btn_eshoplogin = (Button)layout.findViewById(R.id.btn_survey_login);
				final Button btn_eshopforget = (Button)layout.findViewById(R.id.btn_survey_forget);		
				final Button btn_eshopjoinmember = (Button)layout.findViewById(R.id.btn_survey_joinmember);
				
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ChtBookCaseActivity.this);
				dialog_builder.setView(layout);
				dialog_confirm = new Dialog(ChtBookCaseActivity.this);
				dialog_confirm = dialog_builder.create();

				dialog_confirm.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog_confirm.show();
								
				String next_login_info = getResources().getString(R.string.survey_link_intro);
				btn_eshoplogin.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) {
						// et_id, et_pw and tv_survey_msg are bound before the thread starts,
						// because addDataToJSON_eshopLogin and ESHOP_LOGIN_MSG use them.
						et_id = (EditText) layout.findViewById(R.id.editText_survey_id);	
						et_pw = (EditText) layout.findViewById(R.id.editText_survey_pw);	
						tv_survey_msg = (TextView) layout.findViewById(R.id.textView_survey_msg);
						tv_survey_msg.setText(getString(R.string.cht_pleasewait));		
						Thread ET = new Thread(new sendPostRunnable(ESHOP_LOGIN_TOKEN, null));
						ET.start();											
					}
				});
				btn_eshopforget.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) { 
						Intent internet_AndroidForum = new Intent(Intent.ACTION_VIEW);
						internet_AndroidForum.setData(Uri.parse(getResources().getString(R.string.eshop_link_forget)));
						startActivity(internet_AndroidForum);
						dialog_confirm.dismiss();
					} 
				});		
				
				btn_eshopjoinmember.setOnClickListener(new View.OnClickListener() {  
					public void onClick(View v) { 
						Intent internet_AndroidForum = new Intent(Intent.ACTION_VIEW);
						internet_AndroidForum.setData(Uri.parse(getResources().getString(R.string.eshop_link_regist)));
						startActivity(internet_AndroidForum);
						dialog_confirm.dismiss();
					} 
				});						
			}																	
		}
	};

}
