/*
 * A two-button dialog shown when a connection fails, built from its own layout. Title and content
 * resources and the listener are set before showing, and onCreateDialog applies them, with -1
 * keeping the layout's text. show adds the fragment through a transaction that tolerates state
 * loss, so showing it while the host is being saved does not throw. onSaveInstanceState is
 * overridden, and each button tap reports a fixed boolean to the listener.
 */
package life.axis.axisblinds.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class ConnectionFailDialog extends DialogFragment implements View.OnClickListener {

    private ConnectionFailDialogListener mListener;
    /**
     * -1 means the setter was never called; the same applies to mContentRes.
     */
    private int mTitleRes = -1;
    private int mContentRes = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.connection_fail_dialog, null);
        dialogLayout.findViewById(R.id.button_dialogNo).setOnClickListener(this);
        dialogLayout.findViewById(R.id.button_dialogYes).setOnClickListener(this);

        if (mTitleRes != -1) {
            ((TextView) dialogLayout.findViewById(R.id.text_dialogTitle)).setText(mTitleRes);
        }
        if (mContentRes != -1) {
            ((TextView) dialogLayout.findViewById(R.id.text_dialogContent)).setText(mContentRes);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        return builder.create();
    }

    public interface ConnectionFailDialogListener {
        void onConnectionFailDialogClick(boolean positiveClick);
    }

    public void setDialogTitle(int titleRes) {
        this.mTitleRes = titleRes;
    }

    public void setDialogContent(int contentRes) {
        this.mContentRes = contentRes;
    }

    public void setDialogListener(ConnectionFailDialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commit allowing state loss so showing after the state was saved does not throw.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // The fragment is added without a container view, so only its dialog window appears.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            // If the manager still throws, the exception is logged and the dialog is not shown.
            Log.d("Connection Dialog", "Exception", ex);
        }
    }

    /**
     * A tap on either button reports to the listener only when one has been set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.button_dialogNo):
                if (mListener != null) {
                    mListener.onConnectionFailDialogClick(true);
                }
                break;
            case (R.id.button_dialogYes):
                if (mListener != null) {
                    mListener.onConnectionFailDialogClick(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The setter values are plain fields, so after the fragment is recreated they are back to -1
     * and null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

}
