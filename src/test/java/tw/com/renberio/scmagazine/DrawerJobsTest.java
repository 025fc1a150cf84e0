/*
 * Checks three drawer items of MainActivity under Robolectric with a MagazineServer serving
 * stubs/data: item 2 shares the app, item 3 rates it and item 8 chooses the bookshelf storage.
 * Each test starts past the help through BookshelfSteps and taps a drawer item. It then inspects
 * the started intents, the latest dialogs and their buttons, and saved preferences. The storage
 * test installs a ContextImpl shadow that reports a mounted second external files dir, so the app
 * sees an SD card. The static sdCard field that shadow returns must be set before the storage
 * choice runs.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.cell;
import static tw.com.renberio.scmagazine.BookshelfSteps.drawer;
import static tw.com.renberio.scmagazine.BookshelfSteps.startPastHelp;

/** Drawer jobs of the bookshelf: share the app, rate it, choose the storage. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // No test here stops the server, so it is stopped without a null check.
        server.stop();
    }

    @Test
    public void shareSendsTheAppsNameAndStoreLinkThroughAChooser() throws Exception {
        MainActivity activity = startPastHelp();
        // drawer() runs the looper after the tap, so the chooser has already been started when it
        // is read.
        drawer(activity, 2);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real plain-text SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with the store link built from the package name.
        assertEquals("推薦你用「英語雜誌」App 學英文：https://play.google.com/store/apps/details?id="
                + activity.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePageAndKeepsNotToAskAgain() throws Exception {
        MainActivity activity = startPastHelp();
        drawer(activity, 3);

        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        // Opened from the drawer, the rating dialog hides its not-now row, and its dismiss button
        // reads as cancel.
        assertEquals(View.GONE, rating.findViewById(R.id.layout_not_now).getVisibility());
        assertEquals(activity.getString(R.string.cancel),
                ((TextView) rating.findViewById(R.id.btn_no_rating_alert)).getText().toString());

        // Going to the rating dismisses the dialog, opens the market page for this package and
        // stores NoRatingDialog true, so the app does not ask again.
        rating.findViewById(R.id.btn_goto_rating).performClick();
        assertFalse(rating.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.getSharedPreferences("MainActivity", 0).getBoolean("NoRatingDialog", false));
    }

    /** The SD card of the device: a second external files dir, mounted. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowContextWithSdCard extends ShadowContextImpl {
        /**
         * Set by the test once the directory exists; until then, the second entry reported is
         * null.
         */
        static File sdCard;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Keeps the first dir from the regular shadow and appends sdCard as entry 1, the index
            // the storage choice later stores for the SD card.
            return new File[]{super.getExternalFilesDirs(type)[0], sdCard};
        }
    }

    @Test
    @Config(shadows = ShadowContextWithSdCard.class)
    public void choosingTheSdCardMakesTheBookshelfFollowIt() throws Exception {
        MainActivity activity = startPastHelp();
        // The SD dir is made next to the device's external files dir and marked mounted before the
        // shadow starts returning it.
        File sdCard = new File(activity.getExternalFilesDir(null).getParentFile(), "sdcard");
        sdCard.mkdirs();
        ShadowEnvironment.setExternalStorageState(sdCard, Environment.MEDIA_MOUNTED);
        ShadowContextWithSdCard.sdCard = sdCard;

        // The built-in book downloaded to the device.
        View download = cell(activity, activity.getString(R.string.buildin_book_title_name)).findViewById(R.id.btn_download);
        download.performClick();
        StartApp.runFor(Duration.ofSeconds(2));
        // INVISIBLE, rather than VISIBLE, marks the built-in book as already downloaded to the
        // current storage.
        assertEquals(View.INVISIBLE, download.getVisibility());

        // Item 8 first shows a warning; after its OK comes a list in which position 1 is the SD
        // card.
        drawer(activity, 8);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.setting_storage_change_warning),
                shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(Duration.ofMillis(300));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bookshelf_sd_storage), choice.getListView().getItemAtPosition(1));
        // Selects position 1, the SD card, and OK applies the choice.
        choice.getListView().performItemClick(null, 1, 1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(Duration.ofMillis(300));
        assertEquals("書櫃儲存位置已變更為「SD 記憶卡」。",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // On the SD card the book is not there yet: it can be downloaded again, and goes there.
        assertEquals(View.VISIBLE, download.getVisibility());
        // The second download goes under the SD dir as <sku>/<sku>-01-01.xml.
        download.performClick();
        StartApp.runFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, download.getVisibility());
        String sku = activity.getString(R.string.buildin_book_delivery_id);
        assertTrue(new File(sdCard, sku + "/" + sku + "-01-01.xml").exists());

        // Started again, the choice shows the SD card checked: OK without a new pick keeps it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In a new activity, pressing OK on the warning and then OK on the list, with no pick in
        // between, must keep the earlier choice.
        drawer(again, 8);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(Duration.ofMillis(300));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(Duration.ofMillis(300));
        // Index 1 remaining means the list opened with the SD card already checked.
        assertEquals(1, StorageHelper.getAppStorageIndex(again));
    }
}
