/*
 * Screen with two tabs, saved words and bookmarks, where each tab shows a fresh fragment in the
 * layout_content container. mTabMode is the only state. A tab click sets it, restyles both buttons
 * and then replaces the fragment. The first fragment is attached in onPostCreate, after onCreate
 * has set up the views and click handlers. The layout draws edge to edge and takes its padding
 * from the system bar insets.
 */
package tw.com.renberio.scmagazine;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class WordsAndBookmarksActivity extends AppCompatActivity {
    private static final String FRAGMENT_MY_WORDS = "MyWords";
    private static final String FRAGMENT_MY_BOOKMARKS = "MyBookmarks";

    /**
     * Decides which tab button gets its highlighted drawable and which fragment refreshCurrentTab
     * builds.
     */
    private TAB_MODE mTabMode = TAB_MODE.TAB_WORDS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Lets the content draw under the system bars; the inset listener below adds padding to
        // keep it clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The status bar color is set only up to API 34. On newer versions, edge-to-edge apps do
        // not get a color from this call.
        if (Build.VERSION.SDK_INT <= 34)
            window.setStatusBarColor(Color.BLACK);

        setContentView(R.layout.activity_words_and_bookmarks);

        RelativeLayout rootLayout = findViewById(R.id.root_layout);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Top padding equals the status bar height and bottom padding equals the
                    // navigation bar height. The insets are returned unconsumed so that child
                    // views still receive them.
                    v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                    return insets;
                }
            });
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);

        // Must be set before initTabHandlers, which reads it to choose the initial highlight. It
        // is also why a recreated activity comes back on the words tab.
        mTabMode = TAB_MODE.TAB_WORDS;
        initTabHandlers();

        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitMe();
                }
            });
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Every creation, including a recreation, replaces the container's fragment with a new one
        // for the current tab.
        refreshCurrentTab();
    }

    private void exitMe() { finish(); }

    private void initTabHandlers() {

        final ImageButton btnTabWords = (ImageButton) findViewById(R.id.btn_tab_words);
        if (btnTabWords != null) {
            // Only the tab that matches mTabMode is highlighted here, after resetTabBackground has
            // cleared both tabs.
            if (TAB_MODE.TAB_WORDS == mTabMode) {
                resetTabBackground();
                btnTabWords.setBackgroundResource(R.drawable.note_bt_label1b);
            }

            btnTabWords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the active tab returns early, so its fragment is not rebuilt.
                    if (TAB_MODE.TAB_WORDS == mTabMode)
                        return;

                    mTabMode = TAB_MODE.TAB_WORDS;
                    // The reset must come before the highlight, or it would overwrite the selected
                    // button's drawable.
                    resetTabBackground();
                    btnTabWords.setBackgroundResource(R.drawable.note_bt_label1b);
                    refreshCurrentTab();
                }
            });
        }

        final ImageButton btnTabBookmarks = (ImageButton) findViewById(R.id.btn_tab_bookmarks);
        if (btnTabBookmarks != null) {
            if (TAB_MODE.TAB_BOOKMARKS == mTabMode) {
                resetTabBackground();
                btnTabBookmarks.setBackgroundResource(R.drawable.note_bt_label2b);
            }

            btnTabBookmarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TAB_MODE.TAB_BOOKMARKS == mTabMode)
                        return;

                    mTabMode = TAB_MODE.TAB_BOOKMARKS;
                    resetTabBackground();
                    btnTabBookmarks.setBackgroundResource(R.drawable.note_bt_label2b);
                    refreshCurrentTab();
                }
            });
        }
    }

    private void resetTabBackground() {
        ImageButton btnTabWords = (ImageButton) findViewById(R.id.btn_tab_words);
        if (btnTabWords != null)
            btnTabWords.setBackgroundResource(R.drawable.note_bt_label1a);

        ImageButton btnTabBookmarks = (ImageButton) findViewById(R.id.btn_tab_bookmarks);
        if (btnTabBookmarks != null)
            btnTabBookmarks.setBackgroundResource(R.drawable.note_bt_label2a);
    }

    private void refreshCurrentTab() {
        String fragmentTag = "";
        Fragment targetFragment = null;
        if (TAB_MODE.TAB_WORDS == mTabMode) {
            fragmentTag = FRAGMENT_MY_WORDS;
            targetFragment = MyWordsFragment.newInstance();
        } else if (TAB_MODE.TAB_BOOKMARKS == mTabMode) {
            fragmentTag = FRAGMENT_MY_BOOKMARKS;
            targetFragment = MyBookmarksFragment.newInstance();
        }

        if (null != targetFragment) {
            FragmentManager fragmentManger = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManger.beginTransaction();
            // replace swaps out whatever fragment is in layout_content, and no back stack entry is
            // added, so Back closes the activity rather than returning to the previous tab.
            ft.replace(R.id.layout_content, targetFragment, fragmentTag);
            ft.commit();
        }
    }

    private enum TAB_MODE {
            TAB_WORDS,
            TAB_BOOKMARKS
    }

} //  public class WordsAndBookmarksActivity extends AppCompatActivity {...}
