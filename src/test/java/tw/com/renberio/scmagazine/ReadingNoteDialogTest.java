/*
 * Tests the reading-note dialog, which is shown twice through the show helper with a delegate that
 * records every note passed on dismiss. Save passes the edited text and Delete passes an empty
 * string, while Back leaves the dialog open. The results list therefore holds exactly one entry
 * per button press, in order.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadingNoteDialogTest {

    @Test
    public void saveGivesTheEditedNoteAndDeleteGivesEmpty() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Collects the notes in the order the delegate receives them.
        final ArrayList<String> results = new ArrayList<>();
        ReadingNoteDialog.ReadingNoteDelegate delegate = new ReadingNoteDialog.ReadingNoteDelegate() {
            @Override
            public void onDismissReadingNoteDialog(String note) {
                results.add(note);
            }
        };

        // The dialog shows the given sentence as context and pre-fills the editor with the old
        // note.
        Dialog dialog = show(activity, delegate, "old note");
        assertEquals("This is a sentence.",
                ((TextView) dialog.findViewById(R.id.reading_note_textview_context)).getText().toString());
        EditText edit = dialog.findViewById(R.id.reading_note_edit_note);
        assertEquals("old note", edit.getText().toString());
        edit.setText("new note");
        dialog.findViewById(R.id.reading_note_btn_save).performClick();
        // Dismissal is posted, so the looper must run before isShowing turns false.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // Back does not close it: only its buttons do, and they tell the delegate.
        dialog = show(activity, delegate, "new note");
        // Back is ignored: the dialog stays up and the delegate is not called, which the size
        // check below confirms.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.reading_note_btn_delete).performClick();

        // One entry per button: Save gave the edited "new note" and Delete gave "".
        assertEquals(2, results.size());
        assertEquals("new note", results.get(0));
        assertEquals("", results.get(1));
    }

    /**
     * Sets the delegate before show so the buttons have someone to tell.
     * executePendingTransactions creates the dialog at once; without it getDialog would still
     * return null.
     */
    private static Dialog show(FragmentActivity activity, ReadingNoteDialog.ReadingNoteDelegate delegate, String note) {
        ReadingNoteDialog fragment = ReadingNoteDialog.newInstance(note, "This is a sentence.");
        fragment.setDelegate(delegate);
        fragment.show(activity.getSupportFragmentManager(), "ReadingNote");
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment.getDialog();
    }
}
