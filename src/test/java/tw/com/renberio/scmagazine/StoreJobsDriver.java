package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its launcher for the buying, member and P-code tests, and reads what it shows. */
final class StoreJobsDriver {
    static final String DEVICE_ID = "job8-device-0001";

    private StoreJobsDriver() {
    }

    /** The launcher Activity on a device with DEVICE_ID, after the first-start help is closed and the shelf built. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        // This is set before launch so the app reads DEVICE_ID when it starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        ActivityController<MainActivity> controller = BookshelfSteps.launch(() -> { });
        run(3);
        return controller;
    }

    static void run(int seconds) throws InterruptedException {
        StartApp.runFor(Duration.ofSeconds(seconds));
    }

    /** The messages of the AlertDialogs showing, oldest first. */
    static List<String> messages() {
        List<String> texts = new ArrayList<>();
        // The isShowing check leaves out dialogs shown earlier and since closed. Dialogs that are
        // not AlertDialogs, or have no message text, are skipped too.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            CharSequence message = dialog instanceof AlertDialog && dialog.isShowing()
                    ? shadowOf((AlertDialog) dialog).getMessage() : null;
            if (message != null && message.length() > 0)
                texts.add(message.toString());
        }
        return texts;
    }

    static String lastMessage() {
        List<String> texts = messages();
        // Returns null when no message is showing.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Presses the positive button of the newest message showing. */
    static void pressOk() throws InterruptedException {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // It walks from the newest dialog, with the same filter as messages(), so the topmost
        // message is the one pressed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            CharSequence message = dialog instanceof AlertDialog && dialog.isShowing()
                    ? shadowOf((AlertDialog) dialog).getMessage() : null;
            if (message != null && message.length() > 0) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                run(1);
                return;
            }
        }
        // If no message is showing, the test fails here instead of pressing nothing.
        throw new AssertionError("no message showing");
    }

    /** The name of the label drawn on the cell's cover (label_book02 = with explaining, 03 = reading), or null. */
    static String label(MainActivity activity, String title) {
        int id = BookshelfSteps.background(BookshelfSteps.cell(activity, title).findViewById(R.id.image_book_indicator));
        // An id of 0 or less means the view has no background resource. The entry name has no
        // package or type part.
        return id <= 0 ? null : activity.getResources().getResourceEntryName(id);
    }

    static boolean downloadShown(MainActivity activity, String title) {
        return BookshelfSteps.cell(activity, title).findViewById(R.id.btn_download).getVisibility() == View.VISIBLE;
    }

    static void tap(View view) throws InterruptedException {
        view.performClick();
        run(1);
    }

    static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment with this tag is added.
        return fragment == null ? null : fragment.getDialog();
    }

    /** Types account and password (null: left empty) into a member dialog and presses its login button. */
    static void logIn(Dialog dialog, String account, String password) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.edit_input_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.edit_input_password)).setText(password);
        dialog.findViewById(R.id.btn_login).performClick();
        run(3);
    }

    static PurchasedItem purchased(String bookID) {
        return PurchasedDAO.getSharedInstance().getPurchasedItem(bookID);
    }

    /** A purchase as Play reports it: its JSON, made by the library's own class. */
    static Purchase purchase(String productId, String token) throws JSONException {
        // The token goes into the JSON unescaped, so it must not contain quotes or backslashes. It
        // is also part of orderId, so each token gives a distinct order.
        return new Purchase("{\"orderId\":\"GPA.TEST-" + token + "\",\"packageName\":\"tw.com.renberio.scmagazine\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":1767225600000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":false}", "test-signature");
    }

    /** Hands purchases to the Activity's own PurchasesUpdatedListener (its field listenerField), as Play does. */
    static void handPurchases(Activity activity, String listenerField, Purchase... purchases) throws Exception {
        // getDeclaredField looks only in the Activity's own class. A listener declared in a
        // superclass throws NoSuchFieldException.
        Field field = activity.getClass().getDeclaredField(listenerField);
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(activity)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(purchases));
        // The two seconds let the app finish its handling before the test reads the result.
        run(2);
    }

    private static android.net.NetworkInfo savedNetwork;

    /** The device has (or, again, has not) a network connection. */
    static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Turning the network off saves the current network, and turning it on restores it.
        // Turning it on without an earlier off sets null, which means no network. Turning it off
        // twice saves null.
        if (!on)
            savedNetwork = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? savedNetwork : null);
    }
}
