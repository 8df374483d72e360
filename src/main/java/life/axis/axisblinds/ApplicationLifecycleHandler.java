/*
 * Tracks when the app's UI goes to the background and comes back, and keeps the device's Bluetooth
 * adapter matching the state it had when the app first opened. Activity callbacks load the default
 * preferences and record the adapter state under "bluetoothState". When every UI is hidden,
 * onTrimMemory turns Bluetooth off if it was recorded as off. The next onActivityResumed turns it
 * back on. The flags are static, so every instance shares them, and onTrimMemory relies on
 * getPrefs having been set by an earlier activity callback.
 */
package life.axis.axisblinds;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private static final String TAG = "ApplicationLifecycleHandler";
    /**
     * Set by onTrimMemory when the UI is hidden, and cleared by the next onActivityResumed.
     */
    private static boolean isInBackground;
    /**
     * Starts true so that the first onActivityCreated records the adapter state, and onTrimMemory
     * sets it true again so the next return records it afresh.
     */
    private static boolean isCreated = true;
    /**
     * True while the most recently started activity is the update-complete screen, which stops
     * onTrimMemory from disabling Bluetooth.
     */
    private static boolean isInOTAMode;
    private String OTA_activity = "OTAUpdateCompleteActivity";

    /**
     * Replaced by each activity callback that loads preferences; onTrimMemory uses whichever
     * instance was loaded last.
     */
    private SharedPreferences getPrefs;

    public interface LifecycleListener {
        void onHomePressed();
    }

    public void setLifeListener(LifecycleListener listener) {
        this.mLifeListener = listener;
    }

    private LifecycleListener mLifeListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        getPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferences.Editor prefsEditor = getPrefs.edit();
        prefsEditor.putBoolean("appMinimized", false);
        prefsEditor.commit();

        // Records the state once, on the first creation, and only while the app is in the
        // foreground.
        if(isCreated && !isInBackground){
            isCreated = false;
            SharedPreferences.Editor prefsEditor2 = getPrefs.edit();
            prefsEditor2.putBoolean("bluetoothState", mBluetoothAdapter.isEnabled());
            prefsEditor2.commit();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted" + activity.getLocalClassName());
        // Substring match, so a local class name with a package prefix still counts as the update
        // screen.
        if(activity.getLocalClassName().contains(OTA_activity)) {
            isInOTAMode = true;
        }
            else{
            isInOTAMode = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "onActivityResumed" + isInBackground);
        getPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferences.Editor prefsEditor = getPrefs.edit();
        prefsEditor.putBoolean("appMinimized", false);
        prefsEditor.commit();
        // Only a return from a UI-hidden trim gets past this check; ordinary resumes between
        // activities only clear appMinimized.
        if (isInBackground) {
            if(isCreated) {
                SharedPreferences.Editor prefsEditor2 = getPrefs.edit();
                boolean adapterEnabled = mBluetoothAdapter.isEnabled();
                prefsEditor2.putBoolean("bluetoothState", adapterEnabled);
                Log.d(TAG, "onActivityResumed" + adapterEnabled);
                prefsEditor2.commit();

            }
            isInBackground = false;
            isCreated = false;
            // Defaults to true, so a missing key never causes Bluetooth to be enabled.
            boolean bluetoothEnabled = getPrefs.getBoolean("bluetoothEnabled", true);
            Log.d(TAG, "onActivityResumed" + bluetoothEnabled);
            // False only when onTrimMemory disabled the adapter. Setting it back to true before
            // enabling means later resumes do not repeat the enable.
            if (!bluetoothEnabled) {
                SharedPreferences.Editor prefsEditor3 = getPrefs.edit();
                prefsEditor3.putBoolean("bluetoothEnabled", true);
                prefsEditor3.commit();
                try {
                    mBluetoothAdapter.enable();
                } catch (SecurityException e) {

                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        getPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read only for logging; nothing in this method changes state.
        boolean bluetoothEnabled = getPrefs.getBoolean("bluetoothState", true);
        Log.d(TAG, "onActivityPaused" + bluetoothEnabled);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "onActivityStopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed" + activity.getLocalClassName());
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Only the level sent when all of the app's UI is hidden matters; every other trim level
        // is ignored.
        if (level == TRIM_MEMORY_UI_HIDDEN) {

            isInBackground = true;
            isCreated = true;

            // The outer catch discards any exception in this block, so a failure here never
            // reaches the caller.
            try {
                SharedPreferences.Editor prefsEditor = getPrefs.edit();
                prefsEditor.putBoolean("appMinimized", true);
                prefsEditor.commit();
                boolean bluetoothEnabled = getPrefs.getBoolean("bluetoothState", true);
                Log.d(TAG, "onTrimMemory" + bluetoothEnabled);
                // Example: Bluetooth was off at launch, so bluetoothState is false. If the adapter
                // is on when the UI hides, it is disabled and bluetoothEnabled becomes false, and
                // the next resume enables it again.
                if (!bluetoothEnabled) {
                    if (!isInOTAMode) {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (mBluetoothAdapter.isEnabled()) {
                            SharedPreferences.Editor prefsEditor2 = getPrefs.edit();
                            prefsEditor2.putBoolean("bluetoothEnabled", false);
                            prefsEditor2.commit();
                            try {
                                // A SecurityException from lacking Bluetooth permission is
                                // ignored, leaving the adapter unchanged.
                                mBluetoothAdapter.disable();
                            } catch (SecurityException e) {

                            }
                        }
                    }
                }
            } catch (Exception e) {

            }

        }
    }
}
