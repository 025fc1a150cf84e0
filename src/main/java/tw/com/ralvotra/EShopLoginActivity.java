/*
 * Shows the member's nickname and loads a device-check page in a WebView, using the oauth_token,
 * nickname and username extras. onCreate must find the views in initControl before initData fills
 * them and initListener wires the back button, which returns RESULT_OK to the caller. The class
 * also holds helpers for a form-post login, serial-number registration, MD5 hashing and fetching
 * an address text. The login and registration work runs on new threads, which report to mHandler
 * with the codes WM_REQUEST_OK and WM_REGSN_OK.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvotra.utility.AndroidLibrary;
import tw.com.ralvotra.utility.R;

public class EShopLoginActivity extends Activity {
	WebView mWebView;
	private static final String TAG = "tw.com.ralvotra.EShopLoginActivity";
	private static final boolean D = false;
	private String oauth_token;
	private String nickname;
	private String username;
	private ImageButton btn_back;

	private TextView tv_nickname;

	private WebView wv;


	/**
	 * WM_REQUEST_OK carries the login outcome string, and WM_REGSN_OK carries the registration
	 * result from mSetSNInfo.
	 */
	private static final int WM_REQUEST_OK = 100;
	private static final int WM_REGSN_OK = 101;

	private View.OnClickListener _OnBtnBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			// An empty Intent with RESULT_OK is returned, so the caller sees a normal close that
			// carries no data.
			EShopLoginActivity.this.setResult(Activity.RESULT_OK, intent);
			EShopLoginActivity.this.finish();
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eshop_login);

		Bundle bundle = getIntent().getExtras();
		oauth_token = bundle.getString("oauth_token");
		nickname = bundle.getString("nickname");
		username = bundle.getString("username");
		initControl();
		initData();
		initListener();
	}
	private void initData() {

		tv_nickname.setText(nickname);
		// The cht_booktype resource is mapped to a numeric bookid_type (LT→1, SC→2, AD→3); any
		// other value is sent as it is.
		String booktype = getResources().getString(R.string.cht_booktype);
		if (booktype.equals("LT"))
			booktype = "1";
		if (booktype.equals("SC"))
			booktype = "2";
		if (booktype.equals("AD"))
			booktype = "3";
		// The token is appended straight after the eshop_checkdevice text, then username and type
		// follow as query pairs. For example, token abc, user u1 and type LT end the URL with
		// abc&username=u1&bookid_type=1.
		String url = getResources().getString(R.string.eshop_checkdevice)
				+ oauth_token + "&username=" + username + "&bookid_type=" + booktype;

		// The client is set before loadUrl, so even the first page's redirects stay inside this
		// WebView.
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(url);
	}

	private void initListener() {
		btn_back.setOnClickListener(_OnBtnBackClick);

	}

	private void initControl() {
		btn_back = (ImageButton) findViewById(R.id.eshop_login_quit);
		tv_nickname = (TextView) findViewById(R.id.eshop_login_name);
		mWebView = (WebView) findViewById(R.id.webview);


	}


	private String mRegSNResult(String strCmdToken) {
		String strResult = "";
		// Tokens of 2 characters or fewer are rejected. Longer tokens must start with
		// ChtBookCaseActivity.bookType; for example, a token starting "LT" passes only when
		// bookType is "LT".
		if (strCmdToken.length() <= 2)
			strResult = getString(R.string.input_reg_err_text);
		else {
			String sBookType = strCmdToken.substring(0, 2);
			if (sBookType.equals(ChtBookCaseActivity.bookType)) {
	
				// Registration runs off the UI thread. The please-wait text returned here is only
				// an interim message, and the real result arrives later as a WM_REGSN_OK message.
				Thread T = new Thread(new regSNRunnable(strCmdToken));
				T.start();
				strResult = getString(R.string.cht_pleasewait);
	
			}else
				strResult = getString(R.string.input_reg_err_text);
		}

		return strResult;
	}

	private String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		// Each byte becomes two lowercase hex digits, with a leading 0 for values below 0x10 (0x0a
		// gives "0a"), so the 16-byte digest gives 32 digits.
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		// Only the middle 16 digits, indexes 8 to 23, are kept, and they are uppercased.
		return md5StrBuff.substring(8, 8 + 16).toString().toUpperCase();
	}

	private String mLoginResult(String ID, String PW) {
		String strResult = "";
		// An empty ID or password returns the login-result prompt without starting any request.
		if (ID.length() == 0 || PW.length() == 0)
			strResult = getString(R.string.survey_login_result);
		else {

			Thread T = new Thread(new sendPostLoginRunnable(ID, PW));
			T.start();
			strResult = getString(R.string.cht_pleasewait);

		}
		return strResult;
	}

	class sendPostLoginRunnable implements Runnable {
		String ID = null;
		String PW = null;

		public sendPostLoginRunnable(String id, String pw) {
			this.ID = id;
			this.PW = pw;
		}

		@Override
		public void run() {
			String strResult = null;

			// mHttpRequestLogin returns the literal "ERROR" on any failure. That text isn't JSON,
			// so it lands in the catch below and yields "ERROR" here too.
			String jsonStr = mHttpRequestLogin(EShopLoginActivity.this, ID, PW);


			String error="";
			String member="";
			String auth="";
			
			try {
				JSONObject mObject = new JSONObject(jsonStr);
				String status = mObject.getString("status");
				// data holds a second JSON document as a string, so it is parsed again, and only
				// when status is "200".
				String data = mObject.getString("data");

				
				if (status.equals("200")) {

					mObject = new JSONObject(data);

					error = mObject.getString("error");
					member = mObject.getString("member");
					auth = mObject.getString("auth");
					
					// Only an error value of "1" fails the login; any other value counts as OK and
					// goes on to the member check.
					if(error.equals("1"))
						strResult = "ERROR";
					else
						strResult = "OK";
				} else {

					strResult = "ERROR";
				}

			} catch (JSONException e) {
				e.printStackTrace();
				strResult = "ERROR";
			}
			
			// member "1" gives "OK=<ID>,<auth>", for example "OK=u1,xyz"; member "2" gives
			// "GotoRegSN"; any other member value gives "LOGINERROR".
			if(strResult.equals("OK"))
			{
				if(member.equals("1"))
				{
					strResult = "OK=" + ID + "," + auth;
					
				}else if(member.equals("2")){
					strResult = "GotoRegSN";
					
				}else
				strResult = "LOGINERROR";

				
				
			}

			// The final string goes to mHandler as a WM_REQUEST_OK message, whichever path
			// produced it.
			Message msg = new Message();
			msg.what = WM_REQUEST_OK;
			msg.obj = String.valueOf(strResult);
			mHandler.sendMessage(msg);
				
		}

	}

	class regSNRunnable implements Runnable {
		String SN = null;

		public regSNRunnable(String sn) {
			this.SN = sn;
		}

		@Override
		public void run() {

			String strResult = "";
			// The result from mSetSNInfo is taken before csn.bin is written from
			// mBookList_case_sn, and both happen before the WM_REGSN_OK message is sent.
			strResult = ChtBookCaseActivity.mSetSNInfo(EShopLoginActivity.this, SN);
			ChtBookCaseActivity.saveBookItems("csn.bin", ChtBookCaseActivity.mBookList_case_sn);
			Message msg = new Message();
			msg.what = WM_REGSN_OK;
			msg.obj = String.valueOf(strResult);
			mHandler.sendMessage(msg);
		}

	}

	private String mHttpRequestLogin(Context mContext, String ID, String PW) {
		String strResult = "ERROR";
		String submitUrl = mContext.getResources().getString(
				R.string.survey_link_login);

		HttpPost post = new HttpPost(submitUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", ID));
		params.add(new BasicNameValuePair("pw", PW));
		
		
		try {
			// Credentials are sent as a UTF-8 form body with the fields id and pw.
			HttpEntity postbody = new UrlEncodedFormEntity(params,"UTF-8");
			post.setEntity(postbody);
			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);

			// Only HTTP 200 replaces the default "ERROR"; other statuses and all exceptions leave
			// it in place.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity resEntity = response.getEntity();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(resEntity.getContent()));
				
				String line;
				String result = "";
				// Lines are joined with no separator, so the reply's newlines are dropped; JSON
				// parsing does not depend on them.
				while ((line = reader.readLine()) != null) {
					result += line;
				}
				strResult = result;

			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strResult;
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	WebViewClient mWebViewClient = new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning false makes the WebView load every link itself instead of handing it to
			// another app.
			return false;
		}

	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Results posted by the login and serial-registration threads are not acted on here.
		}
	};
	private String getStroeAddress(int strResourceId) {
		String strAddress = null;

		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 15 seconds.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient mClient = new DefaultHttpClient(httpParameters);

		HttpEntity resEntity = null;
		InputStream ins = null;

		String strUrl = getResources().getString(strResourceId);

		HttpGet httpRequest = new HttpGet(strUrl);
		boolean bLoadOK = true;

		try {
			resEntity = mClient.execute(httpRequest).getEntity();
			ins = resEntity.getContent();

		} catch (ClientProtocolException e) {
			bLoadOK = false;
			e.printStackTrace();
		} catch (IllegalStateException e) {
			bLoadOK = false;
			e.printStackTrace();
		} catch (IOException e) {
			bLoadOK = false;
			e.printStackTrace();
		}

		// A null stream without an exception shows the address-error dialog, and a caught
		// exception shows the connection dialog. Either dialog closes the activity on OK, and in
		// both cases the method returns null.
		if (ins == null) {
			if (bLoadOK) {

				new AlertDialog.Builder(EShopLoginActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(
								R.string.cht_network_download_address_error)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										EShopLoginActivity.this.finish();
									}
								}).show();

			} else {
				new AlertDialog.Builder(EShopLoginActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.cht_network_connect)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										EShopLoginActivity.this.finish();
									}
								}).show();
			}
		} else {

			strAddress = AndroidLibrary.convertStreamToString(ins);
		}

		return strAddress;
	}
}
