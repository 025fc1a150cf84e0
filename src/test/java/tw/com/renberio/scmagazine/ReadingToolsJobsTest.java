/*
 * Robolectric tests of the reading screen's tools, on the issue built into the app. Each test goes
 * from the launcher: openBuiltInArticle waits for the built-in cell, downloads it, opens the cover
 * and the first article, using follow to build each Activity from the Intent just started.
 * showSentence switches to one sentence a screen and steps right. shownSentence reads the sentence
 * back from the WebView's HTML. select and pick drive the text selection menu and feed the
 * WebView's JavaScript answer by hand. The DAO shared instances are read directly to check what
 * each tool stored under the issue id LT000000 (or "mebookword") and article 1.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.cell;
import static tw.com.renberio.scmagazine.BookshelfSteps.launch;
import static tw.com.renberio.scmagazine.BookshelfSteps.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;

import stubserver.MagazineServer;

/**
 * The reading screen's text tools on the built-in issue (which the app unpacks from its
 * asset zip when its download button is pressed): bookmarks, the article's words, looking up a
 * selected word, search and notes. Every test starts at the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingToolsJobsTest {
    /**
     * The first sentence of the built-in first article, which the note dialog shows as its context
     * when the screen first opens.
     */
    static final String SENTENCE_0 = "Every morning, I drink a cup of coffee with my friend.";

    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // The host's part: Robolectric's player needs the length of a data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // Stopped in tearDown, so each test starts its own server.
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- the way to the reading screen ----

    /** Presses the cell's download button and waits until the issue is on disk (the button goes). */
    static void download(ViewGroup cell) throws Exception {
        // The button must be visible before the click, or the issue is not in the state to
        // download.
        View button = cell.findViewById(R.id.btn_download);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button no longer being visible is the sign that the issue is on disk; waitFor keeps
        // checking until then.
        waitFor(() -> button.getVisibility() != View.VISIBLE);
    }

    /** Built-in issue: downloaded, opened from its cover, its first article chosen in the catalog. */
    static ReadingContentActivity openBuiltInArticle() throws Exception {
        MainActivity main = launch(() -> { }).get();
        String title = main.getString(R.string.buildin_book_title_name);
        // The built-in cell appears after launch, so it is waited for by title and fetched again
        // once present.
        waitFor(() -> cell(main, title) != null);
        ViewGroup cell = cell(main, title);
        download(cell);
        cell.findViewById(R.id.btn_book_cover).performClick();
        ReadingCatalogActivity catalog = follow(main, ReadingCatalogActivity.class);
        // Row 0 opens the built-in issue's first article, which the stores below record as article
        // 1.
        shadowOf((ListView) catalog.findViewById(R.id.listview1)).performItemClick(0);
        return follow(catalog, ReadingContentActivity.class);
    }

    /** The Activity the given one started, created as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        // Consumes the next started Intent and checks its class, so a different screen fails here;
        // the Activity is built through setup and given StartApp.runFor(500 ms).
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        StartApp.runFor(Duration.ofMillis(500));
        return next;
    }

    // ---- small readers of what the screen shows ----

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted, so callers can check the screen
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Dialog fragmentDialog(FragmentActivity activity, String tag) {
        // Pending transactions are run first so a dialog fragment shown just before can be found
        // by its tag; a tag not shown gives null.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    static String latestMessage() {
        // The latest alert of the whole test, so a message stays readable until another alert
        // replaces it.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    /** Switches to one sentence a screen and moves right to the given sentence. */
    static WebView showSentence(ReadingContentActivity activity, int index) {
        // Index 0 is SENTENCE_0 and each right step moves one sentence; index 1 is "It is a small
        // habit…".
        click(activity, R.id.btn_fulltext);
        for (int i = 0; i < index; i++)
            click(activity, R.id.btn_right_bar);
        return activity.findViewById(R.id.content_webview);
    }

    static String shownSentence(ReadingContentActivity activity) {
        WebView view = activity.findViewById(R.id.content_webview);
        // Drops everything up to the body tag, then every remaining tag, e.g. "<body><p>It is</p>"
        // gives "It is"; without (?s) the first pattern stops at a line break.
        return shadowOf(view).getLastLoadDataWithBaseURL().data.replaceAll(".*<body>", "").replaceAll("<[^>]*>", "");
    }

    // ---- bookmarks ----

    @Test
    public void bookmarkedSentencesAreListedAndChosenOneIsShown() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        showSentence(activity, 1);
        // Marks the shown sentence 1; the button turns bt_bookmarkb while the shown sentence is
        // marked.
        click(activity, R.id.btn_bookmark);
        assertEquals(R.drawable.bt_bookmarkb, BookshelfSteps.background(activity.findViewById(R.id.btn_bookmark)));
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_bookmark);
        // The store keeps the marked sentence numbers as text: sentences 1 and 3 give "{1, 3}".
        assertEquals("{1, 3}", ReadingBookmarkDAO.getSharedInstance().getBookmarks("LT000000", 1));

        click(activity, R.id.btn_more);
        click(activity, R.id.btn_bookmark_index);
        Dialog index = fragmentDialog(activity, "BookmarkFragment");
        ListView list = index.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        // The dialog's list is measured and laid out by hand so getChildAt returns rows; rows
        // follow the sentence order, 1 then 3.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        assertEquals("It is a small habit, but it makes me happy.",
                ((TextView) list.getChildAt(0).findViewById(R.id.textview_bookmark)).getText().toString());
        // Checks row 1 (sentence 3) for deletion, then picks row 0, which closes the dialog and
        // moves the screen to sentence 1.
        list.getChildAt(1).findViewById(R.id.btn_checkbox).performClick();
        index.findViewById(R.id.btn_delete_bookmark).performClick();   // sentence 3's row deleted
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(index.isShowing());
        assertTrue(shownSentence(activity).startsWith("It is a small habit"));
        assertEquals(R.drawable.bt_bookmarkb, BookshelfSteps.background(activity.findViewById(R.id.btn_bookmark)));
        // The screen took the deletion: unmarking sentence 1 leaves none, and 3 does not come back.
        click(activity, R.id.btn_bookmark);
        assertEquals("{}", ReadingBookmarkDAO.getSharedInstance().getBookmarks("LT000000", 1));
    }

    @Test
    public void bookmarkIndexDeletesTheCheckedBookmark() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        showSentence(activity, 1);
        // Marks sentences 1 and 2; the screen is left showing 2.
        click(activity, R.id.btn_bookmark);
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_bookmark);
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_bookmark_index);
        Dialog index = fragmentDialog(activity, "BookmarkFragment");
        ListView list = index.findViewById(R.id.listview1);
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);

        // Row 1 is sentence 2, so the store keeps only sentence 1 after the delete.
        list.getChildAt(1).findViewById(R.id.btn_checkbox).performClick();
        index.findViewById(R.id.btn_delete_bookmark).performClick();
        index.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{1}", ReadingBookmarkDAO.getSharedInstance().getBookmarks("LT000000", 1));
        // The screen reloads its bookmarks: the sentence shown (2) is no longer marked.
        assertEquals(R.drawable.bt_bookmarka, BookshelfSteps.background(activity.findViewById(R.id.btn_bookmark)));
    }

    @Test
    @Config(shadows = ReadingAudioToolsTest.ShadowSpeedMediaPlayer.class)
    public void playByBookmarkPlaysOnlyTheBookmarkedSentences() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        showSentence(activity, 1);
        click(activity, R.id.btn_bookmark);
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_right_bar);
        click(activity, R.id.btn_bookmark);

        // Item 2 of the play range list, once confirmed, turns the range button to bt_playmark;
        // the loop below shows what it restricts playback to.
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_play_range);
        AlertDialog range = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(range.getListView()).performItemClick(2);
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.bt_playmark, BookshelfSteps.background(activity.findViewById(R.id.btn_play_range)));

        click(activity, R.id.btn_play);
        StringBuilder played = new StringBuilder();
        // 150 steps of 100 ms cover the 15 s of audio; the first two letters of each shown
        // sentence are appended only when they change, so 3, 1, 3 gives "ThItTh".
        for (int step = 0; step < 150; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String sentence = shownSentence(activity).substring(0, 2);
            if (!played.toString().endsWith(sentence))
                played.append(sentence);
        }
        // From sentence 3 ("Th…") to 1 ("It…") and back, never 0 or 2.
        assertTrue(played.toString(), played.toString().matches("Th(ItTh)+(It)?"));
    }

    // ---- the article's words ----

    @Test
    public void articleWordsAreAddedToMyWords() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        click(activity, R.id.btn_words);
        Dialog words = fragmentDialog(activity, "WordBankFragment");
        WebView page = words.findViewById(R.id.webview_wordbank);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        for (String word : new String[]{"morning", "coffee", "friend", "habit", "music"})
            assertTrue(word, html.contains("voctime://addvoc/?" + word + "="));

        // A tap on the add icon beside "habit".
        String link = html.replaceAll("(?s).*href=\"(voctime://addvoc/\\?habit=[^\"]*)\".*", "$1");
        // Handing the link to the page's WebViewClient reports it handled, adds only habit, and
        // reloads the page with habit's icon turned to bt_delworda.png.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        WordBankDAO myWords = WordBankDAO.getSharedInstance();
        assertTrue(myWords.isVocabularyExisting("LT000000", 1, "habit"));
        assertFalse(myWords.isVocabularyExisting("LT000000", 1, "music"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("bt_delworda.png"));

        // Adds every listed word, after which the button turns bt_delwordall.
        words.findViewById(R.id.btn_add_all_words).performClick();
        for (String word : new String[]{"morning", "coffee", "friend", "habit", "music"})
            assertTrue(word, myWords.isVocabularyExisting("LT000000", 1, word));
        assertEquals(R.drawable.bt_delwordall, BookshelfSteps.background(words.findViewById(R.id.btn_add_all_words)));
    }

    // ---- looking up a selected word ----

    /** Selecting text in the sentence view starts the action mode, to which the screen adds its items. */
    static Menu select(WebView sentence) {
        // The callback only lets the mode be created; the items looked up later, such as
        // item_lookup, are not added by it, so they come from the screen.
        ActionMode mode = sentence.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        return mode.getMenu();
    }

    /** Picks a menu item; the WebView hands back the selection as a JSON string. */
    static void pick(WebView sentence, Menu menu, int item, String selection) {
        // Picking an item makes the screen ask the WebView for the selection by script; the test
        // checks that script, then answers with a JSON-quoted string as a WebView does and idles.
        assertTrue(menu.performIdentifierAction(item, 0));
        assertEquals("(function(){return window.getSelection().toString()})()",
                shadowOf(sentence).getLastEvaluatedJavascript());
        shadowOf(sentence).getLastEvaluatedJavascriptCallback().onReceiveValue(selection);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectedWordIsLookedUpPronouncedAndAdded() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        WebView sentence = showSentence(activity, 1);
        Menu menu = select(sentence);
        assertEquals(activity.getString(R.string.word_lookup), menu.findItem(R.id.item_lookup).getTitle());

        // "Habits" is found through the dictionary's word forms.
        pick(sentence, menu, R.id.item_lookup, "\"Habits\"");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_dic_lookup).getVisibility());
        assertEquals("habit", text(activity, R.id.textview_vocabulary));
        assertTrue(text(activity, R.id.textview_content).contains("be in the habit of 有……的習慣"));

        click(activity, R.id.btn_pronounce);
        // Pronounce speaks the shown headword through TextToSpeech.
        assertEquals("habit", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        click(activity, R.id.btn_add_word);
        // Words added from a lookup go under "mebookword", not the issue id; adding the same word
        // twice shows the already-exists message instead.
        assertTrue(WordBankDAO.getSharedInstance().isVocabularyExisting("mebookword", 1, "habit"));
        assertEquals(activity.getString(R.string.msg_add_myword_successfully), latestMessage());
        click(activity, R.id.btn_add_word);
        assertEquals(activity.getString(R.string.msg_myword_already_exist), latestMessage());

        click(activity, R.id.btn_close_dic);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_dic_lookup).getVisibility());
    }

    @Test
    public void selectedWordIsAddedToMyWordsFromTheMenu() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        // Sentence 2 is "We talk about music and the news.".
        WebView sentence = showSentence(activity, 2);
        pick(sentence, select(sentence), R.id.item_add_to_mywords, "\"Music\"");
        // The capitalised selection is stored as "music".
        assertTrue(WordBankDAO.getSharedInstance().isVocabularyExisting("mebookword", 1, "music"));

        pick(sentence, select(sentence), R.id.item_add_to_mywords, "\"news\"");
        // A word with no dictionary entry is not added, and the message names it.
        assertFalse(WordBankDAO.getSharedInstance().isVocabularyExisting("mebookword", 1, "news"));
        assertEquals(String.format(activity.getString(R.string.msg_word_not_in_dictionary), "news"), latestMessage());
    }

    @Test
    public void lookupOfAWordNotInTheDictionaryOrOfNothingShowsAMessage() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        WebView sentence = showSentence(activity, 3);

        // Sentence 3 is shown; a word not in the dictionary gives a message and the lookup panel
        // stays hidden.
        pick(sentence, select(sentence), R.id.item_lookup, "\"smile\"");
        assertEquals(String.format(activity.getString(R.string.msg_word_not_in_dictionary), "smile"), latestMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_dic_lookup).getVisibility());

        // An empty selection, JSON "", gives its own message instead of a lookup.
        pick(sentence, select(sentence), R.id.item_lookup, "\"\"");
        assertEquals(activity.getString(R.string.msg_cannot_get_selected_text_to_lookup), latestMessage());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_dic_lookup).getVisibility());
    }

    // ---- search ----

    @Test
    public void searchListsMatchingSentencesAndJumpsToOne() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_search);
        Dialog search = fragmentDialog(activity, "SearchFragment");
        EditText input = search.findViewById(R.id.edit_input);
        ListView results = search.findViewById(R.id.listview1);

        input.setText("zzz");
        // The search runs on the editor's search action, not on typing; no match gives a message
        // and an empty list.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.msg_no_search_result), latestMessage());
        assertEquals(0, results.getAdapter().getCount());

        input.setText("Music");
        // Matching ignores case: "Music" finds the one sentence containing "music".
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, results.getAdapter().getCount());
        results.measure(0, 0);
        results.layout(0, 0, 600, 600);
        assertEquals("We talk about music and the news.",
                ((TextView) results.getChildAt(0).findViewById(R.id.textview_search)).getText().toString());
        // Picking the result closes the dialog and moves playback to that sentence, whose start
        // the clock then shows as 00:08.
        shadowOf(results).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(search.isShowing());
        assertEquals("00:08", text(activity, R.id.textview_current_time));
    }

    // ---- notes ----

    @Test
    public void noteIsAddedEditedAndDeletedFromTheScreen() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        View noteButton = activity.findViewById(R.id.btn_note);
        // bt_memo1 while the shown sentence has no note, bt_memo2 once it has one.
        assertEquals(R.drawable.bt_memo1, BookshelfSteps.background(noteButton));
        ReadingNoteDAO notes = ReadingNoteDAO.getSharedInstance();

        click(activity, R.id.btn_note);
        Dialog note = fragmentDialog(activity, "ReadingNote");
        // The note dialog shows the current sentence as its context.
        assertEquals(SENTENCE_0,
                ((TextView) note.findViewById(R.id.reading_note_textview_context)).getText().toString());
        ((EditText) note.findViewById(R.id.reading_note_edit_note)).setText("coffee with a friend");
        note.findViewById(R.id.reading_note_btn_save).performClick();
        // Notes are stored per issue id and article, here LT000000 and 1.
        assertEquals("coffee with a friend", notes.getNoteText("LT000000", 1));
        assertEquals(R.drawable.bt_memo2, BookshelfSteps.background(noteButton));

        click(activity, R.id.btn_note);
        note = fragmentDialog(activity, "ReadingNote");
        EditText edit = note.findViewById(R.id.reading_note_edit_note);
        // Reopening the dialog fills the editor with the saved note, and saving again replaces it.
        assertEquals("coffee with a friend", edit.getText().toString());
        edit.setText("tea with a friend");
        note.findViewById(R.id.reading_note_btn_save).performClick();
        assertEquals("tea with a friend", notes.getNoteText("LT000000", 1));

        click(activity, R.id.btn_note);
        fragmentDialog(activity, "ReadingNote").findViewById(R.id.reading_note_btn_delete).performClick();
        // Deleting removes the note entirely, so the store returns null and the button goes back
        // to bt_memo1.
        assertNull(notes.getNoteText("LT000000", 1));
        assertEquals(R.drawable.bt_memo1, BookshelfSteps.background(noteButton));
    }
}
