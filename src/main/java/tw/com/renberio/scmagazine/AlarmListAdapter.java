/*
 * Backs the alarm ListView with preformatted display strings that the owning fragment rebuilds
 * through clear and addAlarmString before calling notifyDataSetChanged. Row i must therefore match
 * the fragment's alarm i. The delete button on each row reports that row's position to the
 * delegate, which owns the real alarm data.
 */
package tw.com.renberio.scmagazine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmListAdapter extends BaseAdapter {
	public interface AlarmListDelegate {
		public void onDeleteAlarmItem(int index);
	}

	private ArrayList<String> mArrayOfAlarms;
	private Context mContext;
	private AlarmListDelegate mDelegate;

	public AlarmListAdapter(Context context) {
        super();

        mDelegate = null;
		mArrayOfAlarms = new ArrayList<String>();
		mContext = context;
	}
	
	public void setDelegate(AlarmListDelegate delegate) {
        mDelegate = delegate;
    }

	public void clear() {
		mArrayOfAlarms.clear();
	}

	public boolean addAlarmString(String alarmX) {
		// Strings are appended in order, so row positions follow insertion order.
		return mArrayOfAlarms.add(alarmX);
	}
	
	@Override
	public int getCount() {
		return mArrayOfAlarms.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrayOfAlarms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// A recycled row is reused as is; a new one is inflated only when there is no convertView.
		if (view == null) {
			LayoutInflater li = LayoutInflater.from(mContext);
			view = li.inflate(R.layout.layout_alarm_item, parent, false);
		}
		
		String alarmString = mArrayOfAlarms.get(position);
        TextView txt = (TextView)view.findViewById(R.id.tv_word_text);
		txt.setText(alarmString);

		// Assumes the adapter's parent is a ListView; the cast fails otherwise.
		final ListView listView = (ListView)parent;

        Button button = (Button)view.findViewById(R.id.btn_delete);
        if (button != null) {
            // The listener is replaced on every bind, so a recycled row never keeps a stale
            // handler.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // Without a delegate, delete clicks are ignored.
                    if (mDelegate != null) {
                        // The position is looked up at click time from the row holding the button,
                        // not captured from position, so it reflects the row's current place in
                        // the list.
                        final int rowPosition = listView.getPositionForView((View)clickedView.getParent());
                        mDelegate.onDeleteAlarmItem(rowPosition);
                    }
                }
            });
        }
		
		return view;
	}
}
