/*
 * Launches HelpActivity from the bookshelf drawer and walks its three tabs, with a MagazineServer
 * on its default port started before the test and stopped after it. The drawer tap records an
 * intent in the activity's shadow, and the help activity is built from that intent. Each tab click
 * is then checked through the button's background drawable and the ViewPager adapter's page count,
 * and the close button must finish the activity.
 */
package tw.com.renberio.scmagazine;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help, from the drawer, with its three tabs (its first-start opening: AppStartTest). */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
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
    public void drawerOpensTheHelpWithItsThreeTabs() throws Exception {
        MainActivity main = BookshelfSteps.startPastHelp();
        // Index 6 is zero-based, so this is the seventh row, the same position whose adapter item
        // is checked on the next line.
        BookshelfSteps.drawer(main, 6);
        assertEquals("使用說明", ((ListView) main.findViewById(R.id.listview1)).getAdapter().getItem(6));
        // Taken from the shadow's record of started intents, so HelpActivity is built from what
        // the drawer tap actually sent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        ViewPager pages = help.findViewById(R.id.viewpager);
        View beginner = help.findViewById(R.id.btn_beginner), reading = help.findViewById(R.id.btn_reading),
                pdf = help.findViewById(R.id.btn_pdf);
        assertEquals(R.drawable.help_bt_set1b, BookshelfSteps.background(beginner));
        // Beginner shows five pages, reading nine and PDF four; the chosen button takes its b
        // drawable and the one left behind goes back to its a drawable.
        assertEquals(5, pages.getAdapter().getCount());
        reading.performClick();
        assertEquals(R.drawable.help_bt_set3b, BookshelfSteps.background(reading));
        assertEquals(R.drawable.help_bt_set1a, BookshelfSteps.background(beginner));
        assertEquals(9, pages.getAdapter().getCount());
        pdf.performClick();
        assertEquals(R.drawable.help_bt_set2b, BookshelfSteps.background(pdf));
        assertEquals(4, pages.getAdapter().getCount());

        help.findViewById(R.id.btn_close).performClick();
        assertTrue(help.isFinishing());
    }
}
