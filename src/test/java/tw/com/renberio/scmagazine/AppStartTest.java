/*
 * Starts MainActivity under Robolectric against a stub magazine server serving stubs/data, and
 * gives the app one and then three seconds through StartApp.runFor. It answers the first-run help
 * screen with a cancel, then checks that the year buttons run from 2014 to this year or the next,
 * and that the bookshelf shows the built-in book's title. collectTexts gathers every TextView's
 * text in a view tree.
 */
package tw.com.renberio.scmagazine;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program starts from its launcher and shows the bookshelf with the year bar and the built-in book. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test and stopped in tearDown, so the port is free for
        // the next test.
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherShowsHelpFirstThenTheBookshelf() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.runFor(Duration.ofSeconds(1));
        // The first start opens the help; closing it goes on with the bookshelf.
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Cancelling the help result is what lets the launcher go on to build the bookshelf.
        shadowOf(activity).receiveResult(new android.content.Intent(activity, HelpActivity.class),
                android.app.Activity.RESULT_CANCELED, null);
        StartApp.runFor(Duration.ofSeconds(3));

        LinearLayout years = activity.findViewById(R.id.ll_year_buttons_holder);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // firstYear starts at this year and lastYear at 0, so the min and max take the real range;
        // with no year buttons firstYear stays this year and the 2014 check fails.
        int firstYear = thisYear, lastYear = 0;
        for (int i = 0; i < years.getChildCount(); i++) {
            int year = Integer.parseInt(((TextView) years.getChildAt(i).findViewById(R.id.tv_year)).getText().toString());
            firstYear = Math.min(firstYear, year);
            lastYear = Math.max(lastYear, year);
        }
        assertEquals(2014, firstYear);
        // thisYear + 1 is accepted as the last button too.
        assertTrue(lastYear == thisYear || lastYear == thisYear + 1);

        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.ll_bookshelf_holder), texts);
        // The collected texts are the failure message, so a failed run shows what the bookshelf
        // did contain.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.buildin_book_title_name)));
    }

    /**
     * Walks the tree depth-first; TextView subclasses such as Button are counted too.
     */
    static void collectTexts(android.view.View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
    }
}
