/*
 * Shows the list of explain files for one book and decides whether the user may use them. onCreate
 * first resolves the storage directory, then binds views, then listeners, then builds the list, so
 * every later step can use the views and the save path. _initList reads the intent extras and
 * builds one row map per entry, each with a download URL, a label and the deliver id, and hands
 * the maps to ChtBookExplainAdapter. If neither stored permission string for mbid contains 購買, a
 * dialog offers ChtBookBuyExplainActivity, and onActivityResult checks the permission again when
 * that screen returns. The adapter calls openExplain once a file is on disk, which ends this
 * screen with RESULT_OK.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.ralvotra.utility.R;

public class ChtBookExplainActivity extends Activity{
    private static final String TAG = "ChtBookExplain";
    private static final boolean D = false;
    private ArrayList<Map<String, String>> _renberioList;
    private HashMap<String, String> _mmebookMap;
    private ArrayList<Map<String, String>> _mExplainList;
    private String mPreName = "CHTSC_PREF";
	private String mBuldleKey = "Explain_Day";
	private String downloadBookUrl;
	private String saveFilelocation;
	private String mDownloadCoverUrl;
	/**
	 * Set from the EXPLAIN_BID extra in _initList, and used again in onActivityResult to rebuild
	 * the mbid+"_1" and mbid+"_2" preference keys.
	 */
	private String mbid = null;		//for buy go back;
	
	private TextView tv_description;
    private ListView lv_bookcase;
    private ImageButton btn_back;
    
    /**
     * Request code for the buy screen, matched in onActivityResult.
     */
    private static final int EXPLAIN_REQUEST = 0;	
    /**
     * Extra keys the caller must fill: EXPLAIN_LIST holds an ArrayList<String>, the rest hold
     * Strings; callers should use these constants, since the stored key texts differ from the
     * names.
     */
    static final String EXPLAIN_LIST = "explain_list";
    static final String EXPLAIN_DESCRIPTION = "explain_desciption";
    static final String EXPLAIN_NAME = "explain_name";
    static final String EXPLAIN_BID = "explain_bid";
    static final String EXPLAIN_DELIVERID = "explain_deliverid";
    
    /**
     * Back closes the screen with RESULT_CANCELED and an empty intent.
     */
    private View.OnClickListener _OnBtnBackClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			Log.d(TAG, "About is Clicked");
			Intent intent = new Intent();
			setResult(RESULT_CANCELED,intent);
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener _OnlvbookListItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
		
	};
	
	private AdapterView.OnItemLongClickListener _OnlvbookListItemLongClick = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
				String[] s = {getResources().getString(R.string.delete_book_title)};
		    	AlertDialog alertDialog = new AlertDialog.Builder(ChtBookExplainActivity.this).setItems(s, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {
		    			if(which == 0){
		    				AlertDialog alertDialog = new AlertDialog.Builder(ChtBookExplainActivity.this).setTitle(R.string.delete_book_title).setMessage(R.string.delete_book_message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).show();	
		    			}
					}
				}).setCancelable(true).show();	 	
			// Returning false reports the long click as not consumed.
			return false;
		}
		
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Must run before _initList, which passes this path to the adapter; it is null if the
        // directory could not be made.
        saveFilelocation = getExternalStoreageName();
        setContentView(R.layout.chtbookexplain);
        
        _initControls();
        _initListeners();
        _initData();
        _initList();
    }
	
	private void _initData() {
		
		_mmebookMap = new HashMap<String, String>();
		_renberioList = new ArrayList<Map<String, String>>();
	}

	@Override
    protected void onPause() {
        super.onPause();
        
    }

	@Override
    protected void onResume() {
        super.onResume();
        
    }
	
	@Override
    protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case EXPLAIN_REQUEST:
					// Empty defaults keep indexOf from ever running on null; either key holding 購買
					// counts as permitted.
					String  sPermission	= ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this, mbid+"_1", "");
					String  sPermission2= ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this, mbid+"_2", "");
					boolean mBuyExplain = true;
					if(sPermission.indexOf("購買") != -1 || sPermission2.indexOf("購買") != -1)
						mBuyExplain = true;
					else
						mBuyExplain = false;
				
					// After a completed purchase flow the screen always finishes, with OK only if
					// the permission is now stored.
					Intent intent = new Intent();
					if(!mBuyExplain){
						setResult(RESULT_CANCELED, intent);
					}else{
						setResult(RESULT_OK, intent);
					}
					finish();
					break;
				}
		}else if(resultCode == RESULT_CANCELED){
			switch(requestCode){
			case EXPLAIN_REQUEST:
				String  sPermission	= ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this, mbid+"_1", "");
				String  sPermission2= ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this, mbid+"_2", "");
				boolean mBuyExplain = true;
				if(sPermission.indexOf("購買") != -1 || sPermission2.indexOf("購買") != -1)
					mBuyExplain = true;
				else
					mBuyExplain = false;
				if(!mBuyExplain){
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
				
				break;
			}
		}
	}
	
	
	private void _initList() {
		String mFirstLink;
		// URL prefix from preferences; a missing value is the null default, which string
		// concatenation turns into the text "null".
		mFirstLink = (String)ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this,
				ChtBookCaseActivity.GetPreferenceKey(), null);
		
		_mExplainList = new ArrayList<Map<String,String>>();
		Intent intent = null;
		intent = getIntent();
		Bundle myBundle = new Bundle();
		myBundle = intent.getExtras();
		ArrayList<String> mElist;
		mElist = (ArrayList<String>) myBundle.get(EXPLAIN_LIST);
		String mDescription = (String) myBundle.get(EXPLAIN_DESCRIPTION) ;
		String mName = (String) myBundle.get(EXPLAIN_NAME);
		mbid = (String) myBundle.get(EXPLAIN_BID);
		String mDeliverid = (String)myBundle.get(EXPLAIN_DELIVERID);
			
		// Example: prefix "P", bid "B", name "N", description "D" and entry "01" give a DL of
		// "PB01", a Name of "N01" and a Description of "D,  01".
		int m_count = mElist.size();
		for(int i=0; i<m_count; i++){
			Map<String, String> map = new HashMap<String, String>();
			
			String mURL = new String();
			mURL = mElist.get(i);
			
			map.put("Explain_DL", mFirstLink+mbid + mURL);
			map.put("Explain_Description", mDescription + ",  " + mURL);
			map.put("Explain_Name", mName + mURL);
			map.put("Explain_Deliverid", mDeliverid);
			_mExplainList.add(map);
		}
		
		// The same directory serves as both save and download path; setCoverData comes after
		// setSavePath because it passes mSavePath on to the image downloader.
		ChtBookExplainAdapter mmebookAdapter = new ChtBookExplainAdapter(ChtBookExplainActivity.this, _mExplainList);
		mmebookAdapter.setSavePath(saveFilelocation);
		mmebookAdapter.setDLPath(saveFilelocation);
		mmebookAdapter.setCoverData("");
		lv_bookcase.setAdapter(mmebookAdapter);
		
		String  sPermission	= ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this, mbid+"_1", "");
		String  sPermission2= ChtBookCaseActivity.SpGetStiring(ChtBookExplainActivity.this, mbid+"_2", "");
		boolean mBuyExplain = true;
		if(sPermission.indexOf("購買") != -1 || sPermission2.indexOf("購買") != -1)
			mBuyExplain = true;
		else
			mBuyExplain = false;
		
		// Runs after the adapter is set, so the list is already filled behind the dialog.
		if(!mBuyExplain){
			_mOpenBuyExplain();
		}
		
	}
	
	private void _mOpenBuyExplain(){
		
				
		// Not cancelable, so the user must choose between buying and leaving.
		new AlertDialog.Builder(ChtBookExplainActivity.this).setTitle(R.string.cht_bookexplain_title)
		.setCancelable(false)
		.setMessage(R.string.cht_goto_buy_explain)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				intent.setClass(ChtBookExplainActivity.this, ChtBookBuyExplainActivity.class);
				// The outcome returns through onActivityResult with EXPLAIN_REQUEST.
				ChtBookExplainActivity.this.startActivityForResult(intent,EXPLAIN_REQUEST);
				
				
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int which) {
				// Declining to buy ends the screen with RESULT_CANCELED.
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		})
		.show();
		
	}
	
	/**
	 * The adapter calls this after it sets the file path on RenberioHelper. The caller reads the
	 * path from there.
	 */
	public void openExplain(){
		Intent intent = new Intent();
		setResult(RESULT_OK,intent);
		finish();
	}
	
	
	private void _initControls() {
		lv_bookcase = (ListView)findViewById(R.id.cht_bookcase_lv);
		btn_back = (ImageButton)findViewById(R.id.cht_bookexplain_back);
		tv_description =(TextView)findViewById(R.id.cht_bookexplain_description_txt);
		tv_description.setText("");
	}
	
	private void _initListeners() {
		btn_back.setOnClickListener(_OnBtnBackClick);
		lv_bookcase.setOnItemClickListener(_OnlvbookListItemClick);
		lv_bookcase.setOnItemLongClickListener(_OnlvbookListItemLongClick);
	}
	
	/**
	 * Returns "<external files dir>/renberio/" with a trailing slash, so callers can append names
	 * directly. It returns null if the directory is still missing after mkdir.
	 */
	public String getExternalStoreageName()
	{
		File f = new File(this.getExternalFilesDir(null), "renberio");
		String string = f.getPath() + "/";
		// The result of mkdir is ignored; the exists and isDirectory check below decides the
		// return value.
		new File(string).mkdir();
		File file = new File(string);
		if (!file.exists() ||!file.isDirectory())
			return null;
			return string;
	}
	 
}
