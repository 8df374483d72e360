/*
 * Crash prompt that offers to email the log file: Yes calls the inherited sendEmailIntent, and No
 * only closes the dialog.
 */
package life.axis.axisblinds.errorReport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import life.axis.axisblinds.R;

public class CrashDialogFragment extends ErrorDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Both buttons close the dialog after their listener runs; the No listener adds nothing to
        // that.
        builder.setTitle(R.string.crash_title)
                .setMessage(R.string.crash_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i)
                    {
                        sendEmailIntent();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // dismiss
                    }
                });

        return builder.create();

    }
}
