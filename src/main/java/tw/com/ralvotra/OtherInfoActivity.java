/*
 * Renders a text file, whose path arrives in the INFO_TEXT_FILE extra, as styled HTML in a
 * transparent WebView. formatContent reads the file as BIG5 and turns each line into HTML. It
 * replaces the "[GRM]" and "[REM]" marker lines with tag images. onCreate loads the result with
 * the asset folder as base URL so those relative image paths resolve, and the back button closes
 * the screen with RESULT_OK.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.com.ralvotra.utility.R;

public class OtherInfoActivity extends Activity {

	/**
	 * The value under this key is a file system path opened with FileInputStream, not an asset
	 * name.
	 */
	public static final String INFO_TEXT_FILE = "info_text_file";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_info);

		ImageButton ibtn = (ImageButton)findViewById(R.id.imageButton_back);
		ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exit();
			}
		});

		WebView webview = (WebView)findViewById(R.id.webview_content);
		webview.loadDataWithBaseURL("file:///android_asset/", formatContent(), "text/html", "utf-8", "");
		webview.setBackgroundColor(Color.TRANSPARENT);
	}

	private void exit() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	private String formatContent() {
		String content = "";

		StringBuilder sbuffer = new StringBuilder();
		String temp;

		Bundle b = getIntent().getExtras();
		// Without extras the page loads with empty content.
		if(b == null) return new String("");

		String fname = b.getString(INFO_TEXT_FILE);

	    // Every page gets the same inline style: 22px text, images scaled to full width, and the
	    // VOC colour for ordinary lines.
	    sbuffer.append(String.format("<html><head>%s</head><body>", "<style type='text/css'> body{ font:22px/150% Arial, sans-serif; color:423d27;}img{width:100%;}.VOC{color:#007579;}</style>"));
		try
		{
			// The file is decoded as BIG5, so text in any other encoding shows the wrong
			// characters.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fname), "BIG5"));

			// For example, the lines "[GRM]" and then "word" give the tag02 image and a break,
			// then a VOC span holding "word"; each line also gets a trailing break.
			while((temp = br.readLine()) != null)
			{
				if(temp.contentEquals("[GRM]")) {
					sbuffer.append("<img src='lt_others_tag02.png'/>");
					sbuffer.append("<br/>");
				}
				else if(temp.contentEquals("[REM]")) {
					sbuffer.append("<img src='lt_others_tag01.png'/>");
					sbuffer.append("<br/>");
				}
				else {
					String info = String.format("<span class='VOC'>%s</span>", temp);
					sbuffer.append(info);
				}
				sbuffer.append("<br \\>");
			}
		}
		catch (IOException e) {
			// If the file can't be opened or read, the lines added so far are still closed off and
			// shown.
			e.printStackTrace();
		}

	    sbuffer.append("</body></html>");
		content = sbuffer.toString();

		return content;
	}
}
