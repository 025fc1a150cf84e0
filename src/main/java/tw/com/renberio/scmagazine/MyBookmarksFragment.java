/*
 * Shows the user's saved reading bookmarks as an expandable list grouped by book, shows a tapped
 * sentence, and deletes checked sentences or clears everything. onCreateView opens the DAO, builds
 * the group list and sentence map from the stored bookmark strings and hands both to the adapter;
 * onDestroyView closes the DAO. Delete and clear both write through the DAO, then rebuild the list
 * and map and pass the new references to the adapter, because the rebuild replaces the group list
 * object. Stored bookmark strings are bracketed, comma-separated sentence indexes in the form
 * BitSet.toString writes, such as "{2, 5, 9}".
 */
package tw.com.renberio.scmagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MyBookmarksFragment extends Fragment {
    private Activity mActivity;
    private ReadingBookmarkDAO mBookmarkDAO = null;
    private View mRootView;
    private ExpandableBookmarkListAdapter mExpandableListAdapter;
    private ExpandableListView mExpandableListView;
    /**
     * Sentences keyed by book ID; every track of one book lands in the same list, in the order the
     * DAO returned the entries.
     */
    private HashMap<String, List<MyBookmarkSentence>> mExpandableListDataMap = new HashMap<>();
    /**
     * Map keys in descending order; each rebuild replaces this list rather than refilling it, so
     * the adapter must be handed the new reference.
     */
    private List<String> mExpandableListGroups = new ArrayList<>();
    private TextView mTextViewSentence;
    private ImageButton mBtnDelete;

    public static MyBookmarksFragment newInstance() {
        return new MyBookmarksFragment();
    }

    public MyBookmarksFragment() {
        mExpandableListAdapter = null;
    }

    //////////////////////////////////////////////////////////////////
    //
    //  onCreateView
    //
    //////////////////////////////////////////////////////////////////

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_my_bookmarks, container, false);
        mActivity = getActivity();

        // A new DAO is opened on every view creation and closed again in onDestroyView.
        mBookmarkDAO = new ReadingBookmarkDAO(mActivity, getString(R.string.reading_bookmark_db));
        mBookmarkDAO.open();

        mTextViewSentence = mRootView.findViewById(R.id.textview_sentence);
        if(mTextViewSentence != null){
            // Lets a long sentence scroll inside its text view.
            mTextViewSentence.setMovementMethod(new ScrollingMovementMethod());
        }

        // Must run before the adapter is built, since it fills the map and replaces the group list
        // the adapter receives.
        genExpandableBookmarkList();

        mExpandableListAdapter = new ExpandableBookmarkListAdapter(mActivity, mExpandableListGroups, mExpandableListDataMap);

        mExpandableListView = mRootView.findViewById(R.id.expandableListView);
        if (mExpandableListView != null) {
            mExpandableListView.setAdapter(mExpandableListAdapter);
            mExpandableListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            mExpandableListView.setEmptyView(mRootView.findViewById(R.id.emptyElement));

            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    MyBookmarkSentence bmbSentence = mExpandableListAdapter.getChild(groupPosition, childPosition);
                    if (bmbSentence == null) {
                        return false;
                    }
                    // setItemChecked takes flat positions that count group rows too, so the packed
                    // child position is converted first; e.g. with group 0 expanded over two
                    // children, child 0 of group 1 is flat index 4.
                    int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    parent.setItemChecked(index, true);
                    if(mTextViewSentence != null){
                        // Sentence text holds HTML markup and is shown as styled text.
                        mTextViewSentence.setText(new SpannableString(Html.fromHtml(bmbSentence.sentenceText)));
                    }
                    return true;
                }
            });  // mExpandableListView

            // Start with every book expanded so all sentences are visible.
            for (int i = 0; i < mExpandableListGroups.size(); i++) {
                mExpandableListView.expandGroup(i);
            }
        }


        // The listener reads mBtnDelete only when a check changes, by which time the lookup below
        // has assigned it; the button stays enabled while at least one child is checked.
        mExpandableListAdapter.setOnChildCheckedListener(new ExpandableBookmarkListAdapter.OnChildCheckedListener() {
            @Override
            public void onChildChecked(ExpandableBookmarkListAdapter sender, int groupPosition, int childPosition, boolean isChecked) {
                if (sender != null && sender.isAnyChildChecked()) {
                    mBtnDelete.setEnabled(true);
                } else {
                    mBtnDelete.setEnabled(false);
                }
            }
        });

        mBtnDelete = mRootView.findViewById(R.id.btn_delete);
        if (mBtnDelete != null) {
            mBtnDelete.setEnabled(false);
            mBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressDeleteButton();
                }
            });
        }

        ImageButton btnClear = mRootView.findViewById(R.id.btn_clear);
        if (btnClear != null) {
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPressClearButton();
                }
            });
        }

        return mRootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBookmarkDAO != null) {
            mBookmarkDAO.close();
        }
    }


    /**
     * Rebuilds the map and sorted groups from the DAO. Each bookmark string loses its first and
     * last characters and is split on commas, so "{3, 7}" gives indexes 3 and 7, and each index is
     * looked up for its sentence text. Entries with no book ID, or a string of two characters or
     * fewer such as "{}", are skipped; unparsable indexes and indexes without text are dropped, so
     * a book can become a group with no children.
     */
    private void genExpandableBookmarkList() {
        // Clearing first means an early return below leaves an empty map and group list.
        mExpandableListDataMap.clear();
        mExpandableListGroups.clear();

        if(mBookmarkDAO == null){
            return;
        }

        ArrayList<MyBookmarkEntry> arrayOfBookmarks = mBookmarkDAO.getAllBookmarksOrderByBookID();
        if(arrayOfBookmarks == null || arrayOfBookmarks.size() == 0){
            return;
        }

        for(MyBookmarkEntry bmbEntry: arrayOfBookmarks){
            if(bmbEntry.bookID == null){
                continue;
            }
            String bookMarks = bmbEntry.bookmarks;
            if(bookMarks == null || bookMarks.length() <= 2){
                continue;
            }
            List<MyBookmarkSentence> listBmbSentence = mExpandableListDataMap.get(bmbEntry.bookID);
            if(listBmbSentence == null){
                listBmbSentence = new ArrayList<>();
                mExpandableListDataMap.put(bmbEntry.bookID, listBmbSentence);
            }

            String szBookmarks = bookMarks.substring(1, bookMarks.length() - 1);
            String[] swarg = szBookmarks.split(",");
            for(String s : swarg){
                s = s.trim();
                try{
                    int sentenceIndex = Integer.parseInt(s);
                    String sentenceText = mBookmarkDAO.getBookmarkText(bmbEntry.bookID, bmbEntry.trackIndex, sentenceIndex);
                    if(sentenceText != null){
                        MyBookmarkSentence bmbSentence = new MyBookmarkSentence();
                        bmbSentence.bookID = bmbEntry.bookID;
                        bmbSentence.trackIndex = bmbEntry.trackIndex;
                        bmbSentence.sentenceIndex = sentenceIndex;
                        bmbSentence.sentenceText = sentenceText;
                        listBmbSentence.add(bmbSentence);
                    }
                }
                catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }

        ArrayList<String> bookGroupNames = new ArrayList<>(mExpandableListDataMap.keySet());
        Collections.sort(bookGroupNames,new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Reverse, case-insensitive order: "b" sorts before "Apple".
                return o2.compareToIgnoreCase(o1);
            }
        });

        mExpandableListGroups = bookGroupNames;
    }


    //////////////////////////////////////////////////////////////////
    //
    //  deleting selected bookmarks
    //
    //////////////////////////////////////////////////////////////////
    private void onPressDeleteButton() {
        if(mBookmarkDAO == null){
            return;
        }

        ArrayList<MyBookmarkSentence> arrayBookmarks = mExpandableListAdapter.getArrayOfCheckedBookmarks();
        if(arrayBookmarks == null || arrayBookmarks.size() == 0){
            return;
        }

        // Collapses the checked sentences into one entry per run of consecutive sentences sharing
        // book and track, with the indexes joined by commas; sentences 3 and 7 of one track give
        // "3,7".
        ArrayList<MyBookmarkEntry> arrayBmbEntry = new ArrayList<>();

        String curBookID = null;
        int curTrackIndex = -1;
        MyBookmarkEntry currentBmbEntry = null;
        for(int i = 0; i < arrayBookmarks.size(); i++) {
            MyBookmarkSentence bmbSentence = arrayBookmarks.get(i);
            // Only adjacent sentences merge; a later run for the same book and track gets its own
            // entry, and each entry calls getBookmarks afresh before its update.
            if(curBookID != null && curBookID.compareTo(bmbSentence.bookID) == 0 && curTrackIndex == bmbSentence.trackIndex){
                currentBmbEntry.bookmarks = String.format(Locale.getDefault(),"%s,%d", currentBmbEntry.bookmarks,bmbSentence.sentenceIndex);
            }
            else{
                if(currentBmbEntry != null){
                    arrayBmbEntry.add(currentBmbEntry);
                }
                currentBmbEntry = new MyBookmarkEntry();
                currentBmbEntry.bookID = bmbSentence.bookID;
                currentBmbEntry.trackIndex = bmbSentence.trackIndex;
                currentBmbEntry.bookmarks = String.format(Locale.getDefault(),"%d", bmbSentence.sentenceIndex);
                curBookID = bmbSentence.bookID;
                curTrackIndex = bmbSentence.trackIndex;
            }
        }

        // Adds the last run, which the loop itself never adds.
        if(currentBmbEntry != null){
            arrayBmbEntry.add(currentBmbEntry);
        }

        // For each entry the stored indexes become set bits, the selected ones are cleared and
        // BitSet.toString is written back, so "{2, 3, 7}" minus "3,7" becomes "{2}"; a fully
        // cleared track becomes "{}", which the rebuild then skips.
        for(MyBookmarkEntry bmbEntry : arrayBmbEntry){
            String bookmarks = mBookmarkDAO.getBookmarks(bmbEntry.bookID, bmbEntry.trackIndex);
            if(bookmarks == null || bookmarks.length() <= 2){
                continue;
            }

            BitSet bookmarkBits = new BitSet();
            String szBits = bookmarks.substring(1, bookmarks.length() - 1);
            String[] standardBitsArray = szBits.split(",");
            for(String s : standardBitsArray){
                s = s.trim();
                // Skips empty pieces such as the one a trailing comma leaves.
                if(s.length() == 0){
                    continue;
                }
                try{
                    int sentenceIndex = Integer.parseInt(s);
                    bookmarkBits.set(sentenceIndex);
                }
                catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }

            if(bmbEntry.bookmarks == null || bmbEntry.bookmarks.length() <= 0){
                continue;
            }

            // No trim needed, since these indexes were joined above without spaces.
            String[] entryBookmarks = bmbEntry.bookmarks.split(",");
            for(String bm : entryBookmarks){
                try{
                    int sentenceIndex = Integer.parseInt(bm);
                    bookmarkBits.clear(sentenceIndex);
                }
                catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }

            String newBookmarks = bookmarkBits.toString();
            mBookmarkDAO.updateBookmarks(bmbEntry.bookID, bmbEntry.trackIndex, newBookmarks);
        }

        // The rebuild replaced the group list, so the new reference is passed on; the delete
        // button is disabled because the checked sentences were just removed.
        genExpandableBookmarkList();
        mExpandableListAdapter.changeWordList(mExpandableListGroups,mExpandableListDataMap);
        mExpandableListAdapter.notifyDataSetChanged();
        mBtnDelete.setEnabled(false);
    }


    /**
     * Counts children rather than groups, since a book group can exist with no sentences when none
     * of its indexes yielded text.
     */
    private boolean isAnyBookmarkExisting() {
        int groupCount = mExpandableListAdapter.getGroupCount();
        for(int i = 0; i < groupCount; i++){
            if(mExpandableListAdapter.getChildrenCount(i) > 0){
                return true;
            }
        }

        return false;
    }


    //////////////////////////////////////////////////////////////////
    //
    //  clear all bookmarks
    //
    //////////////////////////////////////////////////////////////////
    private void onPressClearButton() {
        // With nothing to clear, a message is shown instead of the confirmation dialog.
        if(!isAnyBookmarkExisting()){
            GlobalHelper.showMessage(mActivity, R.string.msg_no_my_bookmarks);
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setMessage(R.string.msg_confirm_to_clear_my_bookmarks);

        // Not cancelable, so only Cancel or OK closes the dialog.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Bookmarks are removed only after the user confirms with OK.
                clearAllWords();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Removes every stored bookmark through the DAO, then refreshes the adapter the same way a
     * delete does.
     */
    private void clearAllWords() {
        if(mBookmarkDAO  == null) {
            return;
        }
        mBookmarkDAO.removeAllBookmarks();
        genExpandableBookmarkList();
        mExpandableListAdapter.changeWordList(mExpandableListGroups,mExpandableListDataMap);
        mExpandableListAdapter.notifyDataSetChanged();
        mBtnDelete.setEnabled(false);
    }

}
