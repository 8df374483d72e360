/*
 * Runs a two-step permission screen: a Bluetooth panel whose button turns Bluetooth on and records
 * that choice, then a location panel whose button requests runtime permissions. The permissions
 * requested depend on the API level, and each request code has its own result branch. A granted
 * first result and a decline in the follow-up dialog both finish with RESULT_OK, so the caller
 * cannot tell them apart by result code. Back presses are ignored, so the user leaves only through
 * these buttons.
 */
package life.axis.axisblinds.onBoarding;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;

@SuppressLint("MissingPermission")
public class newBluetoothActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both panels share one screen, and exactly one is visible at a time, starting with the
     * Bluetooth panel.
     */
    RelativeLayout bt_frame, loc_frame;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_permission);
        findViewById(R.id.bt_setupbtn).setOnClickListener(this);
        findViewById(R.id.loc_setupbtn).setOnClickListener(this);

        bt_frame = findViewById(R.id.bluetooth_frame);
        loc_frame = findViewById(R.id.location_frame);
        bt_frame.setVisibility(View.VISIBLE);
        loc_frame.setVisibility(View.GONE);

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bt_setupbtn:

                // Stores bluetoothEnabled as true in the default shared preferences before trying
                // the adapter; commit writes synchronously.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                sharedPreferences.getBoolean("key",true);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("bluetoothEnabled",true);
                editor.commit();
                // getDefaultAdapter returns null on devices without Bluetooth, and then enabling
                // is skipped. A SecurityException from enable is swallowed, so the flow moves to
                // the location panel whatever the outcome.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                try {
                    if (bluetoothAdapter != null) bluetoothAdapter.enable();
                }catch (SecurityException e){

                }
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putBoolean("key",false);
                e.commit();

                bt_frame.setVisibility(View.GONE);
                loc_frame.setVisibility(View.VISIBLE);
                break;

            case R.id.loc_setupbtn:


                // Above API 30, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions, so
                // they are asked for together with both location permissions; lower levels ask
                // only for location.
                if (Build.VERSION.SDK_INT > 30) {
                    Log.i("main","On Resume Permissions 11");

                    requestPermissions(new String[]{BLUETOOTH, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, IntentRequest.REQUEST_BLUETOOTH_SCAN);
                } else if (Build.VERSION.SDK_INT <= 30) {
                    Log.i("main","On Resume Permissions 12");
                    requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, IntentRequest.REQUEST_ACCESS_COARSE_LOCATION);
                }
                break;

        }
    }



    /**
     * Back presses do nothing, so this screen can only be left through its buttons.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * The retry dialogs re-request the same set under the same code, so a repeated denial comes
     * back into the same branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case IntentRequest.REQUEST_ACCESS_COARSE_LOCATION:
                try {
                    // Only the first result decides, which here is ACCESS_FINE_LOCATION. An empty
                    // grantResults makes this index throw; the catch swallows it and the activity
                    // stays open.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("location_permission", "coarse location permission granted");
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.location_precise_title));
                        builder.setMessage(getString(R.string.location_precise_msg_new));
                        builder.setPositiveButton(getResources().getString(R.string.ok_allow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, IntentRequest.REQUEST_ACCESS_COARSE_LOCATION);
                            }
                        });
                        // Declining still sets RESULT_OK and finishes, just like a grant.
                        builder.setNegativeButton(getResources().getString(R.string.ok_decline), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent returnIntent = new Intent();
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                        builder.show();
                    }
                } catch (Exception ex) {
                }
                break;
            case IntentRequest.REQUEST_BLUETOOTH_SCAN:
                // An empty result array leaves the screen open with no dialog.
                if (grantResults.length == 0) {
                    break;
                }
                // Only the first entry, BLUETOOTH, is checked; the other four results do not
                // change the outcome.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("location_permission", "coarse location permission granted");
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.bt_overlay_title));
                    builder.setMessage(getString(R.string.bt_overlay_message));
                    builder.setPositiveButton(getResources().getString(R.string.ok_allow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{BLUETOOTH, BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, IntentRequest.REQUEST_BLUETOOTH_SCAN);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.ok_decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent returnIntent = new Intent();
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                    builder.show();
                }
                break;
        }
    }

}
