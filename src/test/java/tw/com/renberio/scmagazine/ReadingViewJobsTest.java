/*
 * Robolectric tests that open the reading screen, either on the built-in article or on the issue
 * LT202602 recorded as bought and downloaded from the local MagazineServer, then drive its
 * settings dialog, cloze toggle, full-screen button, other-content dialog, contents list and help.
 * Each test starts the server on stubs/data in setUp and stops it in tearDown. Several tests first
 * write the SharedPreferences file "ReadingContentActivity", so the Activity finds those values
 * when it is created. Small helpers read back what the screen shows: font size in sp, background
 * colour, the keep-screen-on flag and dialog labels. StartApp.runFor lets posted work and
 * background tasks settle between a step and its checks.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.ReadingToolsJobsTest.click;
import static tw.com.renberio.scmagazine.ReadingToolsJobsTest.follow;
import static tw.com.renberio.scmagazine.ReadingToolsJobsTest.fragmentDialog;
import static tw.com.renberio.scmagazine.ReadingToolsJobsTest.openBuiltInArticle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import stubserver.MagazineServer;

/**
 * The reading screen's view: settings (kept for next time, restored to defaults), cloze
 * mode, full screen, other content and the contents list of a bought and downloaded issue, and the
 * instructions. Every test starts at the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingViewJobsTest {
    /**
     * Parallel to DEFAULT_CHECKS: entry i there is the default state of the box CHECK_BOXES[i], so
     * both arrays must keep the same order. assertChecks loops over this array's length, so
     * DEFAULT_CHECKS must be at least as long.
     */
    private static final int[] CHECK_BOXES = {R.id.checkbox_auto_move_to_next_sentence,
            R.id.checkbox_auto_move_to_next_article, R.id.checkbox_auto_should_auto_looping,
            R.id.checkbox_background_audio_playing, R.id.checkbox_auto_full_screen, R.id.checkbox_screen_always_on};
    /**
     * Index 5 (screen always on) is true, which is why keepsScreenOn holds after a restore and is
     * false once every box has been clicked. Index 4 (auto full screen) is false, so the
     * full-screen test turns it on with a single click.
     */
    private static final boolean[] DEFAULT_CHECKS = {true, false, true, true, false, true};

    /**
     * A new server is started for each test on the fixed default port, so every test's server must
     * be stopped before the next one starts on that port.
     */
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 15000 ms duration and a preparation delay of 0, so audio
        // the reading screen loads needs no simulated time to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Relies on the settings dialog being the newest AlertDialog the shadow has recorded. Because
     * choose opens newer list dialogs afterwards, callers keep the returned reference instead of
     * asking for the latest dialog again.
     */
    private static AlertDialog openSettings(ReadingContentActivity activity) {
        click(activity, R.id.btn_settings);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a settings row, picks an item of its list and confirms. */
    private static void choose(AlertDialog settings, int row, int item) {
        // Pressing the row opens a list dialog, which is then the latest AlertDialog. The item
        // click picks the entry and the positive button confirms it. The main looper is then idled
        // so that work posted by the dialogs has run before the caller reads labels.
        settings.findViewById(row).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list.getListView()).performItemClick(item);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String label(AlertDialog settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * getTextSize is in pixels. Dividing it by the pixel size of one sp gives sp whatever the
     * display density, so the default size reads as 22.
     */
    private static float fontSp(ReadingContentActivity activity) {
        TextView org = activity.findViewById(R.id.mereader_org_area);
        return org.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Throws ClassCastException if the content layout's background is not a ColorDrawable. The
     * colour comes back as an ARGB int, compared below with literals such as 0xff1a1a1a.
     */
    private static int contentColor(ReadingContentActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.layout_content).getBackground()).getColor();
    }

    /**
     * True only when the FLAG_KEEP_SCREEN_ON bit is set among the window's layout flags.
     */
    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Expects DEFAULT_CHECKS[i] when invert is false and its opposite when invert is true. For
     * example, index 1 has default false, so with invert true the box must be checked. The message
     * carries the index, so a failure names one box.
     */
    private static void assertChecks(AlertDialog settings, boolean invert) {
        for (int i = 0; i < CHECK_BOXES.length; i++)
            assertEquals("check box " + i, DEFAULT_CHECKS[i] != invert,
                    ((CheckBox) settings.findViewById(CHECK_BOXES[i])).isChecked());
    }

    @Test
    public void settingsAreAppliedAndKeptForNextTime() throws Exception {
        // Before any setting is touched the text is 22 sp, the size the restore test pairs with
        // font progress 2.
        ReadingContentActivity activity = openBuiltInArticle();
        assertEquals(22f, fontSp(activity), 0.01f);
        AlertDialog settings = openSettings(activity);

        ((SeekBar) settings.findViewById(R.id.seekbar_font_size)).setProgress(5);
        // Item 3 of the background list gives the label 夜間 and content colour 0xff1a1a1a. Item 2
        // of repeat times reads 2 次, item 3 of play interval reads 3 秒 and item 3 of cloze ratio
        // reads 30%, as asserted below.
        choose(settings, R.id.btn_bk_modes, 3);
        choose(settings, R.id.btn_repeat_times, 2);
        choose(settings, R.id.btn_play_interval, 3);
        choose(settings, R.id.btn_cloze_ratio, 3);
        // One click flips each box from its default. This is what assertChecks(settings, true)
        // expects after the reopen, and it turns screen-always-on off.
        for (int id : CHECK_BOXES)
            settings.findViewById(id).performClick();
        // Gives the Activity time to apply the changed values to its text, background and window
        // before they are read.
        StartApp.runFor(Duration.ofMillis(300));

        // Progress 5 gives 28 sp, against 22 sp at progress 2.
        assertEquals(28f, fontSp(activity), 0.01f);
        assertEquals("夜間", label(settings, R.id.text_background_mode));
        assertEquals(0xff1a1a1a, contentColor(activity));
        assertEquals("2 次", label(settings, R.id.text_repeat_times));
        assertEquals("3 秒", label(settings, R.id.text_play_interval));
        assertEquals("30%", label(settings, R.id.text_cloze_ratio));
        // A cloze ratio above 0% makes the toggle visible. At 0%, as in the restore test, it is
        // INVISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cloze_toggle).getVisibility());
        assertFalse(keepsScreenOn(activity));
        settings.findViewById(R.id.btn_close).performClick();

        // Next time the article is opened, every setting is as it was left.
        activity.finish();
        // A second Activity is built from the same Intent, so it opens the same article. Anything
        // that differs from a first visit must therefore come from what the first Activity stored.
        ReadingContentActivity next = Robolectric.buildActivity(ReadingContentActivity.class, activity.getIntent())
                .setup().get();
        StartApp.runFor(Duration.ofMillis(300));
        assertEquals(28f, fontSp(next), 0.01f);
        assertEquals(0xff1a1a1a, contentColor(next));
        assertFalse(keepsScreenOn(next));
        settings = openSettings(next);
        assertEquals(5, ((SeekBar) settings.findViewById(R.id.seekbar_font_size)).getProgress());
        assertEquals("夜間", label(settings, R.id.text_background_mode));
        assertEquals("2 次", label(settings, R.id.text_repeat_times));
        assertEquals("3 秒", label(settings, R.id.text_play_interval));
        assertEquals("30%", label(settings, R.id.text_cloze_ratio));
        assertChecks(settings, true);
    }

    @Test
    public void restoreDefaultsPutsEverySettingBack() throws Exception {
        // Settings left by an earlier session.
        SharedPreferences.Editor earlier = RuntimeEnvironment.getApplication()
                .getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE).edit()
                .putInt("FontIndex", 6).putInt("SettingBkMode", 2).putInt("SettingRepeatTimes", 4)
                .putInt("SettingPlayInterval", 5).putInt("SettingClozeRatioIndex", 1)
                .putBoolean("SettingAutoMoveToNextSentence", false).putBoolean("SettingAutoMoveToNextArticle", true)
                .putBoolean("SettingAutoLooping", false).putBoolean("SettingBkgndPlaying", false)
                .putBoolean("SettingAutoFullScreen", true).putBoolean("SettingScreenAlwaysOn", false);
        // commit writes synchronously and returns true on success, so the values are stored before
        // openBuiltInArticle creates the Activity that reads them.
        assertTrue(earlier.commit());
        ReadingContentActivity activity = openBuiltInArticle();
        AlertDialog settings = openSettings(activity);
        // SettingBkMode 2 shows as 淺灰, and every stored boolean is the opposite of its default,
        // hence invert true.
        assertEquals("淺灰", label(settings, R.id.text_background_mode));
        assertChecks(settings, true);

        // Restoring puts the font progress back to 2 (22 sp) and the background mode to 0 (暖色,
        // 0xfff1f0d8). It sets every count and ratio to 0 and every box to its default.
        settings.findViewById(R.id.btn_restore_to_default).performClick();
        StartApp.runFor(Duration.ofMillis(300));

        assertEquals(2, ((SeekBar) settings.findViewById(R.id.seekbar_font_size)).getProgress());
        assertEquals(22f, fontSp(activity), 0.01f);
        assertEquals("暖色", label(settings, R.id.text_background_mode));
        assertEquals(0xfff1f0d8, contentColor(activity));
        assertEquals("0 次", label(settings, R.id.text_repeat_times));
        assertEquals("0 秒", label(settings, R.id.text_play_interval));
        assertEquals("0%", label(settings, R.id.text_cloze_ratio));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_cloze_toggle).getVisibility());
        assertChecks(settings, false);
        assertTrue(keepsScreenOn(activity));
        // Each fallback, -1 for ints and the opposite of the expected value for booleans, makes a
        // missing key fail its assertion. These checks therefore prove the defaults were written
        // to the file, not only applied to the views.
        SharedPreferences kept = activity.getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE);
        assertEquals(2, kept.getInt("FontIndex", -1));
        assertEquals(0, kept.getInt("SettingBkMode", -1));
        assertEquals(0, kept.getInt("SettingRepeatTimes", -1));
        assertEquals(0, kept.getInt("SettingPlayInterval", -1));
        assertEquals(0, kept.getInt("SettingClozeRatioIndex", -1));
        assertTrue(kept.getBoolean("SettingAutoMoveToNextSentence", false));
        assertFalse(kept.getBoolean("SettingAutoMoveToNextArticle", true));
        assertTrue(kept.getBoolean("SettingAutoLooping", false));
        assertTrue(kept.getBoolean("SettingBkgndPlaying", false));
        assertFalse(kept.getBoolean("SettingAutoFullScreen", true));
        assertTrue(kept.getBoolean("SettingScreenAlwaysOn", false));
    }

    @Test
    public void clozeModeBlanksWordsAndTheToggleShowsThemAgain() throws Exception {
        // Ratio index 5 is stored before the Activity exists, so the article opens with words
        // already blanked.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE)
                .edit().putInt("SettingClozeRatioIndex", 5).commit());
        ReadingContentActivity activity = openBuiltInArticle();
        View toggle = activity.findViewById(R.id.btn_cloze_toggle);
        TextView org = activity.findViewById(R.id.mereader_org_area);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(R.drawable.bt_clozetexton, BookshelfSteps.background(toggle));
        String cloze = org.getText().toString();
        // Blanks are runs of underscores, so a double underscore shows that at least one word of
        // two or more letters was replaced.
        assertTrue(cloze, cloze.contains("__"));

        click(activity, R.id.btn_cloze_toggle);
        assertEquals(R.drawable.bt_clozetextoff, BookshelfSteps.background(toggle));
        String whole = org.getText().toString();
        // With blanking off, no underscore at all remains and the text starts with the article's
        // first sentence.
        assertFalse(whole, whole.contains("_"));
        assertTrue(whole, whole.startsWith(ReadingToolsJobsTest.SENTENCE_0));

        click(activity, R.id.btn_cloze_toggle);
        // Turning blanking back on gives the same text character for character, so the blanked
        // words are kept between toggles rather than chosen again.
        assertEquals(cloze, org.getText().toString());

        // A bracket that is never closed runs to the end of the text; the words before it are blanked.
        assertEquals("One ___ _____ [kk", GlobalUtility.hideCertainWords("One two three [kk", 100, 3));
    }

    @Test
    public void fullScreenHidesThePanelsAndAutoFullScreenExpandsWhenIdle() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        // The three panels that full screen hides: the top bar and the upper and lower halves.
        int[] panels = {R.id.layout_top_bar, R.id.panel_upper_half, R.id.panel_lower_half};
        // The first press sets the button's background to bt_fullscreenb and every panel to GONE.
        // The second press brings all three back to VISIBLE.
        click(activity, R.id.btn_expand_content);
        assertEquals(R.drawable.bt_fullscreenb, BookshelfSteps.background(activity.findViewById(R.id.btn_expand_content)));
        for (int id : panels)
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        click(activity, R.id.btn_expand_content);
        for (int id : panels)
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

        // With auto full screen on, ten seconds without a touch expand the full text.
        AlertDialog settings = openSettings(activity);
        settings.findViewById(R.id.checkbox_auto_full_screen).performClick();
        settings.findViewById(R.id.btn_close).performClick();
        // idleFor advances the main looper's clock. After 9 s the top bar still shows, and after
        // 11 s in total the panels are gone, so the idle timeout lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_top_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int id : panels)
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    /**
     * The PDF issue bought (recorded as a restore does), downloaded from the server stand-in,
     * opened from its cover, and read as text from the catalog's "latest interaction" button.
     */
    private static ReadingContentActivity openBoughtIssueAsText() throws Exception {
        // The purchase of LT202602 is recorded through PurchasedDAO in the launch callback, and
        // assertTrue checks that the DAO accepted it.
        MainActivity main = BookshelfSteps.launch(
                () -> assertTrue(PurchasedDAO.getSharedInstance().addPurchasedItem("LT202602", false, 1))).get();
        // The cell exists only once the shelf has been filled, so the test waits for it and then
        // looks it up again.
        BookshelfSteps.waitFor(() -> BookshelfSteps.cell(main, "Feb. 2026") != null);
        ViewGroup cell = BookshelfSteps.cell(main, "Feb. 2026");
        ReadingToolsJobsTest.download(cell);
        // The cover is pressed only after the download, and follow returns the catalog Activity
        // that the click started.
        cell.findViewById(R.id.btn_book_cover).performClick();
        PdfCatalogActivity catalog = follow(main, PdfCatalogActivity.class);
        // The catalog's latest-interaction button starts the reading screen, which follow builds
        // and returns.
        click(catalog, R.id.btn_latest_interaction);
        return follow(catalog, ReadingContentActivity.class);
    }

    @Test
    public void otherContentShowsTheArticlesGrammarAndRemarks() throws Exception {
        ReadingContentActivity activity = openBoughtIssueAsText();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_other).getVisibility());
        click(activity, R.id.btn_other);
        // The dialog belongs to a DialogFragment tagged OtherContentFragment. Its grammar and
        // remark texts each end with a newline.
        Dialog other = fragmentDialog(activity, "OtherContentFragment");
        assertEquals("現在簡單式表示習慣：I read an English magazine.\n",
                ((TextView) other.findViewById(R.id.text_grammar)).getText().toString());
        assertEquals("旅行時可以聽音樂學英文。\n", ((TextView) other.findViewById(R.id.text_remark)).getText().toString());
        // The looper is idled before isShowing is read, so that any posted dismissal has run.
        other.findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.isShowing());
    }

    @Test
    public void contentsListGoesToTheChosenArticle() throws Exception {
        ReadingContentActivity activity = openBoughtIssueAsText();
        TextView org = activity.findViewById(R.id.mereader_org_area);
        // The issue opens on its first article.
        assertTrue(org.getText().toString().startsWith("I love to travel to new places."));

        click(activity, R.id.btn_to_contents);
        // Robolectric records the started Intent instead of starting the Activity, so the contents
        // list is built from that Intent by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ContentsListActivity contents = Robolectric.buildActivity(ContentsListActivity.class, intent).setup().get();
        ListView list = contents.findViewById(R.id.listview1);
        // Two articles are listed, with the one being read, position 0, checked.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, list.getCheckedItemPosition());
        // Clicking item 1 finishes the list with a result. receiveResult then hands its code and
        // Intent to the reading screen, as the system does on return.
        shadowOf(list).performItemClick(1);
        assertTrue(contents.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
        StartApp.runFor(Duration.ofMillis(300));

        // The reading screen now shows the second article. Because it is no longer on the first
        // one, the previous button is enabled.
        assertTrue(org.getText().toString(), org.getText().toString().startsWith("After school, my sister goes to the library."));
        assertTrue(activity.findViewById(R.id.btn_previous).isEnabled());
    }

    @Test
    public void instructionsShowTheReadingHelpOnly() throws Exception {
        ReadingContentActivity activity = openBuiltInArticle();
        // The instruction button is reached through the more button.
        click(activity, R.id.btn_more);
        click(activity, R.id.btn_instruction);
        HelpActivity help = follow(activity, HelpActivity.class);
        // Help opened from the reading screen has 9 pages, and its beginner, reading and PDF
        // buttons are INVISIBLE.
        assertEquals(9, ((ViewPager) help.findViewById(R.id.viewpager)).getAdapter().getCount());
        for (int id : new int[]{R.id.btn_beginner, R.id.btn_reading, R.id.btn_pdf})
            assertEquals(View.INVISIBLE, help.findViewById(id).getVisibility());
        click(help, R.id.btn_close);
        assertTrue(help.isFinishing());
    }
}
