/*
 * Displays one help image as a pager page: newIntance stores the drawable id in the fragment's
 * arguments, and onCreateView reads it back and sets it on the layout's ImageView.
 */
package tw.com.renberio.scmagazine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class HelpPageFragment extends Fragment {

    private static final String ARG1_KEY = "Arg1";

    /**
     * Passing the id through the arguments Bundle, rather than a field, lets the framework restore
     * it when it recreates the fragment.
     */
    public static HelpPageFragment newIntance(int pageResId) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG1_KEY, pageResId);
        HelpPageFragment fragment = new HelpPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_help_page, container, false);
        Bundle args = getArguments();
        // Falls back to 0 when no arguments were set.
        int pageResId = 0;
        if (null != args) {
            pageResId = args.getInt(ARG1_KEY, 0);
        }
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.image_help_page);
        if (null != imageView) {
            imageView.setImageResource(pageResId);
        }
        return rootView;
    }
}
