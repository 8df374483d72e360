/*
 * Shows a feedback screen with three mood buttons, sad, normal and happy. onCreateView inflates
 * the layout and registers this fragment as the shared click listener for all three. onClick then
 * tells the buttons apart by their view id.
 */
package life.axis.axisblinds.hamburgermenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class FeedbackActivity extends Fragment implements View.OnClickListener{
    private static final String tag= "ControlFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_feedback, container, false);
        rootView.findViewById(R.id.sadbtn).setOnClickListener(this);
        rootView.findViewById(R.id.normalbtn).setOnClickListener(this);
        rootView.findViewById(R.id.happybtn).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.happybtn:
                break;
            case R.id.normalbtn:
                break;
            case R.id.sadbtn:
                break;

        }
    }
}
