// Stand-in for com.instabug.bug.BugReporting (instabug 9.1.4, whose resources do not link with aapt 1):
// show() hands the report, with Instabug's file attachments, to an app the user picks (ACTION_SEND),
// instead of Instabug's own screen.
package com.instabug.bug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.instabug.library.Instabug;

import java.util.ArrayList;

public class BugReporting {
    public interface ReportType {
        int BUG = 0;
    }

    private static int[] reportTypes = {ReportType.BUG};
    private static boolean[] attachmentTypesEnabled = {true, true, true, true};

    public static void setReportTypes(int... types) {
        reportTypes = types;
    }

    /** Screenshot, extra screenshot, gallery image and screen recording. */
    public static void setAttachmentTypesEnabled(boolean initialScreenshot, boolean extraScreenshot, boolean galleryImage, boolean screenRecording) {
        attachmentTypesEnabled = new boolean[]{initialScreenshot, extraScreenshot, galleryImage, screenRecording};
    }

    public static void show(int type) {
        Context context = Instabug.getApplicationContext();
        ArrayList<Uri> files = new ArrayList<>(Instabug.getFileAttachments().keySet());
        Intent send = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setType(files.isEmpty() ? "text/plain" : "*/*")
                .putExtra(Intent.EXTRA_SUBJECT, type == ReportType.BUG ? "Bug report" : "Feedback")
                .putExtra(Intent.EXTRA_TEXT, "User: " + Instabug.getUserEmail() + "\n")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (files.size() == 1) {
            send.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else if (files.size() > 1) {
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
