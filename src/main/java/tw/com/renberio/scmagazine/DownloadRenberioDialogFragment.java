package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * 下載美課對話窗，顯示等待message以及下載進度，下載結束時自動消失
 */
public class DownloadRenberioDialogFragment extends DialogFragment {

    public static final String DOWNLOAD_RENBERIO_ID = "RenberioID";
    public static final String SKU_ID = "SkuID";
    public static final String DIALOG_MESSAGE = "DialogMessage";

    public interface DownloadRenberioDialogListener {
        void onDownloadRenberioDialogCompleted(String downloadRenberioID);
        void onDownloadRenberioDialogFailure(String downloadRenberioID);
        void onDownloadRenberioDialogCancelled(String downloadRenberioID);
    }

    private DownloadRenberioDialogListener mListener = null;
    private String mDownloadRenberioID = null;
    private String mSkuID = null;
    private String mWaitingMsg = null;
    private ProgressBar mDownloadProgressBar = null;
    private DownloadAndUnzipContentAsyncTask mDownloadTask = null;

    public DownloadRenberioDialogFragment() {
    }

    /**
     * The fragment is retained across configuration changes, so its listener and its running
     * download stay with it. The listener is kept only in a field, not in the arguments, so a
     * fragment the system recreates after its process ended has no listener until setListener is
     * called again.
     */
    public static DownloadRenberioDialogFragment newInstance(String downloadRenberioID, String skuID, String downloadingMsg, DownloadRenberioDialogListener listener) {
        // Create Bundle
        Bundle args = new Bundle();
        args.putString(DownloadRenberioDialogFragment.DOWNLOAD_RENBERIO_ID, downloadRenberioID);
        args.putString(DownloadRenberioDialogFragment.SKU_ID, skuID);
        args.putString(DownloadRenberioDialogFragment.DIALOG_MESSAGE, downloadingMsg);
        // Create Fragment
        DownloadRenberioDialogFragment fragment = new DownloadRenberioDialogFragment();
        fragment.setListener(listener);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        return fragment;
    }

    public void setListener(DownloadRenberioDialogListener listener) {
        mListener = listener;
    }

    /**
     * Creating the dialog also starts the download for the ID and SKU read from the arguments. A
     * dialog created again for the retained fragment, e.g. on rotation, hands its progress bar to
     * the task already running instead of starting another.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Check argument
        Bundle bundle = getArguments();
        // Without arguments the ID, SKU and message stay null and are formatted into the URL and
        // file path as they are.
        if (bundle != null) {
            mDownloadRenberioID = bundle.getString(DOWNLOAD_RENBERIO_ID);
            mSkuID = bundle.getString(SKU_ID);
            mWaitingMsg = bundle.getString(DIALOG_MESSAGE);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        RelativeLayout progressView = (RelativeLayout)inflater.inflate(R.layout.layout_progress_dialog, null);
        // Back-key presses are also ignored, so the cancel button is the only way out while the
        // task runs.
        setCancelable(false); // prevent outside touches
        builder.setView(progressView);
        AlertDialog progressDialog = builder.create();
        if (progressView != null) {
            mDownloadProgressBar = (ProgressBar) progressView.findViewById(R.id.progress_downloading);
            TextView theMessageView = (TextView) progressView.findViewById(R.id.textview_message);
            if (theMessageView != null) theMessageView.setText(mWaitingMsg);
        }
        if (progressDialog != null) {
            String theURL = String.format(Locale.getDefault(), getResources().getString(R.string.url_download_content_file),
                    getResources().getString(R.string.renberio_domain_name),
                    mDownloadRenberioID);
            // The zip is saved under the app storage path and named after the SKU, not the
            // download ID, e.g. "<storage>/SKU123.zip".
            String theSaveToFilePath = String.format(Locale.getDefault(), "%s/%s.zip", StorageHelper.getAppStoragePath(getActivity()), mSkuID);
            final DownloadAndUnzipContentAsyncTask theDownloadTask = (mDownloadTask != null) ? mDownloadTask : new DownloadAndUnzipContentAsyncTask(getActivity(), mDownloadRenberioID, true, mDownloadProgressBar, new DownloadAndUnzipContentAsyncTask.DownloadAndUnzipContentListener() {
                @Override
                public void onDownloadAndUnzipCompleted(DownloadAndUnzipContentAsyncTask task) {
                    // Each outcome dismisses first and then tells the listener, always passing the
                    // download ID rather than the SKU. It may end after the activity saved its
                    // state, so the dismissal allows state loss.
                    dismissAllowingStateLoss();
                    if (mListener != null) mListener.onDownloadRenberioDialogCompleted(mDownloadRenberioID);
                }

                @Override
                public void onDownloadAndUnzipFailure(DownloadAndUnzipContentAsyncTask task) {
                    dismissAllowingStateLoss();
                    if (mListener != null) mListener.onDownloadRenberioDialogFailure(mDownloadRenberioID);
                }

                @Override
                public void onDownloadAndUnzipCancelled(DownloadAndUnzipContentAsyncTask task) {
                    dismissAllowingStateLoss();
                    if (mListener != null) mListener.onDownloadRenberioDialogCancelled(mDownloadRenberioID);
                }
            });

            if (theDownloadTask == mDownloadTask) {
                theDownloadTask.changeProgressBar(mDownloadProgressBar);
            } else {
                mDownloadTask = theDownloadTask;
                theDownloadTask.execute(theURL, theSaveToFilePath);
            }

            if (progressView != null) {
                ImageButton theCancelButton = (ImageButton) progressView.findViewById(R.id.bt_cancel);
                if (theCancelButton != null) {
                    theCancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancelling interrupts the task; the dialog closes through the
                            // cancelled callback, not here.
                            theDownloadTask.cancel(true);
                        }
                    });
                }
            }
        }
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return progressDialog;
    }
}
