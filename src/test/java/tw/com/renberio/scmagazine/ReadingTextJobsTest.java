/*
 * Robolectric tests that read a bought issue in text mode, from the shelf's cover through the
 * contents list to the article screen. setUp starts a MagazineServer on the files under
 * stubs/data, places issue LTM2601 and buys January, keeping the main Activity and the January
 * cell for every test. Each test reaches a screen by clicking (cover, then a list row), then lets
 * follow build the Activity from the Intent the previous screen started. handBack passes a
 * finished reading screen's result code to the contents. highlighted reads the current sentence
 * from the full text's background span, and tap touches a given word.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.shownMessage;

/** A downloaded issue read in text mode, from its cover on the bookshelf. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingAudioToolsTest.ShadowSpeedMediaPlayer.class)
public class ReadingTextJobsTest {
    /**
     * The opening sentences of the first article, in order; highlighted trims its result, so these
     * compare without the line break that joins them.
     */
    private static final String SENTENCE_1 = "Every morning, I drink a cup of coffee with my friend.";
    private static final String SENTENCE_2 = "It is a small habit, but it makes me happy.";
    private static final String SENTENCE_3 = "We talk about music and the news.";

    /**
     * Gives the string resources, the teaching progress database name and the storage path used
     * below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MagazineServer server;
    private MainActivity main;
    private ViewGroup january;

    @Before
    public void setUp() throws Exception {
        // Every data source reports 15000 ms of audio with no preparation delay, so playback
        // starts at once and idling the main looper moves it forward.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // Stopped in tearDown, so each test gets its own server on the same port.
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
        // The issue is placed before the shelf starts; buyJanuary returns the cell whose cover
        // openCatalog clicks in every test.
        BookshelfSteps.placeIssue("LTM2601");
        main = BookshelfSteps.startOnShelf();
        january = BookshelfSteps.buyJanuary(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void contentsShowEachArticleWithItsLevelReadAndTeachingMarks() throws Exception {
        // Day 1's teaching done (its progress at the threshold).
        TeachingProgressDAO teaching = new TeachingProgressDAO(app, app.getString(R.string.teaching_progress_db));
        // The DAO is opened before the write and closed after it, before the catalog reads the
        // same database.
        teaching.open();
        // Setting exactly the threshold is enough: article one shows n_teach_b below, while
        // article two, never written, keeps n_teach_a.
        teaching.updateTeachingProgress("LT20260101", ReadingCatalogActivity.TEACHING_PROGRESS_THRESHOLD);
        teaching.close();

        // The list is already laid out by the Activity's setup, so getChildAt returns rows 0 and
        // 1.
        ListView list = openCatalog().get().findViewById(R.id.listview1);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Morning Coffee 早晨的咖啡", text(first, R.id.textview_main_title));
        assertEquals("Learning on the Road 在旅途中學習", text(second, R.id.textview_main_title));
        assertEquals(R.drawable.n_level_l, BookshelfSteps.background(first.findViewById(R.id.image_level)));
        assertEquals(R.drawable.n_level_m, BookshelfSteps.background(second.findViewById(R.id.image_level)));
        assertEquals(R.drawable.n_article_a, BookshelfSteps.background(first.findViewById(R.id.image_reading_indicator)));
        assertEquals(R.drawable.n_teach_b, BookshelfSteps.background(first.findViewById(R.id.image_explaining_indicator)));
        assertEquals(R.drawable.n_teach_a, BookshelfSteps.background(second.findViewById(R.id.image_explaining_indicator)));
    }

    @Test
    public void articleShowsItsTextAndTranslationAndTheAudioLeadsTheSentence() throws Exception {
        ReadingContentActivity reading = openArticle(openCatalog(), 0).get();
        EditText original = reading.findViewById(R.id.mereader_org_area);
        EditText translation = reading.findViewById(R.id.mereader_trl_area);
        assertTrue(original.getText().toString().startsWith(SENTENCE_1 + "\n" + SENTENCE_2));
        // Before any play the first sentence is already current.
        assertEquals(SENTENCE_1, highlighted(reading));
        // The translation stays hidden until btn_trl is clicked.
        assertEquals(View.GONE, translation.getVisibility());
        reading.findViewById(R.id.btn_trl).performClick();
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertTrue(translation.getText().toString().startsWith("每天早上，我都和朋友喝一杯咖啡。"));

        // The audio plays on through the sentences, the current one following it.
        reading.findViewById(R.id.btn_play).performClick();
        // Nine seconds into the 15-second audio, playback has passed the first two sentences, and
        // SENTENCE_3 is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(SENTENCE_3, highlighted(reading));

        // A tap on a sentence plays it.
        tap(original, "small habit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SENTENCE_2, highlighted(reading));
        // One second after the tap the clock reads 00:05, following the audio position of the
        // tapped sentence rather than the 9 s reached before.
        assertEquals("00:05", text(reading.getWindow().getDecorView(), R.id.textview_current_time));

        // Single sentence, then the full text again.
        reading.findViewById(R.id.btn_fulltext).performClick();
        WebView single = reading.findViewById(R.id.content_webview);
        assertEquals(View.VISIBLE, single.getVisibility());
        assertEquals(View.GONE, original.getVisibility());
        assertTrue(shadowOf(single).getLastLoadDataWithBaseURL().data.contains("It is a small"));
        reading.findViewById(R.id.btn_fulltext).performClick();
        assertEquals(View.VISIBLE, original.getVisibility());
    }

    @Test
    public void articlesGoPreviousAndNextAndBackToTheContentsOrTheBookshelf() throws Exception {
        ActivityController<ReadingCatalogActivity> catalog = openCatalog();
        ReadingContentActivity reading = openArticle(catalog, 0).get();
        EditText original = reading.findViewById(R.id.mereader_org_area);
        reading.findViewById(R.id.btn_next).performClick();
        ShadowLooper.idleMainLooper();
        // Next from article one goes to the last of the two articles, so btn_next is disabled
        // there.
        assertTrue(original.getText().toString().startsWith("I love to travel to new places."));
        assertFalse(reading.findViewById(R.id.btn_next).isEnabled());
        reading.findViewById(R.id.btn_previous).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(original.getText().toString().startsWith(SENTENCE_1));
        // Back on the first article, btn_previous is disabled.
        assertFalse(reading.findViewById(R.id.btn_previous).isEnabled());

        // Back to the contents: they stay.
        reading.findViewById(R.id.btn_to_contents).performClick();
        // The catalog reacts only to the reading screen's result code, so the code decides whether
        // it stays (contents) or finishes (bookshelf).
        handBack(catalog, reading);
        assertFalse(catalog.get().isFinishing());

        // To the bookshelf: the contents close too.
        reading = openArticle(catalog, 1).get();
        reading.findViewById(R.id.btn_to_bookshelf).performClick();
        handBack(catalog, reading);
        assertTrue(catalog.get().isFinishing());
    }

    @Test
    public void readArticleAndItsLatestSentenceComeBackNextTime() throws Exception {
        ActivityController<ReadingCatalogActivity> catalog = openCatalog();
        ActivityController<ReadingContentActivity> article = openArticle(catalog, 1);
        ReadingContentActivity reading = article.get();
        reading.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("I learn new words and listen to music.", highlighted(reading));
        // The second click stops playback, so the sentence reached at 9 s stays current when the
        // screen closes.
        reading.findViewById(R.id.btn_play).performClick();
        reading.onBackPressed();
        // Both screens go through pause, stop and destroy as the system would, before the catalog
        // is reopened from the same cover.
        article.pause().stop().destroy();
        handBack(catalog, reading);
        catalog.get().findViewById(R.id.btn_back).performClick();
        catalog.pause().stop().destroy();

        ActivityController<ReadingCatalogActivity> next = openCatalog();
        ListView list = next.get().findViewById(R.id.listview1);
        // The reopened contents check the row read last (1) and mark it n_article_b, while article
        // zero, only opened on setUp's shelf, keeps n_article_a.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals(R.drawable.n_article_b, BookshelfSteps.background(list.getChildAt(1).findViewById(R.id.image_reading_indicator)));
        assertEquals(R.drawable.n_article_a, BookshelfSteps.background(list.getChildAt(0).findViewById(R.id.image_reading_indicator)));
        assertEquals("I learn new words and listen to music.", highlighted(openArticle(next, 1).get()));
    }
    @Test
    public void missingArticleFileShowsTheCodesMessage() throws Exception {
        // Deleting this file breaks the second article only: next from article one fails, and
        // opening row 1 directly fails, as the checks below show.
        assertTrue(new File(StorageHelper.getAppStoragePath(app), "LTM2601/LTM2601-01-05.syd").delete());
        ActivityController<ReadingCatalogActivity> catalog = openCatalog();
        ReadingContentActivity reading = openArticle(catalog, 0).get();
        reading.findViewById(R.id.btn_next).performClick();
        assertEquals(app.getString(R.string.msg_next_article_not_found_please_redownload), shownMessage());
        // A failed next leaves the reader on the first article's first sentence.
        assertEquals(SENTENCE_1, highlighted(reading));

        ReadingContentActivity missing = openArticle(catalog, 1).get();
        assertEquals(app.getString(R.string.msg_article_not_found_please_redownload), shownMessage());
        // The neutral button of the not-found dialog finishes the reading screen once the looper
        // runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(missing.isFinishing());
    }

    private ActivityController<ReadingCatalogActivity> openCatalog() throws InterruptedException {
        // The cover is clicked anew for each catalog, so reopening after a close works on the same
        // shelf.
        january.findViewById(R.id.btn_book_cover).performClick();
        return follow(main, ReadingCatalogActivity.class);
    }

    private static ActivityController<ReadingContentActivity> openArticle(
            ActivityController<ReadingCatalogActivity> catalog, int row) throws InterruptedException {
        ListView list = catalog.get().findViewById(R.id.listview1);
        // Clicks with the row's own view and position, which needs the list laid out first.
        list.performItemClick(list.getChildAt(row), row, 0);
        return follow(catalog.get(), ReadingContentActivity.class);
    }

    /** Starts the Activity the caller started, as the system does. */
    private static <T extends Activity> ActivityController<T> follow(Activity caller, Class<T> started)
            throws InterruptedException {
        // getNextStartedActivity consumes the Intent, so each follow matches one start; the class
        // check fails the test if a different screen was started.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        // setup takes the Activity through create, start and resume with the caller's Intent, then
        // StartApp.runFor gives the new screen 500 ms before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(started, intent).setup();
        StartApp.runFor(Duration.ofMillis(500));
        return controller;
    }

    /** The reading screen's result handed back to the contents. */
    private static void handBack(ActivityController<ReadingCatalogActivity> catalog, Activity reading) {
        // A reading screen that did not finish has no result to hand back, so the test fails here
        // first.
        assertTrue(reading.isFinishing());
        // The request Intent names the reading screen; no data is passed, so only the result code
        // reaches the catalog.
        shadowOf(catalog.get()).receiveResult(new Intent(catalog.get(), ReadingContentActivity.class),
                shadowOf(reading).getResultCode(), null);
    }

    /** The sentence shaded as the current one in the full text. */
    private static String highlighted(ReadingContentActivity reading) {
        Spanned text = ((EditText) reading.findViewById(R.id.mereader_org_area)).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Only the first background span is read, and null means no sentence is current; trim
        // drops the line break a span may cover, e.g. a span over SENTENCE_1 plus "\n" gives
        // SENTENCE_1.
        return spans.length == 0 ? null
                : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString().trim();
    }

    private static void tap(EditText area, String words) {
        int offset = area.getText().toString().indexOf(words);
        Layout layout = area.getLayout();
        int line = layout.getLineForOffset(offset);
        // Converts the text offset to view coordinates: the glyph's left edge and the middle of
        // its line, shifted by padding and by the current scroll.
        float x = layout.getPrimaryHorizontal(offset) + area.getTotalPaddingLeft() - area.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + area.getTotalPaddingTop() - area.getScrollY();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a short tap, not a long press.
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
