/*
 * Shows a login dialog with account and password fields and checks the entered credentials against
 * a member-check URL through GenericDownloadAsyncTask, then reads the JSON reply. The edit-text
 * fields are bound in onCreateDialog and read when the login button is pressed, so login depends
 * on onCreateDialog having run first. If data.error is 0, member is 1 or 2 and an auth token is
 * present, the dialog closes and the listener set with setListener receives the member value, the
 * trimmed account and the URL-encoded token. Every other outcome shows a message, and each of
 * those except member 0 also closes the dialog. A separate button opens a password-recovery page
 * through an ACTION_VIEW intent.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSurveyDialog extends DialogFragment {

    /**
     * Called only after a successful check, once the dialog has already been dismissed. auth
     * arrives URL-encoded and accountID arrives trimmed but not encoded.
     */
    public interface OnCheckMemberListener {
        void onCheckMemberSucceeded(int member, String accountID, String auth);
    }

    /**
     * May stay null, in which case a successful login just closes the dialog.
     */
    private OnCheckMemberListener mListener;

    /**
     * Set in onCreateDialog. If a view is not found in the layout, the field stays null and
     * onPressLoginButton sends no request.
     */
    private EditText mEditInputAccount, mEditInputPassword;

    public ProductSurveyDialog() {
    }

    /**
     * Takes no arguments. The listener is a plain field attached by setListener and is not stored
     * in the fragment's arguments.
     */
    public static ProductSurveyDialog newInstance() {
        ProductSurveyDialog dialog = new ProductSurveyDialog();
        return dialog;
    }

    void setListener(OnCheckMemberListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A themed builder and a transparent window background leave only the inflated layout's
        // own drawing visible.
        int theme = R.style.FullScreenDialogStyle;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), theme);
        RelativeLayout layoutView = (RelativeLayout) inflater.inflate(R.layout.layout_product_survey, null);
        // The builder is marked non-cancelable, so the close button's dismiss call is the dialog's
        // own way out.
        builder.setCancelable(false);
        builder.setView(layoutView);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // getWindow can return null, so the background is set only when a window exists.
        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.transparent);

        mEditInputAccount = (EditText) layoutView.findViewById(R.id.edit_input_account);
        mEditInputPassword = (EditText) layoutView.findViewById(R.id.edit_input_password);

        // Each button lookup is null-checked, so a layout without that button simply lacks the
        // action.
        ImageButton btn = (ImageButton) layoutView.findViewById(R.id.btn_close);
        if (btn != null)
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        btn = (ImageButton) layoutView.findViewById(R.id.btn_login);
        if (btn != null)
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressLoginButton();
                }
            });
        btn = (ImageButton) layoutView.findViewById(R.id.btn_forget_password);
        if (btn != null)
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressForgetPasswordButton();
                }
            });

        return dialog;
    }

    /**
     * Validates both fields, builds the request URL from the encoded values and starts the
     * download. The reply is handled entirely in the listener below.
     */
    private void onPressLoginButton() {
        String input, account = null, password = null;
        if (mEditInputAccount != null) {
            input = mEditInputAccount.getText().toString();
            account = input.trim();
            // Input made only of whitespace counts as empty. For example, "  " trims to "", a
            // prompt is shown and no request is sent.
            if (account.length() == 0) {
                GlobalHelper.showMessage(getActivity(), R.string.login_please_input_account_name);
                return;
            }
        }
        if (mEditInputPassword != null) {
            input = mEditInputPassword.getText().toString();
            password = input.trim();
            if (password.length() == 0) {
                GlobalHelper.showMessage(getActivity(), R.string.login_please_input_password);
                return;
            }
        }

        // Both values are still null only when their view was missing. Sending nothing avoids a
        // request with absent credentials.
        if (account == null || password == null) return;
        String urlFormat = getString(R.string.url_sc_check_member);
        String encodedAccount, encodedPassword;
        try {
            // URLEncoder uses form encoding. For example, "a b&c" becomes "a+b%26c", so the values
            // cannot break the query string.
            encodedAccount = URLEncoder.encode(account, "utf-8");
            encodedPassword = URLEncoder.encode(password, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); // cannot happen
            return;
        }
        // The format resource must take the account first and the password second.
        final String urlRequest = String.format(Locale.getDefault(), urlFormat, encodedAccount, encodedPassword);
        // Keeps the trimmed, unencoded account for use inside the callback.
        final String memberAccountID = account;
        GenericDownloadAsyncTask downloadAsyncTask =
                new GenericDownloadAsyncTask(getActivity(),
                        new GenericDownloadAsyncTask.GenericDownloadListener() {
                    @Override
                    public void onGenericDownloadSuccessfully(String result) {
                        // member starts at -1, so any parse failure ends in the format-error
                        // branch rather than the success or wrong-password branches.
                        JSONObject jsonObject = null;
                        int member = -1, error;
                        String auth = null;

                        if (result != null && result.length() > 0) {
                            try {
                                jsonObject = new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JSONObject jsonData = null;
                            try {
                                if (jsonObject != null) {
                                    // getJSONObject, getInt and getString throw when a key is
                                    // missing. If member parses but auth is absent, member keeps
                                    // its value while auth stays null.
                                    jsonData = jsonObject.getJSONObject("data");
                                    error = jsonData.getInt("error");
                                    // error=0 for no error
                                    if (error == 0) {
                                        member = jsonData.getInt("member");
                                        String encodedAuth = jsonData.getString("auth");
                                        try
                                        {
                                            // The token is URL-encoded before being handed on. For
                                            // example, "x/y=" becomes "x%2Fy%3D".
                                            auth = URLEncoder.encode(encodedAuth, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace(); // cannot happen
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Outcomes by case: member 2 with auth leads to success, member 0
                            // leaves the dialog open for another try, and member -1 or 3 leads to
                            // dismissal with a format error.
                            if ((member == 1
                                    || member == 2)
                                    && (auth != null)) {
                                // The dialog is dismissed before the listener runs.
                                dismiss();
                                if (mListener != null) mListener.onCheckMemberSucceeded(member, memberAccountID, auth);
                            } else if (member == 0) {
                                // member == 0 means password is not correct
                                GlobalHelper.showMessage(getActivity(), R.string.msg_sc_login_password_error);
                            } else {
                                dismiss();
                                GlobalHelper.showMessage(getActivity(), R.string.msg_sc_check_member_format_error);
                            }
                        } else { // result == null || length == 0
                            // An empty or null body is treated differently from a malformed one
                            // and gets its own message.
                            dismiss();
                            GlobalHelper.showMessage(getActivity(), R.string.msg_sc_check_member_error);
                        }
                    }

                    @Override
                    public void onGenericDownloadConnectionFailure() {
                        // A connection failure also closes the dialog, so the user must open it
                        // again to retry.
                        dismiss();
                        GlobalHelper.showMessage(getActivity(), R.string.msg_sc_connection_fail);
                    }
                }, getString(R.string.msg_please_wait));

        // The wait message is passed to the task. The result arrives later through the listener
        // above, not here.
        downloadAsyncTask.execute(urlRequest);
    }

    /**
     * Opens the password-recovery address from resources in whichever app handles ACTION_VIEW for
     * it.
     */
    private void onPressForgetPasswordButton() {
        String url = getString(R.string.url_sc_forget_password);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
