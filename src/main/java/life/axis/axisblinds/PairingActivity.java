/*
 * Runs the Bluetooth pairing screen: it checks and requests Bluetooth and location permissions,
 * scans for nearby devices, lists the ones that pass a filter, and starts a setup activity for the
 * device the user taps. On first launch a rationale dialog comes before the permission request,
 * and a granted result starts the scan. On later launches the scan starts straight away. The
 * scanner, the list adapter and the selected position are shared by the scan callbacks, the
 * refresh gesture and the click handlers. The setup result is handed back to whoever started this
 * screen, together with the chosen Bluetooth device.
 */
package life.axis.axisblinds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashSet;

import life.axis.axisblinds.bluetooth.BluetoothDevicesAdapter;
import life.axis.axisblinds.bluetooth.BluetoothScanManager;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.calibration.InitialSetupActivity;
import life.axis.axisblinds.calibration.SetupDialog;
import life.axis.axisblinds.common.PairingDialog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * The list adapter and scan manager stay null until startPairingActivity runs, so every callback
 * that touches them checks for null first.
 */
public class PairingActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, SetupDialog.SetupDialogListener, ScanManager.DeviceScanListener {

    private static final String tag = "PairingActivity";
    /**
     * Delay in milliseconds before the pull-to-refresh spinner is hidden, so 10000 gives ten
     * seconds whether or not the scan has finished.
     */
    private static final int ANIMATION_LENGTH = 10000;
    private BluetoothDevicesAdapter btAdapter;
    private ScanManager scanManager;
    private SetupDialog setupDialog;
    private BluetoothDevice btDevice;
    private AxisGearDevice gearDeviceToSetup;
    /**
     * Index into btAdapter of the tapped device; -1 means nothing has been chosen yet.
     */
    private int selectedPosition = -1;
    /**
     * Addresses the caller already knows, which are never shown in the list; it is kept across
     * recreation through onSaveInstanceState.
     */
    private HashSet<String> knownAddresses = new HashSet<>();
    private PairingDialog pdialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairing_activity);
        initializeToolbar();
        initializeListeners();
        InitializeWindows();

        if (savedInstanceState == null) {
            Intent resultIntent = getIntent();
            if (resultIntent != null) {
                // On a fresh start the excluded addresses come from the launching intent's extra
                // under the same key used for saved state.
                knownAddresses = (HashSet<String>) resultIntent.getSerializableExtra("life.axis.addressesHash");
            }
        } else {
            knownAddresses = (HashSet<String>) savedInstanceState.getSerializable("life.axis.addressesHash");
            // After recreation the fragment manager re-attaches dialogs by tag, so they are looked
            // up again instead of being created a second time.
            setupDialog = (SetupDialog) getFragmentManager().findFragmentByTag("SetupDialog");
            pdialog = (PairingDialog) getFragmentManager().findFragmentByTag("pdialog");
        }
        requestBluetoothPermission();
    }

    public void startPairingActivity(){
        // On API levels above R (31 and up) all three permissions must be granted, or the full set
        // is requested. The result comes back with REQUEST_BLUETOOTH_SCAN.
        boolean bluetooth = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
        boolean connect = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        boolean scan = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Log.i("main", "On Resume Permissions 11");

            if (!bluetooth || !connect || !scan) {
                requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        IntentRequest.REQUEST_BLUETOOTH_SCAN);
            }

        } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            Log.i("main", "On Resume Permissions 12");
            //        request location permission
            requestLocationPermission();

        }

        // Scanning starts here without waiting for the permission result. A later grant reaches
        // refreshDeviceList, which clears the list and scans again.
        scanManager = new BluetoothScanManager(this, true);
        btAdapter = new BluetoothDevicesAdapter(this, R.layout.bluetooth_device_item);
        scanManager.setOnNewDeviceFoundListener(this);
        scanManager.startScanning();
        ListView unknownDevicesListView = findViewById(R.id.listView_unknownDevices);
        unknownDevicesListView.setAdapter(btAdapter);

        // A dialog restored in onCreate is dismissed rather than reused; in both cases it gets
        // this activity as its listener.
        if (setupDialog == null)
            setupDialog = new SetupDialog();
        else
            setupDialog.dismiss();

        setupDialog.setSetupDialogListener(this);
        // Calling this again only sets the same two listeners on the same views.
        initializeListeners();
        initializePairingDialog();
    }

    @Override
    public void disconnectConnections(){
        // Stops an ongoing scan; connectConnections undoes this by clearing the list and scanning
        // again through refreshDeviceList.
        if(scanManager != null && scanManager.isScanning()){
            scanManager.stopScanning();
        }

    }
    @Override
    public void connectConnections(){
        refreshDeviceList();
    }

    // launch dialog to show user the reason for requesting location permission
    // then request the permission once user dismisses the dialog
    private void requestLocationPermission() {

        // Returns at once when both location permissions are already held, so the rationale dialog
        // only shows when at least one is missing.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.location_overlay_title));
        builder.setMessage(getString(R.string.location_overlay_message));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The request is sent from the dismiss listener, so it fires however the dialog is
                // closed, not only on OK.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        IntentRequest.REQUEST_ACCESS_COARSE_LOCATION);
            }
        });
        builder.show();
    }

    private void requestBluetoothPermission() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        // The preference under "key" defaults to true and is set to false only after a granted
        // first-scan result. If the user declines, the dialog appears again on the next launch.
        boolean isFirstStart = prefs.getBoolean("key", true);
        if(isFirstStart) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.bt_overlay_title));
            builder.setMessage(getString(R.string.bt_overlay_message));
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(
                            new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            IntentRequest.REQUEST_BLUETOOTH_FIRST_SCAN);
                }
            });
            builder.show();
        } else{
            // Not a first start, so the scan begins without a rationale dialog.
            startPairingActivity();
        }
    }

    private void initializePairingDialog() {
        if (pdialog != null)
            pdialog.dismiss();
        pdialog = new PairingDialog();
        // The dialog cannot be cancelled by touch or back; any older instance is dismissed first
        // so only one is shown under the "pdialog" tag.
        pdialog.setCancelable(false);
        pdialog.show(getFragmentManager(), "pdialog");
    }

    private void initializeToolbar() {
        // Keeps the screen on while this activity is visible, so it does not sleep during a scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        ColorDrawable colorDrawable = new ColorDrawable(
                getResources().getColor(R.color.white));
        actionBar.setBackgroundDrawable(colorDrawable);
        actionBar.setTitle(R.string.pairing_title);
        // The title is rebuilt as a span covering its whole length to make it black on the white
        // bar.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
    }

    private void InitializeWindows() {
        Window window = getWindow();
        // A white status bar with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the status icons are drawn
        // dark and stay visible.
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void initializeListeners() {
        SwipeRefreshLayout refreshLayout = findViewById(
                R.id.swipe_refresh_devices);
        refreshLayout.setOnRefreshListener(this);
        ListView unknownDevicesListView = findViewById(R.id.listView_unknownDevices);
        unknownDevicesListView.setOnItemClickListener(this);
    }

    private void startSetupActivity(BluetoothDevice btDevice, AxisGearDevice gearDevice) {
        Intent intent = new Intent(this, InitialSetupActivity.class);
        // The setup activity gets both the wrapped gear device and the raw Bluetooth device.
        // onActivityResult reads the same keys back.
        intent.putExtra("life.axis.gearDevice", gearDevice);
        intent.putExtra("life.axis.bluetoothDevice", btDevice);
        startActivityForResult(intent, IntentRequest.REQUEST_SETUP);
    }

    @Override
    public void onDeviceScanError() {

        try {

            // Any scan error turns the Bluetooth adapter off. A SecurityException from disable()
            // is ignored, so nothing else happens then.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.disable();
        } catch (SecurityException ex) {
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Results that arrive before startPairingActivity has built the adapter are dropped.
        if (btAdapter == null)
            return;

        AxisLogger.addEntry(this, tag, "Device found.");
        try {
            AxisLogger.addEntry(this, tag, "device found: " + device.getName() + " " + device.getAddress());
        } catch (SecurityException ex) {
        }
      // A device is listed only if the adapter does not already hold it and its address is not in
      // knownAddresses, so repeated scan results do not make duplicates.
      if( -1 == btAdapter.getPosition(device) && !knownAddresses.contains(device.getAddress()) ){
        		// only list devices whose address contains this prefix
                if(device.getAddress().contains("00:04:09")){
                	btAdapter.add(device);
            		btAdapter.notifyDataSetChanged();
            	}
                try {
                	// A device that was just added but reports no name is removed again. For
                	// example, a matching address with a null name is added and then removed, so
                	// it never stays in the list.
                	if(device.getName() == null){
                		btAdapter.remove(device);
                		btAdapter.notifyDataSetChanged();
                	}
                } catch (SecurityException ex) {}
            }
    }

    @Override
    public void onRefresh() {
        refreshDeviceList();
    }

    public void refreshDeviceList() {
        // btAdapter and scanManager stay null until startPairingActivity has run; in that case the
        // spinner is stopped and nothing else happens. Any other exception is swallowed.
        if (btAdapter == null || scanManager == null) {
            SwipeRefreshLayout refreshLayout = findViewById(
                    R.id.swipe_refresh_devices);
            refreshLayout.setRefreshing(false);
            return;
        }
        try {
            btAdapter.clear();
            btAdapter.notifyDataSetChanged();
            scanManager.startScanning();
            // The spinner is hidden on a fixed timer of ANIMATION_LENGTH, not when scan results
            // arrive.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SwipeRefreshLayout refreshLayout = findViewById(
                            R.id.swipe_refresh_devices);
                    refreshLayout.setRefreshing(false);
                }
            }, ANIMATION_LENGTH);
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Scanning stops first so the list cannot change under the chosen position.
        if (scanManager != null)
            scanManager.stopScanning();

        selectedPosition = position;
        if (-1 == selectedPosition) {
            AxisLogger.addEntry(this, tag, "Trying to set a device when none is selected.");
            return;
        }

        btDevice = getBluetoothDevice(selectedPosition);
        if (btDevice == null) {
            AxisLogger.addEntry(this, tag, "Cannot find device to set.");
            return;
        }

        try {
            // Devices with a null name are skipped without any log entry, so a tap on one does
            // nothing.
            if (btDevice.getName() != null) {
                AxisLogger.addEntry(this, tag, "bluetooth device name" + btDevice.getName());
                gearDeviceToSetup = new AxisGearDevice(btDevice);
                startSetupActivity(btDevice, gearDeviceToSetup);
            }
        } catch (SecurityException ex) {
        }

    }

    @Override
    public void onDialogSetupClick() {
        // Runs the same selection checks as onItemClick but is reached from the setup dialog. It
        // uses the selectedPosition that onItemClick stored.
        setupDialog.dismiss();
        if (-1 == selectedPosition) {
            AxisLogger.addEntry(this, tag, "Trying to set a device when none is selected.");
            setupDialog.dismiss();
            return;
        }

        btDevice = getBluetoothDevice(selectedPosition);
        if (btDevice == null) {
            AxisLogger.addEntry(this, tag, "Cannot find device to set.");
            setupDialog.dismiss();
            return;
        }

        try {
            if (btDevice.getName() != null) {
                gearDeviceToSetup = new AxisGearDevice(btDevice);
                startSetupActivity(btDevice, gearDeviceToSetup);
            }
        } catch (SecurityException ex) {
        }
    }

    @Override
    public void onDialogCancelClick() {
        setupDialog.dismiss();
        // Cancelling the setup dialog closes the whole screen, not only the dialog.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            AxisLogger.addEntry(this, tag, "Go back");
            // Up navigation stops the scan before finishing, and the item is still passed on to
            // the superclass.
            if (scanManager != null)
                scanManager.stopScanning();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (scanManager != null)
            scanManager.stopScanning();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key that onCreate reads in its restore branch.
        savedInstanceState.putSerializable("life.axis.addressesHash", knownAddresses);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case IntentRequest.REQUEST_BLUETOOTH_FIRST_SCAN:
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext());

                // Only the first entry of the result is checked, which is BLUETOOTH in the array
                // sent from requestBluetoothPermission. So a grant of that permission counts as
                // success even if a later entry was denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // open device list screen
                    Log.d(tag, "coarse location permission granted");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("bluetoothEnabled", true);
                    // commit() writes synchronously, so both flags are stored before
                    // startPairingActivity runs.
                    editor.commit(); // Very important to save the preference
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    try {
                        if (mBluetoothAdapter != null) mBluetoothAdapter.enable();
                    } catch (SecurityException ex) {
                    }
                    SharedPreferences.Editor editor1 = prefs.edit();
                    // Clearing the first-start flag here means later launches skip the rationale
                    // dialog and call startPairingActivity directly.
                    editor1.putBoolean("key", false);
                    editor1.commit(); // Very important to save the preference

                    startPairingActivity();
                } else {
                    // After a denied first-scan request the user only sees an explanation dialog.
                    // startPairingActivity is not called, so the list stays empty and refresh just
                    // stops the spinner.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.location_overlay_message_new));
                    builder.setMessage(getString(R.string.bt_precise_msg));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();

                }
                break;
            case IntentRequest.REQUEST_ACCESS_COARSE_LOCATION:
                // Here the first result entry is ACCESS_FINE_LOCATION, the first permission
                // requested in requestLocationPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // open device list screen
                    Log.d(tag, "coarse location permission granted");
                    refreshDeviceList();
                } else {
                    // show bt permission dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.bt_overlay_title));
                    builder.setMessage(getString(R.string.bt_overlay_message));
                    // Allow asks again for the full permission set with REQUEST_BLUETOOTH_SCAN, so
                    // the next result is handled by the case below.
                    builder.setPositiveButton(getResources().getString(R.string.ok_allow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(
                                    new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    IntentRequest.REQUEST_BLUETOOTH_SCAN);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.ok_decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            final Intent intent = new Intent();
                            // Declining finishes the screen with RESULT_OK and an intent without
                            // extras. The caller gets no device extras in that case.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    builder.show();
                }
                break;

            case IntentRequest.REQUEST_BLUETOOTH_SCAN:
                // Reached from startPairingActivity on newer API levels or from an Allow retry. A
                // grant rescans, and a denial shows the same Allow/Decline dialog, so the user can
                // keep retrying.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // open device list screen
                    Log.d(tag, "coarse location permission granted");
                    refreshDeviceList();
                } else {
                    // show bt permission dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.bt_overlay_title));
                    builder.setMessage(getString(R.string.bt_overlay_message));
                    builder.setPositiveButton(getResources().getString(R.string.ok_allow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(
                                    new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    IntentRequest.REQUEST_BLUETOOTH_SCAN);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.ok_decline), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            final Intent intent = new Intent();
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    builder.show();
                }
                break;


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        switch (requestCode) {

            case IntentRequest.REQUEST_SETUP:
                // Only a successful result with data ends pairing. The chosen device's data is
                // copied into a new intent for the caller.
                if (resultIntent != null && resultCode == RESULT_OK) {
                    AxisGearDevice gearDevice = resultIntent.getParcelableExtra("life.axis.gearDevice");
                    BluetoothDevice btDevice = resultIntent.getParcelableExtra("life.axis.bluetoothDevice");
                    // Both flags default to false when the setup activity leaves them out.
                    boolean customNameStatus = resultIntent.getBooleanExtra("life.axis.customNameStatus", false);
                    boolean calibrationStatus = resultIntent.getBooleanExtra("life.axis.calibrationStatus", false);
                    Intent data = new Intent();
                    data.putExtra("life.axis.gearDevice", gearDevice);
                    // The device returned is the one in the result extras, or else the one
                    // passed to setup.
                    data.putExtra("life.axis.bluetoothDevice", btDevice != null ? btDevice : this.btDevice);
                    data.putExtra("life.axis.calibrationStatus", calibrationStatus);
                    data.putExtra("life.axis.customNameStatus", customNameStatus);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (resultIntent != null && resultCode == RESULT_CANCELED) {
                    //Devices reloaded
                    onRefresh();
                } else {
                    //Devices reloaded
                    refreshDeviceList();
                }
                break;
            default:
                break;
        }
    }

    private BluetoothDevice getBluetoothDevice(int position) {
        // Guards against a stale index after the list was cleared. With three items, position 3 or
        // -1 returns null.
        if (btAdapter == null || btAdapter.getCount() <= position || position < 0)
            return null;
        return btAdapter.getItem(position);
    }
}
