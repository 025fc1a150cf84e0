/*
 * Reads the note and context sentence from the fragment arguments set by newInstance, builds an
 * AlertDialog from layout_reading_note, and wires the save, delete and cancel buttons to
 * closeWithResult, which dismisses the dialog and then passes the result to the delegate. The
 * delegate is a plain field, not part of the arguments, so setDelegate must be called on the
 * instance that is shown; without it every result is dropped.
 */
package tw.com.renberio.scmagazine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Edits the note of the current article, showing the current sentence as context. The delegate
 * gets the result when a button closes the dialog: null for no change (cancel), an empty string
 * to delete the note, or the note text to save.
 */
public class ReadingNoteDialog extends DialogFragment {

    /**
     * Called once each time one of the three buttons closes the dialog.
     */
    public interface ReadingNoteDelegate {
        void onDismissReadingNoteDialog(String note);
    }

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateDialog, which reads them
     * back.
     */
    private static final String NOTE_TEXT_KEY = "NoteText";
    private static final String CONTEXT_SENTENCE_KEY = "ContextSentence";

    /**
     * Filled in onCreateDialog; a null note also hides the delete button.
     */
    private String mNoteText = null;
    private String mContextSentence = null;

    /**
     * Read only when Save is pressed, so the typed text is taken at that moment.
     */
    private EditText mEditNote;

    /**
     * Null means the result of a button press is dropped.
     */
    private ReadingNoteDelegate mDelegate = null;

    /**
     * Either text may be null: no note yet, or no current sentence.
     */
    public static ReadingNoteDialog newInstance(String noteText, String contextSentence) {
        // The texts go through arguments rather than fields, so a fragment that Android recreates
        // still gets them.
        ReadingNoteDialog fragment = new ReadingNoteDialog();
        Bundle args = new Bundle();
        args.putString(NOTE_TEXT_KEY, noteText);
        args.putString(CONTEXT_SENTENCE_KEY, contextSentence);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDelegate(ReadingNoteDelegate delegate) {
        mDelegate = delegate;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are null only when the fragment is built without newInstance; then both texts
        // stay null, which gives an empty editor, no context and no delete button.
        Bundle args = getArguments();
        if (args != null) {
            mNoteText = args.getString(NOTE_TEXT_KEY, null);
            mContextSentence = args.getString(CONTEXT_SENTENCE_KEY, null);
        }

        // getActivity() is used unchecked, so this runs only while the fragment is attached.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_reading_note, null);
        // Only the buttons close the dialog, so the delegate always hears how it ended.
        setCancelable(false);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        // The transparent window background lets the layout's own background show without the
        // dialog frame behind it.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView contextView = layout.findViewById(R.id.reading_note_textview_context);
        TextView contextLabel = layout.findViewById(R.id.reading_note_textview_context_label);
        // Each view lookup is null-checked, so a layout that lacks one of these IDs still opens.
        if (contextView != null) {
            // An empty sentence is treated like null and hides the context, e.g. "" hides both
            // views just as null does.
            if (mContextSentence != null && mContextSentence.length() > 0) {
                contextView.setText(mContextSentence);
            } else {            // 沒有目前句子. 連標題也要拿掉
                contextView.setVisibility(View.GONE);
                if (contextLabel != null) {
                    contextLabel.setVisibility(View.GONE);
                }
            }
        }

        mEditNote = layout.findViewById(R.id.reading_note_edit_note);
        // The cursor goes to the end of the existing note, e.g. a note "abc" gets selection 3, so
        // typing appends.
        if (mEditNote != null && mNoteText != null) {
            mEditNote.setText(mNoteText);
            mEditNote.setSelection(mEditNote.getText().length());
        }

        Button btnSave = layout.findViewById(R.id.reading_note_btn_save);
        if (btnSave != null) {
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving an emptied note gives "", which deletes it.
                    String note = (mEditNote != null) ? mEditNote.getText().toString() : null;
                    closeWithResult(note);
                }
            });
        }

        Button btnDelete = layout.findViewById(R.id.reading_note_btn_delete);
        if (btnDelete != null) {
            // There is nothing to delete before a note has been saved.
            btnDelete.setVisibility(mNoteText != null ? View.VISIBLE : View.GONE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The empty string is the delete signal for the delegate.
                    closeWithResult("");
                }
            });
        }

        Button btnCancel = layout.findViewById(R.id.reading_note_btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null tells the delegate nothing changed.
                    closeWithResult(null);
                }
            });
        }

        return dialog;
    }

    private void closeWithResult(String note) {
        // Dismissal is requested before the delegate hears the result.
        dismiss();
        if (mDelegate != null) {
            mDelegate.onDismissReadingNoteDialog(note);
        }
    }
}
