/*
 * Shows a per-year list of purchasable book products, built from product data copied out of
 * ChtBookCaseActivity and from price, title and state strings kept through
 * ChtBookCaseActivity.SpGetStiring and SpSetStirng. onCreate copies the shared lists, binds the
 * adapter to _mStoreBookList, shows a progress dialog and posts WM_RESTORE_GOOGLEPLAY, which
 * starts a billing inventory query. The query listener stores a price and title per SKU, adds
 * matching entries to _mProductBookList through addProductList, and asks _checkList to rebuild.
 * _checkList filters _mProductBookList by the selected year and by each book's variant states,
 * refreshes the list, and closes the progress dialog after the list lays out.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralvotra.utility.R;

public class ChtBookBuyExplainActivity extends Activity {

	private static final boolean D_Toast = false;

	private static final boolean D = false;

	private static final String TAG = "ChtBookBuyExplain";
	
	/**
	 * Message codes handled by mHandler. WM_RESTORE_FINISH is also passed to _checkList as its
	 * type, which forces a rebuild even when the size check would skip it.
	 */
	private static final int WM_REQUEST_OK    = 100;
	
	private static final int WM_RESTORE_OK    = 300;
	private static final int WM_RESTORE_ERROR  = 310;
	private static final int WM_RESTORE_OK_EMPTY  = 320;
	
	private static final int WM_DISMISS_DLG   = 400;
	private static final int WM_RESTORE_FINISH = 620;
	private static final int WM_RESTORE_GOOGLEPLAY = 650; 
	
	private static final int UPDATE_BOOK_REQUEST = 2;
	
    /** Progress dialog */
    private static final int PROGRESS_DLG_REQUEST = 0;

	private ListView lv_bookcase;
	private TextView tv_yeartitle;
	private ImageButton btn_back;
	private ImageButton btn_order;	
	private ImageButton btn_yearcheck;
	
	private String mBooklistfile = "chtbuyexplain.xml";
	private Dialog dialog;
	private Dialog dialog_confirm;
	TextView tv_confirm;
	private String check_order_type = "";
	/**
	 * Static lists, so the static addProductList can reach them; _initData assigns new instances
	 * each time the activity is created.
	 */
	private static ArrayList<Map<String, String>> _renberioList;
	private static ArrayList<ArrayList<String>> ls;
	private static ArrayList<Map<String, String>> _mProductBookList;
	private HashMap<String,String> _mmebookMap;
	private String mDownloadCoverUrl;
	private String saveFilelocation;
	private Object lock = new Object();
	private ProgressDialog mdialog = null;
	private Timer m_Timer = null;
	private boolean bNetwork = false;
	ChtBookBuyExplainActivity bkActivity = null;
	private int transactionsQuantity;
	private int transactionsQuantityTotal;
	private int transactionsCount;
	
	private ProgressDialog mDlgProgress;
	
	private int count = 0;
	private Handler handler = new Handler();
	/**
	 * Polls ChtBookCaseActivity.productRequestFlg once per second. A flag of -1, or more than 20
	 * polls, regenerates the product list and rebuilds once without reposting; otherwise it
	 * rebuilds and reposts itself until the flag equals 2, then shows the completion toast.
	 */
	private Runnable myRunnable = new Runnable(){
		public void run(){
			if (ChtBookCaseActivity.productRequestFlg == -1 || count > 20) {


				ChtBookCaseActivity.genProductList(ChtBookBuyExplainActivity.this);
				_checkList(0);
			} else {
				_checkList(0);
				if (ChtBookCaseActivity.productRequestFlg != 2) 
					 handler.postDelayed(this,1000);	 
				else
					Toast.makeText(ChtBookBuyExplainActivity.this,"產品清單更新完成!", Toast.LENGTH_LONG).show();
				count ++;
			}
		}
	};	
	/**
	 * Runs on the main thread, so list, dialog and toast updates from the timer thread or the
	 * billing callback are routed through its messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WM_REQUEST_OK:
			{
				// msg.obj carries a bid, and every _renberioList entry with that bid is appended
				// to _mProductBookList; unlike addProductList, entries already present are not
				// skipped.
				String bid = (String) msg.obj;
				int index = 0;
				for (Map<String, String> elem : _renberioList) {
					if (elem.get("bid").equals(bid)) {
						_mProductBookList.add(_renberioList.get(index));
					}
					index++;
				}
				break;
			}
			case WM_RESTORE_OK: {
				String filename = (String) msg.obj;
				// Rebuilds only once the counted transactions reach a positive total; with a total
				// of 0 the message has no effect.
				if (transactionsQuantityTotal > 0 && transactionsQuantityTotal == transactionsCount) {
					_checkList(0);
					mHandler.sendEmptyMessage(WM_DISMISS_DLG);
				}
				break;
			}
				
			case WM_RESTORE_OK_EMPTY: {
				_checkList(0);
				mHandler.sendEmptyMessage(WM_DISMISS_DLG);
				break;
			}
			case WM_RESTORE_ERROR: {
				String filename = (String) msg.obj;
				break;
			}
			case WM_DISMISS_DLG: {
				// Setting mDlgProgress to null after dismissing makes repeated dismiss messages,
				// from the layout listener, the timer or the query listener, harmless.
				if (mDlgProgress != null &&
					mDlgProgress.isShowing()) {

					mDlgProgress.dismiss();
					mDlgProgress = null;
				}

				break;
			}
			case WM_RESTORE_GOOGLEPLAY: {
				// With true, the query asks for SKU details for every id in
				// ChtBookCaseActivity.listAllPd. Any exception thrown while starting it shows a
				// toast and closes the activity.
				try {
					// On failure the inventory listener closes the progress dialog without
					// querying again.
					ChtBookCaseActivity.mHelper.queryInventoryAsync(true, ChtBookCaseActivity.listAllPd, null, mQueryFinishedListener);
				} catch (Exception e) {
					Toast.makeText(ChtBookBuyExplainActivity.this,"GooglePlay帳號連結異常!請檢察您的GooglePlay帳號設定。", Toast.LENGTH_LONG).show();
					finish();
					e.printStackTrace();
				}
				break;
			}
			case WM_RESTORE_FINISH: {
				// Forces the rebuild, so a selected year with no matching products still gets its
				// list cleared and its title updated.
				_checkList(WM_RESTORE_FINISH );
				Toast.makeText(ChtBookBuyExplainActivity.this, "產品清單更新完成!" ,Toast.LENGTH_LONG).show();
				break;
			}
				
			}
		}
	};
	
	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved first because _initList hands this path to the adapter.
		saveFilelocation = getExternalStoreageName();

		setContentView(R.layout.chtbookbuyexplain);
		// Views must be bound before yearSelect and _initListeners attach listeners to them, and
		// the lists from _initData must exist before _initList and _checkList use them.
		_initControls();
		yearSelect();
		_initListeners();

		_initData();
		_initProgress();
		
		
		_initList();
		// Right after _initData, _mProductBookList is empty, so this call fails the size > 0 test
		// and changes nothing; the list fills when the inventory query finishes.
		_checkList(0);
		
		Toast.makeText(ChtBookBuyExplainActivity.this,"產品清單更新中!請稍候", Toast.LENGTH_LONG).show();
		// Posted rather than called directly, so the query starts after onCreate returns and the
		// progress dialog is already requested.
		mHandler.sendEmptyMessage(WM_RESTORE_GOOGLEPLAY);
	}
	

	private String yearsCheckFlg = "";
	
	/**
	 * Defaults the year filter to the current calendar year, then offers a fixed set of three
	 * years in the spinner; choosing one replaces the filter and rebuilds the list.
	 */
	private void yearSelect(){
		// An empty flag means no year has been chosen yet; a year set earlier is kept.
		if(yearsCheckFlg.equals("")){
			yearsCheckFlg = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));		
		}

        Spinner spinner = (Spinner) findViewById(R.id.dynamic_spinner);  
  
        String[] ITEMS={"2016","2015","2014"};  
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,ITEMS);  
        spinner.setAdapter(adapter);  
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
  
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view,  
                    int position, long id) {  
                Log.v("item", (String) parent.getItemAtPosition(position));
                yearsCheckFlg  = (String) parent.getItemAtPosition(position);
                Log.v("yearsCheckFlg", yearsCheckFlg);
    			_checkList(0);

            }  
  
        @Override  
        public void onNothingSelected(AdapterView<?> arg0) {
            }  
        });  
	}
	
    private void _initProgress() {
		// showDialog creates the dialog through onCreateDialog, which also stores it in
		// mDlgProgress for later dismissal.
		showDialog(PROGRESS_DLG_REQUEST);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case PROGRESS_DLG_REQUEST:
		{
			Resources res = this.getResources();
			String strTitle = res.getString(R.string.cht_syncbooklist);
			String strMessage = res.getString(R.string.cht_pleasewait);

			mDlgProgress = new ProgressDialog(this);
			mDlgProgress.setTitle(strTitle);
			mDlgProgress.setMessage(strMessage);
			mDlgProgress.setIndeterminate(true);
			// Cancelable, so the user can close the wait dialog before the inventory query
			// answers.
			mDlgProgress.setCancelable(true);

			dialog = mDlgProgress;
			break;
		}
		default:
			dialog = null;
		}

		return dialog;
	}
	
	/**
	 * iProductBookListSize holds the product count used in the last rebuild. A rebuild runs only
	 * when the count has not shrunk and is non-zero, or when type is WM_RESTORE_FINISH. For
	 * example, after a rebuild at 5 products, a call with 4 is skipped unless forced, while a call
	 * with 6 rebuilds and records 6.
	 */
	private void _checkList(int type) {
		// Sorted in place on every call, so the store list follows BookComparator's order.
		Collections.sort(_mProductBookList, new BookComparator());  
		int _mProductBookListSize = _mProductBookList.size();
		if ( ((iProductBookListSize <= _mProductBookListSize) && _mProductBookListSize > 0) || type == WM_RESTORE_FINISH) {
	        iProductBookListSize = _mProductBookListSize;
			// Cleared in place, keeping the same list object that _initList passed to the adapter.
			_mStoreBookList.removeAll(_mStoreBookList);
			for (Map<String, String> elem : _mProductBookList) {
				Map<String, String> _mHashMapBookList = new HashMap<String, String>();
				Map<String, String> _mHashMapBookList_2 = new HashMap<String, String>();
				Map<String, String> _mHashMapBookList_1 = new HashMap<String, String>();
				Map<String, String> _mHashMapBookList_trial = new HashMap<String, String>();
				String _mbook = elem.get("bid");
				String bookname = elem.get("CHTBookName");

				//相對應的年份
				if(!_mbook.contains(yearsCheckFlg)){
					continue;
				}
				//圖書
				String btnlabel = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook +  "_PRICE", "");
				String _mTitle = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook +  "_TITLE" ,"");
			
				String strMBookState = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_STATE","");
				Boolean mbNeedBuyFlag = false;
				
				if (strMBookState.contains("購買")) {
					 mbNeedBuyFlag = true;
				}
				
				// Each variant map copies every field of the product entry, then overrides the
				// display name and, for variants, the bid.
				_mHashMapBookList.putAll(elem);
				_mHashMapBookList.put("CHTBookName", _mTitle);				
				
				String btnlabel_2 = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_2_PRICE",  "");
				String _mTitle_2 = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_2_TITLE" ,"");
			
				String strMBookState_2 =  ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_2_STATE","");
				Boolean mbNeedBuyFlag_2 = false;
				
				if (strMBookState_2.contains("購買")) {
					 mbNeedBuyFlag_2 = true;
				}
				
				_mHashMapBookList_2.putAll(elem);
				_mHashMapBookList_2.put("bid", _mbook + "_2");
				_mHashMapBookList_2.put("CHTBookName", _mTitle_2);				
				
			
				String btnlabel_1 = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_1_PRICE",  "");
				String _mTitle_1 = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_1_TITLE" ,"");
			
				String strMBookState_1 =  ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_1_STATE","");
				Boolean mbNeedBuyFlag_1 = false;
				
				if (strMBookState_1.contains("購買")) {
					 mbNeedBuyFlag_1 = true;
				}
				
				_mHashMapBookList_1.putAll(elem);
				_mHashMapBookList_1.put("bid", _mbook + "_1");
				_mHashMapBookList_1.put("CHTBookName", _mTitle_1);	
				
				// 試閱版
				String strtrial = ChtBookCaseActivity.SpGetStiring(ChtBookBuyExplainActivity.this, _mbook + "_50_STATE", "");
				Boolean mbNeedBuyFlag_trial = strtrial.contains("購買");
				if (ChtBookCaseActivity.strTrials.contains(_mbook + "_50")) {
					_mHashMapBookList_trial.putAll(elem);
					_mHashMapBookList_trial.put("bid", _mbook + "_50");
					_mHashMapBookList_trial.put("CHTBookName", _mTitle + "試閱版"); 
					if(!mbNeedBuyFlag_trial)
						_mStoreBookList.add(_mHashMapBookList_trial);
				}
				
				// Decides which entries are shown. If the base and _2 are both flagged, or _1 is
				// flagged, only _1 is shown. If nothing is flagged, the base and _1 are shown. In
				// every other mix, _2 and the base are shown, both gated on the _2 price being
				// non-empty. Each entry is skipped when its gate price is "".
				if((mbNeedBuyFlag && mbNeedBuyFlag_2) || mbNeedBuyFlag_1 ){

					// These writes persist, so on later rebuilds the _1 state contains 購买-free
					// text no longer; it holds 已購買 and this first branch is taken directly.
					ChtBookCaseActivity.SpSetStirng(ChtBookBuyExplainActivity.this,_mbook + "_STATE", "已購買");
					ChtBookCaseActivity.SpSetStirng(ChtBookBuyExplainActivity.this,_mbook + "_1_STATE", "已購買");
					ChtBookCaseActivity.SpSetStirng(ChtBookBuyExplainActivity.this,_mbook + "_2_STATE", "已購買");
					if(!btnlabel_1.equals(""))
						_mStoreBookList.add(_mHashMapBookList_1);
				}else if((!mbNeedBuyFlag && !mbNeedBuyFlag_1) && !mbNeedBuyFlag_2){
					
					if(!btnlabel.equals(""))
					  _mStoreBookList.add(_mHashMapBookList);
					if(!btnlabel_1.equals(""))
						_mStoreBookList.add(_mHashMapBookList_1);
					
				} else if(mbNeedBuyFlag && !mbNeedBuyFlag_2){
					
					if(!btnlabel_2.equals(""))
						_mStoreBookList.add(_mHashMapBookList_2);
					if(!btnlabel_2.equals(""))
						_mStoreBookList.add(_mHashMapBookList);
				}
				else {	
					
					if(!btnlabel_2.equals(""))
						_mStoreBookList.add(_mHashMapBookList_2);
					if(!btnlabel_2.equals(""))
						_mStoreBookList.add(_mHashMapBookList);
						
				}
			}
			
			// A fresh one-shot listener per rebuild: it removes itself on the first layout after
			// the refresh and then closes the progress dialog, so the dialog stays up until the
			// new rows are laid out.
			lv_bookcase.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					lv_bookcase.removeOnLayoutChangeListener(this);
					Log.e(TAG, "updated");
					mHandler.sendEmptyMessage(WM_DISMISS_DLG);
				}

			});
			adapter.notifyDataSetChanged();
			// The title bar shows the year filter now applied.
			tv_yeartitle.setText(yearsCheckFlg);
		}

	}
	
	/**
	 * Builds a "start,bid1,bid2," string of the bids already present, then appends each
	 * _renberioList entry whose bid equals mpd exactly. An entry is skipped when "<bid>," already
	 * appears in that string; for example "start,AB2015," blocks adding AB2015 a second time.
	 */
	private static void addProductList(String mpd) {
		String listAll = "start" + ",";
		for (Map<String, String> elem : _mProductBookList) {
			 String _mpd = elem.get("bid");
			 listAll = listAll + _mpd + ",";
		}
		int count = 0;
        for (Map<String, String> _elem : _renberioList) {
			 String _sku_id =  _elem.get("bid");
			 if (_sku_id.equals(mpd) && !listAll.contains(_sku_id + ","))
				 _mProductBookList.add(_renberioList.get(count));
			 count ++; 
        }
	}
	
	private ArrayList<Map<String, String>> _mStoreBookList;
	
	/**
	 * Each creation starts from new, empty lists. If the source product list or ls in
	 * ChtBookCaseActivity is null, the activity is finished and the remaining copies are skipped.
	 */
	private void _initData() {
		_mmebookMap = new HashMap<String,String>();
		_renberioList = new ArrayList<Map<String, String>>();
		_mProductBookList = new ArrayList<Map<String, String>>();
		_mStoreBookList = new ArrayList<Map<String, String>>();
		if (ChtBookCaseActivity._renberioList == null) {
			ChtBookBuyExplainActivity.this.finish();
			return;
		}
		_renberioList.addAll(ChtBookCaseActivity._renberioList);
		mDownloadCoverUrl = ChtBookCaseActivity.mDownloadCoverUrl;
		
		if (ChtBookCaseActivity.ls == null) {
			ChtBookBuyExplainActivity.this.finish();
			return;
		}
		
		ls = new ArrayList<ArrayList<String>>();
		ls.addAll(ChtBookCaseActivity.ls);
		bkActivity = this;
	}
	
	/**
	 * True only for a connected, non-roaming active network; no network or roaming gives false.
	 */
	public Boolean testNetwork() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnected()) {
			if (netInfo.isRoaming())
				return false;
			else
				return true;
		}
		return false;
		
	}
	
	/**
	 * Runs on the Timer's own thread, so it only stops the timer and posts WM_DISMISS_DLG to be
	 * handled on the main thread.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			_stopTimer();
			Log.d(TAG, "MyTimerTask: OnTimer");
			mHandler.sendEmptyMessage(ChtBookBuyExplainActivity.WM_DISMISS_DLG);

		}

	}

	/**
	 * One-shot 20000 ms, that is 20 second, timeout that closes the progress dialog; a second
	 * start while one is pending is ignored.
	 */
	private void _startTimer() {
		if (m_Timer != null)
			return;

		m_Timer = new Timer();
		m_Timer.schedule(new MyTimerTask(), 20000);
	}

	private void _stopTimer() {
		if (m_Timer == null)
			return;
		m_Timer.cancel();
		m_Timer = null;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending timeout so it cannot post to the handler while the activity is paused.
		_stopTimer();
	}
	
	private int iProductBookListSize = -1;
	@Override
	protected void onResume() {
		super.onResume();
        // Resetting to -1 lets any non-empty product list pass the size check; for example with 3
        // products, -1 <= 3 and 3 > 0, so the list rebuilds after returning to the screen.
        iProductBookListSize = -1;
        _checkList(0);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private ChtBookBuyExplainAdapter adapter;
	
	/**
	 * Temporarily fills the store list with all products so the adapter's download path can come
	 * from the first entry's "CHTBookUrl"; the list is then emptied and stays so until _checkList
	 * fills it.
	 */
	private void _initList() {	
		_mStoreBookList.addAll(_renberioList);
		adapter = new ChtBookBuyExplainAdapter(this, _mStoreBookList);
		adapter.setSavePath(saveFilelocation);
		if (_mStoreBookList.size() != 0)
		    adapter.setDLPath(_mStoreBookList.get(0).get("CHTBookUrl"));
		adapter.setCoverData(mDownloadCoverUrl);
		lv_bookcase.setAdapter(adapter);
		_mStoreBookList.removeAll(_mStoreBookList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 初始化控制項
	 */
	private void _initControls() {
		lv_bookcase = (ListView)findViewById(R.id.cht_bookbuyexplain_lv);
		btn_back = (ImageButton)findViewById(R.id.cht_bookbuyexplain_back);
		btn_order = (ImageButton)findViewById(R.id.cht_bookbuyexplain_order);
		btn_yearcheck = (ImageButton)findViewById(R.id.cht_bookbuy_yearcheck);
		tv_yeartitle = (TextView)findViewById(R.id.cht_bookcase_titlebar_txt);
	}

	/**
	 * 初始化事件傾聽者(Listeners)
	 */
	private void _initListeners() {
		lv_bookcase.setOnItemClickListener(_OnlvbookListItemClick);
		btn_back.setOnClickListener(_OnBtnBackClick);
		btn_order.setOnClickListener(_OnBtnOrderClick);	
		btn_yearcheck.setOnClickListener(_OnBtnYearsClick);	
	}

	/*
	 * ProductList callback.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure only the progress dialog is closed. On success, each SKU in listAllPd is
		// lowercased, trial SKUs containing "_50" are skipped, and only SKUs with details get a
		// stored price and title and are added to the product list.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			if (result.isFailure()) {
				// the inventory query failed; close the progress dialog
				mHandler.sendEmptyMessage(WM_DISMISS_DLG);
			} else {
				Log.d(TAG, "_mProductBookList.size="
						+ _mProductBookList.size());
				
				ArrayList<String> mProductlistAll = new ArrayList<String>();
				for (String _mProductBook : ChtBookCaseActivity.listAllPd) {
					String _mpd = _mProductBook.toLowerCase();

				    if (_mpd.indexOf("_50") == -1) {
						String mpd = _mpd.toUpperCase();
						String sku_price = "";
						Boolean bval = inventory.hasPurchase(_mpd);
						Boolean bDetailval = inventory.hasDetails(_mpd);
						
						String appName = getResources().getString(R.string.app_name);
						
						String title = "";
						if (bDetailval) {
							title = inventory.getSkuDetails(_mpd).getTitle();
							sku_price = inventory.getSkuDetails(_mpd).getPrice();
							
							final String appName_pad = "(" + appName + ")";
							final String appName_bian = "NT$";
							
							// The store title carries the app name in parentheses; that part is
							// removed before storing.
							title = title.replace(appName_pad,"");
							
							// Strips the currency prefix and rounds up to a whole number, so
							// "NT$149.50" becomes "149.50" and then "150". A price that does not
							// parse is stored as the stripped text.
							sku_price = sku_price.replace(appName_bian, "");
							try{
			            	    int	i = (int) Math.ceil(Float.valueOf(sku_price).floatValue());
			            	    sku_price = String.valueOf(i);							
			            	    } catch(NumberFormatException e){

		            	 		}

							// Keys use the uppercase SKU, such as "<SKU>_PRICE", matching the keys
							// _checkList reads. bkActivity, set in _initData, supplies the context
							// inside this anonymous class.
							ChtBookCaseActivity.SpSetStirng(bkActivity, _mpd.toUpperCase() + "_PRICE", sku_price);						
					   	    ChtBookCaseActivity.SpSetStirng(bkActivity, _mpd.toUpperCase() + "_TITLE", title);
							addProductList(mpd);
						}
					}
				}
			
				// The unforced rebuild is followed by WM_RESTORE_FINISH, which rebuilds again with
				// the force flag and shows the completion toast.
				_checkList(0);
				mHandler.sendEmptyMessage(WM_RESTORE_FINISH);
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
		}
	};
	

	/**
	 * 功能：返回按鈕(Back)按下時事件處理
	 */
	private View.OnClickListener _OnBtnBackClick = new View.OnClickListener() {
		 		 			
         public void onClick(View v) {
        	 Intent data = new Intent();
        	 // Returns RESULT_OK with an empty intent, the same result the back key gives through
        	 // exit.
        	 setResult(RESULT_OK, data);
     		 finish();
         }
	};

	
	/**
	 * 功能：購物車按鈕(Order)按下時事件處理
	 */
	private View.OnClickListener _OnBtnOrderClick = new View.OnClickListener() {
		
         public void onClick(View v) {
        	 
        	
      		// One builder produces both dialogs. It is created first with the subscription layout
      		// and shown, then switched to the confirm layout for the second dialog, which opens
      		// only after the 12-issue button is pressed.
      		AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookBuyExplainActivity.this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
            final View layout = inflater.inflate(R.layout.subscription, null);
    		final View layout_confirm = inflater.inflate(R.layout.confirm, null);
    		Button btn_check_12 = (Button)layout.findViewById(R.id.btn_check_12);
    		Button btn_check_cancel = (Button)layout.findViewById(R.id.btn_check_cancel);
    		Button btn_check_confirm_cancel = (Button)layout_confirm.findViewById(R.id.btn_check_confirm_cancel);
    		Button btn_check_confirm_buy = (Button)layout_confirm.findViewById(R.id.btn_check_confirm_buy);
    		tv_confirm = (TextView)layout_confirm.findViewById(R.id.textView1);
            builder.setView(layout);
            dialog = builder.create();		
    		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		    dialog.show();
		    
		    
    		builder.setView(layout_confirm);
    	    dialog_confirm = new Dialog(ChtBookBuyExplainActivity.this);
    	    dialog_confirm = builder.create();
    	    dialog_confirm.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	    
    	    btn_check_12.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				dialog.dismiss();
    				check_order_type = "12";
    				tv_confirm.setText(getResources().getString((int)R.string.order_check_12));
    				dialog_confirm.show();
    			}
    		});

    		btn_check_cancel.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});
    		
    		btn_check_confirm_buy.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				dialog_confirm.dismiss();
    				Bundle mBundle = new Bundle();
    				Intent intent = new Intent(); 
					intent.setClass(ChtBookBuyExplainActivity.this,ChtBookWebDetailActivity.class);
    				// The subscription id is "SB" plus ChtBookCaseActivity.bookType plus "0000",
    				// sent with a fixed display name to ChtBookWebDetailActivity.
    				String _mbook = "SB" + ChtBookCaseActivity.bookType + "0000";
					mBundle.putString("bid", _mbook);  
					mBundle.putString("CHTBookName", "訂閱12期雜誌課程");  
    				intent.putExtras(mBundle);
    				startActivity(intent); 
    			}
    		});
    		
    		btn_check_confirm_cancel.setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
    				dialog_confirm.dismiss();
    			}
    		});

        }
	
	};
	
	// Year select button
	private View.OnClickListener _OnBtnYearsClick = new View.OnClickListener() {
	
         public void onClick(View v) {

        	 
        	    // Lists years from 2013 through the current year. From December 19 on, the next
        	    // year is included as well; for example, on December 20, 2015 the list is 2013,
        	    // 2014, 2015, 2016.
        	    Calendar cal = new GregorianCalendar();
        	    
        	    int year = cal.get(Calendar.YEAR);
        	    int month = cal.get(Calendar.MONTH) + 1;
        	    int day = cal.get(Calendar.DATE);
        	    
        	    
        	    if(month == 12 && day >= 19){
        	     year ++;
        	    }
        	    
        	    

        	    
            	String str_spinner = "2013";
            	for(int y = 2014;y<=year;y++){
            		str_spinner = str_spinner + "," + String.valueOf(y);
            		 
            		 
            	}    		
        	 final String[] sYears = str_spinner.split("\\,");
 		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChtBookBuyExplainActivity.this,
                 R.layout.res_filerow,
                 sYears
                 );	 		 
 		 
 		 dialog = new Dialog(ChtBookBuyExplainActivity.this);
  
  		AlertDialog.Builder builder=new AlertDialog.Builder(ChtBookBuyExplainActivity.this); 
     
  		   ListView lv = new ListView(ChtBookBuyExplainActivity.this);  
           lv.setCacheColorHint(0);
           lv.setFadingEdgeLength(210);
           lv.setAdapter(adapter);  
           builder.setView(lv); 
           dialog = builder.create();
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           
           //set dialog loction
           WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
           // Anchors the small popup list to the top-right corner, offset 100 pixels from it.
           lp.gravity = Gravity.TOP|Gravity.RIGHT;
           lp.x = 100;
           lp.y = 100;
           lp.width = 60;
           lp.height = 100;
           
           dialog.getWindow().setAttributes(lp);
           dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
          
   		    dialog.show();
   		 
   		    
   		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
				@Override 
   		    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
   		    		// A picked year replaces the filter and rebuilds the list; the spinner's shown
   		    		// item is not changed.
   		    		dialog.dismiss();
   		    	
   		    		String item = ((ListView)parent).getItemAtPosition(position).toString();
    	            yearsCheckFlg = item;	  
    	            _checkList(0);
      	        }       		
   		    	});        
   		 }
          

      };
	
	/**
	 * 功能：書單(ListView)按下時事件處理
	 */
	private AdapterView.OnItemClickListener _OnlvbookListItemClick = new AdapterView.OnItemClickListener() {
	 	public void onItemClick(AdapterView<?> parent, View view, int position,				
	 			long id) {
	 		}
	};
	
	private void exit(int code) {
		setResult(code, new Intent());
		finish();
	}
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		exit(RESULT_OK);
    		return true;
    	}
    	return super.onKeyUp(keyCode, e);
    }	    
    
	/**檢查外部儲存空間是否有存在"renberio"資料夾功能
	 *  若存在回傳該資料夾路徑：若不存在mebook資料夾回傳null
	 */
    public String getExternalStoreageName(){
    	// Builds the "renberio/" folder under the app's external files directory and creates it if
    	// absent. The path, with a trailing slash, is returned only when it exists as a directory;
    	// otherwise null.
    	String mPathN = new File(this.getExternalFilesDir(null), "renberio").getPath() + "/";
    	new File(mPathN).mkdir();
    	File dPath = new File(mPathN);

    	if (!dPath.exists() || !dPath.isDirectory()) {
    		mPathN = null;
    	}
    	return mPathN;
    } 


}
