/*
 * Shows the app's help as swipeable pages of full-screen images, grouped into three sets
 * (beginner, reading and PDF). The set is chosen with tab buttons or fixed by intent extras.
 * onCreate reads the extras and the screen width, picks the starting tab mode, wires the tab
 * buttons and fills the ViewPager with one HelpPageFragment per image. A tab click updates
 * mTabMode, restyles the buttons and rebuilds the pager adapter from createCurrentHelpFragments,
 * which maps the mode (and, for reading, the screen width) to a list of drawable ids. The layout
 * is drawn edge to edge and padded by the system bar insets.
 */
package tw.com.renberio.scmagazine;

import android.content.res.Configuration;
import android.content.res.Resources;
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
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity {

    /**
     * Intent extra keys. A true value for either one locks the screen to that single help set and
     * hides the tab buttons; if both are true, the PDF set wins.
     */
    public static final String SHOW_READING_HELP_ONLY_FLAG = "ShowReadingOnly";
    public static final String SHOW_PDF_HELP_ONLY_FLAG = "ShowPdfOnly";
    /**
     * Selects which help set is shown. It drives both the button highlighting and which images the
     * pager receives.
     */
    private enum TAB_MODE {TAB_BEGINNER,TAB_READING,TAB_PDF};

    private TAB_MODE mTabMode = TAB_MODE.TAB_BEGINNER;

    private ImageButton mBtnBeginner;
    private ImageButton mBtnPdf;
    private ImageButton mBtnReading;

    private ViewPager mHelpPager;
    /**
     * True when the screen is at least 600dp wide when the activity is created. Only the reading
     * set uses it.
     */
    private boolean mIsPadDevice;
    private boolean mShowReadingHelpOnly = false;
    private boolean mShowPdfHelpOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Content is laid out behind the system bars. The insets listener below adds matching
        // padding so the images and buttons are not covered.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // The black status bar colour is applied only up to API level 34.
        if (Build.VERSION.SDK_INT <= 34) window.setStatusBarColor(Color.BLACK);

        setContentView(R.layout.activity_help);
        final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Top padding equals the status bar height, bottom padding equals the
                    // navigation bar height, and left and right are set to 0. The insets are
                    // returned unchanged so child views still receive them.
                    int statusBarTopPadding = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                    int navigationBarBottomPadding = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                    v.setPadding(0, statusBarTopPadding, 0, navigationBarBottomPadding);
                    return insets;
                }
            });
        }
        // Without extras, both flags stay false and the full tabbed help is shown.
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            mShowReadingHelpOnly = extras.getBoolean(SHOW_READING_HELP_ONLY_FLAG, false);
            mShowPdfHelpOnly = extras.getBoolean(SHOW_PDF_HELP_ONLY_FLAG, false);
        }

        final Resources resource = getResources();
        if (null != resource) {
            final Configuration config = resource.getConfiguration();
            if (null != config) {
                mIsPadDevice = (config.screenWidthDp >= 600 ? true : false);
            }
        }

        // The PDF flag is checked first, so it takes precedence when both flags are set.
        if (mShowPdfHelpOnly) {
            mTabMode = TAB_MODE.TAB_PDF;
        } else if (mShowReadingHelpOnly) {
            mTabMode = TAB_MODE.TAB_READING;
        } else {
            mTabMode = TAB_MODE.TAB_BEGINNER;
        }

        // Must run after mTabMode is set, because it highlights the button of the starting mode.
        initTabHandlers();

        final ImageButton btn_close = (ImageButton) findViewById(R.id.btn_close);
        if (null != btn_close) {
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitMe();
                }
            });
        }

        mHelpPager = (ViewPager) findViewById(R.id.viewpager);
        if (null != mHelpPager) {
            // Fragments for the starting mode are created up front; the adapter only indexes into
            // this list.
            ArrayList<Fragment> fragments = createCurrentHelpFragments();
            HelpPageAdapter pageAdapter = new HelpPageAdapter(getSupportFragmentManager(), fragments);
            mHelpPager.setAdapter(pageAdapter);
            mHelpPager.setCurrentItem(0);
        }

    }

    private void exitMe() {
        this.finish();
    }

    private void initTabHandlers() {
        mBtnBeginner = (ImageButton) findViewById(R.id.btn_beginner);
        mBtnReading = (ImageButton) findViewById(R.id.btn_reading);
        mBtnPdf = (ImageButton) findViewById(R.id.btn_pdf);
        // In single-set mode the buttons are made invisible but still take up layout space. No
        // click listeners are installed, so the mode can never change.
        if (mShowReadingHelpOnly || mShowPdfHelpOnly) {
            if (null != mBtnBeginner) {
                mBtnBeginner.setVisibility(View.INVISIBLE);
            }
            if (null != mBtnReading) {
                mBtnReading.setVisibility(View.INVISIBLE);
            }
            if (null != mBtnPdf) {
                mBtnPdf.setVisibility(View.INVISIBLE);
            }
            return;
        }
        if (null != mBtnBeginner) {
            // For the starting mode, all buttons are first reset to their plain 'a' drawables,
            // then this one gets its selected 'b' drawable.
            if (TAB_MODE.TAB_BEGINNER == mTabMode) {
                resetTabBackground();
                mBtnBeginner.setBackgroundResource(R.drawable.help_bt_set1b);
            }
            mBtnBeginner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the tab that is already active returns early, so the pager is not
                    // rebuilt for no change.
                    if (TAB_MODE.TAB_BEGINNER == mTabMode) {
                        return;
                    }
                    mTabMode = TAB_MODE.TAB_BEGINNER;
                    resetTabBackground();
                    mBtnBeginner.setBackgroundResource(R.drawable.help_bt_set1b);
                    refreshTabContent();
                }
            });
        }

        if (null != mBtnReading) {
            if (TAB_MODE.TAB_READING == mTabMode) {
                resetTabBackground();
                mBtnReading.setBackgroundResource(R.drawable.help_bt_set3b);
            }
            mBtnReading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TAB_MODE.TAB_READING == mTabMode) {
                        return;
                    }
                    mTabMode = TAB_MODE.TAB_READING;
                    resetTabBackground();
                    mBtnReading.setBackgroundResource(R.drawable.help_bt_set3b);
                    refreshTabContent();
                }
            });
        }

        if (null != mBtnPdf) {
            if (TAB_MODE.TAB_PDF == mTabMode) {
                resetTabBackground();
                mBtnPdf.setBackgroundResource(R.drawable.help_bt_set2b);
            }
            mBtnPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TAB_MODE.TAB_PDF == mTabMode) {
                        return;
                    }
                    mTabMode = TAB_MODE.TAB_PDF;
                    resetTabBackground();
                    mBtnPdf.setBackgroundResource(R.drawable.help_bt_set2b);
                    refreshTabContent();
                }
            });
        }
    }

    /**
     * Creates a new fragment for each drawable id of the current mode, in page order. If no branch
     * matches, pages stays null and the returned list is empty.
     */
    private ArrayList<Fragment> createCurrentHelpFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        int[] pages = null;
        if (TAB_MODE.TAB_BEGINNER == mTabMode) {
            pages = new int[]{R.drawable.help_set1_p01, R.drawable.help_set1_p02, R.drawable.help_set1_p03, R.drawable.help_set1_p04, R.drawable.help_set1_p05};
        } else if (TAB_MODE.TAB_READING == mTabMode) {
            // Wide screens get the first eight reading pages; narrower ones get nine, adding
            // help_set3_p09.
            if (mIsPadDevice) {
                pages = new int[]{R.drawable.help_set3_p01, R.drawable.help_set3_p02, R.drawable.help_set3_p03, R.drawable.help_set3_p04, R.drawable.help_set3_p05, R.drawable.help_set3_p06, R.drawable.help_set3_p07, R.drawable.help_set3_p08};
            } else {
                pages = new int[]{R.drawable.help_set3_p01, R.drawable.help_set3_p02, R.drawable.help_set3_p03, R.drawable.help_set3_p04, R.drawable.help_set3_p05, R.drawable.help_set3_p06, R.drawable.help_set3_p07, R.drawable.help_set3_p08, R.drawable.help_set3_p09};
            }
        } else if (TAB_MODE.TAB_PDF == mTabMode) {
            pages = new int[]{R.drawable.help_set2_p01, R.drawable.help_set2_p02, R.drawable.help_set2_p03, R.drawable.help_set2_p04};
        }
        if (null != pages) {
            for (int i = 0; i < pages.length; i++) {
                Fragment frag = HelpPageFragment.newIntance(pages[i]);
                fragments.add(frag);
            }
        }
        return fragments;
    }

    private void refreshTabContent() {
        if (null == mHelpPager) {
            return;
        }
        // The old adapter is detached first. A new one is then built over a fresh fragment list,
        // and the pager returns to the first page of the new set.
        mHelpPager.setAdapter(null);

        ArrayList<Fragment> fragments = createCurrentHelpFragments();
        HelpPageAdapter pageAdapter = new HelpPageAdapter(getSupportFragmentManager(), fragments);
        mHelpPager.setAdapter(pageAdapter);
        mHelpPager.setCurrentItem(0);
    }

    /**
     * Puts all three buttons back to their unselected 'a' drawables before the caller marks the
     * active one.
     */
    private void resetTabBackground() {
        if (null != mBtnBeginner) {
            mBtnBeginner.setBackgroundResource(R.drawable.help_bt_set1a);
        }
        if (null != mBtnPdf) {
            mBtnPdf.setBackgroundResource(R.drawable.help_bt_set2a);
        }
        if (null != mBtnReading) {
            mBtnReading.setBackgroundResource(R.drawable.help_bt_set3a);
        }
    }

    /**
     * Serves the prebuilt fragment list by position; a null list is treated as an empty pager.
     */
    private class HelpPageAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> mFragments;

        public HelpPageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            if (null == mFragments) {
                return null;
            } else {
                return mFragments.get(position);
            }
        }

        @Override
        public int getCount() {
            if (null == mFragments) {
                return 0;
            } else {
                return mFragments.size();
            }
        }
    }
}
