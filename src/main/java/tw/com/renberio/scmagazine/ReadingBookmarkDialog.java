/*
 * Shows a dialog listing the bookmarked sentences of one book track, where the user can tick rows
 * and delete them, clear every bookmark after a confirmation, or tap a row to jump to its
 * sentence. newInstance packs the book ID, track, sentence count and device flag into fragment
 * arguments, and onCreateDialog reads them back before loading the stored bookmark string from the
 * shared DAO. That string is parsed into a BitSet, which is what gets written back, and a list of
 * ReadingBookmarkInfo, which the adapter shows; every edit changes both and then saves the set's
 * string form. Without a delegate, rows show empty text and no jump or dismissal is reported.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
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

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.BitSet;

public class ReadingBookmarkDialog extends DialogFragment {
    
    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String BOOK_ID_KEY = "BookID";
    private static final String TRACK_INDEX_KEY = "TrackIndex";
    private static final String SENTENCE_COUNT_KEY = "SentenceCount";
    private static final String IS_PAD_DEVICE_KEY = "IsPadDevice";
    
    private String mBookID;
    private int mTrackIndex;
    /**
     * Only sizes the initial BitSet; stored indices past it are still kept because a BitSet grows
     * on set.
     */
    private int mSentenceCount;
    
    private boolean mIsPadDevice = false;
    
    /**
     * Kept only in this field, not in the arguments bundle, so a recreated fragment has no
     * delegate until setBookmarkDelegate is called again.
     */
    private ReadingBookmarkDelegate mBookmarkDelegate = null;
    
    private ReadingBookmarkDAO mBookmarkDAO = null;
    /**
     * Holds the same indices as mArrayOfBookmarks; the set is what gets saved and the list is what
     * is shown, so every change must update both.
     */
    private BitSet mBookmarkSet = new BitSet();
    private BookmarkListAdapter mListAdapter;
    /**
     * Rows in the order their indices appear in the stored string; a row's tag is nonzero while it
     * is ticked for deletion.
     */
    private ArrayList<ReadingBookmarkInfo> mArrayOfBookmarks = new ArrayList<ReadingBookmarkInfo>();
    
    private ImageButton mBookmarkDelete;
    private ImageButton mBookmarkClear;
    /**
     * Set by delete and clear only, and reported to the delegate when the close button or a chosen
     * bookmark dismisses the dialog.
     */
    private boolean mAreBookmarksChanged = false;
    
    /**
     * Arguments survive fragment recreation, unlike the delegate, which must be set separately.
     */
    public static ReadingBookmarkDialog newInstance(String bookID, int trackIndex, int sentenceCount, boolean isPadDevice) {
        ReadingBookmarkDialog dialog = new ReadingBookmarkDialog();
        Bundle arguments = new Bundle();
        arguments.putString(BOOK_ID_KEY, bookID);
        arguments.putInt(TRACK_INDEX_KEY, trackIndex);
        arguments.putInt(SENTENCE_COUNT_KEY, sentenceCount);
        arguments.putBoolean(IS_PAD_DEVICE_KEY, isPadDevice);
        
        dialog.setArguments(arguments);
        return dialog;
    }
    
    public void setBookmarkDelegate(ReadingBookmarkDelegate bookmarkDelegate) {
        mBookmarkDelegate = bookmarkDelegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, or missing keys, the dialog falls back to a null book ID, track 1, a
        // count of 0 and the phone text size.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mBookID = arguments.getString(BOOK_ID_KEY, null);
            mTrackIndex = arguments.getInt(TRACK_INDEX_KEY, 1);
            mSentenceCount = arguments.getInt(SENTENCE_COUNT_KEY, 0);
            mIsPadDevice = arguments.getBoolean(IS_PAD_DEVICE_KEY, false);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.layout_reading_bookmark, null);
        // Not cancelable, so back or outside taps do not close it. The close button and choosing a
        // bookmark both report changes.
        setCancelable(false);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            // Makes the window's own background transparent, so only the inflated layout's
            // background is visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // Set up delegate and content for close button
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Dismisses first, then tells the delegate whether delete or clear changed
                    // anything.
                    dismiss();
                    
                    if (mBookmarkDelegate != null) {
                        mBookmarkDelegate.onDismissBookmarkDialog(mAreBookmarksChanged);
                    }
                }
            });
        }

        TextView title = (TextView) view.findViewById(R.id.textview_title);
        if (title != null) {
            // 20 dip text on pads and 18 dip otherwise; the same sizes are used for each row in
            // getView.
            float textSize = mIsPadDevice ? 20.0f : 18.0f;
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
        
        // Retrieve bookmark data
        mBookmarkDAO = ReadingBookmarkDAO.getSharedInstance();
        String bookmarkString = null;
        if (mBookmarkDAO != null) {
            bookmarkString = mBookmarkDAO.getBookmarks(mBookID, mTrackIndex);
        }
        
        // Both collections are reset here, so each time the dialog is built they start empty and
        // matching.
        mArrayOfBookmarks.clear();
        mBookmarkSet = new BitSet(mSentenceCount);
        
        if ( bookmarkString != null ) {
            // "{}" is the string of an empty set, so two characters or fewer means no bookmarks;
            // for "{3, 7}" the braces are cut to "3, 7", split into "3" and " 7", and trimmed to 3
            // and 7.
            if ( bookmarkString.length() > 2 ) {
                // Stored in BitSet.toString() form; strip the enclosing braces
                bookmarkString = bookmarkString.substring(1, bookmarkString.length() - 1);
                String[] split = bookmarkString.split(",");
                
                for ( String eachItem : split ) {
                    eachItem = eachItem.trim();
                    // Skips blank pieces, such as the one left when the text between the braces is
                    // empty.
                    if ( eachItem.length() == 0 ) continue;

                    try {
                        int sentenceIndex = Integer.parseInt(eachItem);
                        mBookmarkSet.set(sentenceIndex, true);
                        
                        ReadingBookmarkInfo info = new ReadingBookmarkInfo();
                        info.sentenceIndex = sentenceIndex;
                        info.tag = 0;
                        mArrayOfBookmarks.add(info);
                    }
                    catch (NumberFormatException e) {
                        // A piece that is not a number is logged and skipped, and no row is added
                        // for it.
                        e.printStackTrace();
                    }
                }
            }
        }
        
        mBookmarkDelete = (ImageButton) view.findViewById(R.id.btn_delete_bookmark);
        if (mBookmarkDelete != null) {
            // Stays disabled until the first row is ticked, since delete only removes ticked rows.
            mBookmarkDelete.setEnabled(false);
            
            mBookmarkDelete.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int count = mArrayOfBookmarks.size();
                    boolean didUpdateBookmarks = false;
                    // Walks backwards so that removing a row does not shift rows not yet visited;
                    // with rows a, b, c and a and c ticked, index 2 removes c and then index 0
                    // removes a, leaving b.
                    for (int index = count - 1; index >= 0; index--) {
                        ReadingBookmarkInfo info = mArrayOfBookmarks.get(index);
                        if (info.tag != 0) {
                            mArrayOfBookmarks.remove(index);
                            mBookmarkSet.set(info.sentenceIndex, false);
                            didUpdateBookmarks = true;
                        }
                    }
                    
                    if (didUpdateBookmarks) {
                        if (mListAdapter != null) {
                            mListAdapter.notifyDataSetChanged();
                        }
                        
                        if (mBookmarkDAO != null) {
                            // Saves in the same BitSet.toString form that the loader above parses.
                            mBookmarkDAO.updateBookmarks(mBookID, mTrackIndex, mBookmarkSet.toString());
                        }
                        
                        mAreBookmarksChanged = true;
                        // No ticked rows are left after the loop, so delete is disabled again.
                        mBookmarkDelete.setEnabled(false);
                    }
                }
            });
        }
        
        mBookmarkClear = (ImageButton) view.findViewById(R.id.btn_clear_bookmarks);
        if ( mBookmarkClear != null ) {
            mBookmarkClear.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The confirmation, or the no-bookmarks message, is handled in
                    // confirmToClearBookmarks.
                    confirmToClearBookmarks();
                }
            });
        }
        
        // The adapter reads mArrayOfBookmarks directly, so the list must be filled before it is
        // shown and notifyDataSetChanged must follow any edit.
        mListAdapter = new BookmarkListAdapter(getActivity());
        
        ListView listView = (ListView) view.findViewById(R.id.listview1);
        if ( listView != null ) {
            listView.setAdapter(mListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setEmptyView(view.findViewById(R.id.emptyElement));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Asks the delegate to jump to the sentence, then dismisses and reports
                    // changes, which matches the close button's order.
                    ReadingBookmarkInfo info = mListAdapter.getItem(position);
                    if (info != null && mBookmarkDelegate != null) {
                        mBookmarkDelegate.changeToBookmarkSentence(info.sentenceIndex);
                    }
                    
                    dismiss();
                    
                    if (mBookmarkDelegate != null) {
                        mBookmarkDelegate.onDismissBookmarkDialog(mAreBookmarksChanged);
                    }
                }
            });
        }

        return dialog;
    }
    
    private void confirmToClearBookmarks() {
        FragmentActivity activity = getActivity();
        // With nothing to clear, shows a message instead of asking for confirmation.
        if (mArrayOfBookmarks.size() == 0) {
            GlobalHelper.showMessage(activity, R.string.msg_no_bookmarks);
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.msg_confirm_to_clear_bookmarks);
        // Can't be cancelled, so only Cancel or OK closes the confirmation; only OK clears.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearAllBookmarks();
            }
        });
        
        builder.create().show();
    }
    
    /**
     * Empties both collections and saves the empty set's string "{}", which the loader treats as
     * no bookmarks because of its length check.
     */
    private void clearAllBookmarks() {
        mArrayOfBookmarks.clear();
        mBookmarkSet.clear();
        
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        
        if (mBookmarkDAO != null) {
            mBookmarkDAO.updateBookmarks(mBookID, mTrackIndex, mBookmarkSet.toString());
        }
        
        mAreBookmarksChanged = true;
        mBookmarkDelete.setEnabled(false);
    }
    
    /**
     * Binds rows straight to the dialog's list and ticks rows by writing their tag field.
     */
    private class BookmarkListAdapter extends BaseAdapter {
        private final Context mContext;
        
        public BookmarkListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mArrayOfBookmarks.size();
        }

        @Override
        public ReadingBookmarkInfo getItem(int position) {
            return mArrayOfBookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, because rows have no other stable key.
            return position;
        }
        
        /**
         * Stops at the first ticked row; the result decides whether delete is enabled.
         */
        private boolean isAnyBookmarkTagOn() {
            boolean result = false;
            for (ReadingBookmarkInfo info : mArrayOfBookmarks) {
                if (info.tag != 0) {
                    result = true;
                    break;
                }
            }
            
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReadingBookmarkInfo info = getItem(position);
            if (info == null) return null;

            View view = null;
            
            if (convertView != null) {
                // Reuses a recycled row; every view in it is reset below, because it still shows
                // the previous row's state.
                view = convertView;
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.list_cell_read_bookmark, parent, false);
            }
            
            TextView textView = (TextView) view.findViewById(R.id.textview_bookmark);
            if (textView != null) {
                String text = "";
                
                // The text stays empty when there is no delegate or it returns null for this
                // index.
                if (mBookmarkDelegate != null) {
                    String sentence = mBookmarkDelegate.getBookmarkSentenceText(info.sentenceIndex);
                    if (sentence != null) {
                        sentence = sentence.trim();
                        sentence = GlobalHelper.stripBracketContent(sentence);
                        // Trims, strips bracketed content, then removes CRLF pairs, so the
                        // sentence fits on one line; lone CR or LF characters are left in place.
                        sentence = sentence.replace("\r\n", "");
                        
                        text = sentence;
                    }
                }

                textView.setText(text);
                
                float textSize = mIsPadDevice ? 20.0f : 18.0f;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            }
            
            final ImageButton checkBox = (ImageButton) view.findViewById(R.id.btn_checkbox);
            final ImageView imageCheckBox = (ImageView) view.findViewById(R.id.image_checkbox);
            // Redrawn on every bind from the tag, so a recycled row never shows another row's
            // tick.
            if (info.tag != 0) {
                if (imageCheckBox != null) {
                    imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
                }
            }
            else {
                if (imageCheckBox != null) {
                    imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
                }
            }
            
            // The position is stored on the button at every bind, so a recycled button acts on the
            // row it now shows rather than the one it was made for.
            checkBox.setTag(position);
            checkBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    ReadingBookmarkInfo info = getItem(position);
                    if (info == null) return;
                    
                    // Flips the tag between 0 and 1 and changes the check image to match straight
                    // away, without rebinding the list.
                    if (info.tag == 0) {
                        info.tag = 1;
                        if (imageCheckBox != null) {
                            imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
                        }
                    }
                    else {
                        info.tag = 0;
                        if (imageCheckBox != null) {
                            imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
                        }
                    }
                    
                    // Checked across all rows, so unticking one row leaves delete enabled while
                    // another is still ticked.
                    boolean shouldDeleteButtonBeEnabled = isAnyBookmarkTagOn();
                    if (shouldDeleteButtonBeEnabled) {
                        mBookmarkDelete.setEnabled(true);
                    }
                    else {
                        mBookmarkDelete.setEnabled(false);
                    }
                }
            });
            
            return view;
        }
    }
    
    /**
     * The dialog uses these callbacks to get sentence text, to jump to a chosen sentence and to
     * report on dismissal whether bookmarks changed.
     */
    public interface ReadingBookmarkDelegate {
        void onDismissBookmarkDialog(boolean areBookmarksChanged);
        String getBookmarkSentenceText(int sentenceIndex);
        void changeToBookmarkSentence(int sentenceIndex);
    }

}
