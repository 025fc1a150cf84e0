/*
 * Shows the store detail page for one book item named by the "bid" extra, and drives its purchase.
 * onCreate reads the extras, then builds the title, the price button and an explanation page URL
 * from the bid, and wires the buttons. Bids containing "SB" start the purchase at once.
 * _startPurchase either marks "_50" items purchased without billing or hands the item to the
 * IabHelper shared by ChtBookCaseActivity. The result comes back through onActivityResult and then
 * mPurchaseFinishedListener. Purchase state is saved through ChtBookCaseActivity.SpSetStirng under
 * keys built from the uppercased SKU, and the page closes itself after each outcome.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import tw.com.ralvotra.utility.R;

public class ChtBookWebDetailActivity extends Activity{

	private static final String TAG = "ChtBookWebDetail";
	private static final boolean D = false;
	private static final boolean D_Toast = false;

	private ImageButton button,button_back;
	private Button button_buy;
	private WebView wv;
	/**
	 * bid must be at least 8 characters long, because _initControls takes its first 8 and
	 * _startPurchase parses request codes from characters 2–8 or 4–8.
	 */
	private String bid,CHTBookName,price,state;
	private TextView tviewTitle,tviewbottombar;
	private SharedPreferences expPreferences;
	private String mPackageName="";
	private static Handler mHandler = new Handler();
	private String sTransaction = "";
	/**
	 * onActivityResult ignores this code; the codes actually passed to launchPurchaseFlow are
	 * parsed from the bid.
	 */
	private static int PURCHASE_REQUEST = 10001;
	
	private View.OnClickListener OnClickListener_buy = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// A state without the '已購買' marker means the item is still for sale, so the button
			// buys it; otherwise the button only closes the page.
			if(-1==state.indexOf("已購買"))
			{
				_startPurchase();	
			}
			else
			{
				finish();
			}
		}
	};

	private View.OnClickListener OnClickListener_back = new View.OnClickListener() {
	@Override
	public void onClick(View arg0) {
		finish();
	}};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chtbookwebdetail);

		Bundle bundle = this.getIntent().getExtras();
		bid = bundle.getString("bid");
		CHTBookName = bundle.getString("CHTBookName");
		mPackageName = getPackageName();
		_initControls();
		_initListeners();
		// Bids containing "SB" don't wait for a tap: the purchase starts as soon as the views and
		// listeners are ready, which is why this check runs after _initControls and
		// _initListeners.
		if (-1!=bid.indexOf("SB")) {
			_startPurchase();
		}
	}

	private void _initControls()
	{
	  button_back = (ImageButton) findViewById(R.id.cht_bookwebdetail_back);

	  button_buy  = (Button)     findViewById(R.id.cht_bookwebdetail_ButtonBuy);

    // Trial titles move the '試閱版' tag onto its own line in parentheses and drop any ' 課文' text;
    // other titles are shown unchanged.
    if(CHTBookName.contains("試閱版"))
    {
      CHTBookName = CHTBookName.replace("試閱版", "\n(試閱版)");
      CHTBookName = CHTBookName.replace(" 課文","");
    }

    tviewTitle = (TextView) findViewById(R.id.cht_bookwebdetail_titlebar_txt);
    tviewTitle.setText(CHTBookName);

    // Both lookups pass '購買' as the fallback, so an item with no stored price shows that text
    // instead of an amount.
    price = ChtBookCaseActivity.SpGetStiring(this, bid + "_PRICE", "購買");
    state = ChtBookCaseActivity.SpGetStiring(this, bid + "_STATE", "購買");

    if (-1==state.indexOf("已購買"))
    {
      // A stored price such as "90" becomes "NT$90"; a value that still contains '購買' is shown as
      // plain text.
      if (-1==price.indexOf("購買")) {
        price = String.format("NT$%s", price);
      }
		button_buy.setBackgroundResource(R.drawable.store_btn03);
      button_buy.setText(price);
	}else{
		button_buy.setBackgroundResource(R.drawable.store_btn03c);
	}
	  // Bids containing "_50" always show the free label, overriding the price text set above.
	  if (bid.contains("_50")) {
			button_buy.setText(getResources().getString(R.string.cht_bookbuy_free));
		}

		wv=(WebView)findViewById(R.id.cht_bookwebdetail_webview);

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLoadsImagesAutomatically(true);

		// statusFlg is "3" for bids containing "_2" and "2" for bids containing "_1". The "_1"
		// test runs second, so a bid with both gets "2", and "_10" also counts as "_1". Any other
		// bid sends an empty flag.
		String statusFlg = "";
		if (bid.indexOf("_2") != -1) {
			statusFlg = "3";
		}
		if (bid.indexOf("_1") != -1) {
			statusFlg = "2";
		}
		String Book_Product = "";
		// The product ID is the first 8 characters, plus "_50" when present. For example,
		// "AB123456_50" gives ID=AB123456_50 with an empty statusFlg, and "AB123456_1" gives
		// statusFlg=2&ID=AB123456.
		Book_Product = bid.substring(0,8);
		if (bid.indexOf("_50") != -1) {
			Book_Product += "_50";
		}
		String url = getResources().getString(R.string.cht_bookbuyexplain_pageviewurl);
		url += "?statusFlg=";
		url += statusFlg;
		url += "&ID=";
		url += Book_Product;
		wv.loadUrl(url);
	}

	private void _initListeners()
	{
	  button_back.setOnClickListener(OnClickListener_back);
	  button_buy.setOnClickListener(OnClickListener_buy);
	}

	/**
	 * Gives the buy button the purchased look; it is posted through mHandler by _UpdateView.
	 */
	final Runnable mUpdateResults = new Runnable()
	{
		public void run()
		{
			button_buy.setBackgroundResource(R.drawable.store_btn03c);
		}
	};

	private void _UpdateView(){
		mHandler.post(mUpdateResults);
	}

  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
      // A failed result shows the error toast and closes the page without writing any purchase
      // state.
      if (result.isFailure()) {
        Toast.makeText(ChtBookWebDetailActivity.this,
            getResources().getString(R.string.error_purchasing), Toast.LENGTH_LONG).show();
        ChtBookWebDetailActivity.this.finish();
        return;
      }
      Log.d(TAG, "Purchase successful.");
      // The SKU is uppercased, so the keys written below have the same uppercase form as those
      // written by the free path in _startPurchase.
      String sku = purchase.getSku().toUpperCase();
      if (-1 != sku.indexOf("SB")) {
        // Subscription: store the subscription period derived from the purchase time
        String subs = ChtBookCaseActivity.transSubsFromDate(ChtBookCaseActivity.epochConvertToDate(purchase.getPurchaseTime()));
        Log.d(TAG, "subs=" + subs);
        // The period goes into ChtBookCaseActivity's Google subscription list first, because
        // saveBookItems then writes that list to "csg.bin" as it stands.
        ChtBookCaseActivity.mSetSubcriptInfo_google(ChtBookWebDetailActivity.this, subs);
        ChtBookCaseActivity.saveBookItems("csg.bin", ChtBookCaseActivity.mBookList_case_subs_google);
        Toast.makeText(ChtBookWebDetailActivity.this,
            getResources().getString(R.string.cht_bookbuy_return), Toast.LENGTH_LONG).show();
      } else {
        // One-time items get '已購買' under two keys: sku + "_STATE", which is the key form
        // _initControls reads as state, and the bare sku.
        ChtBookCaseActivity.SpSetStirng(ChtBookWebDetailActivity.this, sku + "_STATE", "已購買");
        ChtBookCaseActivity.SpSetStirng(ChtBookWebDetailActivity.this, sku, "已購買");
        _UpdateView();
      }
      // Successful purchases close the page too, whichever branch ran.
      ChtBookWebDetailActivity.this.finish();
    }
  };

	private void _startPurchase() {
		// "_50" items are free. They are marked '已購買' under the uppercased bid with no billing
		// call, a toast confirms it, and the page closes.
		if (bid.contains("_50")) {
			String sku = bid.toUpperCase();
			ChtBookCaseActivity.SpSetStirng(this, sku + "_STATE", "已購買");
			ChtBookCaseActivity.SpSetStirng(this, sku, "已購買");

			Toast.makeText(ChtBookWebDetailActivity.this,
					getResources().getString(R.string.cht_bookbuy_return), Toast.LENGTH_LONG).show();

			this.finish();
		} else {
			// Billing runs only when the package name contains "google"; for any other package
			// this branch does nothing.
			if (getPackageName().contains("google")) {
        // The shared helper must exist and must have finished setup; otherwise a no-account toast
        // is shown and the page closes.
        if (null != ChtBookCaseActivity.mHelper && ChtBookCaseActivity.googleSetupfinished) {
          if (-1!=bid.indexOf("SB")) {
            String sku = bid.toLowerCase();
            try {
            // Subscriptions use the lowercased bid as SKU and characters 4–8 of the bid as the
            // request code; for example, "XXSB0012" gives 12. The bid also goes in as extra data.
            // A non-numeric slice, or a flow already in progress, is only logged and the page
            // stays open.
            ChtBookCaseActivity.mHelper.launchPurchaseFlow(this, sku, "subs", null, Integer.valueOf(bid.substring(4, 8)), mPurchaseFinishedListener, bid);
            } catch (NumberFormatException e) {
            e.printStackTrace();
            } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            }
          } else {
            String sku = bid.toLowerCase();
            try {
            // In-app items use characters 2–8 as the request code; for example, "AB123456" gives
            // 123456.
            ChtBookCaseActivity.mHelper.launchPurchaseFlow(this, sku, Integer.valueOf(bid.substring(2, 8)), mPurchaseFinishedListener, bid);
            } catch (NumberFormatException e) {
            e.printStackTrace();
            } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
            }
          }
				} else {
          Toast.makeText(this,
              getResources().getString(R.string.cht_network_nogoogleaccount),
              Toast.LENGTH_LONG).show();
					this.finish();
				}
			}
		}
	}

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Requests with code 10001 are dropped. Other results go to the helper first, which handles
      // the code of the flow it launched and then calls mPurchaseFinishedListener; results it
      // doesn't claim fall through to the default handling.
      if (requestCode == PURCHASE_REQUEST) {
          return;
      }
      Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

      if (!ChtBookCaseActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) {
          super.onActivityResult(requestCode, resultCode, data);
      }
      else {
          Log.d(TAG, "onActivityResult handled by IABUtil.");
      }
  }
}
