/*
 * Adapts word entries, grouped under section titles, to an ExpandableListView with a check mark on
 * each word; the title list gives the group order and each title keys the detail map, such as the
 * one ExpandableWordListData.getData builds. Group rows show the title text as is and child rows
 * show the word. Each entry's tag field is its check state (0 unchecked, nonzero checked): a click
 * on a row's button flips it, redraws the mark and tells the optional listener, and
 * isAnyChildChecked and getArrayOfCheckedWords read the tags back.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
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

public class ExpandableWordListAdapter extends BaseExpandableListAdapter {

    /**
     * Called after each tap on a word's check button, with its section index, word index and new
     * state.
     */
    public interface OnChildCheckedListener {
        void onChildChecked(ExpandableWordListAdapter adapter, int sectionIndex, int vocabularyIndex, boolean isChecked);
    }

    private static final String TAG = "ExpandableWordListAdapter";
    private static final String SHOW_LEVEL_CHANGE_DIALOG = "ShowLevelChangeDialog";

    private Context mContext;
    private List<String> mExpandableListTitle;
    /**
     * Every title in the title list must be a key here, or getChildrenCount and getChild throw for
     * that group.
     */
    private HashMap<String, List<MyWordEntry>> mExpandableListDetail;
    private OnChildCheckedListener mChildCheckedListener;

    public ExpandableWordListAdapter(Context context, List<String> expandableListTitle,
                                 HashMap<String, List<MyWordEntry>> expandableListDetail) {
        mContext = context;
        mExpandableListTitle = expandableListTitle;
        mExpandableListDetail = expandableListDetail;
    }

    /**
     * Replaces both collections without notifying the list view; the caller has to call
     * notifyDataSetChanged so the rows are rebuilt.
     */
    public void changeWordList(List<String> expandableListTitle,
                               HashMap<String, List<MyWordEntry>> expandableListDetail) {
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
        return ((mExpandableListTitle == null) || (mExpandableListDetail == null))?
                0 : this.mExpandableListDetail.get(this.mExpandableListTitle.get(listPosition)).size();
    }

    @Override
    public String getGroup(int listPosition) {
        return (mExpandableListTitle == null)? null : this.mExpandableListTitle.get(listPosition);
    }

    @Override
    public MyWordEntry getChild(int listPosition, int expandedListPosition) {
        return ((mExpandableListTitle == null) || (mExpandableListDetail == null))?
                null : this.mExpandableListDetail.get(this.mExpandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Positional IDs only, matching hasStableIds returning false, since a swapped list can put
        // another word at the same position.
        return expandedListPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String listTitle = getGroup(listPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            convertView = layoutInflater.inflate(R.layout.list_word_group, parent, false);
        }
        TextView listTitleTextView = (TextView)convertView.findViewById(R.id.textview_group_name);
        if (listTitleTextView != null) {
            // The title is shown unchanged, e.g. the letter key "D" for a section built by
            // ExpandableWordListData.
            listTitleTextView.setText(listTitle);
        }

        return convertView;
    }

    @Override
    public View getChildView(int listPosition, int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final int groupPosition = listPosition;
        final int childPosition = expandedListPosition;
        MyWordEntry myVocabulary = getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_word_item, parent, false);
        }

        TextView vocabularyText = (TextView)convertView.findViewById(R.id.textview_word_item);
        if ((vocabularyText != null) && (myVocabulary != null)) {
            vocabularyText.setText(myVocabulary.vocabulary);
        }
        final ImageView imageCheckBox = (ImageView)convertView.findViewById(R.id.image_checkbox);
        final ImageButton btnCheckBox = (ImageButton)convertView.findViewById(R.id.btn_checkbox);
        // Set on both branches on every bind so a recycled row never keeps another word's mark.
        if ((myVocabulary == null) || (myVocabulary.tag == 0)) {
            if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
        }
        else {
            if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
        }

        // The packed position rides on the button and the listener is reset on each bind, so a
        // click always refers to the word this row shows now.
        btnCheckBox.setTag(Long.valueOf(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
        btnCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long packedPos = (Long) v.getTag();
                int sectionIdx = ExpandableListView.getPackedPositionGroup(packedPos);
                int wordIdx = ExpandableListView.getPackedPositionChild(packedPos);
                MyWordEntry vocabulary = getChild(sectionIdx, wordIdx);
                if (vocabulary != null) {
                    // Only 0 and 1 are ever written here; any other nonzero tag reads as checked
                    // and flips to 0.
                    if (vocabulary.tag == 0) {
                        vocabulary.tag = 1;
                        if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
                    }
                    else {
                        vocabulary.tag = 0;
                        if (imageCheckBox != null) imageCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
                    }
                    if (mChildCheckedListener != null) {
                        mChildCheckedListener.onChildChecked(ExpandableWordListAdapter.this, sectionIdx, wordIdx, (vocabulary.tag == 0)? false : true);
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
     * Returns on the first nonzero tag, scanning groups in title order; false when there are no
     * groups or nothing is checked.
     */
    public boolean isAnyChildChecked() {
        for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
            for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++) {
                MyWordEntry vocabulary = getChild(groupPosition, childPosition);
                if ((vocabulary != null) && (vocabulary.tag != 0)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the checked entries themselves in section then list order, so changing their tags
     * changes what the adapter shows after the next redraw; empty when none is checked.
     */
    public ArrayList<MyWordEntry> getArrayOfCheckedWords() {
        ArrayList<MyWordEntry> theCheckedWords = new ArrayList<>();
        for (int groupPosition = 0; groupPosition < getGroupCount(); groupPosition++) {
            for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++) {
                MyWordEntry vocabulary = getChild(groupPosition, childPosition);
                if ((vocabulary != null) && (vocabulary.tag != 0)) theCheckedWords.add(vocabulary);
            }
        }
        return theCheckedWords;
    }
}
