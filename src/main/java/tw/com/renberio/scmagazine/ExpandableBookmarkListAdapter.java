/*
 * Adapts bookmarked sentences, grouped under book IDs, to an ExpandableListView with a check mark
 * on each sentence. The title list sets the group order, and each title is looked up in the detail
 * map to get that group's sentences, so every title must be a key there. Each sentence's tag field
 * holds its check state (0 unchecked, anything else checked). A click on a row's button flips the
 * tag, redraws the mark and reports the change to the optional listener, and isAnyChildChecked and
 * getArrayOfCheckedBookmarks read the same tags back.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 書籤清單的ExpandableListView Adapter
 */
public class ExpandableBookmarkListAdapter extends BaseExpandableListAdapter {

    /**
     * Told after each tap on a sentence's check button, with that sentence's group and child index
     * and its new state.
     */
    public interface OnChildCheckedListener {
        void onChildChecked(ExpandableBookmarkListAdapter adapter, int sectionIndex, int vocabularyIndex, boolean isChecked);
    }

    private Context mContext;
    /**
     * Group keys in display order; a null list makes the adapter report no groups and no children.
     */
    private List<String> mExpandableListTitle;
    /**
     * Maps each group key to its sentences; when null, groups still show but report no children.
     */
    private HashMap<String, List<MyBookmarkSentence>> mExpandableListDetail;
    private OnChildCheckedListener mChildCheckedListener;

    public ExpandableBookmarkListAdapter(Context context, List<String> expandableListTitle,
                                 HashMap<String, List<MyBookmarkSentence>> expandableListDetail) {
        mContext = context;
        mExpandableListTitle = expandableListTitle;
        mExpandableListDetail = expandableListDetail;
    }

    /**
     * Swaps both collections in place without notifying the list view, so the caller must call
     * notifyDataSetChanged for the new data to appear; the same null rules as for the constructor
     * apply.
     */
    public void changeWordList(List<String> expandableListTitle,
                               HashMap<String, List<MyBookmarkSentence>> expandableListDetail) {
        mExpandableListTitle = expandableListTitle;
        mExpandableListDetail = expandableListDetail;
    }

    public void setOnChildCheckedListener(OnChildCheckedListener listener) {
        mChildCheckedListener = listener;
    }

    @Override
    public int getGroupCount() {
        return (mExpandableListTitle == null) ? 0 : mExpandableListTitle.size();
    }

    @Override
    public int getChildrenCount(int listPosition) {
        // Looks the group's title up in the map, so a title missing from the map makes this throw
        // rather than return 0.
        return ((mExpandableListTitle == null) || (mExpandableListDetail == null))?
                0 : this.mExpandableListDetail.get(this.mExpandableListTitle.get(listPosition)).size();
    }

    @Override
    public String getGroup(int listPosition) {
        return (mExpandableListTitle == null)? null : this.mExpandableListTitle.get(listPosition);
    }

    @Override
    public MyBookmarkSentence getChild(int listPosition, int expandedListPosition) {
        return ((mExpandableListTitle == null) || (mExpandableListDetail == null))?
                null : this.mExpandableListDetail.get(this.mExpandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getGroupId(int listPosition) {
        // IDs are plain positions, matching hasStableIds returning false: after changeWordList the
        // same ID can name a different item.
        return listPosition;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        return expandedListPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String theBookID = getGroup(listPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.list_word_group, parent, false);
        }
        TextView theBookTitle = (TextView)convertView.findViewById(R.id.textview_group_name);
        if (theBookTitle != null) {
            String theBookName = "";
            // The built-in book gets its fixed title. Any other ID must be at least 8 characters
            // long, since characters 2–5 and 6–7 are cut out and formatted into the group name,
            // e.g. an ID "AB12345678" passes "1234" and "56".
            if (theBookID.compareToIgnoreCase(mContext.getString(R.string.buildin_book_bid)) == 0) {
                theBookName = mContext.getString(R.string.buildin_book_title_name);
            }
            else {
                theBookName = String.format(mContext.getString(R.string.bookmark_group_name),
                        theBookID.substring(2, 6),
                        theBookID.substring(6, 8));
                // Trial books get the trial suffix appended after the name is formatted.
                if (BookItem.isTrialBook(theBookID))
                    theBookName += mContext.getString(R.string.trial_version);
            }
            theBookTitle.setText(theBookName);
        }

        return convertView;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final int groupPosition = listPosition;
        final int childPosition = expandedListPosition;
        MyBookmarkSentence theSentence = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.list_word_item, parent, false);
        }
        TextView theSentenceText = (TextView)convertView.findViewById(R.id.textview_word_item);
        if ((theSentenceText != null) && (theSentence != null)) {
            // The sentence text is parsed as HTML, so markup in it is rendered rather than shown
            // as text.
            theSentenceText.setText(new SpannableString(Html.fromHtml(theSentence.sentenceText)));
        }
        final ImageView imageCheckBox = (ImageView)convertView.findViewById(R.id.image_checkbox);
        final ImageButton btnCheckBox = (ImageButton)convertView.findViewById(R.id.btn_checkbox);
        // The mark is set on both branches on every bind, because a recycled row may still show
        // the previous item's state.
        if ((theSentence == null) || (theSentence.tag == 0)) {
            if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
        }
        else {
            if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
        }

        // The packed group and child position is stored on the button so the click handler reads
        // the indices of the item this row was last bound to; the handler is also replaced on
        // every bind for the same reason.
        btnCheckBox.setTag(Long.valueOf(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
        btnCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long packedPos = (Long) v.getTag();
                int sectionIdx = ExpandableListView.getPackedPositionGroup(packedPos);
                int wordIdx = ExpandableListView.getPackedPositionChild(packedPos);
                // The sentence is looked up again from the adapter's current lists at click time,
                // not taken from the bind.
                MyBookmarkSentence theSentence = getChild(sectionIdx, wordIdx);
                if (theSentence != null) {
                    // Toggling writes only 0 or 1, so a tag arriving with any other nonzero value
                    // counts as checked and becomes 0.
                    if (theSentence.tag == 0) {
                        theSentence.tag = 1;
                        if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
                    }
                    else {
                        theSentence.tag = 0;
                        if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
                    }
                    if (mChildCheckedListener != null) {
                        mChildCheckedListener.onChildChecked(ExpandableBookmarkListAdapter.this, sectionIdx, wordIdx, (theSentence.tag == 0)? false : true);
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }

    /**
     * Scans groups in title order and children in list order, returning at the first nonzero tag;
     * false when there are no groups or nothing is checked.
     */
    public boolean isAnyChildChecked() {
        for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
            for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++) {
                MyBookmarkSentence theSentence = getChild(groupPosition, childPosition);
                if ((theSentence != null) && (theSentence.tag != 0)) return true;
            }
        }
        return false;
    }

    /**
     * Collects the checked sentences themselves, not copies, in group then child order, so
     * clearing a tag through them also changes the adapter's data. Empty when nothing is checked.
     */
    public ArrayList<MyBookmarkSentence> getArrayOfCheckedBookmarks() {
        ArrayList<MyBookmarkSentence> theCheckedSentences = new ArrayList<>();
        for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
            for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++) {
                MyBookmarkSentence theSentence = getChild(groupPosition, childPosition);
                if ((theSentence != null) && (theSentence.tag != 0)) theCheckedSentences.add(theSentence);
            }
        }
        return theCheckedSentences;
    }
}
