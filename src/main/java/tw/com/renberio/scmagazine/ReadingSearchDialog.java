/*
 * Shows a search box, asks a delegate for results matching the typed pattern, lists them, and
 * jumps to the sentence the user picks. onCreateDialog builds the layout and wires the close
 * button, the result list, the input field and its clear button. The keyboard's search action
 * trims the input and calls startSearch, which replaces or clears the shared result list and
 * refreshes the adapter. The adapter reads that same list, asks the delegate for each row's
 * sentence text, and colours every case-insensitive match of the last pattern red. Searching and
 * picking a result both depend on the delegate: while it is null, searches change nothing and taps
 * on rows are ignored.
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ReadingSearchDialog extends DialogFragment {
	
	/**
	 * Argument key written by newInstance and read back in onCreateDialog.
	 */
	private static final String IS_PAD_DEVICE_KEY = "IsPadDevice";

    /**
     * Host callbacks: run a search, turn a result's sentence index into its sentence text for
     * display, and move the reader to the chosen sentence.
     */
    public interface ReadingSearchDelegate {
        ArrayList<SearchResultInfo> getSearchResult(String searchPattern);
        SentenceInfo getSearchSentenceInfo(int sequence);
        void changeToSearchSentence(int sentenceIndex);
    }
    
    /**
     * Chooses 20 dip over 18 dip for both the title and the result rows; reloaded from the
     * arguments every time the dialog is built.
     */
    private boolean mIsPadDevice = false;
    
    /**
     * The flag goes into the arguments bundle so that it is still there when the fragment is
     * recreated and onCreateDialog runs again.
     */
    public static ReadingSearchDialog newInstance(boolean isPadDevice) {
        ReadingSearchDialog fragment = new ReadingSearchDialog();
        Bundle args = new Bundle();
        args.putBoolean(IS_PAD_DEVICE_KEY, isPadDevice);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Every use checks for null first. It is not part of the arguments, so a recreated fragment
     * has no delegate until setDelegate is called again.
     */
    private ReadingSearchDelegate mDelegate = null;
	public void setDelegate(ReadingSearchDelegate delegate) {
		mDelegate = delegate;
	}
	
	private EditText		mEditInput;
	private ImageButton		mClearInputButton;
	
	/**
	 * Shared state: startSearch replaces or clears it, and the adapter takes its count and rows
	 * from it.
	 */
	private ArrayList<SearchResultInfo> mArrayOfSearchResult = new ArrayList<SearchResultInfo>();
	
	private ReadingSearchAdapter mListAdapter;

    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null)
			mIsPadDevice = args.getBoolean(IS_PAD_DEVICE_KEY, false);
		final Activity activity = getActivity();
		final LayoutInflater inflater = activity.getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_reading_search, null);
        builder.setCancelable(false);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        if (window != null)
        	window.setBackgroundDrawableResource(android.R.color.transparent);

        final ImageButton closeButton = (ImageButton) layout.findViewById(R.id.btn_close);
        if (closeButton != null) {
        	closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
        }
        final TextView title = (TextView) layout.findViewById(R.id.textview_title);
        if (title != null)
        	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mIsPadDevice ? 20 : 18);
        
        // The adapter is created before any search, so it starts with whatever the result list
        // holds, which is empty on first creation.
        mListAdapter = new ReadingSearchAdapter(getActivity());
        final ListView listView = (ListView) layout.findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                	// Choosing a result hands its sentenceIndex to the delegate and then closes
                	// the dialog; with no delegate the tap does nothing and the dialog stays open.
                	SearchResultInfo info = mListAdapter.getItem(position);
                	if (info != null && mDelegate != null) {
                		mDelegate.changeToSearchSentence(info.sentenceIndex);
                		dismiss();
                	}
                }
            });
        }
        
        mEditInput = (EditText) layout.findViewById(R.id.edit_input);
        if (mEditInput != null) {
        	// Asks for the soft keyboard 50 ms later instead of at once, through the activity
        	// captured above; SHOW_IMPLICIT leaves the system free to decline.
        	mEditInput.postDelayed(new Runnable() {
				@Override
				public void run() {
			        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			        if (inputManager != null)
			        	inputManager.showSoftInput(mEditInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 50);
        	
        	mEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the search action does anything. It hides the keyboard even when the
					// trimmed text is empty, but an empty or all-space entry starts no search, and
					// the old results stay in the list.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						hideKeyboard();
						String searchPattern = mEditInput.getText().toString().trim();
						if (searchPattern.length() > 0) {
							startSearch(searchPattern);
						}
					}
					// Returning false leaves the event unconsumed, so the editor's default
					// handling still runs.
					return false;
				}
			});
        	
        	mEditInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The clear button is looked up only after this watcher is attached, so the
					// null check covers edits made before then. For example, typing "a" shows the
					// button and deleting back to "" hides it again.
					if (mClearInputButton != null) {
						boolean hasText = mEditInput.getText().toString().length() > 0;
						mClearInputButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
					}
				}
			});
        }
        
        // The watcher above reads this field each time it runs, so it sees the button once this
        // assignment has happened.
        mClearInputButton = (ImageButton) layout.findViewById(R.id.btn_input_clear);
        if (mClearInputButton != null) {
        	mClearInputButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires the watcher, which hides this button again; the
					// result list is left as it is.
					if (mEditInput != null)
						mEditInput.setText("");
				}
			});
        }
        
        return dialog;
	}
	
	/**
	 * An inner class, so it reads the dialog's result list, delegate and pad flag directly.
	 */
	private class ReadingSearchAdapter extends BaseAdapter {
		
		private Context mContext;
		/**
		 * The pattern of the last search, used only to colour matches; null until the first
		 * search.
		 */
		private String	mSearchPattern;
        
        public ReadingSearchAdapter(Context context) {
            mContext = context;
        }
        
        public void setSearchPattern(String searchPattern) {
        	mSearchPattern = searchPattern;
        }

        @Override
        public int getCount() {
            return mArrayOfSearchResult.size();
        }

        @Override
        public SearchResultInfo getItem(int position) {
            return mArrayOfSearchResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new row only when there is
            // none.
            if (convertView == null)
            	convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_read_search, parent, false);
            
            final TextView textSearch = (TextView) convertView.findViewById(R.id.textview_search);
            if (textSearch != null) {
            	textSearch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mIsPadDevice ? 20 : 18);
                // Blanked first so that a recycled row that returns early below does not keep
                // showing the text of another result.
                textSearch.setText("");
                SearchResultInfo info = getItem(position);
                if (info == null || mDelegate == null)
                	return convertView;
                
                // The list holds only sentence indexes; the text shown comes from the delegate
                // each time a row is drawn.
                SentenceInfo sentenceInfo = mDelegate.getSearchSentenceInfo(info.sentenceIndex);
                
                if (sentenceInfo == null || sentenceInfo.orgText == null || sentenceInfo.orgText.length() == 0)
                	return convertView;
                
                // Matches are searched for and coloured in this cleaned text, with bracketed
                // content stripped and CRLF pairs removed, not in the raw sentence.
                final String searchText = GlobalHelper.stripBracketContent(sentenceInfo.orgText.trim()).replace("\r\n", "");
                // Only results with matchType 0 and a non-empty pattern are coloured; every other
                // result shows plain text.
                if (info.matchType == 0 && mSearchPattern != null && mSearchPattern.length() > 0) {
                	
                	final SpannableString spannableText = new SpannableString(searchText);
                	
                	// Both strings are lower-cased so the search ignores case, and the positions
                	// found in the lower-cased copy are coloured on the SpannableString built from
                	// searchText.
                	final String originalText = searchText.toLowerCase();
                	final String searchStr = mSearchPattern.toLowerCase();
                	
                	// Find all search words, case insensitive
                	int pos = originalText.indexOf(searchStr, 0);
                	int highlightEnd;
                	while (pos >= 0) {
                		highlightEnd = pos + searchStr.length();
                		// Set search word to highlight color
                		spannableText.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + searchStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                		// Each new search starts at the end of the last match, so matches never
                		// overlap. For "abab ab" and "ab", spans cover [0,2), [2,4) and [5,7); for
                		// "aaa" and "aa", only [0,2) is coloured.
                		pos = originalText.indexOf(searchStr, highlightEnd);
                	}
                	
                	textSearch.setText(spannableText);
                }
                else {
                	textSearch.setText(searchText);
                }
            }
            return convertView;
        }
	}
	
	/**
	 * Does nothing without a delegate, and the old results stay shown. A non-empty result becomes
	 * the list, while null or empty clears the list and shows a no-result message. In both cases
	 * the adapter gets the new pattern and redraws.
	 */
	private void startSearch(String searchPattern) {
		if (mDelegate != null) {
			ArrayList<SearchResultInfo> result = mDelegate.getSearchResult(searchPattern);
			if (result != null && result.size() > 0) {
				mArrayOfSearchResult = result;
			}
			else {
				mArrayOfSearchResult.clear();
				GlobalHelper.showMessage(getActivity(), R.string.msg_no_search_result);
			}
			if (mListAdapter != null) {
				mListAdapter.setSearchPattern(searchPattern);
				mListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Does nothing when the fragment has no activity or there is no input field; it closes the
	 * keyboard through the input field's window token.
	 */
	private void hideKeyboard() {
		final Activity activity = getActivity();
		if (activity == null || mEditInput == null)
			return;
		
        final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
        	inputManager.hideSoftInputFromWindow(mEditInput.getWindowToken(), 0);
	}
}
