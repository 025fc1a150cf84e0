/*
 * Drives member login, logout and the too-many-devices path from MainActivity's member button,
 * with a MagazineServer on its default port started per test and given orders before login.
 * StoreJobsDriver's static helpers tap views, fill the login dialog and read back the last
 * message, the shelf labels and the PurchasedDAO records. The first test follows one session
 * through login, order restore, logout and a second login. The second holds a login request on a
 * paused executor to close the dialog while it is pending, then tries each refusal. The third
 * follows the devices page to the URL its WebView loads.
 */
package tw.com.renberio.scmagazine;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.StoreJobsDriver.*;

/** The member's login (LoginDialog), its orders, too many devices and logout, from the launcher's member button. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginShowsTheNicknameRestoresOrdersAndLogoutRemovesWhatOnlyOrdersGave() throws Exception {
        // After login this order is expected to show up as LT202601, bought from the eshop.
        server.addOrder("reader@example.com", 1, "202601", 2);
        MainActivity main = start().get();
        // Recorded as a Google Play purchase before login, so LT202602 can show that the eshop
        // flag is ORed in rather than replacing it, and that logout keeps only the Google Play
        // bit.
        PurchasedDAO.getSharedInstance().addPurchasedItem("LT202602", false, PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY);
        TextView member = main.findViewById(R.id.textview_member_name);
        assertEquals(main.getString(R.string.sign_in), member.getText().toString());

        tap(main.findViewById(R.id.btn_member));
        logIn(dialog(main, "Login Dialog"), "reader@example.com", "reader123");
        assertEquals(main.getString(R.string.msg_login_successfully), lastMessage());
        assertEquals("小讀者", member.getText().toString());
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP, purchased("LT202601").sourceFlags);
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP | PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY,
                purchased("LT202602").sourceFlags);
        // Once owned, Jan. 2026 gets label_book02 and a shown download button; after logout both
        // go, because the eshop order was its only source.
        assertEquals("label_book02", label(main, "Jan. 2026"));
        assertTrue(downloadShown(main, "Jan. 2026"));

        tap(main.findViewById(R.id.btn_member));
        // While logged in, the same button asks to confirm logout instead of opening the login
        // dialog.
        assertEquals(main.getString(R.string.msg_confirm_to_logout), lastMessage());
        pressOk();
        assertEquals(main.getString(R.string.msg_logout_successfully), lastMessage());
        assertEquals(main.getString(R.string.sign_in), member.getText().toString());
        assertNull(purchased("LT202601"));
        assertNull(label(main, "Jan. 2026"));
        assertFalse(downloadShown(main, "Jan. 2026"));
        // LT202602 keeps its Google Play flag and, below, its download button.
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, purchased("LT202602").sourceFlags);
        assertTrue(downloadShown(main, "Feb. 2026"));

        // An account with + and a password with +, &, % and a quote reach the server as typed.
        server.addOrder("plus+reader@example.com", 1, "202601", 2);
        tap(main.findViewById(R.id.btn_member));
        logIn(dialog(main, "Login Dialog"), "plus+reader@example.com", "p+s&w%d\"1");
        assertEquals(main.getString(R.string.msg_login_successfully), lastMessage());
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP, purchased("LT202601").sourceFlags);
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongPasswordAnUnknownAccountAndNoServer() throws Exception {
        MainActivity main = start().get();
        tap(main.findViewById(R.id.btn_member));
        // Closed while its token is on the way, the dialog drops the login.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        Dialog closed = dialog(main, "Login Dialog");
        logIn(closed, "reader@example.com", "reader123");
        tap(closed.findViewById(R.id.btn_close));
        // Resetting before runAll sends later AsyncTasks to the normal executor again, while the
        // held request still runs when runAll drains its queue.
        ShadowPausedAsyncTask.reset();
        requests.runAll();
        run(3);
        // The dialog stays closed even though the request's answer was delivered after the close.
        assertFalse(closed.isShowing());

        tap(main.findViewById(R.id.btn_member));
        Dialog login = dialog(main, "Login Dialog");

        // One dialog is reused for every attempt; none of the refusals closes it, which is checked
        // at the end.
        logIn(login, "", "");
        assertEquals(main.getString(R.string.login_please_input_account_name), lastMessage());
        // A password of a single space is refused with the missing-password message.
        logIn(login, "reader@example.com", " ");
        assertEquals(main.getString(R.string.login_please_input_password), lastMessage());
        logIn(login, "reader@example.com", "wrong");
        assertEquals(main.getString(R.string.msg_sc_login_password_error), lastMessage());
        logIn(login, "nobody@example.com", "reader123");
        assertEquals(main.getString(R.string.msg_sc_login_no_such_account), lastMessage());
        // With the server stopped, the next login gets the connection-failure message.
        server.stop();
        logIn(login, "reader@example.com", "reader123");
        assertEquals(main.getString(R.string.msg_sc_connection_fail), lastMessage());

        // None of the attempts logged in: the dialog is still showing and the name still reads
        // sign in.
        assertTrue(login.isShowing());
        assertEquals(main.getString(R.string.sign_in),
                ((TextView) main.findViewById(R.id.textview_member_name)).getText().toString());
    }

    @Test
    public void tooManyDevicesOpensTheDevicesPage() throws Exception {
        MainActivity main = start().get();
        tap(main.findViewById(R.id.btn_member));
        Dialog login = dialog(main, "Login Dialog");
        logIn(login, "busy@example.com", "busy123");

        // This account does not log in: the dialog closes and ManageDevicesActivity is started
        // with the account under MEMBER_ACCOUNT_KEY.
        assertFalse(login.isShowing());
        Intent devices = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageDevicesActivity.class.getName(), devices.getComponent().getClassName());
        assertEquals("busy@example.com", devices.getStringExtra(ManageDevicesActivity.MEMBER_ACCOUNT_KEY));
        ManageDevicesActivity page = Robolectric.buildActivity(ManageDevicesActivity.class, devices).setup().get();
        // Robolectric's WebView shadow only records the URL, so the test fetches the page itself
        // to see what the server lists.
        String url = shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl();
        // The page the WebView opens, with the member's token, lists the device already in use.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("OLD-PHONE-0001"));
        }
        // Reaching the devices page leaves the member logged out.
        assertEquals(main.getString(R.string.sign_in),
                ((TextView) main.findViewById(R.id.textview_member_name)).getText().toString());

        // So does an account with + in it.
        tap(main.findViewById(R.id.btn_member));
        logIn(dialog(main, "Login Dialog"), "plus+busy@example.com", "busy123");
        page = Robolectric.buildActivity(ManageDevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        url = shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("OLD-PHONE-0002"));
        }
    }
}
