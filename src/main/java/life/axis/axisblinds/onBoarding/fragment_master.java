/*
 * Supplies an onboarding page whose view is only the onboarding_fragment_mainuser layout. The
 * layout is inflated without being attached to the container, so the hosting pager adds it itself.
 */
package life.axis.axisblinds.onBoarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class fragment_master extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.onboarding_fragment_mainuser, container, false);
    }
}
