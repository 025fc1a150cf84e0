/*
 * Shows a modal waiting dialog built from a layout and hides it on request. dismissDialog only
 * works on a dialog that startDialog has stored in mDialog, so the calls must come in that order.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WaitingDialog {
    private Activity mActivity = null;
    private AlertDialog mDialog = null;
    private String mWaitingMessage;

    WaitingDialog(Activity activity) {
        mActivity = activity;
    }

    WaitingDialog(Activity activity, String waitingMessage) {
        mActivity = activity;
        mWaitingMessage = waitingMessage;
    }

    public void startDialog() {
        if (null == mActivity)
            return;

        RelativeLayout rootView = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.layout_waiting_msg_dialog, null);
        if (null == rootView)
            return;

        TextView waitingMessageTextView = (TextView) rootView.findViewById(R.id.textview_message);
        if (null != waitingMessageTextView) {
            // A null or empty message falls back to the default please-wait string resource.
            if ((null == mWaitingMessage) || (mWaitingMessage.length() <= 0))
                waitingMessageTextView.setText(R.string.msg_please_wait_for_a_while);
            else
                waitingMessageTextView.setText(mWaitingMessage);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(rootView);
        // Back and outside touches cannot close it, so dismissDialog is the only way to end it.
        builder.setCancelable(false);
        // Each call builds a new dialog and overwrites this field, so dismissDialog closes only
        // the most recent one.
        mDialog = builder.create();
        mDialog.show();

        Window dialogWindow = mDialog.getWindow();
        if (dialogWindow != null) {
            // Makes the window background transparent, so only the inflated layout is visible.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public void dismissDialog() {
        if (null != mDialog)
            mDialog.dismiss();
    }

}
