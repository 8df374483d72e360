/*
 * Shows a dialog with a single dismiss button and a body text that comes from the fragment
 * arguments. onCreateDialog inflates the layout, puts the string stored under the CONTENT key into
 * its text view and wraps the view in an AlertDialog; onClick closes it.
 */
package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class CompatibleDevicesDialog extends DialogFragment implements View.OnClickListener {
    //Constants
    public static final String CONTENT = "Default Content...";

    //Log Tag
    private static final String tag = "CompDevicesDialog";


    /**
     * Arguments must be set before the dialog is shown, since getArguments() is used without a
     * null check. CONTENT is the key rather than the text, and a missing key shows "default
     * title".
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        /********************************************************************************************
         * Creating the View of the DIALOG
         ********************************************************************************************/
        //Get the current layout view
        View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.compatible_devices, null);

        //Set onClick listener so we can communicate with the user.
        view.findViewById(R.id.gotItbtn).setOnClickListener(this);

        //Set the Description Label
        String CompatibleDevicesDetails = getArguments().getString(CONTENT, "default title");
        ((TextView)view.findViewById(R.id.textView31)).setText(CompatibleDevicesDetails);

        //Correctly format the message part
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Only the gotIt button is registered with this listener, so its click is the one that
        // dismisses.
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
