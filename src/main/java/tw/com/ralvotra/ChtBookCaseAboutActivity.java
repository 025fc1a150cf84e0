/*
 * Runs an about screen that shows the app's version line and a bundled HTML page, and starts a
 * survey flow of three dialogs: an intro page, a login form and a serial-number form. Login and
 * serial registration run on worker threads, and each posts its outcome as a Message to mHandler,
 * which on the main thread rewrites dialog text, swaps dialogs, opens the questionnaire page in a
 * browser or finishes with RESULT_OK. The survey click handler must run first, because it creates
 * the dialogs and message views the handler later uses. The network flag, book-type prefix, serial
 * lookup and list saving come from static members of ChtBookCaseActivity.
 */
package tw.com.ralvotra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ralvotra.utility.R;

public class ChtBookCaseAboutActivity extends Activity {
    private static final String TAG = ChtBookCaseAboutActivity.class.getName();
    private final static boolean D = false;
    
    private ImageButton btn_sc;
    private ImageButton btn_lt;
    private ImageButton btn_ad;
    private ImageButton btn_survey;
    private TextView tv_aboutversion;

    private WebView wv;
    
    /**
     * Intro dialog of the survey flow; it is replaced by a fresh one on every survey click.
     */
    protected AlertDialog dialog;
    /**
     * Login dialog and serial-number dialog, built in the same survey click as the intro dialog
     * and later shown or dismissed by mHandler.
     */
    protected Dialog dialog_confirm, dialog_sn;
    
    private TextView tv_sn_msg;
    private TextView tv_survey_msg;
   
    /**
     * Message codes for mHandler: login finished, and serial registration finished.
     */
    private static final int WM_REQUEST_OK = 100;
    private static final int WM_REGSN_OK = 101;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.chtbookcaseabout);
        initControl();
        initData();
        initListener();
    }
    
    private void initData()	{
    	try {
			String m_strPkgName = this.getPackageName();
			// Builds for example "Version 1.2 Google Play" when versionName is "1.2" and the
			// package name contains "google"; any other package name gets the other suffix.
			String aboutver = "Version " + 
		 		              getPackageManager().getPackageInfo(m_strPkgName, 0).versionName +
		 		              (m_strPkgName.contains("google")?" Google Play":" Hami"); 
			tv_aboutversion.setText(aboutver);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String bookType = this.getResources().getString(R.string.cht_booktype).toLowerCase();
		wv.loadUrl("file:///android_asset/" + bookType + "_about.html");
		// Colour 0 is fully transparent ARGB, so the page draws over the layout's own background.
		wv.setBackgroundColor(0);
		// setLayerType exists only from API 11, so the call sits behind this check and in a method
		// marked with @TargetApi.
		if(Build.VERSION.SDK_INT >= 11){
    		webViewBgTransFix(wv);
    	}
	}
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void webViewBgTransFix(WebView wv){
    	wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }
    
    private void initListener() {
        if(btn_sc != null) btn_sc.setOnClickListener(_OnBtnSCClick);
        if(btn_lt != null) btn_lt.setOnClickListener(_OnBtnLTClick);
        if(btn_ad != null) btn_ad.setOnClickListener(_OnBtnADClick);
        // The other buttons are null-checked, but this one is not, so the layout must contain
        // R.id.survey.
        btn_survey.setOnClickListener(_OnBtnSurveyClick);
    }

    private void initControl() {
        btn_sc = (ImageButton) findViewById(R.id.btn_sc);
        btn_lt = (ImageButton) findViewById(R.id.btn_lt);
        btn_ad = (ImageButton) findViewById(R.id.btn_ad);
        btn_survey = (ImageButton)findViewById(R.id.survey);
        // The three store buttons are hidden at start. Their listeners are still attached, but
        // invisible views receive no clicks.
        if(btn_sc != null) btn_sc.setVisibility(View.INVISIBLE);
        if(btn_lt != null) btn_lt.setVisibility(View.INVISIBLE);
        if(btn_ad != null) btn_ad.setVisibility(View.INVISIBLE);
        tv_aboutversion = (TextView)findViewById(R.id.tv_aboutversion);	

        wv = (WebView)findViewById(R.id.webView_about);
    }
    
    private View.OnClickListener _OnBtnSCClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A market: URI goes to an installed store app. If no activity handles it, the catch
            // opens the same details page over HTTP instead.
            Uri uri = Uri.parse("market://details?id=" + "tw.com.renberio.googlesc_retail");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + "tw.com.renberio.googlesc_retail")));
            }
        }
    };
    
    private View.OnClickListener _OnBtnLTClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("market://details?id=" + "tw.com.renberio.googlelt_retail");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + "tw.com.renberio.googlelt_retail")));
            }
        }
    };
    
    private View.OnClickListener _OnBtnADClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("market://details?id=" + "tw.com.renberio.googlead_retail");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + "tw.com.renberio.googlead_retail")));
            }
        }
    };
    
    private View.OnClickListener _OnBtnSurveyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Without a network only a toast is shown, and no dialogs are built or requests sent.
        	if(!ChtBookCaseActivity.bNetwork)	{
				Toast.makeText(ChtBookCaseAboutActivity.this, ChtBookCaseAboutActivity.this.getResources().getString(R.string.cht_network_connect), Toast.LENGTH_LONG).show();
				return;
			}        	
        	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout_readme = layoutInflater.inflate(R.layout.survey_readme, null);
			final View layout_confirm = layoutInflater.inflate(R.layout.survey_login, null);
			final View layout_sn = layoutInflater.inflate(R.layout.order, null);
			
			final WebView wv_intro = (WebView)layout_readme.findViewById(R.id.webview);
			
			Button btnDJoin = (Button)layout_readme.findViewById(R.id.btn_survey_join);
			Button btnDCancel = (Button)layout_readme.findViewById(R.id.btn_check_cancel);
			
			Button btnDLogin = (Button)layout_confirm.findViewById(R.id.btn_survey_login);
			Button btnDForget = (Button)layout_confirm.findViewById(R.id.btn_survey_forget);
			Button btnDJoinMem = (Button)layout_confirm.findViewById(R.id.btn_survey_joinmember);
			
			Button btnDRegSN = (Button)layout_sn.findViewById(R.id.btn_regbook);
			
			// One builder makes all three dialogs. Each create() uses the view set just before it,
			// so setView must come before each create().
			AlertDialog.Builder builder = new AlertDialog.Builder(ChtBookCaseAboutActivity.this);
			builder.setView(layout_readme);
			dialog = builder.create();
			Window dialogWindow = dialog.getWindow();
			// Clearing FLAG_DIM_BEHIND leaves the screen behind each dialog undimmed.
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.show();	        		        			
			
			builder.setView(layout_confirm);
			dialog_confirm = new Dialog(ChtBookCaseAboutActivity.this);
			dialog_confirm = builder.create();
			dialogWindow = dialog_confirm.getWindow();
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			builder.setView(layout_sn);
			dialog_sn = new Dialog(ChtBookCaseAboutActivity.this);
			dialog_sn = builder.create();
			dialogWindow = dialog_sn.getWindow();
			dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			// The intro URL comes from resources and loads inside the intro dialog's WebView.
			String intro = getResources().getString(R.string.survey_link_intro);
			wv_intro.setWebViewClient(mWebViewClient);
			wv_intro.loadUrl(intro);
			
			// Join moves from the intro dialog to the login dialog.
			btnDJoin.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					dialog_confirm.show();
				}
			});
			
			btnDCancel.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					dialog.dismiss();					
				}
			});
			
			btnDLogin.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					EditText et_id = (EditText)layout_confirm.findViewById(R.id.editText_survey_id);
					EditText et_pw = (EditText)layout_confirm.findViewById(R.id.editText_survey_pw);
					tv_survey_msg = (TextView)layout_confirm.findViewById(R.id.textView_survey_msg); 
					// mLoginResult returns at once with either a validation message or a
					// please-wait text. The real login result later replaces it through mHandler.
					tv_survey_msg.setText(mLoginResult(et_id.getText().toString(), et_pw.getText().toString()));
				}
			});
			
			btnDForget.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(getResources().getString(R.string.survey_link_forget)));
					startActivity(it);
					dialog_confirm.dismiss();
				}
			});
			
			btnDJoinMem.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(getResources().getString(R.string.survey_link_regist)));
					startActivity(it);
					dialog_confirm.dismiss();
				}
			});
			
			btnDRegSN.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					EditText et_sn = (EditText)layout_sn.findViewById(R.id.edt_id);
					tv_sn_msg = (TextView)layout_sn.findViewById(R.id.tv_id); 
                    String strSN = et_sn.getText().toString();
                    // An empty serial does nothing. Too-short or wrong-prefix input gets an error
                    // message from mRegSNResult.
                    if (strSN.equals(""))                    	
                    	return;                                
                    String ret = mRegSNResult(strSN);
                    tv_sn_msg.setText(ret);
				}
			});
        }
    };
    
    WebViewClient mWebViewClient = new WebViewClient() {  
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            // Returning false lets the WebView follow links itself, so pages opened from the intro
            // stay inside the dialog.
            return false; 
        }  
    };
    
    /**
     * Runs the login request off the main thread and turns the JSON reply into one of
     * "OK=id,auth", "GotoRegSN", "LOGINERROR" or "ERROR" for mHandler.
     */
    class sendPostLoginRunnable implements Runnable{       
		String ID = null;
		String PW = null;
		
		public sendPostLoginRunnable(String id, String pw) {
	    	ID = id;
	    	PW = pw;
	    }
	    
	    @Override
	    public void run(){
	    	// On HTTP failure this returns the plain text "ERROR". That text is not JSON, so
	    	// parsing throws and status becomes "ERROR".
	    	String re = mHttpRequestLogin(ChtBookCaseAboutActivity.this, ID, PW);
	    	String status = "";
	    	String member = "";
	    	String auth = "";
	    	try {
	    		// Expects a reply like {"status":"200","data":...}. The data field is read as a
	    		// string and parsed again, so it may come as a nested object or as JSON text.
	    		JSONObject resultObj = new JSONObject(re);	    		
	    		String strStatus = resultObj.getString("status");
	    		String dataObj = resultObj.getString("data");
	    		if(strStatus.equals("200"))	{
	    			JSONObject retObj = new JSONObject(dataObj);
	    			String error = retObj.getString("error");
	    			member = retObj.getString("member");
	    			auth = retObj.getString("auth");
	    			// An error flag of "1" marks the login as failed even with status 200. Member
	    			// and auth are still read, but only the "OK" path uses them.
	    			if(error.equals("1"))
	    				status = "ERROR";
	    			else
	    				status = "OK";
	    		} else
	    			status = "ERROR";
	        } catch (JSONException e) {
	            status = "ERROR";
	            e.printStackTrace();
	        }
	    	
	    	// Example: id "amy" with auth "x9" and member "1" gives "OK=amy,x9". Any member value
	    	// other than "1" or "2" becomes "LOGINERROR".
	    	if(status.equals("OK"))	{
	    		if(member.equals("1"))	//已是會員
	    			status = "OK="+ID+","+auth;
	    		else if(member.equals("2")) //未填SN，流程先填SN再問卷
	    			status = "GotoRegSN";
	    		else 
	    			status = "LOGINERROR";
	    	}
	    		
	    	// The result goes through mHandler, so dialog and text changes happen on the main
	    	// thread, not on this worker.
	    	Message msg = new Message();
	        msg.what = WM_REQUEST_OK;
	        msg.obj = String.valueOf(status);
        	mHandler.sendMessage(msg);
	    }
	}

    /**
     * Registers a serial on a worker thread and reports the lookup's text to mHandler.
     */
    class regSNRunnable implements Runnable{       
		String SN = null;
		
		public regSNRunnable(String sn) {
	    	SN = sn;
	    }
	    
	    @Override
	    public void run(){
	    	// The returned text decides the outcome in mHandler: success when it contains the
	    	// book-type prefix, otherwise it is shown as the message.
	    	String ret = ChtBookCaseActivity.mSetSNInfo(ChtBookCaseAboutActivity.this, SN);
	        // The serial list is saved to csn.bin after every lookup, whatever its result.
	        ChtBookCaseActivity.saveBookItems("csn.bin", ChtBookCaseActivity.mBookList_case_sn);
	    			
	    	Message msg = new Message();
	        msg.what = WM_REGSN_OK;
	        msg.obj = String.valueOf(ret);
        	mHandler.sendMessage(msg);
	    }
	}
    
    /**
     * Made with the no-argument constructor during the activity's construction, so it is bound to
     * the main thread's looper and its messages run there.
     */
    private Handler mHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
		      switch (msg.what){
		      case WM_REGSN_OK:
		    	  String value_sn = (String)msg.obj;		    	 
		    	  // On success the serial dialog closes, a toast confirms, and the activity ends
		    	  // with RESULT_OK so the caller can react.
		    	  if(value_sn.contains(ChtBookCaseActivity.bookType))	{
		    		  dialog_sn.dismiss();
		    		  Toast.makeText(ChtBookCaseAboutActivity.this, getResources().getString(R.string.input_reg_ok_text), Toast.LENGTH_LONG).show();
		    		  Intent intent = new Intent();
		    		  setResult(Activity.RESULT_OK, intent);
		    		  ChtBookCaseAboutActivity.this.finish();
		    	  }
		    	  else
		    		  tv_sn_msg.setText(value_sn);
			      break;
		      case WM_REQUEST_OK:
			       String value = (String)msg.obj;
			      // Every login outcome is a fixed string matched here; "ERROR", and anything
			      // unmatched, shows the network-connection message.
			      if(value.equals("neither"))	{
			    	  tv_survey_msg.setText(ChtBookCaseAboutActivity.this.getString(R.string.survey_login_result));
			      } else {
		    		  if(value.contains("OK"))	{
		    			  value = value.replace("OK=", "");
		    			  // Example: "OK=amy,x9" loses the prefix to give "amy,x9", splits into
		    			  // ["amy","x9"], and opens the questionnaire link with
		    			  // "?rid=1&id=amy&auth=x9".
		    			  String[] ret_val = value.split("\\,");
		    			  Intent it = new Intent(Intent.ACTION_VIEW);
		    			  it.setData(Uri.parse(getResources().getString(R.string.survey_link_questionnaire) + "?rid=1&id="+ ret_val[0] + "&auth=" + ret_val[1]));
		    			  startActivity(it);
		    			  dialog_confirm.dismiss();
		    		  } else if(value.equals("GotoRegSN"))	{
		    			  // A member without a serial first registers one: the login dialog closes
		    			  // and the serial dialog opens.
		    			  dialog_confirm.dismiss();
		    			  dialog_sn.show();
		    		  } else if(value.equals("LOGINERROR"))
		    			  tv_survey_msg.setText(ChtBookCaseAboutActivity.this.getString(R.string.survey_login_result));
		    		  else
		    			  tv_survey_msg.setText(ChtBookCaseAboutActivity.this.getString(R.string.cht_network_connect));
		    	  }
			      break;
		      default:
			      break;
		      }
		 }
	};
    
    /**
     * Returns the text to show right away. A real lookup starts only when the input passes the
     * local prefix check.
     */
    private String mRegSNResult(String ID)	{
        String ret = "";
        // The first two characters must match the book type, so at least one more character is
        // needed. Two characters or fewer are rejected without a request.
        if (ID.length() <= 2) {
            ret = getString(R.string.input_reg_err_text);
        }
        else	{
        	// Example with bookType "AB": "AB123" starts the lookup and shows please-wait, while
        	// "XY123" shows the input error at once.
        	if (ID.substring(0, 2).equals(ChtBookCaseActivity.bookType) ) {
        		//Check sn from Server
				new Thread(new regSNRunnable(ID)).start();
	        	ret = getString(R.string.cht_pleasewait);
        	}
            else
                ret = getString(R.string.input_reg_err_text);
        }
        return ret;
    }
    
    /**
     * Hashes the UTF-8 bytes with MD5, writes each byte as two lowercase hex digits, then keeps
     * the middle 16 of the 32 characters in upper case.
     */
    private String getMD5Str(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset(); messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {            
            // toHexString drops leading zeros, so a byte such as 0x0a prints as "a" and gets a "0"
            // prefix to make "0a".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        // Characters 8 to 23 of the 32-character hex string cover digest bytes 4 through 11.
        return md5StrBuff.substring(8,24).toString().toUpperCase();
    }
    
    private String mLoginResult(String ID, String PW)	{
        String ret = "";
        // An empty id or password shows the login-result message, and no request is sent.
        if(ID.length() == 0 || PW.length() == 0)	{
        	ret = getResources().getString(R.string.survey_login_result);
        } else {
        	// Log in on a background thread; the result arrives through mHandler
			new Thread(new sendPostLoginRunnable(ID, PW)).start();
        	ret = getString(R.string.cht_pleasewait);
        }
        return ret;
    }
    
    /**
     * POSTs id and pw as a UTF-8 form to the login URL from resources. It returns the body only on
     * HTTP 200; other status codes and all exceptions return "ERROR".
     */
    private String mHttpRequestLogin(Context ctx, String id, String pw)	{
        String get_url = ctx.getResources().getString(R.string.survey_link_login);
        HttpPost httpRequest = new HttpPost(get_url);
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("id", id));
        postParameters.add(new BasicNameValuePair("pw", pw));
        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                String line;
                String resultStr = "";
                // readLine strips line endings, so the lines are joined with nothing between them
                // before JSON parsing.
                while ((line = reader.readLine()) != null) {
                	resultStr = resultStr + line;
                }
                return resultStr;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "ERROR";
    }
    
    /**
     * These lifecycle overrides only call the superclass and hold no state of their own.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
}
