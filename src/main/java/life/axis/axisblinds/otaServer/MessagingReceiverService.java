/*
 * Surfaces pushed messages in two ways. sendToApp copies a message's extras into the shared
 * messagehash map and opens MainActivity with them. saveToLog stores each key=value pair in shared
 * preferences, logs it and posts a notification that opens the app when tapped. savedValues is
 * assigned only in onCreate, so saveToLog needs the service to have been created first. While
 * running, the service keeps itself in the foreground and asks to be restarted if it is killed.
 */
package life.axis.axisblinds.otaServer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import life.axis.axisblinds.R;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.mainActivity.MainActivity;

public class MessagingReceiverService extends Service {
    private GoogleCloudMessaging gcm;
    Context mContext;

    /**
     * Holds only the latest message passed to sendToApp, since the map is cleared before each
     * copy.
     */
    public static Map<String, String> messagehash = new HashMap<String, String>();

    public static void sendToApp(Bundle extras, Context context) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setClass(context, MainActivity.class);
        broadcastIntent.putExtras(extras);
        messagehash.clear();
        for (String key: extras.keySet())
        {
            Log.i("Message Received as Log", String.format("%s=%s", key, extras.getString(key)));
            messagehash.put(key, extras.getString(key));

        }
        // NEW_TASK lets a non-activity context such as this service start the activity. SINGLE_TOP
        // reuses an instance already on top, which then receives the extras through onNewIntent.
        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(broadcastIntent);
    }

    public static String Tag="MessagingReceiverService";
    public static SharedPreferences savedValues;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String preference = getString(R.string.preferences);
        // Restore preferences
        savedValues  = getSharedPreferences(preference, 0);
        // This second call replaces the first, so savedValues ends up opened with
        // MODE_MULTI_PROCESS.
        savedValues  = getSharedPreferences(preference, MODE_MULTI_PROCESS);
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        PreferenceManager.getDefaultSharedPreferences(this);
    }


    /**
     * For extras {a=1, b=2} it writes MessageLine0="a=1" and MessageLine1="b=2" in keySet order,
     * sets the line count to 2 and raises the missed-message count, e.g. from 3 to 4. getString
     * returns null for non-string values, so those entries are stored as key=null. Lines beyond
     * the new count, left from a longer earlier message, stay in place.
     */
    protected static void saveToLog(Bundle extras, Context context) {

        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = savedValues.edit();
        String countKey = context.getString(R.string.num_of_missed_messages);
        Set<String> getter = extras.keySet();
        int i=0;
        for (String key: getter) {
            String data = (String.format("%s=%s", key, extras.getString((key))));
            String bodyLine = "MessageLine"+i++;
            editor.putString(bodyLine, data);
            AxisLogger.addEntry(context, Tag, data);
        }
        editor.putInt(context.getString(R.string.lines_of_message_count), i);
        int numberOfMessages= savedValues.getInt(countKey, 0);
        editor.putInt(countKey, numberOfMessages+1);
        // commit writes synchronously, so the notification below is posted only after the counts
        // are stored.
        editor.commit();

        Intent LaunchAppIntent = new Intent(context, MainActivity.class);
        postNotification(LaunchAppIntent, context);

    }


    protected static void postNotification(Intent intent, Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras on every call.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Message Received!")
                .setContentText("There is new message from Axis App")
                .setContentIntent(pintent)
                .setAutoCancel(true)
                .getNotification();


        // Uses the same id as startForeground, so a new message replaces the notification in that
        // slot instead of adding another.
        mNotificationManager.notify(R.string.notification_number, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A bare minimum-priority notification satisfies startForeground. START_STICKY asks the
        // system to recreate the service after it is killed, calling this again with a null
        // intent.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        Notification notification = notificationBuilder.getNotification();
        startForeground(R.string.notification_number, notification);

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the user removes the app's task, so START_STICKY does not keep it
        // alive past that.
        stopSelf();
    }
}
