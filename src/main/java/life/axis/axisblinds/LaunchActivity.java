/*
 * Launch screen: after BaseActivity's setup it waits LAUNCH_DELAY ms, sets a few boolean flags in
 * the default preferences, opens MainActivity and finishes itself.
 */
package life.axis.axisblinds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import life.axis.axisblinds.mainActivity.MainActivity;

public class LaunchActivity extends BaseActivity {

    /**
     * Milliseconds before startMainActivity runs.
     */
    private static final int LAUNCH_DELAY = 300;
    String tag = "LaunchActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, LAUNCH_DELAY);

    }


    private void saveStatesInPref(String key) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(key, true);
        // apply() queues the write asynchronously, unlike the commit() calls in BaseActivity.
        sharedPrefEditor.apply();
    }

    /**
     * Returns true when the key has never been stored.
     */
    private boolean getStatesInPref(String key) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        sharedPref.edit();
        boolean resultInPref = sharedPref.getBoolean(key, true);
        Log.d("launch", "inside" + resultInPref);
        return resultInPref;
    }

    private void startMainActivity() {

        Log.d("launch", "inside");
        // The flag defaults to true and is not written here, so groupCreationEmpty is set on every
        // launch until firstTimeInstallation is stored as false.
        if (getStatesInPref("firstTimeInstallation")) {
            saveStatesInPref("groupCreationEmpty");
        }
        saveStatesInPref(IntentRequest.DataKey.Registered);
        getStatesInPref(IntentRequest.DataKey.Registered);

        Intent launchActivity = new Intent(LaunchActivity.this, MainActivity.class);
        startActivity(launchActivity);
        // finish() removes this screen, so Back from MainActivity doesn't return to it.
        finish();
    }
}
