/*
 * Keeps a plain-text log in the app's private files directory, under a file name from the log_file
 * string resource. addEntry timestamps each message, echoes it to logcat and appends it.
 * createLogFile makes sure the file exists, then appends a device and app-version header;
 * deleteLogFile removes the file. getLogFileUri exposes it through a FileProvider so the error
 * dialogs can attach it, and each write opens the file in append mode and closes it again.
 */
package life.axis.axisblinds.errorReport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;

import life.axis.axisblinds.R;

public final class AxisLogger {
    private static final String tag = "errorLogger";

    public static void addEntry(Context context, String tag, String logMessage) {
        String str = buildErrorString(tag, logMessage);
        Log.d(tag, str);
        writeStringToLogFile(context, str);
    }

    /**
     * Example: tag "BLE" and message "timeout" give "<timestamp> life.axis.axisblinds/BLE:
     * timeout", with the timestamp in Timestamp.toString form.
     */
    private static String buildErrorString(String tag, String logMessage) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String entryPrefix = "life.axis.axisblinds/" + tag + ": ";
        return timestamp.toString() + " " + entryPrefix + logMessage;
    }

    private static void writeStringToLogFile(Context context, String str) {
        // This "\n" plus newLine() below leave each entry followed by an empty line.
        str = str + "\n";

        try {
            File logFile = getLogFile(context);

            // The true flag appends to the file, creating it if it is missing.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
            BufferedWriter bw = new BufferedWriter(outputStreamWriter);

            try {
                bw.write(str);
                bw.newLine();
                bw.flush();
            }
            finally {
                bw.close();
            }

        }
        catch (IOException e) {
            // Errors are only printed, so logging never throws to the caller.
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File getLogPath(Context context) {
        return context.getFilesDir();
    }

    private static File getLogFile(Context context) {
        return new File(getLogPath(context),  context.getString(R.string.log_file));
    }

    public static void createLogFile(Context context) {
        try {
            File directoryFile = getLogPath(context);
            boolean success = false;
            // The files directory normally exists already, so false here is expected.
            success = directoryFile.mkdir();
            Log.d(tag,"Creating folder: " + success);

            File errorFile = getLogFile(context);
            // createNewFile does not truncate an existing file, so the header below is appended
            // after earlier entries.
            success = errorFile.createNewFile();
            Log.d(tag,"Creating file: " + success);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        writeInfoToLogFile(context);
    }

    private static void writeInfoToLogFile(Context context) {

        writeStringToLogFile(context, "Android Version: " + Build.VERSION.SDK_INT);
        writeStringToLogFile(context, "Manufacturer: " + Build.MANUFACTURER);
        writeStringToLogFile(context, "Device: " + Build.DEVICE);
        writeStringToLogFile(context, "Board: " + Build.BOARD);
        writeStringToLogFile(context, "Display: " + Build.DISPLAY);
        writeStringToLogFile(context, "Hardware: " + Build.HARDWARE);
        writeStringToLogFile(context, "Model: " + Build.MODEL);
        // Fallback written when the package info cannot be read.
        String myVersionName = "a.b";
        try {
            myVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d(tag, "Name not found");
        }

        writeStringToLogFile(context, "App version: " + myVersionName);


    }

    public static void deleteLogFile(Context context) {
        boolean success = false;

        File errorFile = getLogFile(context);
        success = errorFile.delete();
        Log.d(tag,"Deleting file: " + success);
    }

    public static Uri getLogFileUri(Context context) {
        // The authority must match a FileProvider declared for the app, and the files directory
        // must be in its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "life.axis.logfileprovider", getLogFile(context));
    }
}
