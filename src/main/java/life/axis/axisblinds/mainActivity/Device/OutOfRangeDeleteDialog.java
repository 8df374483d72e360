/*
 * Shows a dialog built from a custom layout with Yes and No buttons and reports the choice to the
 * listener passed to setDialogListener. onCreateDialog inflates the layout and registers this
 * fragment as the click handler of both buttons, and onClick turns the button id into true or
 * false. onClick itself does not dismiss the dialog.
 */
package life.axis.axisblinds.mainActivity.Device;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import life.axis.axisblinds.R;

@SuppressWarnings("WeakerAccess")
public class OutOfRangeDeleteDialog extends DialogFragment implements View.OnClickListener {

    private static final String tag = "OutRangeDeleteDialog";
    /**
     * May stay null when setDialogListener is never called, in which case both buttons do nothing.
     */
    private OutRangeDeleteDialogListener mListener;

    public interface OutRangeDeleteDialogListener {
        /**
         * yesSelected is true when the Yes button was pressed and false for No.
         */
        void onOutRangeDeleteDialogClick(boolean yesSelected);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The layout is inflated with no parent because AlertDialog becomes its parent through
        // setView, so layout parameters on its root element are not applied.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.gear_out_range_dialog, null);

        view.findViewById(R.id.button_dialogNo).setOnClickListener(this);
        view.findViewById(R.id.button_dialogYes).setOnClickListener(this);
        builder.setView(view);

        return builder.create();
    }

    public void setDialogListener(OutRangeDeleteDialogListener listener) {
        this.mListener = listener;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_dialogNo:
                // No selected

                if (mListener != null) {
                    mListener.onOutRangeDeleteDialogClick(false);
                }
                break;

            case R.id.button_dialogYes:
                // Yes selected

                if (mListener!= null) {
                    mListener.onOutRangeDeleteDialogClick(true);
                }
                break;
            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
