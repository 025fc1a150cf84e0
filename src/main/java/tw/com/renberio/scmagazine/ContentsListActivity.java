/*
 * Shows the book's tracks as a single-choice list, and the tapped row's 1-based position comes
 * back to the caller as the result code before the screen closes. onCreate reads the mode and
 * starting track from the intent extras, and it takes the book IDs and the track list from
 * GlobalBookHelper. onResume checks and scrolls to the starting row, then redraws the rows. For
 * each row, the inner adapter colors the title by its reading flags. Outside PDF mode it also
 * shows reading and teaching completion icons, computed from ReadingFlagsDAO and
 * TeachingProgressDAO.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ContentsListActivity extends AppCompatActivity {

	// a boolean indicates it is for PDF mode or e-Book mode
	public static final String ID_LIST_FOR_PDF_MODE = "IsListForPdfMode";
	// int (1-based) indicates the track currently loading
	public static final String INITIAL_TRACK_INDEX = "InitialTrackIndex";

	// a boolean indicates it is for PDF mode or e-Book mode
	private boolean mIsListForPdfMode = true;

	// book retail ID
	private String mBookRetailID = null;
	// book contect ID
	private String mBookContentID = null;

	// an array of MetaXmlTrackItem items
	private ArrayList<MetaXmlTrackItem> mArrayOfTrackItems = new ArrayList<>();

	// ListView control of this contents list
	private ListView mListView;
	// Adapter assigned to the ListView
	private ContentsListAdapter mListAdapter;

	// current loading track index
	private int mInitialTrackIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// status bar default color to black
		Window window = this.getWindow();
		// Content is drawn behind the system bars, so the insets listener below must pad the root
		// to keep the list uncovered.
		WindowCompat.setDecorFitsSystemWindows(window, false);
		// The black status bar color is applied only on API levels up to UPSIDE_DOWN_CAKE.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			window.setStatusBarColor(Color.BLACK);

		this.setContentView(R.layout.activity_contents_list);

		// status bar's height issue
		RelativeLayout root_layout = this.findViewById(R.id.root_layout);
		if (root_layout != null)
			ViewCompat.setOnApplyWindowInsetsListener (root_layout, new OnApplyWindowInsetsListener() {
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets ibars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
					Insets nbars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
					// Top padding equals the status bar height and bottom padding equals the
					// navigation bar height; the sides stay zero.
					v.setPadding(0, ibars.top, 0, nbars.bottom);
					return insets;
				}
			});

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Missing extras keep the defaults of PDF mode and track 1.
			mIsListForPdfMode = bundle.getBoolean(ID_LIST_FOR_PDF_MODE, true);
			mInitialTrackIndex = bundle.getInt(INITIAL_TRACK_INDEX, 1);
		}

		GlobalBookHelper helper = GlobalBookHelper.getSharedInstance();
		if (helper != null) {
			mBookRetailID = helper.getBookRetailID();
			mBookContentID = helper.getBookContentID();
			// The adapter reads this list directly, so if the helper is null the list stays empty
			// and getCount returns 0.
			mArrayOfTrackItems = helper.getArrayOfTrackItems();
		}

		// create Adapter for the view
		mListAdapter = new ContentsListAdapter(this);

		// handle the ListView for contents list
		mListView = this.findViewById(R.id.listview1);
		if (mListView != null) {
			mListView.setAdapter(mListAdapter);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int which, long item_id) {
					// which is the 0-based row, so tapping the third row sets result 3; the first
					// row gives 1, unlike the 0 (RESULT_CANCELED) left by the back button.
					ContentsListActivity.this.setResult(which + 1);
					ContentsListActivity.this.exitMe();
				}
			});
		}

		// "back" button
		ImageButton mButton = this.findViewById(R.id.btn_back);
		if (mButton != null) {
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Closes without calling setResult.
					ContentsListActivity.this.exitMe();
				}
			});
		}

	}

	@Override
	protected void onResume() {

		// firstly, it automatically goes to onCreate()

		super.onResume();

		// The 1-based index becomes a 0-based row, e.g. 4 checks and scrolls to row 3; values
		// below 1 skip this step.
		if (mListView != null && mInitialTrackIndex >= 1) {
			mListView.setItemChecked(mInitialTrackIndex - 1, true);
			mListView.setSelection(mInitialTrackIndex - 1);
		}

		// Re-runs getView, so every row's indicators are recomputed from the DAOs each time the
		// activity resumes.
		if (mListAdapter != null)
			mListAdapter.notifyDataSetChanged();

	}

	private void exitMe() {
		this.finish();
	}

	/**
	 * Counts a track as read when its flag string contains any character other than '0', in either
	 * mode; e.g. "0010" is read, while "000", an empty string or a null result are not.
	 */
	private boolean isTrackRead(int track) {
		boolean isRead = false;

		ReadingFlagsDAO dao = ReadingFlagsDAO.getSharedInstance();
		String content = null;
		if (dao != null)
			content = dao.getReadingFlags(mBookContentID, track);

		if (content != null) {
			for (int k = 0; k < content.length(); k++) {
				if (content.charAt(k) != '0') {
					isRead = true;
					break;
				}
			}
		}

		return isRead;
	}


	/**
	 * Outside PDF mode, a track is finished when every flag character is '1': "111" is finished
	 * and "101" is not. An empty flag string compares equal to the empty all-'1' string, so it
	 * also counts as finished.
	 */
	private boolean isTrackFinishReading(int track) {

		if (mIsListForPdfMode) {
			return false;
		}

		ReadingFlagsDAO dao = ReadingFlagsDAO.getSharedInstance();
		if (dao == null) {
			return false;
		}

		String content = dao.getReadingFlags(mBookContentID, track);
		if (content != null) {
			char [] test = new char [content.length()];
			Arrays.fill(test, '1');
			if (content.compareTo(new String(test)) == 0) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Outside PDF mode, each comma-separated entry of mDays is trimmed, parsed and appended to the
	 * retail ID as two digits to form a progress key, e.g. "ABC" with " 3,12" gives "ABC03" and
	 * "ABC12". Entries that fail to parse are skipped, and a null mDays counts as finished.
	 */
	private boolean isTrackFinishTeaching(MetaXmlTrackItem i_item) {

		if (mIsListForPdfMode) {
			return false;
		}

		MetaXmlTrackItem item = i_item;
		if (item == null) {
			return false;
		}

		TeachingProgressDAO dao = TeachingProgressDAO.getSharedInstance();
		if (dao == null) {
			return false;
		}

		if (item.mDays != null) {
			int progress = 0;
			String [] days = item.mDays.split(",");
			for (int i = 0; i < days.length; i++)
				try {
					progress = dao.getTeachingProgress(
						String.format(Locale.getDefault(), "%s%02d", mBookRetailID, Integer.parseInt(days[i].trim())));
					// A single day below 70 fails the whole track; only when all days pass does
					// the method reach true.
					if (progress < 70)
						return false;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
		}

		return true;
	}


	/**
	 * Reads the outer activity's fields and helpers directly, so it must be created after onCreate
	 * has filled them.
	 */
	private class ContentsListAdapter extends BaseAdapter {

		private final Context mContext;

		public ContentsListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mArrayOfTrackItems.size();
		}

		@Override
		public MetaXmlTrackItem getItem(int position) {
			return mArrayOfTrackItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; the click handler uses the position, never the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			MetaXmlTrackItem item = getItem(position);
			if (item == null) {
				return null;
			}

			// Reuses a recycled row when the ListView supplies one, so every view set below must
			// be reset per row.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.list_cell_catalog_item,
						parent, false);
			}

			TextView title = view.findViewById(R.id.textview_main_title);
			if (title != null) {
				title.setText(String.format(Locale.getDefault(),
						"%s %s", item.mTitleName, item.mSubTitleName));

				boolean isTrackRead = ContentsListActivity.this.isTrackRead(item.mTrackIndex);
				// Read tracks get the custom color and unread tracks black.
				title.setTextColor(isTrackRead ? Color.rgb(1, 112, 100) : Color.BLACK);
			}

			ImageView iview = view.findViewById(R.id.image_level);
			if (iview != null) {
				// Levels 0, 1 and 2 each map to their own drawable; any other value, negatives
				// included, gets n_level_c.
				if (item.mContentLevel == 0) {
					iview.setBackgroundResource(R.drawable.n_level_l);
				} else if (1 == item.mContentLevel) {
					iview.setBackgroundResource(R.drawable.n_level_m);
				} else if (2 == item.mContentLevel) {
					iview.setBackgroundResource(R.drawable.n_level_h);
				} else {
					iview.setBackgroundResource(R.drawable.n_level_c);
				}
			}

			iview = view.findViewById(R.id.image_reading_indicator);
			if (iview != null) {
				// INVISIBLE keeps the icon's space, so the row layout is the same in both modes.
				if (mIsListForPdfMode) {
					iview.setVisibility(View.INVISIBLE);
				} else {
					iview.setVisibility(View.VISIBLE);

					boolean isTrackFinished = ContentsListActivity.this.isTrackFinishReading(item.mTrackIndex);
					iview.setBackgroundResource(isTrackFinished ? R.drawable.n_article_b : R.drawable.n_article_a);
				}
			}

			iview = view.findViewById(R.id.image_explaining_indicator);
			if (iview != null) {
				if (mIsListForPdfMode) {
					iview.setVisibility(View.INVISIBLE);
				} else {
					iview.setVisibility(View.VISIBLE);

					boolean isTrackFinished = ContentsListActivity.this.isTrackFinishTeaching(item);
					iview.setBackgroundResource(isTrackFinished ? R.drawable.n_teach_b : R.drawable.n_teach_a);
				}
			}

			// Word-test and cloze-test icons are always GONE and take no space.
			iview = view.findViewById(R.id.image_wordtest_indicator);
			if (iview != null)
				iview.setVisibility(View.GONE);

			iview = view.findViewById(R.id.image_clozetest_indicator);
			if (iview != null)
				iview.setVisibility(View.GONE);

			return view;
		}
	}
}
