package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps the tests share: the program's start past the help, the shelf's cells, the drawer, texts, waits. */
final class BookshelfSteps {
    private BookshelfSteps() {
    }

    /**
     * The launcher Activity, its first-start help handed back as when the user closes it; beforeHelpCloses runs
     * while the help shows (e.g. a purchase recorded, as a restore does). The shelf's list is still on its way.
     */
    static ActivityController<MainActivity> launch(Runnable beforeHelpCloses) throws InterruptedException {
        // setup() brings the Activity to resumed, which on a first start also starts the help.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // One second of the app's background work, so the help has been started before its result
        // is handed back.
        StartApp.runFor(Duration.ofSeconds(1));
        beforeHelpCloses.run();
        // getNextStartedActivity takes the help's intent off the queue. Sending it back as
        // RESULT_CANCELED is what closing the help does.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        return controller;
    }

    /** Past the help, the shelf's list loaded and the start's messages closed. */
    static MainActivity startPastHelp() throws InterruptedException {
        MainActivity main = launch(() -> { }).get();
        // Three seconds for the list fetch, so the start's messages are up before they are closed.
        StartApp.runFor(Duration.ofSeconds(3));
        closeDialogs();
        return main;
    }

    /** Past the help, with the sample issues' year (2026) on the shelf. */
    static MainActivity startOnShelf() throws InterruptedException {
        MainActivity main = startPastHelp();
        // The first load must fill the shelf before the year changes.
        waitFor(() -> title(main, 0).length() > 0);
        showYear(main, 2026);
        // February is the year's newest issue, so it is cell 0 once the 2026 list shows.
        waitFor(() -> title(main, 0).equals("Feb. 2026"));
        closeDialogs();
        return main;
    }

    /** Taps a year on the year bar, once the shelf has its rows. */
    static void showYear(MainActivity main, int year) throws InterruptedException {
        // Year buttons are tapped only once the shelf has rows.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.ll_bookshelf_holder)).getChildCount() > 0);
        LinearLayout years = main.findViewById(R.id.ll_year_buttons_holder);
        for (int i = 0; i < years.getChildCount(); i++) {
            View button = years.getChildAt(i).findViewById(R.id.btn_year);
            // Each year button carries its year as an Integer tag. A tag of another type never
            // matches.
            if (Integer.valueOf(year).equals(button.getTag()))
                button.performClick();
        }
    }

    /** January recorded as bought (as a restore does) and the list reloaded with a long press on the logo. */
    static ViewGroup buyJanuary(MainActivity main) throws InterruptedException {
        PurchasedDAO.getSharedInstance().addPurchasedItem("LT202601", false, 1);
        main.findViewById(R.id.btn_logo).performLongClick();
        // Cell 1 is January on the 2026 shelf as startOnShelf leaves it.
        ViewGroup january = cell(main, 1);
        waitFor(() -> background(january.findViewById(R.id.image_book_indicator)) == R.drawable.label_book03);
        return january;
    }

    /** The shelf cell of the index-th book (2 columns on a phone). */
    static ViewGroup cell(MainActivity main, int index) {
        ViewGroup rows = main.findViewById(R.id.ll_bookshelf_holder);
        // Two cells per row, so index 5 is row 2, right-hand cell. Null while that row is not
        // there yet.
        if (rows.getChildCount() <= index / 2)
            return null;
        return rows.getChildAt(index / 2).findViewById(
                index % 2 == 0 ? R.id.layout_bookshelf_cell0 : R.id.layout_bookshelf_cell1);
    }

    /** The shelf cell whose date title reads title (e.g. "Jan. 2026"), or null while the shelf does not show it. */
    static ViewGroup cell(MainActivity main, String title) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text containing title, ignoring case, so the loop keeps
        // only shown date titles that read exactly title.
        main.findViewById(R.id.ll_bookshelf_holder).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view.getId() == R.id.tv_date_title && view.isShown() && title.equals(((TextView) view).getText().toString()))
                return (ViewGroup) view.getParent();
        return null;
    }

    static String title(MainActivity main, int index) {
        ViewGroup cell = cell(main, index);
        // "" rather than null for a missing cell, so waits can call equals and length on it.
        return cell == null ? "" : ((TextView) cell.findViewById(R.id.tv_date_title)).getText().toString();
    }

    /** Opens the drawer with its button and taps its item (0 unpublished list, 1 restore, 2 share, 3 rate, ...). */
    static void drawer(MainActivity main, int position) throws InterruptedException {
        main.findViewById(R.id.btn_menu).performClick();
        // Lets the drawer open before its list takes the tap.
        StartApp.runFor(Duration.ofMillis(300));
        shadowOf((ListView) main.findViewById(R.id.listview1)).performItemClick(position);
        StartApp.runFor(Duration.ofSeconds(2));
    }

    /** The first view under view (itself included) showing exactly text, or null. */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The drawable resource a view's background was made from (0 for none). */
    static int background(View view) {
        Drawable drawable = view.getBackground();
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** Puts an issue's files into the app's storage, as its download leaves them. */
    static File placeIssue(String sku) throws Exception {
        File folder = new File(StorageHelper.getAppStoragePath(RuntimeEnvironment.getApplication()), sku);
        // Files.copy without a replace option fails on a file already there, so an issue can be
        // placed only once per test.
        folder.mkdirs();
        for (File file : new File("stubs/data/books", sku).listFiles())
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        return folder;
    }

    /** The message of the latest alert still showing, or null. */
    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no alert was made and when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static void closeDialogs() {
        // Every dialog still showing, not only the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                dialog.dismiss();
    }

    /** Idles the main looper while background tasks run, until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 20 s of wall time. Each round runs 100 ms of the app's work before the condition
        // is checked again.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            StartApp.runFor(Duration.ofMillis(100));
        }
    }
}
