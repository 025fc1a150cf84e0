/*
 * Starts the app's launcher Activity under Robolectric, with the MagazineServer on stubs/data
 * running, and reports what appears. start resolves the launcher from the manifest and builds it.
 * It alternates runFor waits with handling an Activity the start-up opened, then prints visible
 * text with printTexts and draws the Activity's window to a PNG with savePng. Other tests also use
 * runFor to let the main looper and background threads progress together.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.MagazineServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host here: with the server stand-in running, it
 * launches the manifest's launcher Activity, lets its start-up run, prints the texts the screen
 * shows and saves a picture of it to target/start.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MagazineServer server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
        // The finally block stops the server even when resolving, building or drawing throws.
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) takes the first match and throws if no Activity in the package answers the
            // launcher Intent.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup takes the Activity through create, start and resume, so its start-up work has
            // begun before runFor.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            runFor(Duration.ofSeconds(3));

            // An Activity the start-up opens (the help on the first start) is shown, then closed,
            // and its result handed back, as the system does when the user leaves it.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Null when the launcher started nothing during the first three seconds.
            if (started != null) {
                Activity next = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
                runFor(Duration.ofSeconds(1));
                System.out.println("== " + next.getClass().getSimpleName() + " shows:");
                printTexts(next.getWindow().getDecorView());
                next.finish();
                shadowOf(activity).receiveResult(started, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
            }
            runFor(Duration.ofSeconds(5));

            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only while it is still showing; otherwise the Activity's window
            // stands for the screen. The identity check below therefore prints a dialog's texts
            // only when it is a separate window.
            View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            System.out.println("== " + launcher.getSimpleName() + " shows:");
            printTexts(activity.getWindow().getDecorView());
            if (screen != activity.getWindow().getDecorView()) {
                System.out.println("== and a dialog:");
                printTexts(screen);
            }
            // Only the Activity's own window is drawn, so a dialog over it is not in the picture.
            savePng(activity.getWindow().getDecorView(), new File("target/start.png"));
        } finally {
            server.stop();
        }
    }

    /** Lets the main looper and the app's background tasks run for a while. */
    static void runFor(Duration duration) throws InterruptedException {
        // Real time bounds the loop, while each turn advances the paused main looper by 100 ms and
        // sleeps 20 ms so other threads can run. Each turn takes at least 20 ms, so runFor(300 ms)
        // makes at most 15 turns and can move the looper clock by up to 1.5 s.
        long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void printTexts(View view) {
        // Returning before the children means nothing inside a GONE or INVISIBLE group is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and edit fields are TextViews too, so their non-empty texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    static void savePng(View root, File file) throws Exception {
        // createBitmap throws if the view has not been laid out to a non-zero width and height.
        // The quality value of 100 has no effect on lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getPath());
    }
}
