package life.axis.axisblinds.scheduling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

/**
 * Shows either the duplicate-entry text or the out-of-range text, chosen by an argument.
 */
public class DuplicateEntryDialog extends DialogFragment implements View.OnClickListener{



    private static final String tag = "DuplicateEntryDialog";
    /**
     * Callers must put the error code under this same key in the arguments bundle.
     */
    public static final String view_id = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        View view = inflater.inflate(R.layout.duplicate_schedule_entry_dialog, null);
        view.findViewById(R.id.gotbtn).setOnClickListener(this);

        builder.setView(view);

        // getArguments returns null when none were set, so the dialog must be created with
        // arguments.
        String err_code =  getArguments().getString(this.view_id, "");
        TextView titletext = view.findViewById(R.id.textView32);
        TextView msgtext = view.findViewById(R.id.textView31);
        // Create the AlertDialog object and return it
        if(err_code.equalsIgnoreCase("duplicate")) {
            titletext.setText(R.string.schedule_duplicate_entry_title);
            msgtext.setText(R.string.schedule_duplicate_entry_message);
        } else {
            titletext.setText(R.string.out_of_range_title);
            msgtext.setText(R.string.gear_out_of_range_msg_new);
        }
        return builder.create();
    }

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.gotbtn) {
            // Allows dismissing even after the host has saved its state, where a plain dismiss
            // would throw.
            this.dismissAllowingStateLoss();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }



}
