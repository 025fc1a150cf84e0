/*
 * Shows a dialog with two HTML-formatted text sections, grammar and remark. newInstance stores the
 * texts in the fragment's argument Bundle, and onCreateDialog reads them back. A section whose
 * text is null or empty is hidden together with its title bar. The close button is the dismissal
 * path this code wires.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class OtherContentDialog extends DialogFragment {
    private static final String GRAMMAR_TEXT_KEY = "GrammarText";
    private static final String REMARK_TEXT_KEY = "RemarkText";

    private String mGrammarText;
    private String mRemarkText;

    /**
     * Keeping the texts in arguments instead of plain fields lets them survive the framework
     * recreating the fragment, because onCreateDialog reads them from getArguments().
     */
    public static OtherContentDialog newInstance(String grammarText, String remarkText) {
        OtherContentDialog dialog = new OtherContentDialog();

        // Supply grammartext input as an argument.
        Bundle args = new Bundle();
        args.putString(GRAMMAR_TEXT_KEY, grammarText);
        args.putString(REMARK_TEXT_KEY, remarkText);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arg = getArguments();

        if (null != arg) {
            mGrammarText = arg.getString(GRAMMAR_TEXT_KEY, null);
            mRemarkText = arg.getString(REMARK_TEXT_KEY, null);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        RelativeLayout layout;

        layout = (RelativeLayout) inflater.inflate(R.layout.layout_other_content, null);
        // With cancel turned off on the builder, the close button handler below is the way out
        // this code provides.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(layout);

        AlertDialog dialog = alertDialogBuilder.create();
        Window dialogWindow = dialog.getWindow();

        if (null != dialogWindow) {
            // A transparent window background means only the inflated layout's own drawing is
            // visible.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Set the button handler
        ImageButton btn = (ImageButton) layout.findViewById(R.id.btn_close);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() belongs to the DialogFragment, so the fragment is removed along
                    // with its dialog.
                    dismiss();
                }
            });
        }

        TextView t = (TextView) layout.findViewById(R.id.text_grammar);
        if (null != t) {
            if (null != mGrammarText && 0 < mGrammarText.length()) {
                // Newlines are turned into <br> before parsing, because Html.fromHtml otherwise
                // treats them as ordinary whitespace. For example, "a\nb" becomes "a<br>b" and
                // shows on two lines.
                t.setText(new SpannableString(Html.fromHtml(mGrammarText.replaceAll("\n", "<br>"))));
            } else {            // 沒文法介紹. 連標題也要拿掉
                // Hiding both the text and its title bar removes the whole section, not just the
                // blank text.
                t.setVisibility(View.GONE);
                RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.layout_grammar_bar);
                if (null != rl) {
                    rl.setVisibility(View.GONE);
                }
            }
        }

        // The remark section gets the same treatment as the grammar section, with its own text
        // view and title bar.
        t = (TextView) layout.findViewById(R.id.text_remark);
        if (null != t) {
            if (null != mRemarkText && 0 < mRemarkText.length()) {
                t.setText(new SpannableString(Html.fromHtml(mRemarkText.replaceAll("\n", "<br>"))));
            } else {            // 沒備註. 連標題也要拿掉
                t.setVisibility(View.GONE);
                RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.layout_remark_bar);
                if (null != rl) {
                    rl.setVisibility(View.GONE);
                }
            }
        }

        return dialog;
    }
} // public class OtherContentDialog extends DialogFragment
