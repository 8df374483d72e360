/*
 * Shows a two-button prompt offering an OTA download and forwards the user's choice to a
 * DownloadDialogListener. The host must call setDownloadDialogListener before either button is
 * tapped, because onClick calls the listener directly. The prompt is a custom layout inside an
 * AlertDialog, and Close dismisses it from code.
 */
package life.axis.axisblinds.otaServer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class OTADownloadDialog extends DialogFragment implements View.OnClickListener {
    private static final String tag = "OTADownloadDialog";

    private DownloadDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the AlertDialog supplies the container once the view is set.
        View dialogView = inflater.inflate(R.layout.download_notification_dialog, null);
        dialogView.findViewById(R.id.button_download).setOnClickListener(this);
        dialogView.findViewById(R.id.button_later).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView messageText = dialogView.findViewById(R.id.message_txt);

        // The caption's format argument is filled with the fixed text "otafilename".
        messageText.setText(String.format(getString(R.string.otafile_caption), "otafilename"));


        builder.setView(dialogView);
        return builder.create();
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_download:
                mListener.onDialogSetupClick();
                break;
            case R.id.button_later:
                mListener.onDialogCancelClick();
                break;

        }
    }

    public void setDownloadDialogListener(DownloadDialogListener listener) {
        mListener = listener;
    }

    public void Close() {
        // getDialog returns null before the dialog is created or after it is destroyed, so call
        // this only while the dialog exists.
        getDialog().dismiss();
    }

    public interface DownloadDialogListener {
        public void onDialogSetupClick();

        public void onDialogCancelClick();
    }
}
