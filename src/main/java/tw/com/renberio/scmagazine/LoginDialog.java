/*
 * Collects an e-mail address and password in a non-cancelable dialog and logs in through two
 * chained background requests. onPressLoginButton checks the input and runs ObtainTokenAsyncTask;
 * the token it returns is URL-encoded and handed to doLogin, which posts the credentials as
 * form-encoded JSON through LoginAsyncTask. A successful login closes the dialog and reports
 * account, nickname and encoded token to the OnLoginListener, while a device-limit reply closes it
 * and opens ManageDevicesActivity with the account and token. The device ID comes from the
 * fragment arguments set in newInstance and is read when the dialog is created.
 */
package tw.com.renberio.scmagazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class LoginDialog extends DialogFragment {

    private static final String DEVICE_ID_KEY = "DeviceID";
    private EditText mEditInputAccount;
    private EditText mEditInputPassword;
    private OnLoginListener mListener;
    /**
     * Null until onCreateDialog reads the arguments; it is inserted into the login JSON as is.
     */
    private String mDeviceID = null;

    public static LoginDialog newInstance(String deviceID) {
        LoginDialog frag = new LoginDialog();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, deviceID);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Held only in this field, so a fragment the system recreates has no listener until one is set
     * again.
     */
    public void setListener(OnLoginListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDeviceID = bundle.getString(DEVICE_ID_KEY, null);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        @SuppressLint("InflateParams") RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_login, null);
        // The dialog closes only through the close button or the dismiss calls after a login
        // reply.
        builder.setCancelable(false);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Either field can be null if the layout lacks it, and the press handler then skips that
        // input's checks.
        mEditInputAccount = layout.findViewById(R.id.edit_input_account);
        mEditInputPassword = layout.findViewById(R.id.edit_input_password);

        ImageButton btn_close = layout.findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginDialog.this.dismiss();
                }
            });
        }

        ImageButton btn_login = layout.findViewById(R.id.btn_login);
        if (btn_login != null) {
            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginDialog.this.onPressLoginButton();
                }
            });
        }

        ImageButton btn_forget_password = layout.findViewById(R.id.btn_forget_password);
        if (btn_forget_password != null) {
            btn_forget_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginDialog.this.onPressForgetPasswordButton();
                }
            });
        }

        return dialog;
    }

    private void onPressLoginButton() {
        // Stays null only when the account field is missing, which makes the final check skip the
        // request silently.
        String szInputEMail = null;
        if (mEditInputAccount != null) {
            szInputEMail = mEditInputAccount.getText().toString().trim();
            if (0 == szInputEMail.length()) {
                GlobalHelper.showMessage(getActivity(), R.string.login_please_input_account_name);
                return;
            }
            // Input that is not an e-mail address, such as "user@", stops here with a message and
            // no request.
            if (!Patterns.EMAIL_ADDRESS.matcher(szInputEMail).matches()) {
                GlobalHelper.showMessage(getActivity(), R.string.msg_please_input_valid_email);
                return;
            }
        }

        String szInputPassword = null;
        if (mEditInputPassword != null) {
            // The password is trimmed too, so leading and trailing spaces are never sent.
            szInputPassword = mEditInputPassword.getText().toString().trim();
            if (0 == szInputPassword.length()) {
                GlobalHelper.showMessage(getActivity(), R.string.login_please_input_password);
                return;
            }
        }
        if ((szInputEMail != null) && (szInputPassword != null)) {
            // The token request uses fixed body and URL resources, independent of what the user
            // typed.
            final String szPostData = getString(R.string.sc_get_token_post_data);
            final String szURL      = getString(R.string.url_sc_get_token);
            final String szAccount  = szInputEMail;
            final String szPassword = szInputPassword;
            ObtainTokenAsyncTask task = new ObtainTokenAsyncTask(getActivity(), new ObtainTokenAsyncTask.ObtainTokenResultListener() {
                @Override
                public void onObtainTokenSuccessfully(String oauth_token) {
                    // An empty or null token is ignored without any message to the user, and so
                    // is any token that arrives after the dialog was closed.
                    if ((oauth_token != null) && (oauth_token.length() > 0) && isAdded()) {
                        // UTF-8 is always available, so the empty fallback is not expected to
                        // reach doLogin.
                        String encoded_oauth_token = "";
                        try {
                            encoded_oauth_token = URLEncoder.encode(oauth_token, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        doLogin(szAccount, szPassword, encoded_oauth_token);
                    }
                }

                @Override
                public void onObtainTokenFailed(String errorMessage) {
                    if (isAdded()) GlobalHelper.showMessageString(getActivity(), errorMessage);
                }
            });
            task.execute(szURL, szPostData);
            // The keyboard is hidden as soon as the token request starts, without waiting for its
            // result.
            hideKeyboard(mEditInputPassword);
        }
    }

    private void doLogin(@NonNull final String szAccount, @NonNull final String szPassword, @NonNull final String encoded_oauth_token) {
        // Store type code sent to the login API
        String szStoreID = getString(R.string.store_id);
        // "LT" gives 1, "SC" gives 2, "AD" gives 3, and any other store ID gives 0.
        int storeType = (szStoreID.compareTo("LT") == 0) ? 1 : (szStoreID.compareTo("SC") == 0) ? 2 : (szStoreID.compareTo("AD") == 0) ? 3 : 0;
        // The JSON format resource takes, in order: account and password as quoted JSON strings,
        // platform name, OS release, device ID, "manufacturer model", store type, and 0. The JSON
        // is form-encoded like the token, so "+", "&" and "%" reach the server as typed.
        final String szPostData = String.format("post_data=%s&oauth_token=%s",
                Uri.encode(String.format(Locale.getDefault(), getString(R.string.sc_login_post_json_format),
                        JSONObject.quote(szAccount), JSONObject.quote(szPassword), "Android", Build.VERSION.RELEASE, mDeviceID, String.format("%s %s", Build.MANUFACTURER, Build.MODEL),
                        storeType, 0)), encoded_oauth_token);
        // Both parts of the post body are already encoded, so LoginAsyncTask writes it unchanged.
        final String szURL = getString(R.string.url_sc_login);
        LoginAsyncTask task = new LoginAsyncTask(getActivity(), new LoginAsyncTask.LoginResultListener() {
            @Override
            public void onLoginSuccessfully(String nickname) {
                // The dialog is dismissed before the listener hears of the login.
                LoginDialog.this.dismiss();
                if (mListener != null) {
                    mListener.onLoginSuccessfully(szAccount, nickname, encoded_oauth_token);
                }
            }

            @Override
            public void onLoginFailed(String errorMessage) {
                // A failed login leaves the dialog open with its input intact so the user can try
                // again.
                if (isAdded()) GlobalHelper.showMessageString(getActivity(), errorMessage);
            }

            @Override
            public void onLoginExceedMaxDevices() {
                // A reply arriving after the dialog has left its activity is ignored, because
                // starting an activity needs the fragment attached.
                if (!isAdded()) return;
                LoginDialog.this.dismiss();
                launchManageDevicesActivity(szAccount, encoded_oauth_token);
            }
        });
        task.execute(szURL, szPostData);
    }

    private void launchManageDevicesActivity(String memberAccount, String accessToken) {
        Intent intent = new Intent(getActivity(), ManageDevicesActivity.class);
        Bundle bundle = new Bundle();
        // The token passed here is the URL-encoded form, the same value the login listener
        // receives.
        bundle.putString("AccessToken", accessToken);
        bundle.putString("MemberAccount", memberAccount);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void onPressForgetPasswordButton() {
        // Opens the reset page in whatever app handles ACTION_VIEW for that URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_sc_forget_password))));
    }

    private void hideKeyboard(EditText editText) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without the service or the field there is nothing to hide, so it returns silently.
        if ((imm == null) || (editText == null)) {
            return;
        }
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Called only after a successful login, on the main thread where LoginAsyncTask delivers its
     * result.
     */
    public interface OnLoginListener {
        void onLoginSuccessfully(String account, String nickname, String encoded_oauth_token);
    }
}
