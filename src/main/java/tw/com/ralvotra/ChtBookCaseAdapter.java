/*
 * Backs a book list with row views that show a cover, a title with an edition suffix taken from
 * shared-preference purchase states, a local-file state icon and a download progress bar. Tapping
 * a row either starts a zip download through BookDownloader or, when the zip is already on disk,
 * marks the book focused and opened and launches the reader if it is purchased. Per-book focus and
 * open flags are kept as a serialized list in a status file on external storage, read in the
 * constructor or built from the list on first run. Long-press offers deletion of the book's local
 * files. The per-position arrays mDLStates and mProgs are handed to the downloader in the
 * constructor and again after every notifyDataSetChanged.
 */
package tw.com.ralvotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;

import tw.com.renberio.util.BookDownloader;
import tw.com.renberio.util.ImageDownloader;
import tw.com.ralvotra.utility.AndroidLibrary;
import tw.com.ralvotra.utility.R;

/**
 * The list position is the only key linking a row to its book: getItem and getItemId return
 * placeholders, and both listeners read the Integer tag that _setBookCaseView stores on the row.
 */
public class ChtBookCaseAdapter extends BaseAdapter {

    /** TAG for this class */
    private static final String TAG = ChtBookCaseAdapter.class.getSimpleName();
    /**
     * Of these states only DLING is checked here, and it is what makes a row's progress bar
     * visible.
     */
    public static enum DL_STATE {
        NOACT, DLING, DLED
    }

    /**
     * Indexed by list position and left null when the list is empty; a freshly allocated array
     * holds null entries, not NOACT.
     */
    private DL_STATE[] mDLStates;
    /**
     * Progress values shown for rows whose state is DLING, indexed the same way as mDLStates.
     */
    private int[] mProgs;
    private ImageDownloader mImageDownloader = null;
    private BookDownloader mBookDownloader = null;
    private Context mContext;
    private String mCoverServerPath;
    private String mSavePath;
    private String mDlPath;
    protected LayoutInflater mInflater;
    /**
     * Default cover bitmaps keyed by file extension; the constructor puts a single entry under
     * ".epub".
     */
    private Hashtable<String, Bitmap> mDefBmpCache = new Hashtable<String, Bitmap>();

    private String mUpdateAt;
    private String mTotal_entries;
    private String mError;
    private String mDeviceID;
    /**
     * Switch for debug logging; every Log call in this class is guarded by it.
     */
    private boolean D = false;
    /**
     * Book map of the row most recently tapped.
     */
    private Map<String, String> mOpenBook = new HashMap<String, String>();
    /**
     * Name appended to the directory from getExternalStoreageName with "renberio" to form the
     * status file path.
     */
    private final String statusFile = "chtBookStatus.bin";// save status
    /**
     * Focus and open flags stored as the strings "1" or "0", matched to books by Delivery-ID.
     */
    private ArrayList<ChtBookStatus> al_ChtBookStatus = new ArrayList<ChtBookStatus>();
    /**
     * The list passed in, kept by reference, so getCount and the row bindings follow whatever the
     * caller puts in it.
     */
    private ArrayList<Map<String, String>> books;

    public ChtBookCaseAdapter(Context context, ArrayList<Map<String, String>> bookList) {
        mContext = context;
        mImageDownloader = new ImageDownloader();
        mBookDownloader = new BookDownloader(context);
        books = bookList;
        mInflater = LayoutInflater.from(context);

        // With an empty list the arrays stay null and null is what the downloader receives.
        if (books.size() > 0) {
            mDLStates = new DL_STATE[books.size()];
            mProgs = new int[books.size()];
        }
        if (D)
            Log.d(TAG, "ChtBookCaseAdapter =>this.books.size " + books.size());
        // The same array objects that getView reads are passed to the downloader.
        mBookDownloader.setOutputData(mDLStates, mProgs);

        int defBmpResIds[] = { R.drawable.ivi_nonepict01 };
        mDefBmpCache.put(".epub", BitmapFactory.decodeResource(context.getResources(), defBmpResIds[0]));

        // An existing status file wins over the list; books that are missing from it get a status
        // entry only when they are opened.
        if (new File(AndroidLibrary.getExternalStoreageName(mContext, "renberio") + statusFile).exists()) {
            ArrayList<ChtBookStatus> tmp = loadClassFile(new File(AndroidLibrary.getExternalStoreageName(mContext, "renberio") + statusFile));
            if (tmp != null) {
                al_ChtBookStatus = tmp;
                if (D)
                    Log.i(TAG, "load al count" + tmp.size());
            } else {
                if (D)
                    Log.i(TAG, "status file not found");
            }
        } else {
            // First run only: one entry per book with focus and open both "0", written out at once
            // so the file exists next time.
            for (Map<String, String> book : books) {
                String strDeliverID = book.get("Delivery-ID");
                String strName = book.get("CHTBookName");

                ChtBookStatus status = new ChtBookStatus();
                status.setDeliverID(strDeliverID);
                status.setName(strName);
                status.setFocus("0");
                status.setOpen("0");
                al_ChtBookStatus.add(status);
            }

            saveClassFile(new File(AndroidLibrary.getExternalStoreageName(mContext, "renberio") + statusFile),
                    al_ChtBookStatus);
        }
    }

    public Object getItem(int position) {
        // Returns a placeholder; rows are looked up by position from the books list instead.
        return null;
    }

    public int getCount() {
        return books.size();
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Recycled rows are rebound in full and both listeners are attached again, so no state from
     * the previous book survives.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (D)
            Log.i(TAG, "getView =>" + position);
        View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.chtbookcaselistcell, parent, false);
        } else {
            v = convertView;
        }
        _setBookCaseView(v, position);
        v.setOnClickListener(_mClick);
        v.setOnLongClickListener(_OnlvbookListItemLongClick);

        return v;
    }

    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

    public void setSavePath(String SavePath) {
        mSavePath = SavePath;
    }

    public void setDLPath(String DLPath) {
        mDlPath = DLPath;
    }

    /**
     * Reads mSavePath at call time, so setSavePath must come first or the image downloader gets
     * null.
     */
    public void setCoverData(String coverPathRoot) {
        mCoverServerPath = coverPathRoot;
        ImageDownloader.Mode _mode = ImageDownloader.Mode.CORRECT;
        mImageDownloader.setMode(_mode);
        mImageDownloader.setDlPath(mSavePath);
    }

    /**
     * Set Book cell value.
     * 
     * @param v
     * @param index
     */
    private void _setBookCaseView(View v, int index) {
        // The Integer position stored here is what both listeners later cast back and use to index
        // books.
        v.setTag(null);
        v.setTag(index);
        Map<String, String> item = new HashMap<String, String>();

        item = books.get(index);
        String CHTBookDeliverID = item.get("Delivery-ID");
        // ***********************************
        ChtBookStatus currBookStatus = null;
        // Linear search by Delivery-ID; the first matching entry wins and a book without an entry
        // has no status.
        for (ChtBookStatus status : al_ChtBookStatus) {
            if (status.getDeliverID().equals(CHTBookDeliverID)) {
                currBookStatus = status;
                break;
            }
        }
        if (currBookStatus != null) {
            // Focus "1" gives an opaque blue row; every other case sets transparent, which matters
            // because rows are recycled.
            if (currBookStatus.getFocus().equals("1")) {
                v.setBackgroundColor(0xFF0000FF);
            } else {
                v.setBackgroundColor(0x00000000);
            }
        } else {
            v.setBackgroundColor(0x00000000);
        }
        // ********************************************
        ImageDownloader dl = mImageDownloader;
        String strCoverPath = mCoverServerPath;
        // Overwrites mDlPath with this row's URL; the click handler reads the URL again from the
        // tapped book anyway.
        mDlPath = item.get("CHTBookUrl");

        ImageView imgCoverState = (ImageView) v.findViewById(R.id.coverstate);
        TextView txt_title = (TextView) v.findViewById(R.id.listtext);
        String strBookTitle = item.get("CHTBookName");
        String strTmp = item.get("bid");
        String FileName = item.get("icon");

        // 試閱文改名稱
        if (strTmp != null && strTmp.indexOf("_50") > 0) {
            if (strBookTitle != null) {
                strBookTitle = strBookTitle.replace("試閱版", "課文試閱版");
            }
            txt_title.setText(strBookTitle);
            // 題庫版改名稱
        } else if (strTmp != null && strTmp.indexOf("210001") > 0) {
            if (strBookTitle != null) {
                strBookTitle = strBookTitle.replace("體驗版", "講解體驗版");
            }
            txt_title.setText(strBookTitle);
        } else {
            // For bid "X" this reads keys "X_1_STATE" and "X_2_STATE"; if either contains the
            // purchased marker the content-and-explain suffix is shown, otherwise key "X" alone
            // decides the content-only suffix.
            String strState = ChtBookCaseActivity.SpGetStiring(mContext, strTmp + "_1_STATE", "");
            String strState2 = ChtBookCaseActivity.SpGetStiring(mContext, strTmp + "_2_STATE", "");
            // 購買講解版
            if (strState.contains("已購買") || strState2.contains("已購買")) {
                txt_title.setText(strBookTitle + "  " + mContext.getString(R.string.content_and_explain));
                // 只有購買課文版
            } else if (ChtBookCaseActivity.SpGetStiring(mContext, strTmp, "").contains("已購買")) {
                txt_title.setText(strBookTitle + "  " + mContext.getString(R.string.content_only));
            } else {
                txt_title.setText(strBookTitle);
            }
        }

        ImageView imgCover = (ImageView) v.findViewById(R.id.cover);
        int position = index;
        // Cleared first so a recycled row does not keep the previous book's cover while the new
        // one is fetched, with the default bitmap passed as the fallback.
        imgCover.setImageDrawable(null);
        dl.download(strCoverPath + FileName, imgCover, getDefBitmap(position));
        Resources mRes = this.mContext.getResources();
        int size = books.size();

        // set cover tag.
        ImageView coverTag = (ImageView) v.findViewById(R.id.cover_tag);
        // Uses the same bid categories as the title; a book in none of them, and not purchased,
        // has its tag hidden.
        if (coverTag != null) {
            coverTag.setVisibility(View.VISIBLE);
            if (strTmp != null && strTmp.contains("_50")) {
                coverTag.setImageDrawable(mRes.getDrawable(R.drawable.imr_cue12));
            } else if (strTmp != null && strTmp.contains("210001")) {
                coverTag.setImageDrawable(mRes.getDrawable(R.drawable.imr_cue11));
            } else
            if (ChtBookCaseActivity.SpGetStiring(mContext, strTmp + "_1_STATE", "").contains("已購買")) {
                coverTag.setImageDrawable(mRes.getDrawable(R.drawable.imr_cue13));
            } else if (ChtBookCaseActivity.SpGetStiring(mContext, strTmp + "_2_STATE", "").contains("已購買")) {
                coverTag.setImageDrawable(mRes.getDrawable(R.drawable.imr_cue13));
            } else {
                coverTag.setVisibility(View.GONE);
            }
        }

        // A zip at mSavePath plus Delivery-ID plus ".zip" means downloaded; the open flag then
        // picks the used or unused icon, and without the zip the download icon is shown.
        if (isFileExist(mSavePath + (String) item.get("Delivery-ID") + ".zip")) {
            if (currBookStatus != null && currBookStatus.getOpen().equals("1")) {
                txt_title.setTextColor(mRes.getColor(R.color.used));
                imgCover.setAlpha(255);
                imgCoverState.setImageDrawable(mRes.getDrawable(R.drawable.bookstate_used));
            } else {
                txt_title.setTextColor(mRes.getColor(R.color.used));
                imgCover.setAlpha(255);
                imgCoverState.setImageDrawable(mRes.getDrawable(R.drawable.bookstate_unused));
            }
        } else {
            txt_title.setTextColor(mRes.getColor(R.color.undown));
            imgCoverState.setImageDrawable(mRes.getDrawable(R.drawable.bookstate_download));
        }

        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        // Only DLING shows the bar; null, NOACT and DLED all hide it.
        if (DL_STATE.DLING == mDLStates[position]) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(mProgs[position]);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }

        return;
    }

    private boolean isFileExist(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    private Bitmap getDefBitmap(int position) {
        // Decodes the resource on each call; position does not affect the result.
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ivi_nonepict01);
        return bmp;
    }

    @Override
    public void notifyDataSetChanged() {
        // Super runs first, then both arrays are replaced by fresh ones sized to the current list,
        // so every row starts with a null state and zero progress and the downloader is pointed at
        // the new arrays.
        super.notifyDataSetChanged();
        if (D)
            Log.d(TAG, "notifyDataSetChanged =>this.books.size " + books.size());
        if (books.size() > 0) {
            mDLStates = new DL_STATE[books.size()];
            mProgs = new int[books.size()];
        }
        mBookDownloader.setOutputData(mDLStates, mProgs);
    }

    /**
     * Deletes children depth-first and returns false at the first child that fails; a plain file
     * skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {

        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // 目錄此時為空，可以刪除
        return dir.delete();
    }

    /**
     *
     * @param mError
     *            the mError to set
     */
    public void setError(String mError) {
        this.mError = mError;
    }

    /**
     *
     * @param UpdateAt
     *            the UpdateAt to set
     */
    public void setUpdate_at(String UpdateAt) {
        this.mUpdateAt = UpdateAt;
    }

    /**
     *
     * @param total_entries
     *            the total_entries to set
     */
    public void settotal_entries(String total_entries) {
        this.mTotal_entries = total_entries;
    }

    private View.OnClickListener _mClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the position set in _setBookCaseView.
            Integer index = (Integer) v.getTag();
            Map<String, String> item = books.get(index);

            // Remembers the tapped book's bid under the "CHTBook" preferences.
            AndroidLibrary.SavePreferences(mContext, "CHTBook", "bid", item.get("bid"));
            mOpenBook = books.get(index);
            String CHTBookDeliverID = mOpenBook.get("Delivery-ID");
            String CHTBookName = mOpenBook.get("CHTBookName");
            mDlPath = mOpenBook.get("CHTBookUrl");
            // An empty download URL means the book cannot be fetched; a message is shown and
            // nothing else happens.
            if (mDlPath.length() == 0) {
                String bid = mOpenBook.get("bid");
                int iLen = bid.length();
                if (iLen <= 0) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.cht_network_connect) + ","+ CHTBookName + mContext.getResources().getString(R.string.cht_u) + mContext.getResources().getString(R.string.cht_unsell), Toast.LENGTH_LONG).show();
                } else {
                    // The month comes from the bid's last character minus one, with results
                    // outside 1..12 forced to 12: a bid ending in "5" gives 4, and one ending in
                    // "1" gives 0, which becomes 12.
                    String end = bid.substring(iLen - 1);
                    int monthStr = (Integer.parseInt(end) - 1);
                    if(monthStr <= 0 || monthStr > 12)
                        monthStr = 12;
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.cht_network_connect) + CHTBookName + mContext.getResources().getString(R.string.cht_u) + monthStr
                                    + mContext.getResources().getString(R.string.cht_month)
                                    + mContext.getResources().getString(R.string.cht_unsell), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A missing local zip takes the download path; an existing one takes the open path.
            boolean bExist = isFileExist(mSavePath + CHTBookDeliverID + ".zip");
            if (!bExist) {// 還沒下載
                if (!ChtBookCaseActivity.haveInternet(mContext)) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.cht_network_connect), Toast.LENGTH_LONG).show();
                } else {
                    // Stores a Delivery-ID to bid mapping in preferences before the download
                    // starts.
                    ChtBookCaseActivity.SpSetStirng(mContext, CHTBookDeliverID, mOpenBook.get("bid"));

                    String deiverID = ChtBookCaseActivity.SpGetStiring(mContext, CHTBookDeliverID, "none");
                    if (D) Log.e(TAG, "download DLRecord testDeliverID:" + deiverID);

                    // DLRecord is a comma-joined list of bids, appended only when the bid is not
                    // already a substring: "A1" then "B2" gives "A1,B2", and tapping "A1" again
                    // leaves it unchanged.
                    String strDLRecord = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
                    if (strDLRecord.equals("")) {
                        ChtBookCaseActivity.SpSetStirng(mContext, "DLRecord", mOpenBook.get("bid"));
                        strDLRecord = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
                    } else if (!strDLRecord.contains(mOpenBook.get("bid"))) {
                        strDLRecord = strDLRecord + "," + mOpenBook.get("bid");
                        ChtBookCaseActivity.SpSetStirng(mContext, "DLRecord", strDLRecord);
                        strDLRecord = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
                    }
                    if (D) Log.e(TAG, "download DLRecord DLRecord:" + strDLRecord);

                    // URL and target directory must be set before download, which gets the
                    // Delivery-ID, the ".zip" extension, the row view and its position.
                    mBookDownloader.setDLUrl(mDlPath);
                    mBookDownloader.setDLPath(mSavePath);
                    mBookDownloader.download(CHTBookDeliverID, ".zip", v, index, false);
                }
            } else {
                Map<String, String> IBook = new HashMap<String, String>();
                IBook = books.get(index);
                if (null == IBook) {
                    return;
                }

                // Focus is cleared on every entry so at most one stays focused; the matching entry
                // gets open and focus, and the new object is added only when nothing matched.
                ChtBookStatus currBookStatus = new ChtBookStatus();
                currBookStatus.setDeliverID(CHTBookDeliverID);
                currBookStatus.setName(CHTBookName);
                currBookStatus.setFocus("1");
                currBookStatus.setOpen("1");
                for (ChtBookStatus status : al_ChtBookStatus) {
                    status.setFocus("0");
                }
                boolean exist = false;
                for (ChtBookStatus status : al_ChtBookStatus) {
                    if (status.getDeliverID().equals(CHTBookDeliverID)) {
                        status.setOpen("1");
                        status.setFocus("1");
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    al_ChtBookStatus.add(currBookStatus);
                }
                if (D)
                    Log.i(TAG, "save al count" + al_ChtBookStatus.size());
                // The whole list is rewritten on each open, before the purchase check.
                saveClassFile(new File(AndroidLibrary.getExternalStoreageName(mContext, "renberio") + statusFile), al_ChtBookStatus);

                String strBuyStatus = ChtBookCaseActivity
                        .SpGetStiring(mContext, IBook.get("bid"), "");
                String strBuyStatus1 = ChtBookCaseActivity.SpGetStiring(mContext, IBook.get("bid") + "_1", "");
                // The book counts as bought when the pref under the bid or under bid plus "_1"
                // contains the purchase text.
                boolean buy = ((strBuyStatus.indexOf("購買") != -1) || (strBuyStatus1.indexOf("購買") != -1)) ? true : false;
                if (D) Log.d(TAG, "bid =>" + IBook.get("bid") + "  strBuyStatus=>" + strBuyStatus + "  strBuyStatus1=>" + strBuyStatus1+ "  buy=>" + buy);
                if (D) Log.e(TAG, "download DLRecord open:" + IBook.get("bid"));

                // An unpurchased book opens nothing, though its focus and open flags have already
                // been saved.
                if (buy) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, AnReader.class);
                    // The cast requires the adapter to have been built with a ChtBookCaseActivity
                    // as its context.
                    String strBookPath = ((ChtBookCaseActivity) mContext).getExternalStoreageName() + CHTBookDeliverID + ".zip";
                    intent.setData(Uri.parse("chtscmebook://" + strBookPath));
                    Bundle bundle = new Bundle();
                    bundle.putString("BID", IBook.get("bid"));
                    bundle.putString("CHTBookName", CHTBookName);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);

                    String strTmp = IBook.get("bid");
                    if (D)  Log.e(TAG, "download DLRecord open:" + strTmp);

                    // Per-book open counter stored as a string with default "0": a stored "2"
                    // becomes "3".
                    String strOpenRecord = ChtBookCaseActivity.SpGetStiring(mContext, "OpenRecord" + strTmp, "0");
                    int iOpenRecord = Integer.valueOf(strOpenRecord);
                    iOpenRecord++;
                    strOpenRecord = String.valueOf(iOpenRecord);
                    ChtBookCaseActivity.SpSetStirng(mContext, "OpenRecord" + strTmp, strOpenRecord);
                    strOpenRecord = ChtBookCaseActivity.SpGetStiring(mContext, "OpenRecord" + strTmp, "0");
                    if (D) Log.e(TAG, "download DLRecord OpenRecord:" + strTmp + "  " + strOpenRecord);

                    // The open time is written in a fixed GMT+8 zone, whatever the device zone is.
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formater.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));// 以GMT时间为参考来设置时区
                    ChtBookCaseActivity.SpSetStirng(mContext, "OpenTime" + strTmp, formater.format(new Date()));

                    // Same DLRecord append as on download, so an opened book is recorded even if
                    // it was downloaded before the record existed.
                    String strDLRecord = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
                    if (strDLRecord.equals("")) {
                        ChtBookCaseActivity.SpSetStirng(mContext, "DLRecord", strTmp);
                        strDLRecord = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
                    } else if (!strDLRecord.contains(strTmp)) {
                        strDLRecord = strDLRecord + "," + strTmp;
                        ChtBookCaseActivity.SpSetStirng(mContext, "DLRecord", strDLRecord);
                        strDLRecord = ChtBookCaseActivity.SpGetStiring(mContext, "DLRecord", "");
                    }
                    if (D) Log.e(TAG, "download DLRecord DLRecord:" + strDLRecord);

                }
            }
        }
    };

    private View.OnLongClickListener _OnlvbookListItemLongClick = new View.OnLongClickListener() {
        //long-click to delete book
        public boolean onLongClick(final View v) {

            String[] SelectItems = new String[1];
            SelectItems[0] = mContext.getResources().getString(R.string.delete_book_title);
            // The first dialog offers one item; choosing it (which is 0) opens the confirmation
            // dialog.
            new AlertDialog.Builder(mContext).setItems(SelectItems, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    if (which == 0) {
                        new AlertDialog.Builder(mContext).setTitle(R.string.delete_book_title).setMessage(R.string.delete_book_message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK */
                                Integer index = (Integer) v.getTag();
                                Map<String, String> item = new HashMap<String, String>();
                                item = books.get(index);
                                String CHTBookDeliverID = books.get(index).get("Delivery-ID");

                                // Removes both the zip and the directory that shares its
                                // Delivery-ID name.
                                File file = new File(mSavePath + CHTBookDeliverID + ".zip");
                                file.delete();
                                deleteDir(new File(mSavePath + CHTBookDeliverID));
                                // 刪除該取件的所有資訊
                                String strTmp = books.get(index).get("bid");
                                // 試閱文＆題庫版 刪除
                                if (strTmp.contains("_50") || strTmp.contains("210001")) {
                                    ChtBookCaseActivity.SpSetStirng(mContext, strTmp, "");
                                    ChtBookCaseActivity.SpSetStirng(mContext, strTmp + "_1", "");
                                    ChtBookCaseActivity.SpSetStirng(mContext, strTmp + "_1_STATE", "");
                                    ChtBookCaseActivity._mRetailBookList.remove(item);
                                    if (strTmp.contains("210001")) {
                                        ChtBookCaseActivity.SpSetStirng(mContext,"210001_trial", "del");
                                    }
                                    if (strTmp.contains("_50")) {
                                        ChtBookCaseActivity.SpSetStirng(mContext,strTmp + "_STATE", "");
                                    }
                                }
                                // Refreshes the rows, which also replaces the download state and
                                // progress arrays.
                                notifyDataSetChanged();
                            }

                        }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
                    }
                }
            }).setCancelable(true).show();
            // Returning true consumes the long press, so the row's click listener does not fire
            // for it.
            return true;
        }
    };

    /**
     * Serializes the whole list as one object; errors are printed and not rethrown, so the caller
     * cannot tell that a save failed.
     */
    public void saveClassFile(File file, ArrayList<ChtBookStatus> c) {
        try {
            ObjectOutputStream out =
                    new ObjectOutputStream(new FileOutputStream(file));

            out.writeObject(c);

            // 清除緩衝區，ObjectOutputStream就可結束寫入
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a rejected class, yields null; the constructor then keeps its empty
     * status list.
     */
    public ArrayList<ChtBookStatus> loadClassFile(File file) {
        try {
            ObjectInputStream in =
                    newStatusInputStream(new FileInputStream(file));

            // 用readObject()讀入
            return (ArrayList<ChtBookStatus>) in.readObject();
        } catch (Exception e) {
            if (D)
                Log.v(TAG, e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * resolveClass throws InvalidClassException for any class that fails its check, which aborts
     * readObject and makes loadClassFile return null.
     */
    private static ObjectInputStream newStatusInputStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> cl = super.resolveClass(desc);
                if (cl == ArrayList.class || cl.isAssignableFrom(ChtBookStatus.class)) {
                    return cl;
                }
                throw new InvalidClassException(desc.getName(), "Unexpected class in status file");
            }
        };
    }
}
