/*
 * Drives three flows, each backed by a MagazineServer on its default port. The survey entry in the
 * drawer checks the member in a login dialog and opens the survey in GenericWebActivity. The
 * P-code entry sends a code after a login and records the issue it unlocks. AboutActivity shows
 * the install source, version, build and device id, its send button builds a mailto intent, and a
 * long press on its restore button brings back codes registered to this device. Pages the WebViews
 * were told to load are fetched directly with read, and P-codes are added to the server before
 * MainActivity starts.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.MagazineServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.drawer;
import static tw.com.renberio.scmagazine.StoreJobsDriver.*;

/** The survey (ProductSurveyDialog), the P-code entry (InputPCodeDialog) and About with its P-code restore. */
@RunWith(RobolectricTestRunner.class)
public class PCodeJobsTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches a URL with a plain stream and decodes it as UTF-8; used to see what the server
     * serves at URLs handed to a WebView and to register a code without going through the app.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void surveyChecksTheMemberThenOpensTheSurveyPage() throws Exception {
        MainActivity main = start().get();
        drawer(main, 7);
        // The dialog opened from drawer entry 7 carries the Login Dialog tag; an empty account is
        // refused before a wrong password is tried.
        Dialog survey = dialog(main, "Login Dialog");
        logIn(survey, "", "busy123");
        assertEquals(main.getString(R.string.login_please_input_account_name), lastMessage());
        logIn(survey, "busy@example.com", "wrong");
        assertEquals(main.getString(R.string.msg_sc_login_password_error), lastMessage());
        logIn(survey, "busy@example.com", "busy123");

        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(GenericWebActivity.class.getName(), web.getComponent().getClassName());
        GenericWebActivity page = Robolectric.buildActivity(GenericWebActivity.class, web).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl();
        // The account appears in the URL as typed, with its @ not percent-encoded.
        assertTrue(url, url.contains("account=busy@example.com"));
        // The server takes the member's check (account and auth) and answers with the survey form.
        assertTrue(read(url).contains("<form"));

        // An account with + in it gets its survey form too.
        drawer(main, 7);
        logIn(dialog(main, "Login Dialog"), "plus+busy@example.com", "busy123");
        page = Robolectric.buildActivity(GenericWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(read(shadowOf((WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl()).contains("<form"));
    }

    @Test
    public void pcodeEntryRefusesAnUnknownCodeAndRecordsTheIssueOfAnAddedOne() throws Exception {
        server.addPCode("CODE-0001", "LT202602");
        MainActivity main = start().get();
        drawer(main, 7);
        logIn(dialog(main, "Login Dialog"), "reader@example.com", "reader123");
        Dialog entry = dialog(main, "PCode Dialog");
        // The device id shown is formatted with device_id_format and compared against
        // StoreJobsDriver's DEVICE_ID.
        assertEquals(main.getString(R.string.device_id_format, DEVICE_ID),
                ((TextView) entry.findViewById(R.id.textview_device_id)).getText().toString());
        ((EditText) entry.findViewById(R.id.edit_input_account)).setText("NO-SUCH-CODE");
        tap(entry.findViewById(R.id.btn_send));
        run(2);
        assertEquals("序號錯誤，請重新輸入", lastMessage()); // the server's own words, shown as they come
        // A refused code records no purchase.
        assertNull(purchased("LT202602"));

        // The second try goes through the drawer and the login again before the entry dialog
        // reappears.
        drawer(main, 7);
        logIn(dialog(main, "Login Dialog"), "reader@example.com", "reader123");
        entry = dialog(main, "PCode Dialog");
        ((EditText) entry.findViewById(R.id.edit_input_account)).setText("CODE-0001");
        tap(entry.findViewById(R.id.btn_send));
        run(2);
        assertEquals(main.getString(R.string.msg_register_pcode_successfully), lastMessage());
        // CODE-0001 was added for LT202602, so that issue is now held only through the P-code
        // flag, marked isExplainingPurchased, and labelled label_book02 on the shelf.
        assertEquals(PurchasedItem.PURCHASE_FROM_PCODE, purchased("LT202602").sourceFlags);
        assertTrue(purchased("LT202602").isExplainingPurchased);
        assertEquals("label_book02", label(main, "Feb. 2026"));
    }

    @Test
    public void aboutShowsItsPageInstallerVersionDeviceAndFeedbackMail() throws Exception {
        // With com.android.vending as the installing package, the installer field is expected to
        // read Google Play.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setInstallSourceInfo(RuntimeEnvironment.getApplication().getPackageName(),
                "com.android.vending", "com.android.vending");
        // Registers an activity with a SENDTO filter for the mailto scheme, giving the feedback
        // intent an activity to resolve to.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        packages.addActivityIfNotPresent(mailApp);
        packages.addIntentFilterForActivity(mailApp, mail);
        MainActivity main = start().get();
        tap(main.findViewById(R.id.btn_logo));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("file:///android_asset/n_about.html",
                shadowOf((WebView) about.findViewById(R.id.webview_about_app)).getLastLoadedUrl());
        assertEquals("Installer: Google Play", ((TextView) about.findViewById(R.id.text_installer)).getText().toString());
        // The version line is the app_version string filled with the version name, followed by the
        // build number in parentheses.
        assertEquals(about.getString(R.string.app_version, "5.1.8") + " (Build 72)",
                ((TextView) about.findViewById(R.id.textview_version_name)).getText().toString());
        assertEquals(about.getString(R.string.device_id, DEVICE_ID),
                ((TextView) about.findViewById(R.id.textview_device_id)).getText().toString());

        tap(about.findViewById(R.id.bt_send));
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The data is a bare mailto: URI; the recipient comes in EXTRA_EMAIL and the subject is
        // formatted with the app name.
        assertEquals("mailto:", feedback.getDataString());
        assertArrayEquals(new String[] {about.getString(R.string.feedback_email)},
                feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(about.getString(R.string.msg_app_suggestion_subject, about.getString(R.string.app_name)),
                feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aboutLongPressRestoresTheCodesOfThisDevice() throws Exception {
        server.addPCode("CODE-0002", "LT202601");
        MainActivity main = start().get();
        tap(main.findViewById(R.id.btn_logo));
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        // Restore is reached by a long press, not a click.
        about.findViewById(R.id.btn_restore_pcode).performLongClick();
        run(1);
        Dialog restore = dialog(about, "Restore PCode Dialog");
        assertEquals(about.getString(R.string.device_id_format, DEVICE_ID),
                ((TextView) restore.findViewById(R.id.textview_device_id)).getText().toString());
        tap(restore.findViewById(R.id.btn_send));
        run(2);
        assertEquals("此裝置沒有已登錄的序號", lastMessage()); // none registered to this device yet

        // The code was registered to this device before (an earlier install, as the app sends it).
        read(String.format(about.getString(R.string.url_register_pcode), "CODE-0002", "reader@example.com",
                DEVICE_ID, about.getString(R.string.store_id)));
        // The same long press and send now find CODE-0002 registered to DEVICE_ID, so the restore
        // succeeds.
        about.findViewById(R.id.btn_restore_pcode).performLongClick();
        run(1);
        tap(dialog(about, "Restore PCode Dialog").findViewById(R.id.btn_send));
        run(2);
        assertEquals(about.getString(R.string.msg_restore_pcode_successfully), lastMessage());
        // Confirming the success message finishes About with RESULT_OK.
        pressOk();
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        // Robolectric does not deliver one activity's result to another by itself, so About's
        // result code and intent are handed to MainActivity here; only after that is LT202601
        // recorded as a P-code purchase.
        shadowOf(main).receiveResult(aboutIntent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
        run(1);
        assertEquals(PurchasedItem.PURCHASE_FROM_PCODE, purchased("LT202601").sourceFlags);
        // The restored issue gets the same shelf label as a purchased one.
        assertEquals("label_book02", label(main, "Jan. 2026"));
    }
}
