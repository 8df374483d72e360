/*
 * Builds a confirmation dialog from the quit_update_dialog layout, fills in the title, message and
 * two button labels, and hands each button press to a CancelDialogListener. The dialog never
 * dismisses itself, so what happens after a press is up to the listener. setCancelDialogListener
 * must supply that listener before the dialog is shown.
 */
package life.axis.axisblinds.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class CancelDialog extends DialogFragment implements View.OnClickListener {

    private final static String tag = "CancelDialog";
    /**
     * Receives the button presses. onClick calls it without a check, so it has to be set before
     * any button can be tapped.
     */
    private CancelDialogListener mListener;

    public interface CancelDialogListener{
        void onDialogCancelClick();

        void onDialogContinueClick();
    }


    public void setCancelDialogListener(CancelDialogListener listener) {
        mListener=listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.quit_update_dialog, null);
        Button noButton = view.findViewById(R.id.button_dialogNo);
        Button yesButton = view.findViewById(R.id.button_dialogYes);
        TextView titleText = view.findViewById(R.id.text_dialogTitle);

        TextView contentText = view.findViewById(R.id.text_dialogContent);
        yesButton.setText(R.string.continue_update);
        yesButton.setOnClickListener(this);
        noButton.setText(R.string.cancel_update);
        noButton.setOnClickListener(this);
        titleText.setText(R.string.cancel_update_title);

        contentText.setText(R.string.recommend_continue_update);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // The yes button carries the continue label and the no button carries the cancel label. So
        // button_dialogYes maps to onDialogContinueClick and button_dialogNo maps to
        // onDialogCancelClick.
        switch (v.getId()){
            case R.id.button_dialogNo:
                mListener.onDialogCancelClick();
                break;
            case R.id.button_dialogYes:
                mListener.onDialogContinueClick();
                break;
        }

    }

}
