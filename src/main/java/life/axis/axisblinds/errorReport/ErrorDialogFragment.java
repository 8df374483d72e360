/*
 * Base for the crash and bug-report dialogs, holding the shared logic for emailing the log file.
 * sendEmailIntent builds a mailto intent with the log attached, then calls grantIntentPermission
 * so each matching app may read the FileProvider URI. It starts the intent only if some activity
 * can handle it.
 */
package life.axis.axisblinds.errorReport;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class ErrorDialogFragment extends DialogFragment {

    private static final String tag = "ErrorDialog";

    protected void sendEmailIntent() {
        Uri contentUri = AxisLogger.getLogFileUri(getActivity());
        Log.d(tag, contentUri.toString());

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with mailto: data limits handlers to email apps.
        sendIntent.setData(Uri.parse("mailto:"));

        String[] recipients = new String[]{"bugs@vendor.example"};

        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Crash Report");
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        grantIntentPermission(sendIntent, contentUri);

        // With no matching app installed, nothing is started and no message is shown.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    protected void grantIntentPermission(Intent intent, Uri contentUri) {
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Read access goes to every package that resolves the intent, since the receiving app is
        // unknown until the user picks one.
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

}
