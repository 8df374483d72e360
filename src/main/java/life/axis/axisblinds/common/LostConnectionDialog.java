package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import life.axis.axisblinds.R;

/**
 * Tells that the connection to a gear was lost during the update. OK closes it.
 */
public class LostConnectionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lost_connection_dialog_title)
                .setMessage(R.string.lost_connection_dialog_message)
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
