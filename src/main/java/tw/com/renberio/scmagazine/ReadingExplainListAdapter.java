/*
 * Backs a list of days for one book, one row per day number, each row tied to an explaining audio
 * file whose path is built from the book ID, the SKU ID and the day. Each getView call checks
 * whether that file exists on disk. From that, from delete mode and from any download task running
 * for the row's ID, it picks the row's text color and button. A tap starts playback or a delete
 * through the listener, or toggles a download task that unzips content under the SKU's storage
 * folder. Finished or failed tasks refresh the list so rows recheck their file, and onExit cancels
 * running downloads.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tw.com.ralvotra.utility.FileUtility;

public class ReadingExplainListAdapter extends BaseAdapter {

    /**
     * Receives row actions; the adapter builds the file path before calling either method and
     * skips the call when no listener is set.
     */
    public interface ExplainListListener {
        void onStartExplainingItem(String aTitle, int aDayNumber, String aExplainingFile);
        void onDeleteExplainingItem(ReadingExplainListAdapter aAdapter, String aExplainingFile);
    }

    /**
     * Indexed by the 0-based month read from the book ID in the constructor.
     */
    private static final String[] _MonthNames = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

    private final Context mContext;
    private final String mBookID;
    private final String mSkuID;

    /**
     * Day numbers shown in order, one per row; null gives an empty list.
     */
    private final int[] mArrayOfDayNumber;

    private boolean mIsDeleteMode;

    /**
     * Maps each download ID to the progress bar of the row most recently bound to it, so a tap can
     * hand the current bar to a new task even after views were recycled.
     */
    private HashMap<String, ProgressBar> mMapOfProgressBar;



    /**
     * Tasks started here, looked up by content ID; cancelled tasks stay in this list, which is why
     * getView also checks isCancelled.
     */
    private ArrayList<DownloadAndUnzipContentAsyncTask> mDownloadContentTasks;

    private final ExplainListListener mListener;

    /**
     * Label prefix for each row, fixed once in the constructor; empty when there is no book ID.
     */
    private String mMonthName;

    public ReadingExplainListAdapter(final Context aContext, final String aBookID, final String aSkuID, final int[] aArrayOfDayNumber, final ExplainListListener aListener) {
        super();
        mIsDeleteMode = false;
        mMapOfProgressBar = new HashMap<String, ProgressBar>();
        mDownloadContentTasks = new ArrayList<DownloadAndUnzipContentAsyncTask>();

        mContext = aContext;
        mBookID = aBookID;
        mSkuID = aSkuID;
        mArrayOfDayNumber = aArrayOfDayNumber;
        mListener = aListener;

        if(mBookID != null) {
            // Characters 6 and 7 of the book ID are read as a 1-based month, so the ID must be at
            // least 8 characters long; for example "03" gives index 2, March.
            final String monthStr = mBookID.substring(6, 8);
            int monthIdx = 0;
            if(2 == monthStr.length()) {
                try {
                    monthIdx = Integer.valueOf(monthStr).intValue() - 1;    // 0-based
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                    monthIdx = 0;
                }

            }

            // Non-numeric text has already fallen back to index 0, and out-of-range values such as
            // "00" (index -1) or "13" (index 12) are clamped to January here too.
            if(monthIdx < 0 || monthIdx >= _MonthNames.length) {
                monthIdx = 0;
            }
            mMonthName = _MonthNames[monthIdx];
        } else {
            mMonthName = "";
        }
    }

    public void onExit() {
        cancelAllDownloadingTasks();
    }

    public void setDeleteMode(final boolean aFlag) {
        // Running downloads are cancelled before switching, so no row keeps a cancel button in
        // delete mode; notifyDataSetChanged then rebinds every row with the new buttons.
        cancelAllDownloadingTasks();
        mIsDeleteMode = aFlag;
        this.notifyDataSetChanged();
    }

    /**
     * Appends the day as two digits to the book ID, so day 5 adds "05"; null without a book ID.
     */
    private String getExplainingDownloadID(final int aDayNumber) {
        if(mBookID == null) {
            return null;
        }
        final String ret = String.format(Locale.getDefault(), "%s%02d", mBookID, aDayNumber);
        return ret;
    }

    /**
     * Builds <storage>/<SKU>/<name>.mp3, where name is characters 0-1 and 4-7 of the download ID
     * followed by the two-digit day, so day 7 ends in "07.mp3"; null when there is no book ID.
     */
    private String getExplainingDownloadFile(final int aDayNumber) {
        final String downloadID = getExplainingDownloadID(aDayNumber);
        if(downloadID == null) {
            return null;
        }
        final String ret = String.format(Locale.getDefault(), "%s/%s/%s.mp3",
                StorageHelper.getAppStoragePath(mContext),
                mSkuID,
                String.format(Locale.getDefault(), "%s%s%02d", downloadID.substring(0, 2), downloadID.substring(4, 8), aDayNumber));
        return ret;
    }

    /**
     * A file on disk is the only sign of a finished download, and the result is not cached.
     */
    private boolean isExplainingFileDownloaded(final int aDayNumber) {
        final String explainingFile = getExplainingDownloadFile(aDayNumber);
        return FileUtility.isFileExist(explainingFile);
    }

    @Override
    public int getCount() {
        // No rows without a book ID, even when day numbers were given.
        if(mBookID != null && mArrayOfDayNumber != null) {
            return mArrayOfDayNumber.length;
        }
        return 0;
    }

    @Override
    public Integer getItem(int aPosition) {
        if(mArrayOfDayNumber == null) {
            return null;
        }
        return mArrayOfDayNumber[aPosition];
    }

    @Override
    public long getItemId(int aPosition) {
        return 0;
    }

    @Override
    public View getView(final int aPosition, View aContentView, final ViewGroup aParent) {
        final Integer dayNumberR = getItem(aPosition);
        if(dayNumberR == null) {
            return null;
        }
        final int dayNumber = dayNumberR.intValue();

        View retView = aContentView;
        // Reuses a recycled row when the list offers one, so each view field below is set again on
        // every bind.
        if(retView == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            retView = inflater.inflate(R.layout.list_cell_explaning_day_item, aParent, false);
        }

        // Checked on each bind, so a row turns from grey to black once its file appears and the
        // list is refreshed.
        final boolean isExplainingFileAvailable = isExplainingFileDownloaded(dayNumber);

        final TextView tvDayText = (TextView)retView.findViewById(R.id.textview_day);
        if(tvDayText != null) {
            String dayStr = null;
            // The built-in book shows a fixed label instead of month and day; other rows read like
            // "March 5".
            if(mContext != null && mBookID != null && mBookID.compareTo(mContext.getString(R.string.buildin_book_bid)) == 0) {
                // build in book for explaining
                dayStr = mContext.getString(R.string.build_in_explaining);
            } else {
                dayStr = String.format(Locale.getDefault(), "%s %d", mMonthName, dayNumber);
            }
            tvDayText.setText(dayStr);
            tvDayText.setTextColor(isExplainingFileAvailable ? 0xff000000 : 0xff949494);
        }

        final String explainingID = getExplainingDownloadID(dayNumber);
        final DownloadAndUnzipContentAsyncTask downloadTask = explainingID != null ? getContentDownloadingTask(explainingID) : null;

        final ProgressBar progressBar = (ProgressBar)retView.findViewById(R.id.progress_downloading);
        if(progressBar != null) {
            // A running task is pointed at this row's bar, since the bar it started with may now
            // belong to a recycled row.
            if(downloadTask == null || downloadTask.isCancelled()) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                downloadTask.changeProgressBar(progressBar);
                progressBar.setVisibility(View.VISIBLE);
            }

            if(explainingID != null) {
                // Recorded even when no task runs, so a later tap can start the task with this
                // bar.
                mMapOfProgressBar.put(explainingID, progressBar);
            }
        }

        final ImageButton btnAction = (ImageButton)retView.findViewById(R.id.btn_action);
        if(btnAction != null) {
            // In delete mode only downloaded rows show a button; otherwise the button is start for
            // a downloaded file, cancel while a live task runs, and download when none does.
            if(mIsDeleteMode) {
                btnAction.setBackgroundResource(R.drawable.t_bt_delete);
                btnAction.setVisibility(isExplainingFileAvailable ? View.VISIBLE : View.INVISIBLE);
            } else {
                btnAction.setVisibility(View.VISIBLE);
                if(isExplainingFileAvailable) {
                    btnAction.setBackgroundResource(R.drawable.t_bt_start);
                } else {
                    btnAction.setBackgroundResource(downloadTask == null || downloadTask.isCancelled() ? R.drawable.t_bt_download : R.drawable.t_bt_cancel);
                }
            }

            // The handler keeps the availability, day and ID seen at bind time; a refresh rebinds
            // it with new values.
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressActionButton(btnAction, isExplainingFileAvailable, dayNumber, explainingID);
                }
            });
        }

        // Tapping anywhere on the cell does the same as tapping the action button.
        final ImageButton wholeButton = (ImageButton)retView.findViewById(R.id.btn_whole_cell);
        if(wholeButton != null) {
            wholeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressActionButton(btnAction, isExplainingFileAvailable, dayNumber, explainingID);
                }
            });
        }

        return retView;
    }

    /**
     * Delete mode reports only downloaded files to the listener; outside it, a missing file
     * toggles its download and an existing one goes to the listener with the same title the row
     * shows.
     */
    private void onPressActionButton(final ImageButton aActionButton, final boolean isExplainingFileAvailable, final int aDayNumber, final String aExplainingID) {
        if(mIsDeleteMode) {
            if(isExplainingFileAvailable && mListener != null) {
                final String explainingFile = getExplainingDownloadFile(aDayNumber);
                mListener.onDeleteExplainingItem(this, explainingFile);
            }
            return;
        }

        if(!isExplainingFileAvailable) {
            obtainBookContent(aExplainingID, aActionButton);
        } else {
            if(mListener != null) {
                String dayStr = null;
                if(mContext != null && mBookID != null && mBookID.compareTo(mContext.getString(R.string.buildin_book_bid)) == 0) {
                    // build in book for explaining
                    dayStr = mContext.getString(R.string.build_in_explaining);
                } else {
                    dayStr = String.format(Locale.getDefault(), "%s %d", mMonthName, aDayNumber);
                }
                final String explainingFile = getExplainingDownloadFile(aDayNumber);
                mListener.onStartExplainingItem(dayStr, aDayNumber, explainingFile);
            }
        }

    }

    //--------------------------------------------------
    // Downloading contents
    private void obtainBookContent(final String aExplainingID, final ImageButton aButton) {
        // The bar comes from the last bind of this ID and may be null if that row had none.
        final ProgressBar progressBar = mMapOfProgressBar.get(aExplainingID);
        // true means a task was just started, false that one was cancelled or no ID was given; the
        // icon changes at once without a rebind.
        final boolean result = toggleDownloadTask(aExplainingID, progressBar);
        if(result) {
            aButton.setBackgroundResource(R.drawable.t_bt_cancel);
        } else {
            aButton.setBackgroundResource(R.drawable.t_bt_download);
        }
    }

    private boolean toggleDownloadTask(final String aExplainingID, final ProgressBar aProgessBar) {
        if(aExplainingID == null) {
            return false;
        }

        // Completion and failure both drop the task and refresh the list, so the row rechecks its
        // file and shows start or download.
        return downloadContentFile(aExplainingID, aProgessBar, new DownloadAndUnzipContentAsyncTask.DownloadAndUnzipContentListener() {
            @Override
            public void onDownloadAndUnzipCompleted(DownloadAndUnzipContentAsyncTask aTask) {
                mDownloadContentTasks.remove(aTask);
                notifyDataSetChanged();
            }

            @Override
            public void onDownloadAndUnzipFailure(DownloadAndUnzipContentAsyncTask aTask) {
                mDownloadContentTasks.remove(aTask);
                notifyDataSetChanged();
            }

            // Nothing to do here: downloadContentFile already removed the task it cancelled, and
            // cancelAllDownloadingTasks leaves its tasks listed as cancelled.
            @Override
            public void onDownloadAndUnzipCancelled(DownloadAndUnzipContentAsyncTask aTask) {
            }
        });
    }

    private boolean downloadContentFile(final String aContentID, final ProgressBar aProgressBar, final DownloadAndUnzipContentAsyncTask.DownloadAndUnzipContentListener aListener) {

        if(aContentID == null) {
            return false;
        }

        // if the downloading task exists, cancel it
        final DownloadAndUnzipContentAsyncTask curDownloadTask = getContentDownloadingTask(aContentID);
        // A second call for the same ID cancels and forgets the running task and returns false
        // instead of starting another, which makes the button a toggle.
        if(curDownloadTask != null) {
            curDownloadTask.cancel(true);
            mDownloadContentTasks.remove(curDownloadTask);
            return false;
        }

        // The URL is a string-resource format filled with the domain resource and the content ID;
        // the zip goes to <storage>/<SKU>/<ID>.zip.
        final String downloadURL = String.format(Locale.getDefault(), mContext.getString(R.string.url_download_content_file),
                mContext.getString(R.string.renberio_domain_name),
                aContentID);
        final String zipFile = String.format(Locale.getDefault(), "%s/%s/%s.zip",
                StorageHelper.getAppStoragePath(mContext),
                mSkuID,
                aContentID);
        final DownloadAndUnzipContentAsyncTask downloadTask = new DownloadAndUnzipContentAsyncTask(mContext, aContentID, false, aProgressBar, aListener);
        // The thread pool executor lets several rows download at once instead of queueing on the
        // serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadURL, zipFile);
        mDownloadContentTasks.add(downloadTask);

        return true;
    }

    /**
     * Linear, case-insensitive search returning the first task with a matching content ID, or
     * null.
     */
    private DownloadAndUnzipContentAsyncTask getContentDownloadingTask(final String aContentID) {
        for(DownloadAndUnzipContentAsyncTask task : mDownloadContentTasks) {
            if(task.getContentID().equalsIgnoreCase(aContentID)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Cancels every task but leaves them listed; returns true if at least one task was listed.
     */
    private boolean cancelAllDownloadingTasks() {
        boolean ret = mDownloadContentTasks.size() > 0;
        for(DownloadAndUnzipContentAsyncTask task : mDownloadContentTasks) {
            task.cancel(true);
        }
        return ret;
    }




}
