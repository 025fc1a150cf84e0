/*
 * Screen that shows a web page for managing the member's devices. It fills a URL template from
 * resources with the member account, a store code and an access token taken from the launching
 * intent. The activity draws behind the system bars and pads the root layout by the bar insets, so
 * content stays clear of them. The page loads only when a token was passed, and the close button
 * finishes the activity.
 */
package tw.com.renberio.scmagazine;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

public class ManageDevicesActivity extends AppCompatActivity {
    public static final String MEMBER_ACCOUNT_KEY = "MemberAccount";
    public static final String ACCESS_TOKEN_KEY = "AccessToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // On API 34 and lower the status bar is colored black; newer versions skip this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.activity_manage_devices);

        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    // 設置上內距為狀態列高度，下內距為導覽列高度
                    view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                            0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    return insets;
                }
            });
        }
        // The account defaults to empty so the URL can still be formatted, while a missing token
        // leaves accessToken null and skips loading the page.
        String account = "";
        String accessToken = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            accessToken = bundle.getString(ACCESS_TOKEN_KEY, null);
            account = bundle.getString(MEMBER_ACCOUNT_KEY, "");
        }
        if (accessToken != null) {
            WebView webView = (WebView) findViewById(R.id.webview_content);
            if (webView != null) {
                // The account is URI-encoded with @ left as it is; the template takes, in order,
                // the account, the number from getAppBookType and the token.
                String urlString = String.format(Locale.getDefault(), getString(R.string.url_sc_manage_devices), Uri.encode(account, "@"), getAppBookType(), accessToken);
                WebSettings settings = webView.getSettings();
                settings.setAllowFileAccess(false);
                settings.setJavaScriptEnabled(true);
                webView.loadUrl(urlString);
            }
        }
        ImageButton closeButton = (ImageButton)findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    /**
     * Maps the store_id resource to the number sent in the URL: LT gives 1, SC gives 2, AD gives
     * 3, and any other value gives 0.
     */
    private int getAppBookType() {
        String theStoreID = getString(R.string.store_id);
        if (theStoreID.compareTo("LT") == 0) {
            return 1;
        } else if (theStoreID.compareTo("SC") == 0) {
            return 2;
        } else if (theStoreID.compareTo("AD") == 0) {
            return 3;
        }
        return 0;
    }
}
