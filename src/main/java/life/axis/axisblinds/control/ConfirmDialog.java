/*
 * A yes/no confirmation dialog built from a custom layout. Callers set a title, content and
 * listener before showing it; onCreateDialog then applies any title or content that was set, and
 * each button reports its choice to the listener as a boolean.
 */
package life.axis.axisblinds.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    private ConfirmDialogListener mListener;
    /**
     * -1 means no resource was set, so the layout's own text stays in place; the same applies to
     * mContentRes.
     */
    private int mTitleRes = -1;
    private int mContentRes = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        dialogLayout.findViewById(R.id.button_dialogNo).setOnClickListener(this);
        dialogLayout.findViewById(R.id.button_dialogYes).setOnClickListener(this);

        if (mTitleRes != -1) {
            ((TextView) dialogLayout.findViewById(R.id.text_dialogTitle)).setText(mTitleRes);
        }
        if (mContentRes != -1) {
            ((TextView) dialogLayout.findViewById(R.id.text_dialogContent)).setText(mContentRes);
        }

        // The dialog adds no buttons of its own, so the two layout buttons are the only way to
        // answer.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        return builder.create();
    }


    public interface ConfirmDialogListener {
        void onConfirmDialogClick(boolean positiveClick);
    }

    public void setDialogTitle(int titleRes) {
        this.mTitleRes = titleRes;
    }

    public void setDialogContent(int contentRes) {
        this.mContentRes = contentRes;
    }

    public void setDialogListener(ConfirmDialogListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Yes passes true and No passes false. With no listener set, a tap does nothing here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.button_dialogNo):
                if (mListener != null) {
                    mListener.onConfirmDialogClick(false);
                }
                break;
            case (R.id.button_dialogYes):
                if (mListener != null) {
                    mListener.onConfirmDialogClick(true);
                }
                break;
            default:
                break;
        }
    }

}
