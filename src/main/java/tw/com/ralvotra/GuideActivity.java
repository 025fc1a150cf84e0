/*
 * Shows the bundled manual.html asset in a WebView created in code and used as the whole screen,
 * with no layout file.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class GuideActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     		WebView wv = new WebView(this);

		wv.loadUrl("file:///android_asset/manual.html");
		setContentView(wv);
    }

}
