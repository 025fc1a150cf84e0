/*
 * Drives MainActivity's bookshelf under Robolectric against a MagazineServer serving stubs/data on
 * its default port. The server is started before each test and stopped after it, unless the test
 * has already stopped it and set the field to null. Each test starts the app through the
 * BookshelfSteps helpers, taps views and polls with waitFor while background work runs. It then
 * checks cell titles, label backgrounds, button visibility, dialog messages and files in app
 * storage. The year-list record in maglist.sqlite, the PurchasedDAO purchase records and issue
 * folders placed on disk set up each scenario. Two tests reach the paused-download and offline
 * paths by swapping in a raw socket or removing the network.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import stubserver.MagazineServer;
import tw.com.ralvotra.utility.FileUtility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.cell;
import static tw.com.renberio.scmagazine.BookshelfSteps.placeIssue;
import static tw.com.renberio.scmagazine.BookshelfSteps.shownMessage;
import static tw.com.renberio.scmagazine.BookshelfSteps.title;
import static tw.com.renberio.scmagazine.BookshelfSteps.waitFor;

/** The bookshelf (year list, covers, states, reload, delete) and downloads. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {
    /**
     * Root of the served files; the download test also reads books/LTM2601 from here to compare
     * the unzipped issue byte for byte.
     */
    private static final File DATA = new File("stubs/data");
    /** The 2026 list with January only, as kept on an earlier day. */
    private static final String JANUARY_ONLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mebooks>"
            + "<appstorelatestbid>LT202601</appstorelatestbid><eBook><bid>LT202601</bid><sale>1</sale>"
            + "<Delivery-ID>LTM2601</Delivery-ID><bookName>2026年1月號</bookName><icon>LTM2601.jpg</icon>"
            + "<hasTrial>0</hasTrial><trialSku></trialSku></eBook></mebooks>";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Null once a test has stopped it early, so tearDown skips it; a test that needs a server
     * again starts a new one into this field.
     */
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // DEFAULT_PORT is the port the app's requests reach, so a test that binds it with its own
        // socket must stop this server first.
        server = MagazineServer.start(DATA, MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        // The null check covers tests that stop the server and leave the field null.
        if (server != null)
            server.stop();
    }

    @Test
    public void yearListIsFetchedOnceADayAndKeptInMaglistWithItsCovers() throws Exception {
        MagListDAO magList = new MagListDAO(app, "maglist.sqlite");
        magList.open();
        // The date 20000101 is earlier than today, so the shelf treats this January-only list as
        // out of date and fetches the year again.
        magList.updateMagList("LT2026", "20000101", JANUARY_ONLY, false);

        // A list kept on an earlier day is fetched again: the server's has February too.
        MainActivity main = BookshelfSteps.startOnShelf();
        // The fresh list puts February at index 0, which moves January to 1 and the built-in book
        // to 2; with only the cached list, January would be at 0.
        assertEquals("Jan. 2026", title(main, 1));
        assertEquals(app.getString(R.string.buildin_book_title_name), title(main, 2));
        // The fetch rewrites the record: obtainDate becomes today and the kept XML becomes the
        // server's list, which names LTM2602.
        assertEquals(GlobalHelper.getNowDate(), magList.getMagListRecord("LT2026").obtainDate);
        assertTrue(magList.getMagListRecord("LT2026").magList.contains("LTM2602"));

        View cover = cell(main, 0).findViewById(R.id.btn_book_cover);
        // The cover's background becomes a BitmapDrawable only once the downloaded cover image is
        // set, so polling on it waits for the download.
        waitFor(() -> cover.getBackground() instanceof BitmapDrawable);
        assertTrue(new File(FileUtility.getExternalStoragePath(app), "LTM2602.jpg").exists());

        // Today's list comes from maglist.sqlite, with no server to ask.
        server.stop();
        // Nulling the field keeps tearDown from stopping this server a second time.
        server = null;
        // A new activity with no server running: February can appear only if the list saved today
        // is read from maglist.sqlite rather than fetched.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        BookshelfSteps.showYear(again, 2026);
        waitFor(() -> title(again, 0).equals("Feb. 2026"));
        magList.close();
    }

    @Test
    public void labelsAndButtonsFollowEachIssuesStateAndALongPressOnTheLogoReloads() throws Exception {
        MainActivity main = BookshelfSteps.startOnShelf();
        // With the 2026 list, cells 0, 1 and 2 are February, January and the built-in book; these
        // references are kept across reloads, so the later waits expect the same cell views to be
        // updated.
        ViewGroup february = cell(main, 0), january = cell(main, 1), builtIn = cell(main, 2);
        // Not bought: the trial veil, no label, no download.
        assertEquals(View.VISIBLE, february.findViewById(R.id.image_trial_wrapper).getVisibility());
        // background returns 0 when a view has no background drawable, which is how "no label" is
        // checked.
        assertEquals(0, BookshelfSteps.background(february.findViewById(R.id.image_book_indicator)));
        assertNotEquals(View.VISIBLE, february.findViewById(R.id.btn_download).getVisibility());
        // Built-in: its label, and the download button until it is unpacked.
        assertEquals(R.drawable.label_book04, BookshelfSteps.background(builtIn.findViewById(R.id.image_book_indicator)));
        assertEquals(View.VISIBLE, builtIn.findViewById(R.id.btn_download).getVisibility());

        // February's trial downloaded, January bought for reading.
        placeIssue("LTT2602");
        // January is recorded with false (no explaining course); February below passes true and
        // gets label_book02 instead of label_book03.
        PurchasedDAO.getSharedInstance().addPurchasedItem("LT202601", false, 1);
        // The long press reloads the shelf, picking up the new purchase and the placed trial
        // folder; waitFor polls until January's label changes.
        main.findViewById(R.id.btn_logo).performLongClick();
        waitFor(() -> BookshelfSteps.background(january.findViewById(R.id.image_book_indicator)) == R.drawable.label_book03);
        assertEquals(View.VISIBLE, january.findViewById(R.id.btn_download).getVisibility());
        // February's trial files now exist, so it shows label_book01, its trial veil is gone and
        // it still has no download button.
        assertEquals(R.drawable.label_book01, BookshelfSteps.background(february.findViewById(R.id.image_book_indicator)));
        assertEquals(View.GONE, february.findViewById(R.id.image_trial_wrapper).getVisibility());
        assertNotEquals(View.VISIBLE, february.findViewById(R.id.btn_download).getVisibility());

        // February bought with its explaining course.
        PurchasedDAO.getSharedInstance().addPurchasedItem("LT202602", true, 1);
        main.findViewById(R.id.btn_logo).performLongClick();
        waitFor(() -> BookshelfSteps.background(february.findViewById(R.id.image_book_indicator)) == R.drawable.label_book02);
        assertEquals(View.VISIBLE, february.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void deleteModeRemovesADownloadedIssue() throws Exception {
        // The folder is placed before start, so once January is bought it counts as downloaded and
        // shows no download button.
        File folder = placeIssue("LTM2601");
        MainActivity main = BookshelfSteps.startOnShelf();
        ViewGroup january = BookshelfSteps.buyJanuary(main);
        assertNotEquals(View.VISIBLE, january.findViewById(R.id.btn_download).getVisibility());

        // Delete mode shows the delete button only on the downloaded January cell; February at
        // index 0 has nothing to delete.
        main.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, january.findViewById(R.id.btn_delete_book).getVisibility());
        assertEquals(View.GONE, cell(main, 0).findViewById(R.id.btn_delete_book).getVisibility());
        // In delete mode, a cover tap shows a warning and starts no activity.
        january.findViewById(R.id.btn_book_cover).performClick();
        assertEquals(app.getString(R.string.msg_end_delete_mode_before_open), shownMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        january.findViewById(R.id.btn_delete_book).performClick();
        assertEquals(app.getString(R.string.msg_confirm_to_delete_purchased_book), shownMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the confirmation runs before the folder and
        // buttons are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(folder.exists());
        // With the folder gone, January offers its download again and loses its delete button.
        assertEquals(View.VISIBLE, january.findViewById(R.id.btn_download).getVisibility());
        assertEquals(View.GONE, january.findViewById(R.id.btn_delete_book).getVisibility());
    }

    @Test
    public void boughtIssueDownloadsWithProgressPausesAndResumes() throws Exception {
        MainActivity main = BookshelfSteps.startOnShelf();
        ViewGroup january = BookshelfSteps.buyJanuary(main);
        View download = january.findViewById(R.id.btn_download);
        ProgressBar progress = january.findViewById(R.id.progress_downloading);
        byte[] zip = zipOfJanuary();
        String storage = StorageHelper.getAppStoragePath(app);
        // The incomplete zip is kept in the app storage path under the issue's id; the resume
        // later continues from it.
        File partial = new File(storage, "LTM2601.zip");

        // A server that sends the first 4 KB, then waits until the download is paused.
        server.stop();
        server = null;
        // The test counts this down only after it has paused the download, which lets the sender
        // write its last 1 KB and close.
        CountDownLatch paused = new CountDownLatch(1);
        // Loopback with a backlog of 1; try-with-resources closes the listening socket before the
        // regular server takes the port again.
        try (ServerSocket slow = new ServerSocket(MagazineServer.DEFAULT_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread sender = new Thread(() -> {
                // Only one connection is accepted: the first download request.
                try (Socket socket = slow.accept()) {
                    InputStream in = socket.getInputStream();
                    // n counts the bytes of CR LF CR LF matched so far. An even n expects '\r' and
                    // an odd n expects '\n'; any other byte resets n to 0. For example,
                    // '\r','\n','\r','\n' gives n = 1, 2, 3, 4, which ends the loop right after
                    // the blank line.
                    for (int n = 0; n < 4; ) // request head: up to the blank line
                        n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
                    OutputStream out = socket.getOutputStream();
                    // Content-Length announces the whole zip, but only 5120 bytes are ever sent,
                    // so this connection can never complete the download.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + zip.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    // The first 4096 bytes are enough to move the progress bar above 0.
                    out.write(zip, 0, 4096);
                    out.flush();
                    // Blocks until the test has paused the download.
                    paused.await();
                    out.write(zip, 4096, 1024);
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            sender.start();
            // The first tap starts the download, and h_download_b is the button's look while
            // downloading.
            download.performClick();
            waitFor(() -> progress.getProgress() > 0);
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(R.drawable.h_download_b, BookshelfSteps.background(download));

            // The second tap pauses it, and the button goes back to h_download_a.
            download.performClick();
            assertEquals(R.drawable.h_download_a, BookshelfSteps.background(download));
            paused.countDown();
            // Waits for the progress bar to hide, then joins the sender so the socket is closed
            // before the port is reused.
            waitFor(() -> progress.getVisibility() != View.VISIBLE);
            sender.join();
        }
        // The kept zip is non-empty but shorter than the full zip, so it holds part of the
        // download and nothing has been unzipped yet.
        assertTrue(partial.length() > 0 && partial.length() < zip.length);
        assertFalse(new File(storage, "LTM2601").exists());

        // Resumed from the bytes kept: the whole is unzipped and the zip removed.
        server = MagazineServer.start(DATA, MagazineServer.DEFAULT_PORT);
        // With the regular server back, the same button resumes; the download is done once the
        // button hides.
        download.performClick();
        waitFor(() -> download.getVisibility() != View.VISIBLE);
        assertFalse(partial.exists());
        // Every file in the served issue folder must equal its unzipped copy byte for byte, which
        // shows the kept and resumed bytes formed the whole zip.
        for (File original : new File(DATA, "books/LTM2601").listFiles())
            assertArrayEquals(Files.readAllBytes(original.toPath()),
                    Files.readAllBytes(new File(storage, "LTM2601/" + original.getName()).toPath()));
    }

    @Test
    public void builtInBookIsUnpackedFromItsAssetZip() throws Exception {
        MainActivity main = BookshelfSteps.startOnShelf();
        ViewGroup builtIn = cell(main, 2);
        // The built-in book needs no purchase; its download unpacks into LTB0000 in app storage
        // and leaves no zip behind.
        builtIn.findViewById(R.id.btn_download).performClick();
        waitFor(() -> builtIn.findViewById(R.id.btn_download).getVisibility() != View.VISIBLE);
        String storage = StorageHelper.getAppStoragePath(app);
        assertTrue(new File(storage, "LTB0000/LTB0000-01-03.syd").exists());
        assertFalse(new File(storage, "LTB0000.zip").exists());

        // A tap on the unpacked book's cover starts ReadingCatalogActivity with the SKU in the
        // BookSkuID extra.
        builtIn.findViewById(R.id.btn_book_cover).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadingCatalogActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("LTB0000", opened.getStringExtra("BookSkuID"));
    }

    @Test
    public void listThatCannotBeFetchedShowsTheCodesMessageAndTheCachedListStays() throws Exception {
        MagListDAO magList = new MagListDAO(app, "maglist.sqlite");
        magList.open();
        magList.updateMagList("LT2026", "20000101", JANUARY_ONLY, false);
        // The DAO is closed after seeding the out-of-date record, before the activity reads it.
        magList.close();
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Uses startPastHelp rather than startOnShelf, because startOnShelf waits for February,
        // which cannot arrive offline.
        MainActivity main = BookshelfSteps.startPastHelp();
        BookshelfSteps.showYear(main, 2025);
        assertEquals(app.getString(R.string.msg_no_network_connection), shownMessage());
        // 2025 has no kept list, so the failed fetch shows the no-network message and the shelf
        // stays empty; title returns "" when there is no cell.
        assertEquals("", title(main, 0));

        // Offline, the list kept on an earlier day is shown as it is.
        BookshelfSteps.showYear(main, 2026);
        // Offline, 2026 shows the kept January-only list: January first, then the built-in book.
        waitFor(() -> title(main, 0).equals("Jan. 2026"));
        assertEquals(app.getString(R.string.buildin_book_title_name), title(main, 1));
    }

    /** The issue's zip as the server stand-in sends it (on another port). */
    private static byte[] zipOfJanuary() throws Exception {
        // Uses DEFAULT_PORT + 1 so this server can run beside the main one while supplying the
        // same bytes the app would download.
        MagazineServer other = MagazineServer.start(DATA, MagazineServer.DEFAULT_PORT + 1);
        try (InputStream in = new URL("http://127.0.0.1:" + (MagazineServer.DEFAULT_PORT + 1)
                + "/books/download?id=LT202601X").openStream()) {
            return in.readAllBytes();
        } finally {
            // Stopped in finally so the port is freed even if the read fails.
            other.stop();
        }
    }
}
