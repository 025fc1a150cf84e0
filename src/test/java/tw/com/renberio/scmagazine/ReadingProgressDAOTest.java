/*
 * Tests the SQLite progress, note and word-bank DAOs under the Robolectric application. The
 * progress DAO is opened in setUp and closed in tearDown for each test. The first test checks that
 * the latest track is kept per book and the latest sentence per book and track: the last write
 * wins, an unknown key gives 0, and a "_50" trial id is a key of its own. The second switches the
 * default locale to Egyptian Arabic and checks that notes and words written then can be found,
 * replaced and removed again.
 */
package tw.com.renberio.scmagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingProgressDAOTest {

    private ReadingProgressDAO mDAO;

    @Before
    public void setUp() {
        // "reading_progress_db" is the database name; open must run before any query.
        mDAO = new ReadingProgressDAO(RuntimeEnvironment.getApplication(), "reading_progress_db");
        mDAO.open();
    }

    @After
    public void tearDown() {
        mDAO.close();
    }

    @Test
    public void latestTrackAndSentenceAreKeptPerBook() {
        // Constructing the DAO also makes it the shared instance.
        assertSame(mDAO, ReadingProgressDAO.getSharedInstance());
        assertEquals(0, mDAO.getLatestTrack("LT2026A"));
        assertEquals(0, mDAO.getLatestReadingSentenceIndex("LT2026A", 3));

        mDAO.updateLatestTrack("LT2026A", 3);
        mDAO.updateLatestTrack("LT2026A", 5);           // replaces the earlier one
        mDAO.updateLatestTrack("LT2026A_50", 2);        // the trial copy keeps its own
        mDAO.updateLatestReadingSentenceIndex("LT2026A", 3, 7);
        mDAO.updateLatestReadingSentenceIndex("LT2026A", 3, 12);
        mDAO.updateLatestReadingSentenceIndex("LT2026A", 5, 4);
        mDAO.updateLatestReadingSentenceIndex("LT2026A_50", 3, 9);

        assertEquals(5, mDAO.getLatestTrack("LT2026A"));
        assertEquals(2, mDAO.getLatestTrack("LT2026A_50"));
        assertEquals(0, mDAO.getLatestTrack("LT2026B"));
        assertEquals(12, mDAO.getLatestReadingSentenceIndex("LT2026A", 3));
        assertEquals(4, mDAO.getLatestReadingSentenceIndex("LT2026A", 5));
        assertEquals(9, mDAO.getLatestReadingSentenceIndex("LT2026A_50", 3));
        assertEquals(0, mDAO.getLatestReadingSentenceIndex("LT2026A", 1));
    }

    @Test
    public void notesAndWordsAreFoundAgainWhereTheLocaleWritesOtherDigits() {
        Locale locale = Locale.getDefault();
        // Egyptian Arabic formats digits with Arabic-Indic characters, so a key formatted with the
        // default locale would differ from one stored with ASCII digits.
        Locale.setDefault(new Locale("ar", "EG"));
        // Locale.setDefault is JVM-wide, so the finally block restores it for the tests that
        // follow.
        try {
            ReadingNoteDAO notes = new ReadingNoteDAO(RuntimeEnvironment.getApplication(), "reading_note_db");
            notes.open();
            notes.updateNote("LT2026A", 12, "first");
            notes.updateNote("LT2026A", 12, "second");
            assertEquals("second", notes.getNoteText("LT2026A", 12));
            notes.removeNote("LT2026A", 12);
            assertNull(notes.getNoteText("LT2026A", 12));
            notes.close();

            WordBankDAO words = new WordBankDAO(RuntimeEnvironment.getApplication(), "LT2026A");
            words.open();
            words.updateVocabulary("LT2026A", 12, "apple", "蘋果");
            // A second update for the same book, sentence and word replaces the entry, so the
            // count stays at 1.
            words.updateVocabulary("LT2026A", 12, "apple", "蘋果。");
            assertEquals(1, words.getCount());
            words.removeVocabulary("LT2026A", 12, "apple");
            assertEquals(0, words.getCount());
            words.close();
        } finally {
            Locale.setDefault(locale);
        }
    }
}
