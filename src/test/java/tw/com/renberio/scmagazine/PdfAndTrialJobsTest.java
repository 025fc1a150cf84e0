/*
 * Drives the app through Robolectric from the bookshelf launcher, with a local MagazineServer
 * serving the issue files, and checks the intents, views and stored purchases each step leaves
 * behind. Each test gets a fresh server and one-minute audio from setUp. The PDF tests build on a
 * chain of steps: startShelf waits for the shelf, pdfCatalogIntentFromShelf downloads the bought
 * issue and taps its cover, and openPdfCatalog builds the catalog and waits for layout before
 * tapTrack2 maps points through the image. The trial tests go openPanel, then downloadTrial, then
 * openTrial, in that order, because openTrial expects the button to already read "open trial".
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.cell;
import static tw.com.renberio.scmagazine.BookshelfSteps.launch;
import static tw.com.renberio.scmagazine.BookshelfSteps.showYear;
import static tw.com.renberio.scmagazine.BookshelfSteps.waitFor;

/**
 * From the launcher on the stand-in server's data: a PDF issue (LT202602) in PdfCatalogActivity and
 * its reader, the trial panel of an issue not bought, the PDF trial (LTT2602), the text trial (LT202512,
 * LTT2512) and buying after a trial. Purchases are recorded as a restore does, or handed to the app's own
 * PurchasesUpdatedListener as Play would.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfAndTrialJobsTest {
    /**
     * Started before every test and stopped after it, so each test downloads from a server it
     * started itself.
     */
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // The data folder is a relative path, so it resolves against the working directory the
        // tests run in.
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
        // The host's part: audio is not decoded on the JVM, so each file plays as one minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Stops the server this test's setUp started.
        server.stop();
    }

    // ---- PDF mode ----

    @Test
    public void contentsTapOpensThatTrackInPdfModeWithAudio() throws Exception {
        PdfCatalogActivity catalog = openPdfCatalog();
        ScaleHeightImageView contents = catalog.findViewById(R.id.imagePdfContents);
        // The contents image must be loaded before the tap, because tapTrack2 converts image
        // coordinates into view coordinates through this view's image matrix.
        assertNotNull(contents.getDrawable());

        // The extras are read with defaults of 0 and false, so a missing extra fails the assertion
        // instead of passing by accident.
        Intent read = tapTrack2(catalog);
        assertEquals(2, read.getIntExtra("TrackIndex", 0));
        assertTrue(read.getBooleanExtra("BookIsPdfMode", false));
        // The reader is built from the catalog's own intent, so it opens exactly what the tap
        // asked for.
        ReadingContentActivity reader = Robolectric.buildActivity(ReadingContentActivity.class, read).setup().get();
        TextView duration = reader.findViewById(R.id.textview_pdf_duration_time);
        // The one-minute media info from setUp gives 60000 ms, which the reader shows as "01:00"
        // once the track is prepared.
        waitFor(() -> "01:00".equals(duration.getText().toString()));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_pdf_content).getVisibility());
        assertEquals(1, ((PDFView) reader.findViewById(R.id.pdfView)).getPageCount());

        TextView time = reader.findViewById(R.id.textview_pdf_current_time);
        reader.findViewById(R.id.btn_pdf_play).performClick();
        // Playing must move the clock off "00:00"; the loop waits for that instead of assuming a
        // fixed delay.
        waitFor(() -> !"00:00".equals(time.getText().toString()));
        reader.findViewById(R.id.btn_pdf_stop).performClick();
        // Stop puts the position back to the start, and the shown time follows at once.
        assertEquals("00:00", time.getText().toString());
        // Dragging to 0.8 of the bar gives 0.8 × 60 s = 48 s, which is shown as "00:48".
        drag(reader.findViewById(R.id.pdf_seekbar_play_time), 0.8f);
        assertEquals("00:48", time.getText().toString());
    }

    @Test
    public void latestButtonsReopenTheLastTappedTrack() throws Exception {
        PdfCatalogActivity catalog = openPdfCatalog();
        Intent read = tapTrack2(catalog);
        // Gives the catalog the reader's result for the intent it started, with result code 1 and
        // no data, as if the reader had returned. The latest buttons below depend on the track
        // recorded by this round trip.
        shadowOf(catalog).receiveResult(read, 1, null);

        // The PDF "latest" button reopens track 2 in PDF mode.
        catalog.findViewById(R.id.btn_latest_pdf).performClick();
        Intent latest = shadowOf(catalog).getNextStartedActivity();
        assertEquals(2, latest.getIntExtra("TrackIndex", 0));
        assertTrue(latest.getBooleanExtra("BookIsPdfMode", false));

        // The interaction button opens the same track with BookIsPdfMode false. The default of
        // true makes a missing extra fail.
        catalog.findViewById(R.id.btn_latest_interaction).performClick();
        latest = shadowOf(catalog).getNextStartedActivity();
        assertEquals(2, latest.getIntExtra("TrackIndex", 0));
        assertFalse(latest.getBooleanExtra("BookIsPdfMode", true));
        // Neither button closes the catalog, so the user comes back to it.
        assertFalse(catalog.isFinishing());
    }

    @Test
    public void appendixOpensTheIssuesAppendixPdf() throws Exception {
        PdfCatalogActivity catalog = openPdfCatalog();
        catalog.findViewById(R.id.btn_appendix).performClick();
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(PdfAppendixActivity.class.getName(), intent.getComponent().getClassName());
        // The appendix path lies inside the issue's downloaded LTM2602 folder.
        assertTrue(intent.getStringExtra("AppendixFilename").endsWith("/LTM2602/LTM2602-01-998.pdf"));
        PdfAppendixActivity appendix = Robolectric.buildActivity(PdfAppendixActivity.class, intent).setup().get();
        PDFView viewer = appendix.findViewById(R.id.pdfView);
        // The PDF loads asynchronously, so the test waits until it reports its single page.
        waitFor(() -> viewer.getPageCount() == 1);
    }

    @Test
    public void helpShowsThePdfPagesOnly() throws Exception {
        PdfCatalogActivity catalog = openPdfCatalog();
        catalog.findViewById(R.id.btn_help).performClick();
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // The PDF set has 4 pages (the beginner set 5, the reading set 8 or 9); no tab to switch.
        assertEquals(4, ((ViewPager) help.findViewById(R.id.viewpager)).getAdapter().getCount());
        // The beginner tab button is hidden rather than removed, so the layout keeps its place.
        assertEquals(View.INVISIBLE, help.findViewById(R.id.btn_beginner).getVisibility());
    }

    @Test
    public void shareSendsTheIssuesYearAndMonth() throws Exception {
        PdfCatalogActivity catalog = openPdfCatalog();
        catalog.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent, not the send intent itself.
        Intent chooser = shadowOf(catalog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String app = catalog.getString(R.string.app_name);
        // The message is built from the app's own format string: app name, year 2026, month 2, the
        // app name again and the package name, in that order.
        assertEquals(String.format(Locale.getDefault(), catalog.getString(R.string.share_issue_message),
                        app, 2026, 2, app, catalog.getPackageName()),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingPdfXmlShowsItsMessageAndGoesBack() throws Exception {
        // The file tapTrack2's track regions come from; without it the catalog cannot map taps.
        assertCatalogExitsWithout("LTM2602-01-71.xml", R.string.msg_pdf_xml_not_found_please_redownload);
    }

    @Test
    public void missingContentsXmlShowsItsMessageAndGoesBack() throws Exception {
        // The second file the catalog reads; its absence gets its own message.
        assertCatalogExitsWithout("LTM2602-01-01.xml", R.string.msg_content_xml_not_found_please_redownload);
    }

    /** The bookshelf opens the catalog; the file is gone by the time the catalog reads it. */
    private void assertCatalogExitsWithout(String file, int message) throws Exception {
        // The intent is taken first because getting it downloads the issue; only then can a
        // downloaded file be deleted.
        Intent intent = pdfCatalogIntentFromShelf();
        // Asserting that the delete succeeded makes the test fail if the download never wrote the
        // file.
        assertTrue(new File(StorageHelper.getAppStoragePath(RuntimeEnvironment.getApplication()),
                "LTM2602/" + file).delete());
        PdfCatalogActivity catalog = Robolectric.buildActivity(PdfCatalogActivity.class, intent).setup().get();
        // The catalog shows its message in the most recent dialog, which is cast to AlertDialog to
        // reach its message view and buttons.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(catalog.getString(message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is the only one checked; pressing it makes the catalog finish.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(catalog::isFinishing);
    }

    // ---- An issue not bought, and the trial ----

    @Test
    public void coverOfAnIssueNotBoughtOpensTheTrialPanel() throws Exception {
        MainActivity main = startShelf();
        Dialog panel = openPanel(main, "Feb. 2026");
        WebView description = panel.findViewById(R.id.webview_description);
        // The description URL is the app's format string filled with its domain name and the
        // issue's ID, LT202602.
        assertEquals(String.format(Locale.getDefault(), main.getString(R.string.url_book_description),
                main.getString(R.string.renberio_domain_name), "LT202602"), shadowOf(description).getLastLoadedUrl());
        Button trial = panel.findViewById(R.id.btn_trial);
        assertTrue(trial.isEnabled());
        assertEquals(main.getString(R.string.download_trial), trial.getText().toString());
        // All three purchase choices stay visible next to the trial button.
        for (int id : new int[]{R.id.btn_purchase_reading_only, R.id.btn_purchase_reading_explaining, R.id.btn_subscribe})
            assertEquals(View.VISIBLE, panel.findViewById(id).getVisibility());
        // Closes the first panel before the next cover tap opens another one.
        panel.dismiss();

        // An issue without a trial (LT202601): the trial button says so and does nothing.
        trial = openPanel(main, "Jan. 2026").findViewById(R.id.btn_trial);
        // This issue has no trial, so the button is disabled and carries the "no trial" text.
        assertFalse(trial.isEnabled());
        assertEquals(main.getString(R.string.offer_no_trial), trial.getText().toString());
    }

    @Test
    public void pdfTrialOpensItsFirstTrackAndClosesWithoutAnAd() throws Exception {
        MainActivity main = startShelf();
        downloadTrial(main, "Feb. 2026");
        Intent intent = openTrial(main, "Feb. 2026");
        // A PDF trial opens its own catalog class, keyed by the trial SKU LTT2602 rather than the
        // issue ID.
        assertEquals(PdfTrialCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("LTT2602", intent.getStringExtra("BookSkuID"));

        // The ad stand-in serves no ad: the first track opens at once.
        PdfTrialCatalogActivity trial = Robolectric.buildActivity(PdfTrialCatalogActivity.class, intent).setup().get();
        // The trial catalog decides about an ad before it opens a track, so the test waits until
        // an activity has been started.
        waitFor(() -> shadowOf(trial).peekNextStartedActivity() != null);
        Intent read = shadowOf(trial).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), read.getComponent().getClassName());
        // The trial starts at track 1, not the track 2 used by the bought issue's tests.
        assertEquals(1, read.getIntExtra("TrackIndex", 0));
        assertTrue(read.getBooleanExtra("BookIsTrial", false));
        assertTrue(read.getBooleanExtra("BookIsPdfMode", false));
        ReadingContentActivity reader = Robolectric.buildActivity(ReadingContentActivity.class, read).setup().get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_pdf_content).getVisibility());
        // The teaching button is gone in a trial, so the explaining course cannot be reached from
        // it.
        assertEquals(View.GONE, reader.findViewById(R.id.btn_pdf_teaching).getVisibility());

        // Back from the reader with no ad to show: the trial screen closes.
        reader.findViewById(R.id.btn_pdf_to_bookshelf).performClick();
        // The reader's own result code is handed back to the trial catalog, which then closes
        // because there is no ad to show.
        shadowOf(trial).receiveResult(read, shadowOf(reader).getResultCode(), null);
        assertTrue(trial.isFinishing());
    }

    @Test
    public void textTrialOpensTheReadingCatalogInTrialMode() throws Exception {
        MainActivity main = startShelf();
        // The December issue is on the 2025 shelf, so the year is switched first and the test
        // waits for its cell.
        showYear(main, 2025);
        waitFor(() -> cell(main, "Dec. 2025") != null);
        downloadTrial(main, "Dec. 2025");
        Intent intent = openTrial(main, "Dec. 2025");
        // A text trial opens the ordinary reading catalog, marked as a trial by the BookIsTrial
        // extra.
        assertEquals(ReadingCatalogActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("BookIsTrial", false));

        // No ad: the cover gives way to the list of the trial's tracks.
        ReadingCatalogActivity catalog = Robolectric.buildActivity(ReadingCatalogActivity.class, intent).setup().get();
        View cover = catalog.findViewById(R.id.image_book_cover);
        // The cover is hidden once the catalog moves on to its track list.
        waitFor(() -> cover.getVisibility() == View.INVISIBLE);
        ListView list = catalog.findViewById(R.id.listview1);
        // This trial holds a single track.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent read = shadowOf(catalog).getNextStartedActivity();
        // The track opened from the list carries the trial SKU, LTT2512.
        assertEquals("LTT2512", read.getStringExtra("BookSkuID"));
        assertTrue(read.getBooleanExtra("BookIsTrial", false));
    }

    @Test
    public void buyingAfterTheTrialRemovesTheTrialFolder() throws Exception {
        MainActivity main = startShelf();
        downloadTrial(main, "Feb. 2026");
        // The trial is stored in a folder named after its SKU, LTT2602, under the app's storage
        // path.
        File trialFolder = new File(StorageHelper.getAppStoragePath(main), "LTT2602");
        assertTrue(trialFolder.isDirectory());

        // Play reports the purchase of reading + explaining (product IDs are lower case).
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.0000-0000-0000-00001\",\"packageName\":\""
                + main.getPackageName() + "\",\"productId\":\"lt202602_1\",\"purchaseTime\":1767225600000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"test-token\",\"acknowledged\":false}", "");
        // Reads the app's private listener by reflection, so the purchase enters through the same
        // callback the billing library would call.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(main, "purchaseUpdateListener");
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK)
                .build(), Collections.singletonList(purchase));

        // Recording the purchase of LT202602 deletes the LTT2602 trial folder.
        assertFalse(trialFolder.exists());
        // The _1 product marks the explaining course as bought.
        assertTrue(PurchasedDAO.getSharedInstance().getPurchasedItem("LT202602").isExplainingPurchased);
        // The issue now counts as bought, so its cell offers the full download.
        assertEquals(View.VISIBLE, cell(main, "Feb. 2026").findViewById(R.id.btn_download).getVisibility());
    }

    // ---- steps ----

    /** Starts the launcher, records the purchases as a restore does, closes the first-start help. */
    private MainActivity startShelf(String... purchasedBookIds) throws Exception {
        // Each given ID is recorded with the second argument true, which, next to
        // PurchaseJobsTest's "reading only" call with false, marks the explaining course as bought
        // too.
        MainActivity main = launch(() -> {
            for (String bookId : purchasedBookIds)
                PurchasedDAO.getSharedInstance().addPurchasedItem(bookId, true, 1);
        }).get();
        // Every test later uses the February 2026 cell, so the shelf must have loaded it before
        // the test goes on.
        waitFor(() -> cell(main, "Feb. 2026") != null);
        return main;
    }

    /** Bought LT202602: its download button, then its cover. */
    private Intent pdfCatalogIntentFromShelf() throws Exception {
        MainActivity main = startShelf("LT202602");
        ViewGroup cell = cell(main, "Feb. 2026");
        // The issue is bought, so the cell offers a download instead of the trial panel.
        cell.findViewById(R.id.btn_download).performClick();
        // The download button hides once the download has finished; only then does the cover open
        // the catalog.
        waitFor(() -> cell.findViewById(R.id.btn_download).getVisibility() != View.VISIBLE);
        cell.findViewById(R.id.btn_book_cover).performClick();
        // Takes the intent the shelf started, which must target the PDF catalog.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfCatalogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private PdfCatalogActivity openPdfCatalog() throws Exception {
        // The catalog is built from the shelf's intent, so it reads the files the download just
        // wrote.
        PdfCatalogActivity catalog = Robolectric.buildActivity(PdfCatalogActivity.class, pdfCatalogIntentFromShelf())
                .setup().get();
        // The test waits for a height above 0, because before layout the image matrix would not
        // place the tap on the drawn page.
        waitFor(() -> catalog.findViewById(R.id.imagePdfContents).getHeight() > 0);
        return catalog;
    }

    /** Taps the middle of track 2's region on the contents page (20,170 - 280,240 in -01-71.xml). */
    private static Intent tapTrack2(PdfCatalogActivity catalog) {
        ScaleHeightImageView contents = catalog.findViewById(R.id.imagePdfContents);
        // The middle of the region spanning 20 to 280 and 170 to 240 is ((20+280)/2, (170+240)/2)
        // = (150, 205).
        float[] point = {150, 205};
        // Converts the point from image coordinates into view coordinates, which is where touch
        // events are delivered.
        contents.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 80 ms apart at the same point form a single tap.
        contents.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        contents.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, point[0], point[1], 0));
        Intent read = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ReadingContentActivity.class.getName(), read.getComponent().getClassName());
        return read;
    }

    private static void drag(SeekBar bar, float fraction) {
        // The target is measured from the left padding along the usable track. With a width of
        // 200, 10 px of padding on each side and a fraction of 0.8, x = 10 + 180 × 0.8 = 154.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        // The vertical middle keeps the touch inside the bar.
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Dialog openPanel(MainActivity main, String title) {
        cell(main, title).findViewById(R.id.btn_book_cover).performClick();
        // The cover opens its panel as the newest dialog.
        Dialog panel = ShadowDialog.getLatestDialog();
        // Checking for the trial button makes sure the newest dialog is the purchase panel and not
        // some other dialog.
        assertNotNull(panel.findViewById(R.id.btn_trial));
        return panel;
    }

    /** The trial button downloads the trial (the cell's progress bar shows while it runs). */
    private static void downloadTrial(MainActivity main, String title) throws Exception {
        openPanel(main, title).findViewById(R.id.btn_trial).performClick();
        View progress = cell(main, title).findViewById(R.id.progress_downloading);
        // The progress bar shows right after the tap; if it did not, the download never started.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress bar hides when the download has finished.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** With the trial downloaded, the trial button opens it. */
    private static Intent openTrial(MainActivity main, String title) {
        Button trial = openPanel(main, title).findViewById(R.id.btn_trial);
        // The "open trial" label is present only after the trial has been downloaded.
        assertEquals(main.getString(R.string.open_trial), trial.getText().toString());
        trial.performClick();
        // Returns the activity intent that the trial button started from the shelf.
        return shadowOf(main).getNextStartedActivity();
    }
}
