/*
 * Shows a non-cancelable dialog that lists unpublished book IDs as formatted magazine titles.
 * newInstance stores a comma-separated ID string and a tablet flag in the fragment arguments.
 * onCreateDialog reads them back and splits the string into the list that the inner adapter reads.
 * It then inflates the layout, sizes the texts by the flag, and wires the close button and the
 * list view. The adapter builds each title by parsing two numeric slices of the ID.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UnpublishedListDialog extends DialogFragment {

    private static final String UNPUBLISHED_LIST_KEY = "UnpublishedList";
    private static final String IS_PAD_DEVICE_KEY = "IsPadDevice";

    /**
     * Starts empty so the adapter still has a list when there are no arguments or the string is
     * empty.
     */
    private ArrayList<String> mArrayOfUnpublishedBookIDs = new ArrayList<String>();
    private boolean mIsPadDevice = false;

    public UnpublishedListDialog() {
    }

    /**
     * Passing the values as fragment arguments rather than fields lets onCreateDialog read them
     * again when the system recreates the fragment.
     */
    public static UnpublishedListDialog newInstance(String unpublishedList, boolean isPadDeviceOrNot) {
        UnpublishedListDialog frag = new UnpublishedListDialog();
        Bundle args = new Bundle();
        args.putString(UNPUBLISHED_LIST_KEY, unpublishedList);
        args.putBoolean(IS_PAD_DEVICE_KEY, isPadDeviceOrNot);
        frag.setArguments(args);
        return  frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            String unpublishedList = bundle.getString(UNPUBLISHED_LIST_KEY, null);
            if (unpublishedList != null && unpublishedList.length() > 0) {
                // Splits on commas only, without trimming, so "A, B" yields "A" and " B".
                // String.split drops trailing empty entries, but empty entries between two commas
                // remain.
                String[] listArray = unpublishedList.split(",");
                List<String> listOfIds = Arrays.asList(listArray);
                mArrayOfUnpublishedBookIDs = new ArrayList<String>(listOfIds);
            }
            mIsPadDevice = bundle.getBoolean(IS_PAD_DEVICE_KEY, false);
        }

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        RelativeLayout dialogLayout = (RelativeLayout)layoutInflater.inflate(R.layout.layout_unpublished_list, null);
        // Not cancelable, so Back and outside taps do not dismiss the dialog; only the close
        // button does.
        builder.setCancelable(false);
        builder.setView(dialogLayout);

        AlertDialog dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton closeBtn = (ImageButton) dialogLayout.findViewById(R.id.btn_close);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        TextView titleTextview = (TextView) dialogLayout.findViewById(R.id.textview_title);
        if (titleTextview != null) {
            // Both text views use 20sp on a tablet and 18sp otherwise.
            titleTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, mIsPadDevice ? 20 :18);
        }

        TextView remainingsTextview = (TextView) dialogLayout.findViewById(R.id.textview_remainings);
        if (remainingsTextview != null) {
            remainingsTextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, mIsPadDevice ? 20 :18);
        }

        UnpublishedListAdapter unpublishedListAdapter = new UnpublishedListAdapter(getActivity());
        ListView listView = (ListView) dialogLayout.findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(unpublishedListAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The empty view is shown in place of the list when the list has no items.
            listView.setEmptyView(dialogLayout.findViewById(R.id.emptyElement));
        }

        return dialog;
    }

    private class UnpublishedListAdapter extends BaseAdapter {

        private final Context mContext;

        public UnpublishedListAdapter(final Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Reads the outer field directly, so it sees the list that onCreateDialog filled
            // before creating the adapter.
            return mArrayOfUnpublishedBookIDs.size();
        }

        @Override
        public String getItem(int i) {
            return mArrayOfUnpublishedBookIDs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports an ID of 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String bookID = getItem(i);
            if (bookID == null) return null;

            View cell = view;
            // Reuses a recycled cell when the list passes one in, and inflates a new one only when
            // none exists.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                cell = inflater.inflate(R.layout.list_cell_unpublished_book, viewGroup, false);
            }

            TextView textview_title = (TextView) cell.findViewById(R.id.textview_title);
            if (textview_title != null) {
                // 由書號的第 2~5 與第 6~7 字元取出兩個數字填入標題格式。
                String magazineNumberStr = bookID.length() >= 6 ? bookID.substring(2, 6) : "";
                int magazineNumber = 0;
                try {
                    magazineNumber = Integer.valueOf(magazineNumberStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                String magazineIssueStr = bookID.length() >= 8 ? bookID.substring(6, 8) : "";
                int magazineIssue = 0;
                try {
                    magazineIssue = Integer.valueOf(magazineIssueStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String formatter = getString(R.string.magazine_title_format);
                // The resource format receives the app name, then the magazine number, then the
                // issue, in that order.
                textview_title.setText(String.format(Locale.getDefault(), formatter, getString(R.string.app_name), magazineNumber, magazineIssue));
            }
            return cell;
        }
    }
}
