/*
 * Supplies the onboarding schedule page, whose install button ends onboarding through the hosting
 * onBoardingActivity.
 */
package life.axis.axisblinds.onBoarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class onboarding_schedule extends Fragment implements View.OnClickListener{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.onboarding_schedulefragment, container, false);
        rootView.findViewById(R.id.install_btn).setOnClickListener(this);
        // Tagging the root "pos3" lets onBoardingActivity find this page with findViewWithTag when
        // position 3 is selected.
        rootView.setTag("pos3");

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Works only when hosted by onBoardingActivity; any other host makes this cast throw.
            case R.id.install_btn:
                ((onBoardingActivity)getActivity()).startInstallationActivity();
                break;
        }

    }


}
