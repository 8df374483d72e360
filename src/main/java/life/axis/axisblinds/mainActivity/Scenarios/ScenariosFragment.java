/*
 * A fragment whose view is only the inflated empty_fragment layout, which it keeps in rootView; it
 * has no other state or behavior.
 */
package life.axis.axisblinds.mainActivity.Scenarios;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class ScenariosFragment extends Fragment {
    private static final String tag = "ScenariosFragment";
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.empty_fragment, container, false);

        return rootView;
    }
}
