/*
 * Supplies an onboarding page from the onboarding_fragment_seconduser layout. Its install button
 * hands control back to the hosting onBoardingActivity, which ends onboarding with RESULT_OK.
 */
package life.axis.axisblinds.onBoarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class fragment_secondary extends Fragment implements View.OnClickListener{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.onboarding_fragment_seconduser, container, false);
        rootView.findViewById(R.id.install_btn).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // The cast means this fragment works only inside onBoardingActivity; under any other
            // host this click throws a ClassCastException.
            case R.id.install_btn:
                ((onBoardingActivity)getActivity()).startInstallationActivity();
                break;
        }

    }
}
