/*
 * Exercises the explaining course of issue LTM2601 under Robolectric, with a MagazineServer
 * serving stubs/data and the speed-aware MediaPlayer shadow from ReadingAudioToolsTest. setUp
 * gives every media source a 20-second duration, which the time labels and the auto-replay test
 * depend on. Tests reach ReadingContentActivity either through the bookshelf and catalog, or
 * directly through ReadingAudioToolsTest's helpers. They open the day list with the teach button,
 * download day 1's audio and start it. They then drive the teaching panel and read the player from
 * the activity's mTeachingAudioPlayer field by reflection.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.ReadingAudioToolsTest.choose;
import static tw.com.renberio.scmagazine.ReadingToolsJobsTest.click;
import static tw.com.renberio.scmagazine.ReadingAudioToolsTest.idle;
import static tw.com.renberio.scmagazine.ReadingAudioToolsTest.latestAlertMessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import stubserver.MagazineServer;

/**
 * The explaining course of a bought issue: the day list downloads the explaining audio from the
 * server, plays and deletes it, and the teaching panel follows the issue's teaching XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingAudioToolsTest.ShadowSpeedMediaPlayer.class)
public class ExplainingCourseTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // Every data source reports 20000 ms of duration and 0 ms of preparation delay, which
        // produces the 00:20 duration label.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static File dayOneAudio(Activity activity) {
        // Where day 1's explaining audio is expected after download; the download helper waits for
        // this file to exist.
        return new File(StorageHelper.getAppStoragePath(activity), "LTM2601/LT260101.mp3");
    }

    private static MediaPlayer teachingPlayer(ReadingContentActivity activity) {
        // Reads the private player by reflection; it is null after the audio in use has been
        // deleted.
        return ReflectionHelpers.getField(activity, "mTeachingAudioPlayer");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first row of the day list, laid out as the user sees it. */
    private static View firstDay(Dialog list) {
        ListView days = list.findViewById(R.id.listview1);
        // Idling the main looper first lets the list lay out its rows; before that, getChildAt(0)
        // can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return days.getChildAt(0);
    }

    /** Teach, past the download tip, then the first day's download button; waits for the file. */
    private static Dialog downloadDayOne(ReadingContentActivity activity) throws Exception {
        click(activity, R.id.btn_teach);
        // The first teach tap asks to download the explaining files; accepting opens the day list
        // as the latest dialog.
        assertEquals(activity.getString(R.string.msg_explaining_files_need_download), latestAlertMessage());
        choose(-1, AlertDialog.BUTTON_POSITIVE);
        Dialog list = ShadowDialog.getLatestDialog();
        firstDay(list).findViewById(R.id.btn_action).performClick();
        // Waits for the mp3, then lets the app run another 500 ms so the work following the
        // download finishes before the list is used.
        BookshelfSteps.waitFor(() -> dayOneAudio(activity).exists());
        StartApp.runFor(Duration.ofMillis(500));
        return list;
    }

    /** Opens the track-1 article, downloads day 1 and starts it in the teaching panel. */
    private static ReadingContentActivity startDayOne(boolean withTeachingXml) throws Exception {
        // A plain host Activity is enough to download the issue and build the content intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReadingAudioToolsTest.downloadIssue(host);
        Intent intent = ReadingAudioToolsTest.contentIntent(host);
        // Without the TeachingXml extra, the panel has no paragraphs to offer.
        if (!withTeachingXml)
            intent.removeExtra("TeachingXml");
        ReadingContentActivity activity = Robolectric.buildActivity(ReadingContentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After the download, the same row's action button starts day 1 in the teaching panel.
        firstDay(downloadDayOne(activity)).findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void boughtIssueFromTheBookshelfDownloadsAndPlaysItsExplaining() throws Exception {
        // The issue bought with its explaining course, recorded as a restore records it.
        MainActivity main = BookshelfSteps.launch(
                () -> PurchasedDAO.getSharedInstance().addPurchasedItem("LT202601", true, 1)).get();
        // January was recorded with true, so the explaining course is included, while the help was
        // showing.
        StartApp.runFor(Duration.ofSeconds(3));

        // Looked up by title, because this start does not choose a year.
        View cell = BookshelfSteps.cell(main, "Jan. 2026");
        cell.findViewById(R.id.btn_download).performClick();
        StartApp.runFor(Duration.ofSeconds(3));
        cell = BookshelfSteps.cell(main, "Jan. 2026");
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.btn_download).getVisibility());
        cell.findViewById(R.id.btn_book_cover).performClick();
        // Follows the real navigation: from the cover to the catalog, then from the first article
        // to the content.
        Intent toCatalog = shadowOf(main).getNextStartedActivity();
        ReadingCatalogActivity catalog = Robolectric.buildActivity(ReadingCatalogActivity.class, toCatalog).setup().get();
        StartApp.runFor(Duration.ofSeconds(1));
        ListView articles = catalog.findViewById(R.id.listview1);
        articles.performItemClick(articles.getChildAt(0), 0, 0);
        Intent toContent = shadowOf(catalog).getNextStartedActivity();
        ReadingContentActivity activity = Robolectric.buildActivity(ReadingContentActivity.class, toContent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View day = firstDay(downloadDayOne(activity));
        // The downloaded day is listed in black, and its zip is not left in the issue folder.
        assertEquals("January 1", text(day, R.id.textview_day));
        assertEquals(0xff000000, ((TextView) day.findViewById(R.id.textview_day)).getCurrentTextColor());
        assertFalse(new File(StorageHelper.getAppStoragePath(activity), "LTM2601/LT20260101.zip").exists());

        // Tapping the downloaded day shows the panel, sets the mp3 as the player's data source and
        // starts playing.
        day.findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = activity.findViewById(R.id.teaching_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("January 1", text(panel, R.id.btn_teaching_date));
        assertEquals(DataSource.toDataSource(dayOneAudio(activity).getPath()), shadowOf(teachingPlayer(activity)).getDataSource());
        assertTrue(teachingPlayer(activity).isPlaying());
        // 3.5 s of idle shows 00:03; the duration label reads 00:20 from the media info.
        idle(3500);
        assertEquals("00:03", text(panel, R.id.teaching_textview_current_time));
        assertEquals("00:20", text(panel, R.id.teaching_textview_duration_time));
    }

    @Test
    public void teachingPanelMovesThroughTheParagraphsOfTheTeachingXml() throws Exception {
        ReadingContentActivity activity = startDayOne(true);
        View panel = activity.findViewById(R.id.teaching_panel);
        click(activity, R.id.btn_teaching_play);           // pause, so the positions stay put
        click(activity, R.id.btn_teaching_paragraph);
        AlertDialog paragraphs = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The paragraph list shows the two entries from the teaching XML.
        assertEquals(Arrays.asList("單字：morning、coffee、friend、habit、music", "句型：早晨的咖啡"),
                Arrays.asList(shadowOf(paragraphs).getItems()));
        // Choosing the second paragraph seeks the player to its start at 2000 ms.
        choose(1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2000, teachingPlayer(activity).getCurrentPosition());
        assertEquals("00:02", text(panel, R.id.teaching_textview_current_time));

        // Forward adds the 10000 ms default skip, from 2000 to 12000, and backward returns to
        // 2000.
        click(activity, R.id.btn_teaching_forward);        // 10 s by default
        assertEquals(12000, teachingPlayer(activity).getCurrentPosition());
        click(activity, R.id.btn_teaching_backward);
        assertEquals(2000, teachingPlayer(activity).getCurrentPosition());

        // Settings: a 5-second skip, kept for the next time.
        click(activity, R.id.btn_teaching_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btn_teaching_skip_time).performClick();
        // The first skip option is shown as 5 秒 in the settings.
        choose(0, AlertDialog.BUTTON_POSITIVE);
        assertEquals("5 秒", text(settings, R.id.textview_teaching_skip_time));
        settings.findViewById(R.id.btn_close).performClick();
        click(activity, R.id.btn_teaching_forward);
        // Forward now adds 5000 ms: from 2000 to 7000.
        assertEquals(7000, teachingPlayer(activity).getCurrentPosition());
        assertEquals("00:07", text(panel, R.id.teaching_textview_current_time));
        // TeachingSkipTime stores the chosen option's index, 0, not the number of seconds.
        assertEquals(0, activity.getSharedPreferences("ReadingContentActivity", 0).getInt("TeachingSkipTime", -1));
    }

    @Test
    public void teachingPanelPlaysStopsAndChangesSpeed() throws Exception {
        ReadingContentActivity activity = startDayOne(true);
        View panel = activity.findViewById(R.id.teaching_panel);
        assertTrue(teachingPlayer(activity).isPlaying());
        // Play toggles between pause (t_bt_play look) and playing again.
        click(activity, R.id.btn_teaching_play);
        assertFalse(teachingPlayer(activity).isPlaying());
        assertEquals(R.drawable.t_bt_play, BookshelfSteps.background(panel.findViewById(R.id.btn_teaching_play)));
        click(activity, R.id.btn_teaching_play);
        assertTrue(teachingPlayer(activity).isPlaying());

        click(activity, R.id.btn_teaching_speed);
        // Option 5 sets a speed of 1.4 and is kept as TeachingSpeedIndex 5.
        choose(5, AlertDialog.BUTTON_POSITIVE);            // 1.4
        assertEquals(1.4f, teachingPlayer(activity).getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(5, activity.getSharedPreferences("ReadingContentActivity", 0).getInt("TeachingSpeedIndex", -1));

        // With auto replay set, the end of the audio starts it again.
        click(activity, R.id.btn_teaching_settings);
        // Checks auto loop in the settings dialog, then closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_auto_loop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        click(activity, R.id.btn_teaching_play);
        // 21 s of idle runs past the 20 s end, so a playing position under 5000 ms shows that
        // playback restarted from the start.
        idle(21000);
        assertTrue(teachingPlayer(activity).isPlaying());
        assertTrue(teachingPlayer(activity).getCurrentPosition() < 5000);

        // Stop pauses the player, rewinds it to 0 and resets the time label.
        click(activity, R.id.btn_teaching_stop);
        assertFalse(teachingPlayer(activity).isPlaying());
        assertEquals(0, teachingPlayer(activity).getCurrentPosition());
        assertEquals("00:00", text(panel, R.id.teaching_textview_current_time));
    }

    @Test
    public void deletingTheExplainingAudioInUseClosesThePanel() throws Exception {
        ReadingContentActivity activity = startDayOne(true);
        click(activity, R.id.btn_teaching_date);           // back to the day list
        // Going back to the day list pauses the teaching player.
        assertFalse(teachingPlayer(activity).isPlaying());
        Dialog list = ShadowDialog.getLatestDialog();
        // Delete mode turns each row's action button into t_bt_delete.
        list.findViewById(R.id.btn_delete_mode).performClick();
        View day = firstDay(list);
        assertEquals(R.drawable.t_bt_delete, BookshelfSteps.background(day.findViewById(R.id.btn_action)));
        day.findViewById(R.id.btn_action).performClick();
        // Deleting the day currently in use asks for confirmation first.
        assertEquals(activity.getString(R.string.msg_delete_current_explaining_file), latestAlertMessage());
        choose(-1, AlertDialog.BUTTON_POSITIVE);

        // After confirming, the mp3 is gone, the player field is null, the panel is INVISIBLE and
        // the row offers its download again.
        assertFalse(dayOneAudio(activity).exists());
        assertNull(teachingPlayer(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.teaching_panel).getVisibility());
        assertEquals(R.drawable.t_bt_download, BookshelfSteps.background(firstDay(list).findViewById(R.id.btn_action)));
    }

    @Test
    public void noParagraphsWithoutATeachingXml() throws Exception {
        ReadingContentActivity activity = startDayOne(false);
        View paragraph = activity.findViewById(R.id.btn_teaching_paragraph);
        // Without the XML, the paragraph button shows its disabled look while the player still
        // exists; a tap only shows the no-paragraph alert.
        assertEquals(R.drawable.t_bt_para_disable, BookshelfSteps.background(paragraph));
        assertNotNull(teachingPlayer(activity));
        click(activity, R.id.btn_teaching_paragraph);
        assertEquals(activity.getString(R.string.msg_no_teaching_paragraph), latestAlertMessage());
    }
}
