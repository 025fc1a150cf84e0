/*
 * Backs the explain list with one row per map from ChtBookExplainActivity. A row's text is black
 * when savePath/deliverid/name.zip exists and grey otherwise. A progress bar shows while the row's
 * slot in the state array is DLING. The BookDownloader is given the same state and progress arrays
 * that getView reads. Tapping a row either downloads the zip (when online) or, if the zip is
 * present, stores the matching .mp3 path in RenberioHelper and calls openExplain, so the context
 * must be a ChtBookExplainActivity. A long press can delete the row's zip and mp3.
 */
package tw.com.ralvotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import tw.com.renberio.util.BookDownloader;
import tw.com.renberio.util.ImageDownloader;
import tw.com.ralvotra.renberio.RenberioHelper;
import tw.com.ralvotra.utility.R;

public class ChtBookExplainAdapter extends BaseAdapter {
	private static final String TAG = "ChtBookCase";
	private ArrayList<Map<String, String>> books;
	private Context mContext;
	protected LayoutInflater mInflater;
	private ImageDownloader mImageDownloader = null;
	private BookDownloader mBookDownloader = null;
	/**
	 * One slot per row, indexed by position, and shared with mBookDownloader for state and
	 * progress.
	 */
	private ChtBookCaseAdapter.DL_STATE[] mDLStates;
	private int[] mProgs;
	private String mDeviceID;
	private String mSavePath;
	private String mDlPath;
	private String mCoverServerPath;
	
	/**
	 * Placeholder bitmaps keyed by file extension, filled once in the constructor.
	 */
	private Hashtable<String, Bitmap> mDefBmpCache = new Hashtable<String, Bitmap>();

	public ChtBookExplainAdapter(Context context,
			ArrayList<Map<String, String>> mebooks) {
		mContext = context;
		mImageDownloader = new ImageDownloader();
		mBookDownloader = new BookDownloader(context);
		books = mebooks;
        mInflater = LayoutInflater.from(context);
        // download state arrays are only allocated when there are items
        if (books.size() > 0){
	        mDLStates = new ChtBookCaseAdapter.DL_STATE[books.size()]; 
	        mProgs = new int[books.size()];
        }
        // The downloader gets these arrays themselves, so its writes show up in _setBookCaseView;
        // for an empty list both are null.
        mBookDownloader.setOutputData(mDLStates, mProgs);

        int[] defPicIDs = new int[1];
        defPicIDs[0] = R.drawable.ivi_nonepict01;
        Bitmap[] defBmp = new Bitmap[defPicIDs.length];
        for(int i = 0; i < defBmp.length; i++)
        {
        	defBmp[i] = BitmapFactory.decodeResource(mContext.getResources(), defPicIDs[i]);
        }
        mDefBmpCache.put(".epub", defBmp[0]);
	}

	public int getCount() {
		return books.size();
	}

	/**
	 * Rows locate their data through the position tag set in _setBookCaseView, not through getItem
	 * or getItemId.
	 */
	public Object getItem(int position) {
		
		return null;
	}

	public long getItemId(int position) {
		
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View li = convertView;
		if (li == null) {
			li = mInflater.inflate(R.layout.chtbookexplainlistcell, parent, false);
		}
		// Sets the position tag before the listeners are attached, since both handlers read the
		// row index from the tag; recycled views are tagged again on each call.
		_setBookCaseView(li, position);
		li.setOnClickListener(_mClick);
		li.setOnLongClickListener(_OnlvbookListItemLongClick);
		return li;
	}
	
	private View.OnClickListener _mClick = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(TAG, "List is Clicked");	
						
			Integer index = (Integer)v.getTag();

			
			String mURL = "";
			String mDeliverid="";
            
            Map<String, String> books_map = new HashMap<String, String>();
            books_map = books.get(index);
            
            String mEName = (String)books_map.get("Explain_Name");
            mDeliverid = (String)books_map.get("Explain_Deliverid");
            mURL = (String)books_map.get("Explain_DL");
            // Replaces whatever setDLPath stored with this row's URL.
            mDlPath = mURL;
            
            // Example: savePath "/x/renberio/", deliverid "D" and name "N01" check
            // "/x/renberio/D/N01.zip".
            if(!isFileExist(mSavePath + mDeliverid + "/" + mEName + ".zip")){
    			if(!ChtBookCaseActivity.haveInternet(mContext)){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.cht_network_connect), Toast.LENGTH_LONG).show();
					return;
				}
    			mBookDownloader.setDLUrl(mDlPath);
    			mBookDownloader.setDLPath(mSavePath + mDeliverid +"/");
    			mBookDownloader.download(mEName, ".zip", v, index, true);
            }else{
            	// A present zip hands over the .mp3 path beside it; only the zip's existence was
            	// checked.
            	RenberioHelper.mExplainFullPath = mSavePath + mDeliverid +"/"+mEName+".mp3";
        		((ChtBookExplainActivity)mContext).openExplain();
            }

		}
	};
	
	private View.OnLongClickListener _OnlvbookListItemLongClick = new View.OnLongClickListener() {

		// v is final so the confirm handler can still read its tag after both dialogs.
		public boolean onLongClick(final View v) {
				String[] s = {mContext.getResources().getString(R.string.delete_book_explain)};
		    	AlertDialog alertDialog = new AlertDialog.Builder(mContext).setItems(s, new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {
		    			if(which == 0){
		    				AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.delete_book_explain).setMessage(R.string.delete_explain_message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
								
				                    String mDeliverid;
				                    String mEName;
				                    
				                    Integer index = (Integer)v.getTag();
				                    
				                    Map<String, String> books_map = new HashMap<String, String>();
				                    books_map = books.get(index);
				                    
				                    mEName = (String)books_map.get("Explain_Name");
				                    mDeliverid = (String)books_map.get("Explain_Deliverid");
				                    mDlPath = (String)books_map.get("Explain_DL");

				                    // Each file is checked on its own, so a missing zip does not
				                    // stop the mp3 from being deleted.
				                    if(isFileExist(mSavePath + mDeliverid + "/" + mEName + ".zip"))
					                    new File(mSavePath + mDeliverid + "/" + mEName + ".zip").delete();
				                    if(isFileExist(mSavePath + mDeliverid + "/" + mEName + ".mp3"))
					                    new File(mSavePath + mDeliverid + "/" + mEName + ".mp3").delete();
			                
									// Redraws rows so a removed zip turns its text grey.
									notifyDataSetChanged();
								}
								
							}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									
								}
								
							}).show();	
		    			}
					}
				}).setCancelable(true).show();	 	
			// Returning true consumes the long press, so the row's click handler does not also
			// run.
			return true;
		}
		
	};
	
	public void setDeviceID(String device) {
		mDeviceID = device; 
	}
	
    public void setSavePath(String path){
    	mSavePath = path;
	}
    
    public void setDLPath(String path)
    {
    	mDlPath = path;
    }
    
    /**
     * Uses mSavePath, so setSavePath must be called first.
     */
    public void setCoverData(String coverimgpath) {
    	mCoverServerPath = coverimgpath;
    	mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        mImageDownloader.setDlPath(mSavePath);
    }
    
    private void _setBookCaseView(View listcell, int position) {

		listcell.setTag(null);
		listcell.setTag(Integer.valueOf(position));
		
		Map<String, String> map = new HashMap<String, String>();
				
		map = books.get(position);
		TextView txtBook = (TextView) listcell.findViewById(R.id.listtext);
		txtBook.setText((String)map.get("Explain_Description"));
		String mName;
		String mDeliverid="";
		map = books.get(position);
		mName = (String)map.get("Explain_Name");
		mDeliverid = (String)map.get("Explain_Deliverid");
		
		// Black marks a downloaded zip; grey means it still has to be fetched.
		if(isFileExist(mSavePath + mDeliverid + "/" + mName + ".zip"))
        	txtBook.setTextColor(Color.BLACK);
        else
        	txtBook.setTextColor(Color.GRAY);
		ProgressBar pBar = (ProgressBar)listcell.findViewById(R.id.progress);
		
		// Reads the shared arrays at this row's position, which the downloader updates while a
		// download runs.
		if(ChtBookCaseAdapter.DL_STATE.DLING == mDLStates[position]){
			pBar.setVisibility(View.VISIBLE);
			pBar.setProgress(mProgs[position]);
		}else
			pBar.setVisibility(View.INVISIBLE);
	}
    
    private boolean isFileExist(String file)
	{
		File mf = new File(file);
		if (mf.exists())
			return true;
		else
			return false;
	}
    
    private Bitmap getDefBitmap(int index) 
	{
		Bitmap bmp;
	    // Decodes the placeholder resource again on every call.
	    bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ivi_nonepict01);
	    
		return bmp;
	}
	      
}
