/*
 * Shows a full-screen, non-cancelable dialog with the device ID and a send button that asks the
 * server to restore purchased codes for this device. Pressing send builds a request URL from a
 * string-resource template and downloads it through GenericDownloadAsyncTask, which shows a
 * please-wait message. The XML reply is read with a SAX parser and PCodeXmlHandler, and the
 * returned book IDs are joined with commas. The result goes to the RestorePCodeListener given
 * through setListener. The device ID arrives through the fragment arguments that newInstance
 * fills, and onCreateDialog reads it back before the send button can be used.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RestorePCodeDialog extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the device ID and onCreateDialog reads it back.
     */
    private static final String DEVICE_ID_KEY="DeviceID";
    /**
     * Exactly one of the two callbacks runs after a reply is parsed: success with a
     * comma-separated list of book IDs, or failure with the parser's error message.
     */
    public interface RestorePCodeListener {
        void onRestorePCodeSuccessfully(String restoreIdList);
        void onRestorePCodeFailed(String errorMessage);
    }

    private RestorePCodeListener mListener;
    /**
     * Stays null when the dialog was created without arguments; it is filled only in
     * onCreateDialog, so restorePCode relies on that having run first.
     */
    private String mDeviceID=null;

    public static RestorePCodeDialog newInstance(String deviceID) {
        RestorePCodeDialog dlg = new RestorePCodeDialog();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID_KEY, deviceID);
        dlg.setArguments(args);
        return dlg;
    }

    public void setListener(RestorePCodeListener listener) {
        mListener=listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The device ID is read from arguments rather than a constructor parameter, so it is
        // available whenever the dialog is built from its arguments.
        Bundle args = getArguments();
        if (args != null) {
            mDeviceID = args.getString(DEVICE_ID_KEY, null);
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        RelativeLayout dlgView = (RelativeLayout)inflater.inflate(R.layout.layout_restore_pcode, null);
        // Not cancelable, so back and outside taps do not close it; only the close button or a
        // finished download dismisses the dialog.
        builder.setCancelable(false);

        builder.setView(dlgView);
        Dialog dlg = builder.create();

        Window window = dlg.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout draw its own frame over the
            // full-screen style.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton closeButton = (ImageButton)dlgView.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        TextView deviceIDText = (TextView)dlgView.findViewById(R.id.textview_device_id);
        if (deviceIDText != null) {
            String formatMsg=getString(R.string.device_id_format);
            // A null device ID is shown as an empty string, so the label never reads "null".
            deviceIDText.setText(String.format(formatMsg, mDeviceID==null? "":mDeviceID));
        }
        Button restorePCodeBtn = (Button)dlgView.findViewById(R.id.btn_send);
        if (restorePCodeBtn != null) {
            restorePCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restorePCode();
                }
            });
        }
        return dlg;
    }

    private void restorePCode() {
        String formatURL = getString(R.string.url_register_pcode);
        // Template arguments fill in this order: the fixed "2" and "ralvotra", the device ID, then
        // the store ID resource.
        String url= String.format(Locale.getDefault(), formatURL, "2","ralvotra", mDeviceID, getString(R.string.store_id));
        GenericDownloadAsyncTask task = new GenericDownloadAsyncTask(getActivity(),
                new GenericDownloadAsyncTask.GenericDownloadListener() {
                    @Override
                    public void onGenericDownloadSuccessfully(String xmlContent) {
                        // The dialog closes as soon as a reply arrives, before parsing; the
                        // listener is still reached through the field afterwards.
                        dismiss();
                        try {
                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();
                            XMLReader xr = sp.getXMLReader();
                            try {
                                // External general and parameter entities are switched off for the
                                // server XML. A parser that does not support these features throws
                                // SAXException, which is ignored, and parsing continues with its
                                // defaults.
                                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (SAXException ignored) {
                                // parser does not support switching these features
                            }
                            PCodeXmlHandler handler = new PCodeXmlHandler();
                            xr.setContentHandler(handler);
                            InputSource is = new InputSource(new StringReader(xmlContent));
                            xr.parse(is);

                            ArrayList<BookItem> arrayOfBooks=handler.getArrayOfBooks();
                            // Joins IDs with no leading comma: books "A1" and "B2" give "A1", then
                            // ",B2", so the result is "A1,B2".
                            StringBuilder resultBuilder=new StringBuilder("");
                            if (arrayOfBooks!=null && arrayOfBooks.size()>0) {
                                for(BookItem bookItem : arrayOfBooks) {
                                    if (resultBuilder.length()==0) {
                                        resultBuilder.append(bookItem.bookID);
                                    } else {
                                        resultBuilder.append(String.format(",%s", bookItem.bookID));
                                    }
                                }
                            }
                            if (mListener!=null) {
                                // An empty or missing book list counts as failure, and the
                                // handler's error message is passed on instead.
                                if (resultBuilder.length()>0) {
                                    mListener.onRestorePCodeSuccessfully(resultBuilder.toString());
                                } else {
                                    mListener.onRestorePCodeFailed(handler.getErrorMessage());
                                }
                            }
                        } catch (Exception ex) {
                            // Any parser or parse error is only printed; neither listener callback
                            // runs, and the dialog is already gone.
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onGenericDownloadConnectionFailure() {
                        // On a failed connection no listener callback runs; the user sees only the
                        // server connection message.
                        dismiss();
                        GlobalHelper.showMessage(getActivity(), R.string.msg_server_connection_fail);
                    }
                }, getString(R.string.msg_please_wait));
        task.execute(url);
    }
}
