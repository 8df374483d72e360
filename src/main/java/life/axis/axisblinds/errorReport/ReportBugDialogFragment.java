/*
 * Bug-report prompt. The positive button switches on Instabug user-step tracking, attaches the
 * current log file as "log_report.txt" and opens Instabug's bug-reporting screen. The negative
 * button only closes the dialog.
 */
package life.axis.axisblinds.errorReport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.instabug.bug.BugReporting;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;

import life.axis.axisblinds.R;

public class ReportBugDialogFragment extends ErrorDialogFragment{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.report_title)
                .setMessage(R.string.report_message)
                .setPositiveButton(R.string.report_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {

                        Instabug.setTrackingUserStepsState(Feature.State.ENABLED);
                        // The URI comes from AxisLogger's FileProvider, looked up with the
                        // application context.
                        Instabug.addFileAttachment(AxisLogger.getLogFileUri(getActivity().getApplicationContext()), "log_report.txt");

                        BugReporting.show(0);
                    }
                })
                .setNegativeButton(R.string.report_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // dismiss
                    }
                });


        return builder.create();
    }

}
