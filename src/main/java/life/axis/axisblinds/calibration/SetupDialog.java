/*
 * A DialogFragment shows the custom setup_dialog layout with a title, a message and two buttons,
 * and passes each button click to a SetupDialogListener. newInstance packs the four strings into
 * the arguments, and onCreateDialog copies them onto the views. The setters change those texts
 * later, but only once onCreateDialog has inflated setupView. setSetupDialogListener must be
 * called before either button is clicked.
 */
package life.axis.axisblinds.calibration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class SetupDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Routes by view id to the listener; these custom buttons do not dismiss the dialog
     * themselves, so the listener decides.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                mListener.onDialogCancelClick();
                break;
            case R.id.button_setup:
                mListener.onDialogSetupClick();
                break;
        }
    }

    public interface SetupDialogListener {
        void onDialogSetupClick();
        void onDialogCancelClick();
    }

    View setupView;
    private static final String tag = SetupDialog.class.getSimpleName();
    private SetupDialogListener mListener;

    public void setSetupDialogListener(SetupDialogListener listener){
        this.mListener = listener;
    }

    /**
     * These argument keys ("title", "message", "yes", "Cancel") must match the ones read in
     * onCreateDialog.
     */
    public static SetupDialog newInstance(String title, String message, String yesBtn, String noBtn) {
        SetupDialog setupDialog = new SetupDialog();
        Bundle args = new Bundle();
        args.putString("title",title);
        args.putString("message",message);
        args.putString("yes",yesBtn);
        args.putString("Cancel",noBtn);
        setupDialog.setArguments(args);
        return setupDialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView = getActivity().getLayoutInflater().inflate(R.layout.setup_dialog, null);
        Button setupBtn = setupView.findViewById(R.id.button_setup);
        setupBtn.setOnClickListener(this);
        Button cancelBtn=setupView.findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(setupView);
        // Without arguments, the layout's own texts stay in place.
        if(getArguments()!=null){
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String yes = getArguments().getString("yes");
            String cancel =getArguments().getString("Cancel");
            TextView t = setupView.findViewById(R.id.setup_dialog_title);
            t.setText(title);
            TextView m = setupView.findViewById(R.id.setup_dialog_message);
            m.setText(message);
            Button b = setupView.findViewById(R.id.button_setup);
            b.setText(yes);
            Button c = setupView.findViewById(R.id.button_cancel);
            c.setText(cancel);
        }

        return builder.create();
    }

    /**
     * Needs setupView, so it works only after onCreateDialog has run.
     */
    public void SetTitle(String title){
        TextView t = setupView.findViewById(R.id.setup_dialog_title);
        t.setText(title);
    }

    public void setMessage(String message){
        TextView m = setupView.findViewById(R.id.setup_dialog_message);
        m.setText(message);
    }

    public void setButtonLabel(String setup,String cancel){
        Button b = setupView.findViewById(R.id.button_setup);
        b.setText(setup);
        Button c = setupView.findViewById(R.id.button_cancel);
        c.setText(cancel);
    }

    /**
     * Catches the IllegalStateException that showing after the activity has saved its state
     * raises, and logs it. In that case the dialog simply does not appear.
     */
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.d("setup Dialog", "Exception", e);
        }
    }


}
