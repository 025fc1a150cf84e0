/*
 * Shows one web page, named in the launching intent along with a title, in a WebView with back,
 * forward, reload and close buttons. onCreate sets up an edge-to-edge layout padded for the system
 * bars, reads the extras and wires the buttons. It then shows a cancelable wait dialog before
 * loading the page. The WebViewClient loads followed links in the same view; when a page finishes,
 * it dismisses the dialog and calls refreshWebButtons, which enables back and forward from the
 * WebView's history. mWebViewContent stays null when the view or URL is missing, and the
 * navigation handlers check it before use.
 */
package tw.com.renberio.scmagazine;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class GenericWebActivity extends AppCompatActivity {

    /**
     * These are the intent extra keys for the page URL and the header text. Both extras are
     * optional and are read with a null default.
     */
    public static final String WEB_URL_KEY = "UrlAddress";
	public static final String TITLE_KEY = "Title";
	
	private String mWebUrl = null;

	private ProgressDialog mProgressDialog = null;
	private ImageButton mBtnWebPrev = null;
    private ImageButton mBtnWebNext = null;
    private WebView mWebViewContent = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * apply edge-to-edge
		 */
		Window window = getWindow();
		// Lets content draw behind the system bars. The insets listener below adds padding back so
		// the layout is not covered.
		WindowCompat.setDecorFitsSystemWindows(window, false);

		/*
		 * black status bar
		 */
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// The black color is set only up to API 34 (UPSIDE_DOWN_CAKE); on later versions this
			// call is skipped.
			window.setStatusBarColor(Color.BLACK);
		}

		setContentView(R.layout.activity_generic_web);

		RelativeLayout relativeLayout = findViewById(R.id.root_layout);
		if(relativeLayout != null) {
			ViewCompat.setOnApplyWindowInsetsListener(relativeLayout, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
					Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
					// Top padding equals the status-bar height and bottom padding the
					// navigation-bar height. The insets are returned unconsumed, so child views
					// still receive them.
					view.setPadding(0, systemBars.top, 0, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
					return windowInsets;
				}
			});
		}

		/*
		 * get url and title
		 */
		String strMsg = null;
		Bundle b = getIntent().getExtras();
		if(b != null){
			// Missing extras leave mWebUrl null, and in that case no page is loaded below.
			mWebUrl = b.getString(WEB_URL_KEY, null);
			strMsg = b.getString(TITLE_KEY, null);
		}

		/*
		 * title
		 */
		TextView textViewTitle = findViewById(R.id.textview_title);
		if(textViewTitle != null && strMsg != null) {
			textViewTitle.setText(strMsg);
		}

		/*
		 * Web buttons
		 */
		mBtnWebPrev = findViewById(R.id.bt_web_prev);
		if(mBtnWebPrev != null) {
			// Both arrows start disabled because there is no history yet. onPageFinished enables
			// them as history builds up.
			mBtnWebPrev.setEnabled(false);
			mBtnWebPrev.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// refreshWebButtons runs before goBack, so it reflects the old history.
					// onPageFinished refreshes the buttons again once the new page loads.
					refreshWebButtons();
					
					if(mWebViewContent != null)
						mWebViewContent.goBack();
				}				
			});
		}
		
		mBtnWebNext = findViewById(R.id.bt_web_next);
		if(mBtnWebNext != null) {
			mBtnWebNext.setEnabled(false);
			mBtnWebNext.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					refreshWebButtons();
					
					if(mWebViewContent != null)
						mWebViewContent.goForward();
				}				
			});
		}
		
		ImageButton btnWebRefresh = findViewById(R.id.bt_web_refresh);
		if(btnWebRefresh != null) {
			btnWebRefresh.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mWebViewContent != null)
						mWebViewContent.reload();
				}				
			});
		}
		
		/*
		 * Progress Dialog
		 */
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.msg_please_wait));
        // The dialog is cancelable, so a back press can close it. Otherwise it stays up until the
        // first onPageFinished, which does not come when no URL was given.
        mProgressDialog.setCancelable(true); 
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show(); 
                        
		/*
		 * WebView
		 */
	    WebView webView = findViewById(R.id.webview_content);
	    if(webView != null && mWebUrl != null) {
	    	mWebViewContent = webView;
	    	
	    	webView.loadUrl(mWebUrl);
	    	// A zero color value makes the WebView background transparent, so the layout behind it
	    	// shows through.
	    	webView.setBackgroundColor(0x00000000); 
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					// Loading the URL in this view and returning false keeps link navigation
					// inside the WebView rather than passing it to another app.
					view.loadUrl(url);
					
					return false;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					// This runs after each page load, including back, forward and reload, so the
					// arrows are re-enabled or disabled from canGoBack and canGoForward each time.
					mProgressDialog.dismiss();
					refreshWebButtons();
				}
			});
	    }

		/*
		 * back
		 */
        ImageButton backBtn = findViewById(R.id.bt_back);
        if(backBtn != null) {
        	backBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}        		
        	});
        }
        
	}
	
	private void refreshWebButtons()
	{
		// Does nothing until a page has been assigned to mWebViewContent, and skips any button
		// missing from the layout.
		if(mWebViewContent != null){
			if(mBtnWebPrev != null)
				mBtnWebPrev.setEnabled(mWebViewContent.canGoBack());
			
			if(mBtnWebNext != null)
				mBtnWebNext.setEnabled(mWebViewContent.canGoForward());
		}
	}
}
