/*
 * Asks the user to install a firmware update now or later, using the update_dialog layout inside
 * an AlertDialog. Each button routes to the listener passed to setUpdateDialogListener, which has
 * to be set before either button is tapped, because onClick calls it directly.
 */
package life.axis.axisblinds.notifications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import life.axis.axisblinds.R;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {

    private static final String tag = "SetupDialog";

    private UpdateDialogListener mListener;

    public UpdateDialog() {}

    /**
     * Implemented by the host activity; install and later are the only two outcomes.
     */
    public interface UpdateDialogListener {
        void onDialogInstallClick();
        void onDialogLaterClick();
    }

    public void setUpdateDialogListener(UpdateDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.view.View view = getActivity().getLayoutInflater().inflate(R.layout.update_dialog,null);

        view.findViewById(R.id.button_install).setOnClickListener(this);
        view.findViewById(R.id.button_later).setOnClickListener(this);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(android.view.View v) {
        // Clicks on views with any other id are ignored.
        switch (v.getId()) {
            case R.id.button_install: {
                mListener.onDialogInstallClick();
                break;
            }
            case R.id.button_later: {
                mListener.onDialogLaterClick();
                break;
            }
        }
    }
}
