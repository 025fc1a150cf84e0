package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the bookshelf and reading tests share: the program's start past the help, the shelf's cells, waits. */
final class BookshelfSteps {
    private BookshelfSteps() {
    }

    /** The launcher Activity, past the help of the first start (handed back as when the user closes it). */
    static MainActivity startPastHelp() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.runFor(Duration.ofMillis(500));
        Intent help = shadowOf(main).getNextStartedActivity();
        if (help != null)
            shadowOf(main).receiveResult(help, Activity.RESULT_CANCELED, null);
        StartApp.runFor(Duration.ofMillis(500));
        closeDialogs();
        return main;
    }

    /** Past the help, with the sample issues' year (2026) on the shelf. */
    static MainActivity startOnShelf() throws InterruptedException {
        MainActivity main = startPastHelp();
        waitFor(() -> title(main, 0).length() > 0);
        showYear(main, 2026);
        waitFor(() -> title(main, 0).equals("Feb. 2026"));
        closeDialogs();
        return main;
    }

    /** Taps a year on the year bar, once the shelf has its rows. */
    static void showYear(MainActivity main, int year) throws InterruptedException {
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.ll_bookshelf_holder)).getChildCount() > 0);
        LinearLayout years = main.findViewById(R.id.ll_year_buttons_holder);
        for (int i = 0; i < years.getChildCount(); i++) {
            View button = years.getChildAt(i).findViewById(R.id.btn_year);
            if (Integer.valueOf(year).equals(button.getTag()))
                button.performClick();
        }
    }

    /** January recorded as bought (as a restore does) and the list reloaded with a long press on the logo. */
    static ViewGroup buyJanuary(MainActivity main) throws InterruptedException {
        PurchasedDAO.getSharedInstance().addPurchasedItem("LT202601", false, 1);
        main.findViewById(R.id.btn_logo).performLongClick();
        ViewGroup january = cell(main, 1);
        waitFor(() -> background(january.findViewById(R.id.image_book_indicator)) == R.drawable.label_book03);
        return january;
    }

    /** The shelf cell of the index-th book (2 columns on a phone). */
    static ViewGroup cell(MainActivity main, int index) {
        ViewGroup rows = main.findViewById(R.id.ll_bookshelf_holder);
        if (rows.getChildCount() <= index / 2)
            return null;
        return rows.getChildAt(index / 2).findViewById(
                index % 2 == 0 ? R.id.layout_bookshelf_cell0 : R.id.layout_bookshelf_cell1);
    }

    static String title(MainActivity main, int index) {
        ViewGroup cell = cell(main, index);
        return cell == null ? "" : ((TextView) cell.findViewById(R.id.tv_date_title)).getText().toString();
    }

    /** The drawable resource a view's background was made from (0 for none). */
    static int background(View view) {
        Drawable drawable = view.getBackground();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** Puts an issue's files into the app's storage, as its download leaves them. */
    static File placeIssue(String sku) throws Exception {
        File folder = new File(StorageHelper.getAppStoragePath(RuntimeEnvironment.getApplication()), sku);
        folder.mkdirs();
        for (File file : new File("stubs/data/books", sku).listFiles())
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        return folder;
    }

    /** The message of the latest alert still showing, or null. */
    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                dialog.dismiss();
    }

    /** Idles the main looper while background tasks run, until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            StartApp.runFor(Duration.ofMillis(100));
        }
    }
}
