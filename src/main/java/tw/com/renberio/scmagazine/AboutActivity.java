/*
 * Shows the app's About screen: an edge-to-edge layout padded by the system-bar insets, a bundled
 * HTML page, the installer, version and device ID, and buttons for feedback email, going back and
 * restoring purchase codes. The device ID arrives as an intent extra under DEVICE_ID_KEY. It is
 * both displayed and passed to RestorePCodeDialog, which reports back through the
 * RestorePCodeListener callbacks. A successful restore ends the activity with RESULT_OK and the
 * book list under PCODE_BOOK_LIST, so a caller must start this activity for a result to receive
 * it.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity
		implements RestorePCodeDialog.RestorePCodeListener {
	/**
	 * Result-intent extra key under which a restored book list is handed back to the caller.
	 */
	public static final String PCODE_BOOK_LIST = "PCodeBookList";
	public static final String DEVICE_ID_KEY = "DeviceID";
	/**
	 * Stays null when no extra is supplied; the device ID label is then left as laid out, and null
	 * is still passed to the restore dialog.
	 */
	private String mDeviceID = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();

		// Lets content draw behind the status and navigation bars; the insets listener below adds
		// padding back so content is not hidden under them.
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Only API 34 and lower set the status bar color here; from API 35 edge-to-edge is
		// enforced and this color call no longer has an effect.
		if (Build.VERSION.SDK_INT <= 34) {
			window.setStatusBarColor(Color.BLACK);
		}

		setContentView(R.layout.activity_about);
		final RelativeLayout root = (RelativeLayout)findViewById(R.id.root_layout);

		if (root != null) {
			ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
				@NonNull
				@Override
				public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsets) {
					Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
					Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

					int padding_top = statusBarInsets.top;
					int padding_bottom = navigationBarInsets.bottom;

					// Horizontal padding is zeroed, and top and bottom follow the bars, e.g. a
					// 24px status bar and a 48px navigation bar give padding (0, 24, 0, 48).
					v.setPadding(0, padding_top, 0, padding_bottom);

					// Returning the insets unconsumed lets child views still receive them.
					return windowInsets;
				}
			});
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mDeviceID = bundle.getString(DEVICE_ID_KEY, null);
		}

		WebView webView = (WebView)findViewById(R.id.webview_about_app);
		if (webView != null) {
			// The page is read from the app's assets folder, not from the network.
			webView.loadUrl("file:///android_asset/n_about.html");
			// transparent background
			webView.setBackgroundColor(0x00000000);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
 				// Software rendering goes with the transparent background set above; the version
 				// check keeps setLayerType off platforms before API 11, where it does not exist.
 				webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
		}

		TextView textview = (TextView)findViewById(R.id.text_installer);
		if (textview != null) {
			String installerPkgName = getAppInstaller(AboutActivity.this);
			// Case-insensitive match against the package name held in a string resource; a null
			// installer, or any other installer, shows "Unknown".
			if (installerPkgName != null && installerPkgName.compareToIgnoreCase(getString(R.string.google_play_package_name)) == 0) {
				textview.setText("Installer: Google Play");
			} else {
				textview.setText("Installer: Unknown");
			}
		}

		textview = (TextView)findViewById(R.id.textview_version_name);
		if (textview != null) {
			String versionName = String.format(Locale.getDefault(), getString(R.string.app_version), GlobalHelper.getAppVersion(this));
			// The build number is appended after the formatted version name, e.g. version code 42
			// adds " (Build 42)".
			versionName += String.format(Locale.getDefault(), " (Build %d)", GlobalHelper.getAppVersionCode(this));
			textview.setText(versionName);
		}

		textview = (TextView)findViewById(R.id.textview_device_id);
		// The label is filled only when a device ID came in with the intent.
		if (textview != null && mDeviceID != null) {
			textview.setText(String.format(Locale.getDefault(), getString(R.string.device_id), mDeviceID));
		}

		ImageButton imageButton = (ImageButton)findViewById(R.id.bt_send);
		if (imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String emailSubject = String.format(getString(R.string.msg_app_suggestion_subject), getString(R.string.app_name));
					String versionName = GlobalHelper.getAppVersion(AboutActivity.this);
					// Template arguments are app name, version name (empty when null), OS release,
					// manufacturer and model, in that order, so the template's placeholders must
					// follow the same order.
					String emailText = String.format(getString(R.string.msg_app_suggestion_text_template), getString(R.string.app_name), (versionName == null) ? "" : versionName, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);

					String [] recipients = new String[1];
					recipients[0] = getString(R.string.feedback_email);

					composeEmail(recipients, emailSubject, emailText);
				}
			});
		}

		imageButton = (ImageButton)findViewById(R.id.btn_restore_pcode);
		if (imageButton != null) {
			// Restore is reachable only by long-press; this button has no click listener, so a
			// short tap does nothing.
			imageButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					restorePCode();
					// Returning true consumes the long-press so no click is delivered after it.
					return true;
				}
			});
		}

		imageButton = (ImageButton)findViewById(R.id.bt_back);
		if (imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	public void composeEmail(String[] addresses, String subject, String text) {
		// ACTION_SENDTO with a bare mailto: URI narrows resolution to email apps; recipients,
		// subject and body travel as extras.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);

		// When no app can handle the intent, the method returns without any message to the user.
		if (emailIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(emailIntent);
		}
	}


	/**
	 * Returns the package name of the app that installed this application, or null if it cannot be determined.
	 * */
	public String getAppInstaller(Context context) {
		PackageManager packageManager = context.getPackageManager();
		if (packageManager == null) {
			return null;
		}

		// Below API 30 the older getInstallerPackageName is used; from API 30 InstallSourceInfo
		// replaces it, and its NameNotFoundException is logged and turned into null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return packageManager.getInstallerPackageName(context.getPackageName());
		} else {
			try {
				InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(context.getPackageName());
				if (installSourceInfo != null) {
					return installSourceInfo.getInstallingPackageName();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	private void gotoPlayStore(String package_name) {
		// Tries the Play Store app's market: scheme first; if no activity handles it, the web
		// details page for the same package is opened instead.
		Uri rateUri = Uri.parse("market://details?id=" + package_name);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, rateUri);
		try {
			startActivity(goToMarket);
		} catch(ActivityNotFoundException exception) {
			startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name))
			);
		}
	}

	private void restorePCode() {
		final RestorePCodeDialog dialog = RestorePCodeDialog.newInstance(mDeviceID);

		// This activity receives the dialog's success and failure callbacks below.
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "Restore PCode Dialog");
	}

	@Override
	public void onRestorePCodeSuccessfully(final String bookList) {
		// A null or empty book list shows nothing and leaves the activity open.
		if (bookList != null && bookList.length() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.msg_restore_pcode_successfully);
			// Not cancelable, so the result can only be delivered through the OK button.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();

					Intent returnIntent = new Intent();
					returnIntent.putExtra(PCODE_BOOK_LIST, bookList);
					// The result must be set before finish() for the caller to receive it.
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onRestorePCodeFailed(final String errorMessage) {
		// A null message and the literal string "0" are not shown; any other text is displayed.
		if (errorMessage != null && errorMessage.compareTo("0") != 0) {
			GlobalHelper.showMessageString(this, errorMessage);
		}
	}
}
