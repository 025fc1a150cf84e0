/*
 * Shows a non-cancelable dialog, styled with FullScreenDialogStyle, where the user enters a code
 * that is registered with a server for the device and member account given to newInstance. Both
 * IDs travel through the fragment arguments and are read back in onCreateDialog, so the dialog
 * must be created through newInstance for sending to do anything. The send and restore buttons
 * both lead to registerPCode, which builds the request URL, runs GenericDownloadAsyncTask, and
 * parses the XML reply with PCodeXmlHandler. The listener given to setListener receives either a
 * comma-joined list of book IDs or the handler's error message.
 */
package tw.com.renberio.scmagazine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InputPCodeDialog extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateDialog; renaming one side alone makes the
     * IDs read back as null.
     */
    private static final String DEVICE_ID_KEY         = "DeviceID";
    private static final String MEMBER_ACCOUNT_ID_KEY = "MemberAccountID";
    private EditText mEditInputPCode;
    private RegisterPCodeListener mListener;
    /**
     * Both IDs stay null until onCreateDialog reads the arguments, and onPressSendButton does
     * nothing while either one is null.
     */
    private String mDeviceID        = null;
    private String mMemberAccountID = null;

    public static InputPCodeDialog newInstance(String deviceID, String memberAccountID) {
        InputPCodeDialog frag = new InputPCodeDialog();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, deviceID);
        args.putString(MEMBER_ACCOUNT_ID_KEY, memberAccountID);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The listener lives only in this field and not in the arguments, so a fragment the system
     * recreates starts without one, and registration results are then dropped by the null check in
     * the success callback.
     */
    public void setListener(RegisterPCodeListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The null default keeps a missing key as null instead of an empty string, which is
            // what the send guard tests for.
            mDeviceID        = bundle.getString(DEVICE_ID_KEY, null);
            mMemberAccountID = bundle.getString(MEMBER_ACCOUNT_ID_KEY, null);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        @SuppressLint("InflateParams") RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_input_pcode, null);
        // Back presses and outside taps do not close the dialog; only the close button or a
        // dismiss call after a server reply does.
        builder.setCancelable(false);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout's own artwork be the whole
            // visible dialog.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The code field is looked up by the id edit_input_account in this layout.
        mEditInputPCode = layout.findViewById(R.id.edit_input_account);
        ImageButton btn_close = layout.findViewById(R.id.btn_close);
        if (btn_close != null) {
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputPCodeDialog.this.dismiss();
                }
            });
        }

        TextView textview_device_id = layout.findViewById(R.id.textview_device_id);
        if (textview_device_id != null) {
            String szDeviceIDFormat = getString(R.string.device_id_format);
            // A missing device ID is formatted as an empty string, so the label still shows its
            // fixed text with nothing in the placeholder.
            String szDeviceID       = (mDeviceID != null) ? mDeviceID : "";
            textview_device_id.setText(String.format(szDeviceIDFormat, szDeviceID));
        }

        ImageButton btn_send = layout.findViewById(R.id.btn_send);
        if (btn_send != null) {
            btn_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputPCodeDialog.this.onPressSendButton();
                }
            });
        }

        ImageButton btn_restore = layout.findViewById(R.id.btn_restore);
        if (btn_restore != null) {
            btn_restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputPCodeDialog.this.onPressRestoreButton();
                }
            });
        }

        return dialog;
    }

    private void onPressSendButton() {
        // If the field or either ID is missing, the press is ignored with no message.
        if ((mEditInputPCode != null) && (mDeviceID != null) && (mMemberAccountID != null)) {
            // Trimming makes input of only spaces count as empty and show the "please input"
            // message instead of contacting the server.
            String szPCode    = mEditInputPCode.getText().toString().trim();
            if (0 == szPCode.length()) {
                GlobalHelper.showMessage(getActivity(), R.string.msg_please_input_pcode);
            } else {
                registerPCode(szPCode);
            }
        }
    }

    private void registerPCode(String szPCode) {
        if ((szPCode != null) && (0 != szPCode.length())) {
            String urlFormat = getString(R.string.url_register_pcode);
            String url = String.format(Locale.getDefault(), urlFormat, szPCode, Uri.encode(mMemberAccountID, "@"), mDeviceID, getString(R.string.store_id));

            // The last constructor argument is the waiting message shown while the download runs.
            GenericDownloadAsyncTask task = new GenericDownloadAsyncTask(getActivity(), new GenericDownloadAsyncTask.GenericDownloadListener() {
                @Override
                public void onGenericDownloadSuccessfully(String szPost) {
                    // The dialog closes before the reply is parsed, so from here on results reach
                    // the user only through the listener.
                    InputPCodeDialog.this.dismiss();
                    try {
                        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        // Do not resolve external entities in the server response
                        try {
                            // A parser that rejects either feature only logs the failure, and
                            // parsing still goes ahead.
                            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException e) {
                            e.printStackTrace();
                        }
                        PCodeXmlHandler pCodeXmlHandler = new PCodeXmlHandler();
                        xmlReader.setContentHandler(pCodeXmlHandler);
                        xmlReader.parse(new InputSource(new StringReader(szPost)));

                        // Book IDs are joined with commas and no trailing separator, so books 12
                        // and 34 give "12,34".
                        ArrayList<BookItem> arrayOfBooks = pCodeXmlHandler.getArrayOfBooks();
                        StringBuilder sb = new StringBuilder("");
                        if ((arrayOfBooks != null) && (arrayOfBooks.size() > 0)) {
                            for (BookItem bookItem : arrayOfBooks) {
                                if (0 == sb.length()) {
                                    sb.append(bookItem.bookID);
                                } else {
                                    sb.append(String.format(",%s", bookItem.bookID));
                                }
                            }
                        }

                        if (mListener != null) {
                            // An empty ID list, including a reply with no books at all, is
                            // reported as a failure carrying the handler's error message.
                            if (sb.length() > 0) {
                                mListener.onRegisterPCodeSuccessfully(sb.toString());
                            } else {
                                String msg = pCodeXmlHandler.getErrorMessage();
                                mListener.onRegisterPCodeFailed(msg);
                            }
                        }
                    } catch (Exception e) {
                        // If creating the parser or parsing throws, the exception is only printed
                        // and neither listener method is called.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onGenericDownloadConnectionFailure() {
                    // A connection failure shows a message directly; the listener is not told.
                    InputPCodeDialog.this.dismiss();
                    GlobalHelper.showMessage(getActivity(), R.string.msg_server_connection_fail);
                }
            }, getString(R.string.msg_please_wait));
            task.execute(url);
        }
    }

    private void onPressRestoreButton() {
        // Restore sends the fixed code "2" through registerPCode, so it uses the same URL, parsing
        // and listener calls as a typed code.
        registerPCode("2");
    }

    /**
     * Implemented by the caller that shows this dialog; exactly one method is called per
     * successful parse when a listener is set.
     */
    public interface RegisterPCodeListener {
        void onRegisterPCodeSuccessfully(@NonNull String bookIDs);
        void onRegisterPCodeFailed(String errorMessage);
    }
}
