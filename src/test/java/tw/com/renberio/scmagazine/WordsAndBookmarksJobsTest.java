/*
 * Robolectric tests for the screen that lists saved words and bookmarks, reached from the
 * bookshelf's top button. Each test starts the app past its help screens and seeds the word bank
 * or the bookmark database directly, in the way the reading screen saves them. It then opens the
 * screen through the intent the button starts and checks the expandable list's rows, the details
 * pane, the deletion of checked rows and the clear-all confirmation. A stub magazine server
 * serving stubs/data runs for each test.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My words and my bookmarks (the top button of the bookshelf). */
@RunWith(RobolectricTestRunner.class)
public class WordsAndBookmarksJobsTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // Stopping here frees the default port, because the next test's setUp starts a new server
        // on that same port.
        server.stop();
    }

    /**
     * Takes the intent that the button click queued on the shadow activity and builds the screen
     * from it through setup(). It then lets 500 ms pass with StartApp.runFor, so the list is
     * filled before callers read it.
     */
    private static WordsAndBookmarksActivity openWordsAndBookmarks(MainActivity activity) throws Exception {
        activity.findViewById(R.id.btn_words_bookmarks).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        WordsAndBookmarksActivity screen = Robolectric.buildActivity(WordsAndBookmarksActivity.class, started).setup().get();
        StartApp.runFor(Duration.ofMillis(500));
        return screen;
    }

    /** The rows the list's adapter makes: each group, then its items. */
    private static List<String> listTexts(View screen) {
        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Rows are built straight from the adapter with no view to reuse and groups marked
            // expanded, so children count even if the on-screen list is collapsed; a group row
            // gives its letter, e.g. "A", and a child row gives its word, e.g. "apple".
            AppStartTest.collectTexts(adapter.getGroupView(group, true, null, list), texts);
            for (int child = 0; child < adapter.getChildrenCount(group); child++)
                AppStartTest.collectTexts(adapter.getChildView(group, child, false, null, list), texts);
        }
        return texts;
    }

    private static void check(View screen, String item) {
        // Takes the row as the parent of the view showing the item's text, so the row's checkbox
        // must sit beside that text under the same parent.
        View row = (View) BookshelfSteps.findText(screen.findViewById(R.id.expandableListView), item).getParent();
        row.findViewById(R.id.btn_checkbox).performClick();
    }

    private static void clearAndConfirm(View screen) throws Exception {
        screen.findViewById(R.id.btn_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(Duration.ofMillis(300));
    }

    @Test
    public void wordsAreListedAToZExplainedPlayedDeletedAndCleared() throws Exception {
        MainActivity activity = BookshelfSteps.startPastHelp();
        // As the reading screen saves them: from the dictionary, and from an issue's word bank.
        WordBankDAO words = WordBankDAO.getSharedInstance();
        words.updateVocabulary("mebookword", 1, "magazine", "");
        words.updateVocabulary("LT202601", 2, "habit", "習慣");
        words.updateVocabulary("LT202601", 1, "apple", "蘋果");

        View screen = openWordsAndBookmarks(activity).getWindow().getDecorView();
        // Rows come out A to Z whatever the insertion order or source, each word under a group row
        // of its initial. On opening, the first word, apple, is explained as the word, a newline
        // and its translation.
        assertEquals(Arrays.asList("A", "apple", "H", "habit", "M", "magazine"), listTexts(screen));
        TextView explanation = screen.findViewById(R.id.textview_explanation);
        assertEquals("apple\n蘋果", explanation.getText().toString());

        screen.findViewById(R.id.btn_playall).performClick();
        // Four seconds lets all three words be spoken one after another; the details pane follows
        // playback and ends on the last word.
        StartApp.runFor(Duration.ofSeconds(4));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Arrays.asList("apple", "habit", "magazine"), shadowOf(tts).getSpokenTextList());
        // The last word comes from the dictionary (RenberioWord.sqlite).
        assertTrue(explanation.getText().toString(), explanation.getText().toString().startsWith("magazine\n名詞 可數 雜誌；期刊"));
        // The dictionary's plural (#P#) and singular (#S#) tags get their own labels.
        assertTrue(GlobalVocHelper.replaceWordTypeWithFormatText(activity, "#P#").contains(activity.getString(R.string.wordtype_plural)));
        assertTrue(GlobalVocHelper.replaceWordTypeWithFormatText(activity, "#S#").contains(activity.getString(R.string.wordtype_singular)));

        check(screen, "habit");
        screen.findViewById(R.id.btn_delete).performClick();
        // Deleting the checked "habit" also drops its now-empty group "H", and the word bank's
        // count goes from 3 to 2.
        assertEquals(Arrays.asList("A", "apple", "M", "magazine"), listTexts(screen));
        assertEquals(2, words.getCount());

        clearAndConfirm(screen);
        assertEquals(0, words.getCount());
        // Clearing empties the word bank and swaps the list for the empty-list view.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void bookmarksOfTheReadingScreenAreOpenedDeletedAndCleared() throws Exception {
        MainActivity activity = BookshelfSteps.startPastHelp();
        // As the reading screen saves them: the sentence's text, then the track's set of sentences.
        ReadingBookmarkDAO bookmarks = new ReadingBookmarkDAO(activity, activity.getString(R.string.reading_bookmark_db));
        bookmarks.open();
        BitSet marked = new BitSet();
        for (int sentence : new int[]{3, 5}) {
            bookmarks.createBookmarkText("LT202601", 1, sentence, "Sentence " + sentence + ".");
            marked.set(sentence);
            // The set is saved again after each sentence, so the track's record ends as "{3, 5}",
            // the BitSet's own text form, beside one text row per sentence.
            bookmarks.updateBookmarks("LT202601", 1, marked.toString());
        }

        WordsAndBookmarksActivity wordsAndBookmarks = openWordsAndBookmarks(activity);
        View screen = wordsAndBookmarks.getWindow().getDecorView();
        screen.findViewById(R.id.btn_tab_bookmarks).performClick();
        StartApp.runFor(Duration.ofMillis(500));
        // Issue LT202601 shows as one group row above its bookmarked sentences in sentence order.
        assertEquals(Arrays.asList("2026 年 01 月號", "Sentence 3.", "Sentence 5."), listTexts(screen));

        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        // Child 1 of group 0 is the second bookmark, "Sentence 5."; its packed position is turned
        // into a flat position so the list can click it as the user would.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        assertEquals("Sentence 5.", ((TextView) screen.findViewById(R.id.textview_sentence)).getText().toString());

        check(screen, "Sentence 3.");
        screen.findViewById(R.id.btn_delete).performClick();
        assertEquals(Arrays.asList("2026 年 01 月號", "Sentence 5."), listTexts(screen));
        // Deleting sentence 3 rewrites the track's set from "{3, 5}" to "{5}".
        assertEquals("{5}", bookmarks.getBookmarks("LT202601", 1));

        clearAndConfirm(screen);
        // Clearing removes the track's record entirely, so the lookup gives null rather than an
        // empty set "{}".
        assertNull(bookmarks.getBookmarks("LT202601", 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void clearingEmptyListsShowsTheCodesMessages() throws Exception {
        View screen = openWordsAndBookmarks(BookshelfSteps.startPastHelp()).getWindow().getDecorView();
        screen.findViewById(R.id.btn_clear).performClick();
        // With nothing saved, clear shows a message dialog instead of the confirmation, and each
        // tab has its own message.
        assertEquals("目前沒有收藏的單字。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        screen.findViewById(R.id.btn_tab_bookmarks).performClick();
        StartApp.runFor(Duration.ofMillis(500));
        screen.findViewById(R.id.btn_clear).performClick();
        assertEquals("目前沒有書籤。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
