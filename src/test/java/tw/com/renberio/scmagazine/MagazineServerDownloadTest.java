/*
 * Runs the app's own networking classes against a local MagazineServer on port 18080.
 * GenericDownloadAsyncTask fetches the year's book list, which MagListDataHandler parses as the
 * app does. DownloadContentFileAsyncTask picks up a partly written issue zip and unpacks it into
 * app storage. A bare JDK HttpServer that answers every request with 200 and the whole zip covers
 * a partial file meeting a server that sends everything again. Before each test a fresh server is
 * started and a plain Activity is built, used only as the Context for strings and storage paths;
 * listener callbacks fill an AtomicReference that waitFor polls.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.renberio.scmagazine.BookshelfSteps.waitFor;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import stubserver.MagazineServer;

/** The app's own download and parse path against the stand-in server (stubs/) on port 18080. */
@RunWith(RobolectricTestRunner.class)
public class MagazineServerDownloadTest {
    /**
     * Also holds the expected results: each issue file under books/LTM2601 is compared byte for
     * byte with what the task unpacks.
     */
    private static final File DATA = new File("stubs/data");
    private MagazineServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(DATA, 18080);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bookListOfTheYearIsDownloadedAndParsed() throws Exception {
        // As MainActivity.getMagListFromServer builds it: store_id "LT" + year, then 0.
        String url = String.format(Locale.getDefault(), activity.getString(R.string.url_get_book_list),
                activity.getString(R.string.renberio_domain_name), "LT2026", 0);
        // Stays null until a listener fires; a connection failure sets an empty string rather than
        // null, so waitFor returns and the parse below throws instead of the test hanging.
        AtomicReference<String> reply = new AtomicReference<>();
        new GenericDownloadAsyncTask(activity, new GenericDownloadAsyncTask.GenericDownloadListener() {
            @Override
            public void onGenericDownloadConnectionFailure() {
                reply.set("");
            }

            @Override
            public void onGenericDownloadSuccessfully(String response) {
                reply.set(response);
            }
        }, "").execute(url);
        waitFor(() -> reply.get() != null);

        // As MainActivity.parseMagListResult parses it. Android's SAX parser reports local names by
        // default; the JVM's only when namespace-aware.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader xmlReader = factory.newSAXParser().getXMLReader();
        MagListDataHandler handler = new MagListDataHandler();
        xmlReader.setContentHandler(handler);
        xmlReader.parse(new InputSource(new StringReader(reply.get())));

        // The LT2026 list holds two issues: index 1 is February, which carries a trial SKU, and
        // index 0 offers no trial.
        assertEquals("LT202602", handler.getLatestBookID());
        ArrayList<BookItem> books = handler.getArrayOfBooks();
        assertEquals(2, books.size());
        BookItem february = books.get(1);
        assertEquals("LT202602", february.bookID);
        assertEquals("LTM2602", february.bookDeliveryID);
        assertEquals("2026年2月號", february.bookTitleName);
        assertEquals("LTM2602.jpg", february.bookIconName);
        assertTrue(february.isBookPurchasable());
        assertTrue(february.isTrialOffered);
        assertEquals("LTT2602", february.bookTrialSkuID);
        assertFalse(books.get(0).isTrialOffered);
    }

    @Test
    public void issueDownloadResumesAfterACutAndUnzips() throws Exception {
        // As MainActivity.downloadContentFile builds it when not installed by Google Play.
        String url = String.format(Locale.getDefault(), activity.getString(R.string.url_download_content_file),
                activity.getString(R.string.renberio_domain_name), "LT202601X");
        String storage = StorageHelper.getAppStoragePath(activity);
        File zip = new File(storage, "LTM2601.zip");

        // The cut: a download that broke off after its first 10000 bytes.
        HttpURLConnection cut = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = cut.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
            out.write(in.readNBytes(10000));
        }
        cut.disconnect();

        ArrayList<Integer> progress = new ArrayList<>();
        // The helper returns "completed" only when onDownloadContentFileCompleted was the callback
        // that fired.
        assertEquals("completed", download(url, zip, progress));
        // The bar shows the share of the whole file, the 10000 bytes kept included: it ends at 100.
        assertEquals(Integer.valueOf(100), Collections.max(progress));
        // The zip is deleted after unpacking, so its absence together with the files below shows
        // that both steps ran.
        assertFalse(zip.exists());
        File[] issueFiles = new File(DATA, "books/LTM2601").listFiles();
        // Seven files are expected in the issue folder; this count has to follow the stub data if
        // that changes.
        assertEquals(7, issueFiles.length);
        for (File original : issueFiles)
            assertArrayEquals(original.getName(), Files.readAllBytes(original.toPath()),
                    Files.readAllBytes(new File(storage, "LTM2601/" + original.getName()).toPath()));
    }

    @Test
    public void serverThatIgnoresTheRangeGivesTheWholeIssueWithItsSubfolders() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Built in memory with a single nested entry and no entry for images/, so the unzip has to
        // create the parent folder from the entry's path.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("images/cover.txt"));     // no entry for the folder itself
            zip.write("cover".getBytes());
        }
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is formed.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            // The reply is the same whatever headers the request carries, so the 26 leftover bytes
            // written below must not end up in the unpacked file.
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
            ex.close();
        });
        plain.start();
        File zip = new File(StorageHelper.getAppStoragePath(activity), "LTM2603.zip");
        Files.write(zip.toPath(), "the part of an earlier try".getBytes());
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/LTM2603.zip";
            assertEquals("completed", download(url, zip, new ArrayList<>()));
        } finally {
            // Stopped in finally so that a failed assertion still releases the port.
            plain.stop(0);
        }
        assertEquals("cover", new String(Files.readAllBytes(
                new File(StorageHelper.getAppStoragePath(activity), "LTM2603/images/cover.txt").toPath())));
    }

    /**
     * Runs DownloadContentFileAsyncTask on the URL and zip path, then waits until one of its three
     * listener callbacks has set the outcome. It returns "completed", "failed" or "cancelled". The
     * anonymous subclass records the first value of each progress update into the given list, and
     * it does not call the superclass method.
     */
    private String download(String url, File zip, ArrayList<Integer> progress) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        new DownloadContentFileAsyncTask(activity, "LT202601", null,
                new DownloadContentFileAsyncTask.DownloadContentFileListener() {
                    @Override
                    public void onDownloadContentFileCompleted(DownloadContentFileAsyncTask task) {
                        outcome.set("completed");
                    }

                    @Override
                    public void onDownloadContentFileFailure(DownloadContentFileAsyncTask task, String reason) {
                        outcome.set("failed");
                    }

                    @Override
                    public void onDownloadContentFileCancelled(DownloadContentFileAsyncTask task) {
                        outcome.set("cancelled");
                    }
                }) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.add(values[0]);
            }
        }.execute(url, zip.getPath());
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }
}
