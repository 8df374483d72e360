/*
 * Shows a one-button message dialog built from R.layout.popup_dialog. When its button is pressed,
 * it dismisses itself and then tells a registered listener.
 */
package life.axis.axisblinds.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class PopupDialog extends DialogFragment implements View.OnClickListener {
    private static final String tag = "popupDialog";
    private popupListener mlistener;
    private TextView BtnTitle;
    private TextView Title;
    private TextView Message;

    /**
     * Sets the title, message and button text. The three views are only looked up in
     * onCreateDialog, so calling this before the dialog is created throws NullPointerException.
     */
    public void UpdateDialogBox(String T, String M, String B){
        Title.setText(T);
        Message.setText(M);
        BtnTitle.setText(B);
    }

    public interface popupListener {
        void onDialogOkClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.popup_dialog,null);

        BtnTitle = dialogView.findViewById(R.id.doneBtn);

        // The same doneBtn view serves as BtnTitle for its text and as the click target handled by
        // onClick.
        dialogView.findViewById(R.id.doneBtn).setOnClickListener(this);


        Title = dialogView.findViewById(R.id.dialogTitle);
        Message = dialogView.findViewById(R.id.dialogMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.doneBtn:

                // The dialog closes first, then the listener runs; with no listener set, the click
                // only dismisses.
                this.dismiss();

                if (mlistener != null) mlistener.onDialogOkClick();

                break;
        }
    }
    public void setListener(popupListener listener) {
        mlistener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
