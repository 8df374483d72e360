/*
 * Confirmation dialog built from a custom layout with Yes and No buttons, reporting the choice to
 * a listener as true or false. The title and content are optional string resource ids, set before
 * the dialog is created. The default of -1 keeps the layout's own text. With no listener set,
 * clicks report nothing.
 */
package life.axis.axisblinds.control.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class ConfirmSmartHomeDialog extends DialogFragment implements View.OnClickListener {

    private ConfirmSmartHomeDialogListener mListener;
    /**
     * -1 marks "not set"; any other value goes to setText as a resource id, so it must name a
     * string resource.
     */
    private int mTitleRes = -1;
    private int mContentRes = -1;

    public interface ConfirmSmartHomeDialogListener {
        void onConfirmSmartHomeDialogClick(boolean result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View confirmView = inflater.inflate(R.layout.confirm_smarthome_dialog, null);
        confirmView.findViewById(R.id.button_dialogNo).setOnClickListener(this);
        confirmView.findViewById(R.id.button_dialogYes).setOnClickListener(this);
        // Optionally change dialog title
        if(mTitleRes != -1)
            ((TextView) confirmView.findViewById(R.id.text_dialogTitle)).setText(mTitleRes);
        // Optionally change dialog content
        if (mContentRes != -1)
            ((TextView) confirmView.findViewById(R.id.text_dialogContent)).setText(mContentRes);
        // Set dialog view and create
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(confirmView);
        return builder.create();
    }

    /**
     * Takes effect only if called before onCreateDialog runs, because the id is read only there.
     */
    public void setDialogTitle(int titleId) {
        mTitleRes = titleId;
    }

    public void setDialogContent(int contentId) {
        mContentRes = contentId;
    }

    public void setDialogListener(ConfirmSmartHomeDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // No sends false and Yes sends true; any other id makes no call.
            case R.id.button_dialogNo:
                if (mListener != null)
                    mListener.onConfirmSmartHomeDialogClick(false);
                break;
            case R.id.button_dialogYes:
                if(mListener != null)
                    mListener.onConfirmSmartHomeDialogClick(true);
        }
    }

}
