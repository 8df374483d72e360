/*
 * Dialog fragment that shows a custom yes/no layout and passes the tapped button to a registered
 * listener as a boolean.
 */
package life.axis.axisblinds.mainActivity.Device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import life.axis.axisblinds.R;

/** Class to create a dialog to confirm gear deletion.
 *  implements clicks of both yes and no buttons. Also provides an interface to
 *  provide choice back to the its caller
 */
public class ConfirmDeleteDialog extends DialogFragment implements View.OnClickListener {

    private ConfirmDeleteDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customTitle = getActivity().getLayoutInflater().inflate(R.layout.gear_delete_dialog, null);
        // Both buttons share this fragment's onClick, which tells them apart by view id.
        customTitle.findViewById(R.id.button_dialogNo).setOnClickListener(this);
        customTitle.findViewById(R.id.button_dialogYes).setOnClickListener(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(customTitle);
        return alertDialog.create();
    }

    /**
     * The listener is kept in a plain field and should be set before the dialog is shown.
     */
    public void setDialogListener(final ConfirmDeleteDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // No reports false and Yes reports true. Without a listener, a tap is ignored.
        switch (view.getId()) {
            case R.id.button_dialogNo:
                if(null != mListener) mListener.onConfirmDeleteDialogClick(false);
                break;
            case R.id.button_dialogYes:
                if(null != mListener) mListener.onConfirmDeleteDialogClick(true);
                break;
        }
    }

    public interface ConfirmDeleteDialogListener {
        void onConfirmDeleteDialogClick(boolean isYes);
    }
}
