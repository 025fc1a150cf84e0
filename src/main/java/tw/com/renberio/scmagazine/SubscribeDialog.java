/*
 * Shows a full-screen, non-cancelable subscription panel with a bundled help page and one yearly
 * subscription button. The price text and a disable flag arrive through the fragment arguments
 * that newInstance fills. The delegate and the ProductDetails are set afterwards through setters.
 * Pressing the button dismisses the panel and hands the stored ProductDetails to the delegate.
 * onStart turns off system window fitting, and an insets listener pads the root layout so content
 * stays clear of the status and navigation bars.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.ProductDetails;

import java.util.Locale;

public class SubscribeDialog extends DialogFragment {
    private static final String PRICE_TEXT_KEY="PriceText";
    /**
     * Bundle key for the flag that shows the button as already subscribed and disables it.
     */
    private static final String DISABLE_SUBCRIPTION_KEY="DisableSubscription";

    public interface SubscribeDialogDelegate {
        void onPressSubscribeButton(ProductDetails productDetails);
    }

    private SubscribeDialogDelegate mDelegate=null;
    private String mPriceText;
    /**
     * Stays null unless setSubscribeProductDetails was called; the button passes whatever is
     * stored, including null.
     */
    private ProductDetails mProductDetails=null;
    private boolean mDisableSubscription;
    public static SubscribeDialog newInstance(String priceText, boolean disableSubscription) {
        SubscribeDialog dlg = new SubscribeDialog();
        Bundle args = new Bundle();
        args.putString(PRICE_TEXT_KEY, priceText);
        args.putBoolean(DISABLE_SUBCRIPTION_KEY, disableSubscription);
        dlg.setArguments(args);
        return dlg;
    }

    public void setDelegate(SubscribeDialogDelegate delegate) {
        mDelegate=delegate;
    }

    public void setSubscribeProductDetails(ProductDetails productDetails) {
        mProductDetails=productDetails;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the price stays null and subscription stays enabled.
        Bundle args = getArguments();
        if (args != null) {
            mPriceText = args.getString(PRICE_TEXT_KEY, null);
            mDisableSubscription = args.getBoolean(DISABLE_SUBCRIPTION_KEY, false);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        RelativeLayout dlgView = (RelativeLayout)inflater.inflate(R.layout.layout_subscribe_panel, null);
        // Not cancelable, so only the subscribe or back button closes the panel.
        builder.setCancelable(false);

        builder.setView(dlgView);
        Dialog dlg = builder.create();

        RelativeLayout rootLayout=(RelativeLayout)dlgView.findViewById(R.id.root_layout);
        if (rootLayout!=null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                    Insets navBars = insets.getInsets( WindowInsetsCompat.Type.navigationBars());
                    // Top padding equals the status bar height and bottom padding the navigation
                    // bar height. This is needed because onStart lets the window draw behind both
                    // bars.
                    v.setPadding(0, statusBars.top, 0, navBars.bottom);
                    return insets;
                }
            });
        }
        WebView webView=(WebView)dlgView.findViewById(R.id.webview_sub_info);
        if (webView!=null) {
            webView.setVisibility(View.VISIBLE);
            // Loads the subscription page from the app's bundled assets, not from the network.
            webView.loadUrl("file:///android_asset/subscription.html");
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        String buttonTitle;
        Button subBtn = (Button) dlgView.findViewById(R.id.btn_subscribe_1_year);
        if (subBtn != null) {
            // When disabled, the button shows the in-subscription text, not a price, and takes no
            // taps.
            if (mDisableSubscription) {
                subBtn.setEnabled(false);
                subBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.subscribing_button_color));
                buttonTitle = getString(R.string.in_subscription_period);
            } else {
                subBtn.setEnabled(true);
                subBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.subscribe_button_color));
                String subscriptionTagFormat = getString(R.string.subscription_1_year_tag);
                // A null price is shown as an empty string in the formatted title.
                buttonTitle=String.format(Locale.getDefault(), subscriptionTagFormat, (mPriceText==null?"":mPriceText));
            }
            subBtn.setText(buttonTitle);
            subBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel closes first, then the delegate receives the product details.
                    dismiss();
                    if (mDelegate != null) {
                        mDelegate.onPressSubscribeButton(mProductDetails);
                    }
                }
            });
        }
        ImageButton closeButton=(ImageButton)dlgView.findViewById(R.id.btn_back);
        if (closeButton!=null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog fragmentDialog=getDialog();
        Window window=fragmentDialog.getWindow();
        if (window!=null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // Bar colours are set to opaque black only on API 34 and below; newer versions keep
            // the system defaults.
            if (Build.VERSION.SDK_INT<=34) {
                window.setStatusBarColor(0xFF000000);
                window.setNavigationBarColor(0xFF000000);
            }
        }
    }
}
