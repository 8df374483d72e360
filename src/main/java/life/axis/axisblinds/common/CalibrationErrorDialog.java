package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import life.axis.axisblinds.R;

/**
 * Dialog that shows either the open-position or the closed-position calibration warning, chosen by
 * the TITLE argument, and closes on the "got it" button.
 */
public class CalibrationErrorDialog extends DialogFragment implements View.OnClickListener {

    //Constants
    public static final String TITLE = "DialogType";

    //Log tag
    private static final String tag = "CalibErrorDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /********************************************************************************************
         * Creating the View of the DIALOG
         ********************************************************************************************/
        //Get the current layout view
        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calibration_error, null);

        //Set onClick listener so we can communicate with the user.
        view.findViewById(R.id.gotItbtn).setOnClickListener(this);

        //Correctly format the message part
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Only an exact match with the open_calibration_error string picks the open variant. A
        // missing TITLE falls back to "default title" and so shows the closed variant. Arguments
        // must be set before the dialog is shown.
        if(getArguments().getString(TITLE, "default title").equals(getString(R.string.open_calibration_error))) {
            //OPEN POSITION is to CLOSE, open postion is too close to closed position.
            view.findViewById(R.id.open_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.open_warning).setVisibility(View.VISIBLE);
            view.findViewById(R.id.closed_title).setVisibility(View.GONE);
            view.findViewById(R.id.closed_warning).setVisibility(View.GONE);

        } else {

            //Any other error is shown as a closed position error.
            view.findViewById(R.id.open_title).setVisibility(View.GONE);
            view.findViewById(R.id.open_warning).setVisibility(View.GONE);
            view.findViewById(R.id.closed_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.closed_warning).setVisibility(View.VISIBLE);

        }

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Only gotItbtn has this listener, so any other id is ignored.
        switch (v.getId()){
            case R.id.gotItbtn:
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
