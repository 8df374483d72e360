package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import life.axis.axisblinds.R;

/**
 * Tells how to get a gear found while pairing scans. OK closes it.
 */
public class PairingDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pairing_dialog_title)
                .setMessage(R.string.pairing_dialog_message)
                .setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
