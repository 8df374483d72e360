/*
 * Base screen that other activities extend. On creation it limits the font scale by screen size,
 * installs a process-wide crash handler that records each crash before passing it on, connects a
 * Google Play services client and listens for Bluetooth on/off changes. Shortly after the window
 * gains focus it runs checkBtPermissions, which may show a Bluetooth dialog and then calls
 * checkPermissions to ask for location to be turned on. The "bluetoothEnabled" preference ties the
 * receiver, the dialog and getBluetoothState together, and locationToggleInProcess keeps at most
 * one location check pending until onActivityResult clears it.
 */
package life.axis.axisblinds;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import life.axis.axisblinds.errorReport.AxisLogger;

public class BaseActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    LocationManager locationManager;
    BluetoothAdapter mBluetoothAdapter;
    Notification mBuilder;
    NotificationManager mNotificationManager;
    /**
     * Set when a location settings check is sent. Cleared on a SUCCESS or
     * SETTINGS_CHANGE_UNAVAILABLE result, or on any activity result. While it is true,
     * checkPermissions starts no new check.
     */
    boolean locationToggleInProcess = false;
    Thread chatThread;
    boolean chatUpdated = false;
    int chat_size = 0;
    String bt_add = "";
    boolean conn = false;
    long bt_time = System.currentTimeMillis();
    /**
     * Built and connected in onCreate and disconnected in onDestroy; checkPermissions hands it to
     * the settings API.
     */
    GoogleApiClient googleApiClient;
    private static final String tag = "baseActivity";
    /**
     * Both handlers are static, so they outlive one activity and are shared by every instance of
     * this class and its subclasses in the process.
     */
    private static Thread.UncaughtExceptionHandler originalHandler;
    private static Thread.UncaughtExceptionHandler crashHandler;
    LocationSettingsRequest.Builder locationSettingsRequest;
    LocationRequest mLocationRequest;
    PendingResult<LocationSettingsResult> pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFontScale();
        // The handler below this class's own one is kept and reused, so handlers don't chain; it is
        // taken anew only when something else has replaced ours since. A crash is first recorded,
        // then passed on, so default crash handling still runs.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
            originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        final Thread.UncaughtExceptionHandler oldHandler = originalHandler;
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                saveCrashData(e);
                if (oldHandler != null) {
                    oldHandler.uncaughtException(t, e);
                } else {
                    System.exit(2);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once and the connection completes later; the callbacks below take
        // no action on it.
        googleApiClient.connect();

        // mReceiver hears only adapter state changes. It stays registered for the activity's
        // lifetime and is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Acts only when the user's system font scale is above 1.0: it swaps in the value from
     * getSizeName and recomputes scaledDensity. For example, a scale of 1.5 on a normal screen
     * with density 2.0 becomes 1.05, with scaledDensity 2.1; a scale of 1.1 on an extra-large
     * screen rises to 1.3.
     */
    private void initFontScale() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.fontScale > 1.0f) {
            final float fontSize = (float) getSizeName();
            configuration.fontScale = fontSize;
            Log.d("baseActivity", "fontscale" + configuration.fontScale);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(displayMetrics);
            // scaledDensity drives sp-to-pixel conversion, so it has to follow the new fontScale
            // or text would keep the old size.
            displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    private double getSizeName() {
        // The mask keeps only the screen-size bits of screenLayout, dropping the other flags
        // packed into the same int.
        int screenSize = getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 1.3;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return 1.0;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 1.05;
            // LARGE and UNDEFINED sizes both end up here.
            default:
                return 1.15;
        }
    }

    /**
     * Caps the given font scale at 1.3 and leaves lower scales alone; 1.5 with density 3.0 becomes
     * 1.3, with scaledDensity 3.9.
     */
    public void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale > 1.3) {
            Log.d("baseActivity","fontScale=" + configuration.fontScale);
            Log.d("baseActivity","font too big. scale down...");
            configuration.fontScale = 1.3f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Mobile and Wi-Fi are the only network types checked. A null NetworkInfo, as on a device
     * without that type, counts as not connected.
     */
    public boolean CheckConnection() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        final NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean hasMobileConnection = false;
        boolean hasWifiConnection = false;

        if (mobileNetworkInfo != null) {
            hasMobileConnection = mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
        }

        if (wifiNetworkInfo != null) {
            hasWifiConnection = wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
        }

        if (hasMobileConnection || hasWifiConnection) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs from the crash handler. It logs the message and the full stack trace through
     * AxisLogger, then sets the CRASHED flag in the preference file named by
     * R.string.pref_crashed.
     */
    private void saveCrashData(Throwable throwable) {
        AxisLogger.addEntry(this, "baseActivity", throwable.getMessage());
        AxisLogger.addEntry(this, "baseActivity", Log.getStackTraceString(throwable));
        SharedPreferences pref = getSharedPreferences(
                getString(R.string.pref_crashed),
                Context.MODE_PRIVATE
        );
        // commit() writes synchronously, so the flag is stored before the crash is passed on and
        // the process may end; apply() would only queue the write.
        pref.edit().putBoolean(IntentRequest.DataKey.CRASHED, true).commit();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // The check runs 100 ms later. It is skipped if focus was lost or if onPause has nulled
        // locationManager in the meantime.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (hasFocus && locationManager != null) {
                    // Skipped while getFirstStart is true, which holds until the "key" preference
                    // is stored as false.
                    if (!getFirstStart())
                        checkBtPermissions();
                }
            }
        }, 100);
        super.onWindowFocusChanged(hasFocus);
    }

    protected boolean getFirstStart() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        return sharedPref.getBoolean("key", true);
    }

    protected boolean getBluetoothState() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // Defaults to true when never stored. mReceiver writes false on STATE_OFF and true on
        // STATE_ON, and the Bluetooth dialog writes true when it is dismissed.
        return sharedPref.getBoolean("bluetoothEnabled", true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nulling this makes a pending focus runnable skip its checks; onResume and
        // checkPermissions fetch the manager again.
        locationManager = null;
        if (chatUpdated) {
            Log.d("baseActivity", "base pause1");
        }

    }

    /**
     * The dialog appears only when the adapter is off and the stored flag is false, which follows
     * mReceiver seeing the adapter turn off. Both paths end in checkPermissions, in the dialog
     * case once it is dismissed.
     */
    protected void checkBtPermissions() {
        Log.d("baseActivity", "base bt");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final boolean isEnabled = mBluetoothAdapter.isEnabled();
        Log.d("baseActivity", "base check bt" + isEnabled);
        if (!isEnabled && !getBluetoothState()) {
            //dialog box for bluetooth
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this);
            alertDialog.setTitle(getString(R.string.bt_overlay_title));
            alertDialog.setMessage(getString(R.string.bt_overlay_message));
            alertDialog.setPositiveButton(android.R.string.ok, null);
            // The dialog can't be cancelled and OK has no listener, so OK simply dismisses it and
            // the dismiss listener below carries on.
            alertDialog.setCancelable(false);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Storing true keeps the dialog from coming back on later focus changes until
                    // the adapter is seen turning off again.
                    editor.putBoolean("bluetoothEnabled", true);
                    editor.commit();
                    try {
                        // enable() can throw SecurityException. It is caught so the location check
                        // below still runs.
                        mBluetoothAdapter.enable();
                    } catch (SecurityException s) {
                    }
                    checkPermissions();
                }
            });
            alertDialog.show();
        } else {
            checkPermissions();
        }
    }

    /**
     * Starts a location settings check only when GPS or the network provider is off and no check
     * is pending. The request asks for balanced-power accuracy every 600000 ms (10 minutes), at
     * most every 300000 ms (5 minutes). The result comes back asynchronously. RESOLUTION_REQUIRED
     * shows the system dialog with request code 101 and leaves the flag set.
     */
    protected void checkPermissions() {    //Check for Gps and Network service
        try {
            if (locationManager == null)
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) && !locationToggleInProcess) {
                locationToggleInProcess = false;
                mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(600000);
                mLocationRequest.setFastestInterval(300000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
                pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest.build());
                // Set before the callback is attached, so a focus change in the meantime can't
                // start a second check.
                locationToggleInProcess = true;
                pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {
                        Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                locationToggleInProcess = false;
                                // All location settings are satisfied.
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied.
                                // But could be fixed by showing the user a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    // Ask to turn on GPS automatically
                                    status.startResolutionForResult(BaseActivity.this, 101);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied.
                                // However, we have no way to fix the
                                // settings so we won't show the dialog.
                                locationToggleInProcess = false;
                                break;
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for any request code, including 101 from the location dialog, so the next focus
        // change checks the settings again whatever the user chose.
        locationToggleInProcess = false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Only the final STATE_OFF and STATE_ON states act. Each stores the matching flag and calls
     * its hook; the turning-on and turning-off states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback for a missing extra and matches no case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        final SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("bluetoothEnabled", false);
                        editor.commit();
                        disconnectConnections();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        final SharedPreferences.Editor editor2 = sharedPref.edit();
                        editor2.putBoolean("bluetoothEnabled", true);
                        editor2.commit();
                        connectConnections();
                        break;
                }
            }
        }
    };

    /**
     * These hooks only log here; subclasses override them to react when Bluetooth turns off or on.
     */
    public void disconnectConnections(){
        Log.d("baseActivity","disconnect from base");
    }
    public void connectConnections(){
        Log.d("baseActivity","connect from base");
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
        googleApiClient.disconnect();
        super.onDestroy();
    }

}
