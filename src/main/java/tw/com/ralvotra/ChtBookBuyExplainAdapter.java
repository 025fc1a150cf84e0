/*
 * Shows a list of books, each a map of string fields, as rows giving a name, a price label and a
 * cover image, and opens a detail screen when a row is tapped. getView inflates or reuses a row
 * and then _setBookCaseView binds it. Binding reads the price and purchase state from stored
 * values keyed by the book's bid. The cover is requested from the cover server path plus the
 * book's icon value. Each row's position is kept in its view tag so the shared click listener can
 * find its book.
 */
package tw.com.ralvotra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import tw.com.renberio.util.BookDownloader;
import tw.com.renberio.util.ImageDownloader;
import tw.com.ralvotra.utility.R;

public class ChtBookBuyExplainAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = "ChtBookBuyExplainAdapter";
	
	private Context mContext;
	private ArrayList<Map<String, String>> books;
	
	private String mDeviceID;
	private String mSavePath;
	private String mDlPath;
	private String mCoverServerPath;
	private ImageDownloader mImageDownloader = null;
	private BookDownloader mBookDownloader = null;
	
	protected LayoutInflater mInflater;
	
	/**
	 * One download state and one progress value per book, sized from the list at construction and
	 * given to the book downloader; both stay null when the list is empty.
	 */
	private ChtBookCaseAdapter.DL_STATE[] mDLStates;
	private int[] mProgs;
	
	/**
	 * Default cover bitmaps keyed by file extension; the constructor fills only the ".epub" entry.
	 */
	private Hashtable<String, Bitmap> mDefBmpCache = new Hashtable<String, Bitmap>();
	
	public ChtBookBuyExplainAdapter(Context context, ArrayList<Map<String, String>> books) {
		mContext = context;
		mImageDownloader = new ImageDownloader();
		mBookDownloader = new BookDownloader((Context)mContext);
		this.books = books;
		mInflater = LayoutInflater.from(context);
		if(this.books.size()>0){
			mDLStates = new ChtBookCaseAdapter.DL_STATE[books.size()];
			mProgs = new int[books.size()];
		}
		mBookDownloader.setOutputData(mDLStates, mProgs);
		int[] icons = {
				R.drawable.ivi_nonepict01,
		};
		mDefBmpCache.put(".epub", BitmapFactory.decodeResource(context.getResources(), icons[0]));
	}
	@Override
	public int getCount() {
		return books.size();
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so a layout is inflated only when no old view is offered, and every
		// field is rebound below.
		if (null == convertView){
			convertView = mInflater.inflate(R.layout.chtbookbuyexplainlistcell, parent, false);
		}
		_setBookCaseView(convertView, position);
		// The listener reads the position tag that _setBookCaseView has just written, so binding
		// must come before any click.
		convertView.setOnClickListener(_mClick);
	
		return convertView;
	}
	public void setDeviceID(String deviceID) {
		mDeviceID = deviceID;
	}
	public void setSavePath(String savePath) {
		mSavePath = savePath;
	}
	public void setDLPath(String dlPath) {
		mDlPath = dlPath;
	}
	/**
	 * The downloader gets mSavePath as it is at this call, so setSavePath must be called first for
	 * that path to apply.
	 */
	public void setCoverData(String coverSvrPath) {
		mCoverServerPath = coverSvrPath;
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		mImageDownloader.setDlPath(mSavePath);
	}
	private void _setBookCaseView(View convertView, int position) {
		convertView.setTag(null);
		// The position stored here is what the click listener casts back to Integer to look up the
		// book.
		convertView.setTag(position);
		
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap = books.get(position);
		
		ImageDownloader imgDL = mImageDownloader;
		String path = mCoverServerPath;
		mDlPath = dataMap.get("CHTBookUrl");
		
		((TextView)convertView.findViewById(R.id.buyexplainlist_listtext)).setText((CharSequence) dataMap.get("CHTBookName"));
		String iconUrl = dataMap.get("icon");
		String nameStr =  dataMap.get("CHTBookName");
		
		String strLbName = (String)dataMap.get("bid") + "_PRICE";
		// The stored price is looked up under "<bid>_PRICE", with "購買" as the default when nothing
		// is stored.
		String priceStr = ChtBookCaseActivity.SpGetStiring(mContext, strLbName, "購買");
		
		// A stored purchase state replaces the price label
		strLbName = (String)dataMap.get("bid") + "_STATE";
		String BuyState = ChtBookCaseActivity.SpGetStiring(mContext, strLbName, "購買");
		// A state containing "已購買" is shown as it is; otherwise the price gets a prefix, so a
		// stored "90" with no such state becomes "NT$90".
		if(-1 != BuyState.indexOf("已購買"))
		{
			priceStr = BuyState;
		}
		else
		{
			priceStr = "NT$" + priceStr;
		}
		
		
		// A bid containing "_50" always shows "免費", which overrides both the price and the
		// purchase state.
		if (dataMap.get("bid").contains("_50")){
			priceStr = "免費";
		}
		
		((TextView)convertView.findViewById(R.id.buyexplainlist_price)).setText((CharSequence) priceStr);
		
		ImageView coverImg = (ImageView)convertView.findViewById(R.id.buyexplainlist_cover);	
		// This clears any cover left from the view's previous position before the new download
		// request.
		coverImg.setImageDrawable(null);
		// The request URL is the plain concatenation of the server path and the icon value, and a
		// placeholder bitmap is passed with it.
		imgDL.download(path + iconUrl, coverImg, getDefBitmap(position));
		
		((TextView)convertView.findViewById(R.id.buyexplainlist_listtext)).setTextColor(Color.WHITE);
		((TextView)convertView.findViewById(R.id.buyexplainlist_price)).setTextColor(Color.WHITE);
		
		((ImageView)convertView.findViewById(R.id.buyexplainlist_cover)).setAlpha(255);
		((ProgressBar)convertView.findViewById(R.id.buyexplainlist_progress)).setVisibility(ImageView.INVISIBLE);
	}
	private boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	
	}

	/**
	 * The placeholder drawable is decoded again on each call, and position does not change the
	 * result.
	 */
	private Bitmap getDefBitmap(int position){
			
		int resid = R.drawable.ivi_nonepict01;
		
		Bitmap bmp = BitmapFactory.decodeResource(
				mContext.getResources(), resid);
		
		return bmp;
	}
	private View.OnClickListener _mClick = new View.OnClickListener() {
		public void onClick(View v) {
			Integer tag = (Integer) v.getTag();
			Map<String, String> dataMap = new HashMap<String, String>();
			// The tag is unboxed as an index into books, so it must hold the position of a book
			// still in the list.
			dataMap = books.get(tag);
			 String bid=  dataMap.get("bid");
			 String AIATbookname=dataMap.get("CHTBookName");
			Intent intent = new Intent();
			intent.setClass(mContext, ChtBookWebDetailActivity.class);
           
            Bundle bundle = new Bundle();
            bundle.putString("bid", bid);
            bundle.putString("CHTBookName", AIATbookname);
            intent.putExtras(bundle);
               
            mContext.startActivity(intent);
		
		}
	};
}
