/*
 * Searches the sentences held in RenberioHelper.mSentenceArr and lets the user pick one. Pressing
 * Enter runs search(), which shows a progress dialog and scans the sentences on a worker thread,
 * filling mResult with cleaned display text and mSentIndex with each match's array position. It
 * then posts updateResults to the UI thread, which attaches a SearchAdapter that highlights the
 * matches in red. Tapping a row returns that sentence's position as "cur_index" with RESULT_OK,
 * and Back returns RESULT_CANCELED.
 */
package tw.com.ralvotra;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.ralvotra.renberio.RenberioHelper;
import tw.com.ralvotra.renberio.SySentence;
import tw.com.ralvotra.utility.R;
import tw.com.ralvotra.utility.Util;

public class SearchActivity extends ListActivity  {
	/**
	 * Display text of each match, parallel to mSentIndex; filled by the worker thread and read by
	 * SearchAdapter.
	 */
	ArrayList<String> mResult = new ArrayList<String>();
	/**
	 * Position in RenberioHelper.mSentenceArr for the mResult entry at the same index.
	 */
	ArrayList<Integer> mSentIndex = new ArrayList<Integer>();
	/**
	 * Trimmed, lowercased key of the latest search, reused by getView for highlighting.
	 */
	String mSearchPattern = null;
	int mMode = 0;
	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        getListView().setEmptyView(findViewById(R.id.empty));
        ((ImageButton)findViewById(R.id.SearchBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {     
            	finish();        		
            }
        });   
    }
	
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event) {   
        // Enter is consumed on both down and up, but search runs only on ACTION_UP, so one press
        // starts one search.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        	if (event.getAction() == KeyEvent.ACTION_UP) {
                search();
        	}
            return true;
        }       
        return (super.dispatchKeyEvent(event));  
    }
    
    protected void search() {
        // Key and text are both lowercased, so matching ignores case; for example "Apple " becomes
        // "apple".
        String key = ((EditText)findViewById(R.id.searchKey)).getText().toString().trim().toLowerCase();
        // An empty key does nothing and leaves the previous results shown.
        if (key.length() > 0) {
        	final ProgressDialog progDlg = ProgressDialog.show(this, 
        	        getText(R.string.progress_title),
        	        getText(R.string.search_message),
        	        true);
        	final SySentence[] arr=RenberioHelper.mSentenceArr;
        	// The Handler is created here on the UI thread so the worker can hand updateResults
        	// back to it.
        	final Handler handler = new Handler();
        	final Runnable runnableForUpdateResults = new Runnable() {
			    @Override
			    public void run() {
			    	SearchActivity.this.updateResults();
			    }
        	};
        	mSearchPattern = key;
        	// The adapter is detached before the lists are cleared and refilled, so the list view
        	// does not read them while they are rebuilt.
        	setListAdapter(null);
        	mResult.clear();
        	mSentIndex.clear();
        	((TextView)findViewById(R.id.empty)).setText(R.string.no_data);
        	new Thread( new Runnable() { 
                public void run() { 
                	int i=0;
                	for (SySentence st:arr) {
                		String s = st.mData.get(1);
                		String s2 = st.mData.get(2);
                		if (s==null) s="";
                		if (s2==null) s2="";
                		String t = s + " " + s2;
                		String t_low=t.toLowerCase();
                		// Flag for alphabet
                		boolean is_alphabet=isLowercaseAlphabet(key.charAt(0));
                		int key_len=key.length();
                		int idx_found=t_low.indexOf(key);
                		while (idx_found >= 0) {
                			if (!is_alphabet || idx_found <=0 || !isLowercaseAlphabet(t_low.charAt(idx_found-1)))  {
                				// Only the first accepted hit per sentence is stored, then the
                				// loop breaks; line breaks, font tags and phonetics are stripped
                				// from the stored text.
                				t = t.replace('\n', ' ');
                				t = t.replace('\r', ' ');
                				StringBuilder sb = new StringBuilder(t);
                				Util.removeFontTag(t, sb);
                				Util.removePhonetic(sb);
                				t = sb.toString();
                				mResult.add(t);
                				mSentIndex.add(i);
                				break;
                			}
            				idx_found=t_low.indexOf(key, idx_found+key_len);
                		}
                		// i counts every sentence, matched or not, so mSentIndex holds positions
                		// into RenberioHelper.mSentenceArr.
                		++i;                		
                	}
                	// The result is posted first and the dialog is dismissed afterwards.
                	handler.post(runnableForUpdateResults);
                    progDlg.dismiss(); 
                } 
             }).start(); 	
        }
    }
    protected void updateResults() {
    	setListAdapter(new SearchAdapter(this));
    	// Scrolls back to the top for each new result list.
    	setSelection(0);    	
    }
    
    public class SearchAdapter extends BaseAdapter {
        private Context mContext;

        public SearchAdapter(Context c) {
            mContext = c;
        }

        @Override
		public int getCount() {
            return mResult.size();
        }

        @Override
		public String getItem(int position) {
            return mResult.get(position);
        }

        @Override
		public long getItemId(int position) {
            // Every id is 0; row clicks go by position instead.
            return 0;
        }

        @Override
		// create a text view for each result, highlighting the matches
        public View getView(int position, View convertView, ViewGroup parent) { 
            if (convertView == null) { // if it's not recycled, inflate a new cell
            	convertView = LayoutInflater.from(mContext)
            			.inflate(R.layout.list_cell_search, parent, false);
            }
            TextView v = (TextView)convertView.findViewById(R.id.textview_search);
            if (v != null) {            	
            	String s = getItem(position);            	
            	if ( mSearchPattern!=null && mSearchPattern.length()>0 ) {
            		SpannableString spannable = new SpannableString(s);
            		String t_low = s.toLowerCase();
            		// s is reused to hold the lowercased pattern.
            		s = mSearchPattern.toLowerCase();
            		int len_key = s.length();
            		// Flag for alphabet
            		boolean is_alphabet=isLowercaseAlphabet(s.charAt(0));
            		int idx_found=t_low.indexOf(s, 0);
            		while (idx_found >= 0) {
            			// This uses the same word-start rule as search, but every accepted
            			// occurrence is marked, not just the first.
            			if (!is_alphabet || idx_found <=0 || !isLowercaseAlphabet(t_low.charAt(idx_found-1)))  {
            		        spannable.setSpan(new ForegroundColorSpan(Color.RED), idx_found,
            		        		idx_found+len_key, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            			}
            			// Scanning resumes after a full match, so overlapping hits are not marked;
            			// for example, "aa" in "aaa" highlights only 0 to 2.
            			idx_found=t_low.indexOf(s, idx_found+len_key);
            		}
            		v.setText(spannable);
            	} else {
            		v.setText(s);
            	}
            }                
            return convertView;
        }                
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked position maps through mSentIndex to the sentence's array position.
        returnResult(mSentIndex.get(position));
    }        
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns RESULT_CANCELED with an empty Intent instead of the default finish.
			setResult(RESULT_CANCELED, new Intent());
			finish();
        	return true;
        }
		else
			return super.onKeyDown(keyCode, event);
    }
    
    private void returnResult(int cur_index) {
		Bundle b = new Bundle();
		b.putInt("cur_index",cur_index);
		Intent mIntent = new Intent();
		mIntent.putExtras(b);
		setResult(RESULT_OK, mIntent);
		finish();    	
    }
    
    private boolean isLowercaseAlphabet(char c) {
    	// Only ASCII a-z counts, so a key starting with any other character matches anywhere in
    	// the text.
    	return (c>='a'&&c<='z');
    }
}
