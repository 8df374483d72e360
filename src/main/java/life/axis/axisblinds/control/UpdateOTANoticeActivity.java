/*
 * Runs the firmware download screen that comes before a gear update, then hands off to the update
 * activities and reports their outcome to the caller. Creation calls startUpdate. Without network
 * access the user is sent to settings and the check is retried after twelve seconds. With access,
 * startFileDownload fetches the Bluetooth file and then the Zigbee file through OTAscheduling and
 * otaServerHelper, which call back into this class. The fileType field records which file is in
 * flight, so progress and completion callbacks know which stage they belong to. onActivityResult
 * then chains OTAUpdateActivity and OTAUpdateCompleteActivity and returns their result.
 */
package life.axis.axisblinds.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.common.CompatibleDevicesDialog;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.otaServer.OTAscheduling;
import life.axis.axisblinds.otaServer.otaServerHelper;
import life.axis.axisblinds.update.OTAConstants;
import life.axis.axisblinds.update.OTAUpdateActivity;
import life.axis.axisblinds.update.OTAUpdateCompleteActivity;

/**
 * Acts as the listener for both download helpers, so setServerProgress, setFilename, setMessage
 * and downloadStatus arrive here and move the two-file sequence forward.
 */
public class UpdateOTANoticeActivity extends BaseActivity implements View.OnClickListener, OTAscheduling.OTASchedulingListener, otaServerHelper.OTAServerListener {

    private RelativeLayout layout ;
    private AxisGearDevice device;
    private BluetoothDevice bltDevice;
    private View rootView;
    private OTAscheduling otaScheduling;
    private otaServerHelper OtaServerHelper;
    private TextView update;
    private Handler handler;
    private ProgressBar circularBar;
    private static final String tag = "UpdateOTANoticeActivity";
    /**
     * Static and public: initializeListener fills it before startUpdate runs, and
     * startFileDownload reads it through the class name, so it must be set before any download
     * starts.
     */
    public static SharedPreferences savedValues;
    private FrameLayout fadeScreen;
    /**
     * Set to true by checkConnection when it asks to enable Bluetooth, and read in
     * onActivityResult to chain the location prompt once Bluetooth comes on; being static, it
     * outlives this instance.
     */
    private static boolean locationStatus;
    /**
     * Names the file currently downloading; startFileDownload resets it to the Bluetooth constant
     * and completeUpdate switches it to the Zigbee constant, and setServerProgress and
     * completeUpdate branch on it.
     */
    private String fileType = "BT";
    private TextView firmware_text;
    /**
     * True while the location dialog is open, so checkConnection and onActivityResult cannot stack
     * a second copy.
     */
    private boolean isShown =false;

    /**
     * Tags passed to checkIfUpdateShouldContinue to choose which stored file name to compare.
     */
    private final int bt_file = 1;
    private final int zb_file = 2;
    CompatibleDevicesDialog compDialog;
    ArrayList<AxisGearDevice> gearDevices;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_notice);
        final TextView errorMsg = findViewById(R.id.statustxt);
        errorMsg.setText("Looking for update...");
        fadeScreen = findViewById(R.id.fade_screen_inside);
        fadeScreen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                checkConnection();
            }
        });

        // Both extras are passed on unchanged to the update activities and returned in results;
        // finishUpdate dereferences device, so the caller must supply it.
        device = getIntent().getParcelableExtra("life.axis.gearDevice");
        bltDevice = getIntent().getParcelableExtra("life.axis.bluetoothDevice");
        firmware_text=findViewById(R.id.textView40);
        // Turns a stored file name into a display label. For example "abcdefgh1_2_3.cyacd" becomes
        // "abcdefgh1_2_3", then "abcdefgh1.2.3", and substring(8) leaves "1.2.3". The name must
        // still have at least eight characters after ".cyacd" is removed, or substring throws.
        if(getIntent().getStringExtra("life.axis.firmwareVersion") != null) {
            String fw_version = getIntent().getStringExtra("life.axis.firmwareVersion");
            if(fw_version != null) {
                fw_version = fw_version.replace(".cyacd", "");
                fw_version = fw_version.replace("_", ".");
                fw_version = "FIRMWARE VERSION " + fw_version.substring(8);
                firmware_text.setText(fw_version);
            }
        }


        // initializeListener must follow setContentView and the toolbar setup, because it looks up
        // views and immediately starts the update.
        initializeToolBar();
        initializeListener();
    }

    /**
     * Returns true when the stored BT or ZB file name does not contain the device firmware version
     * as a substring. If nothing is stored, the name defaults to "invalid", which usually forces
     * true. For example, a stored "x_1_4.cyacd" against a device version "1_4" gives false, so no
     * update is offered. Any other tag returns false.
     */
    protected boolean checkIfUpdateShouldContinue(int tag, AxisGearDevice device){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        switch(tag){
            case bt_file:
                String ota_prefence = preferences.getString("life.axis.otaBTFile", "invalid");
                String dev = device.getFirmwareVersion();
                Log.d(UpdateOTANoticeActivity.tag, "ota_server" + ota_prefence + "dev" + dev );
                if(!preferences.getString("life.axis.otaBTFile", "invalid").contains(device.getFirmwareVersion())){
                    return true;
                }else{
                    return false;
                }
            case zb_file:
                if(!preferences.getString("life.axis.otaZBFile", "invalid").contains(device.getFirmwareVersion())){
                    return true;
                }else{
                    return false;
                }
            default:
                return false;
        }

    }

    /**
     * Gives the window a white status bar with dark icons, and a white action bar with a back
     * arrow.
     */
    private void initializeToolBar(){
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Toolbar customToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(customToolBar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.updating_firmware);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        // Rewraps the title set just above in a black span, so it stays readable on the white
        // background.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

    }

    /**
     * Caches the status views and the shared preferences before calling startUpdate, because the
     * download path uses both.
     */
    private void initializeListener() {
        handler = new Handler();
        savedValues = this.getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);

        layout = findViewById(R.id.download_view);
        update = findViewById(R.id.statustxt);
        circularBar = findViewById(R.id.circular_progresBar);
        startUpdate();
    }




    /**
     * Home returns RESULT_FIRST_USER, which differs from the RESULT_CANCELED of onBackPressed, so
     * the caller can tell the two exits apart; with no break, super still runs after finish().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_FIRST_USER, resultIntent);
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When CheckConnection() is false, the layout switches to the tappable retry state and a
     * dialog that cannot be cancelled asks for network access. Otherwise the Bluetooth download
     * starts at once with the label at 0 %.
     */
    private void startUpdate(){
        if(!CheckConnection()){
            changeView();
            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateOTANoticeActivity.this);
            builder.setTitle("This app needs network access");
            builder.setMessage("Please connect to internet to complete installation.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            //Prompt user to turn on network
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

                            layout.setClickable(false);
                            layout.setBackgroundColor(getResources().getColor(R.color.layoutColorSecondary));

                            // update text
                            update.setText("Looking for update...");
                            //circular bar
                            circularBar.setVisibility(View.VISIBLE);
                            //check for network access
                            networkAccessGranted();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else {
            layout.setBackgroundColor(getResources().getColor(R.color.layoutColorSecondary));
            update.setText("Downloading update ( 0 %)");
            layout.setClickable(false);
        startFileDownload();
        }
    }

    /**
     * Clears every pending handler task first, so a delayed completeUpdate, finishUpdate or
     * network re-check cannot run after finish(). The caller receives RESULT_CANCELED plus the
     * bluetoothDropped flag and the device.
     */
    @Override
    public void disconnectConnections(){
        Log.d("update download", "Bluetooth Dropped");
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(getApplicationContext(),"Unexpected disconnection or Gear has timed out.",Toast.LENGTH_LONG).show();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("life.axis.bluetoothDropped", true);
        resultIntent.putExtra("life.axis.gearDevice", device);

        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Sets RESULT_CANCELED with an empty intent before the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed(){
        Intent backResult = new Intent();
        setResult(RESULT_CANCELED, backResult);
        super.onBackPressed();
    }

    /**
     * Creates the dialog fragment once and reuses it on later calls; it is marked non-cancellable
     * after show().
     */
    public void showCompDevicesDialog() {
        if (compDialog == null) {
            compDialog = new CompatibleDevicesDialog();
        }
        compDialog.show(getFragmentManager(), "CompDevicesDialog" );
        compDialog.setCancelable(false);
    }


    @Override
    public void onClick(View v) {

    }
    /**
     * Puts the screen in the retry state: spinner hidden, primary colour, "DOWNLOAD UPDATE", and a
     * tap runs startUpdate again.
     */
    public void changeView(){
        circularBar.setVisibility(View.INVISIBLE);
        layout.setBackgroundColor(getResources().getColor(R.color.layoutColorPrimary));
        update.setText("DOWNLOAD UPDATE");
        layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startUpdate();
            }
        });
    }


    /**
     * The Bluetooth stage fills 0 to 50 and the Zigbee stage fills 50 to 100. For example,
     * Bluetooth at 60 shows 30 %, and Zigbee at 60 shows 80 %. Integer division rounds down, so 99
     * shows 49 % or 99 %. Only a value of exactly 100 calls completeUpdate; a value above 100
     * matches no branch.
     */
    @Override
    public void setServerProgress(int progress) {
        // Each of the two files counts for half of the shown progress
        int halfProgress = progress/2;

        Log.d(tag, "inside set progress");

        if(progress == 100 && fileType.equals(OTAConstants.bluetoothHardware)) {
            update.setText("Downloading update ( " + halfProgress + " %)" );
            completeUpdate();
        }else if(progress < 100 && fileType.equals(OTAConstants.bluetoothHardware)){
            update.setText("Downloading update ( " + halfProgress + " %)" );
        }else if(progress < 100 && fileType.equals(OTAConstants.zigbeeHardware)){
            update.setText("Downloading update ( " + (50+halfProgress) + " %)" );
        }else if(progress == 100 && fileType.equals(OTAConstants.zigbeeHardware)){
            Log.d(tag,"complete update zigbee - set progress");
            update.setText("Downloading update ( " + (50+halfProgress) + " %)" );
            completeUpdate();
        }




    }

    /**
     * Both outcomes hide the spinner and pass the file to prepareForInternalDownload for the
     * testing platform; result does not change the path taken.
     */
    @Override
    public void downloadStatus(boolean result, String file) {
        if(result){
            circularBar.setVisibility(View.INVISIBLE);
            otaScheduling.prepareForInternalDownload(OTAConstants.testingPlatform, file);
        }else{
            circularBar.setVisibility(View.INVISIBLE);
            otaScheduling.prepareForInternalDownload(OTAConstants.testingPlatform, file);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return  super.dispatchTouchEvent(ev);
    }


    @Override
    public void setAllFilename(String file, String partFilename) {

    }

    /**
     * The invalid-file marker means there is nothing to install, so completeUpdate runs 100 ms
     * later through the handler to move the sequence forward. Any other name goes straight to
     * DirectInstallation.
     */
    @Override
    public void setFilename(String file) {
        if (file.equalsIgnoreCase(OTAConstants.invalidFile)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeUpdate();
                }
            }, 100);
        } else {
            OtaServerHelper.DirectInstallation(file);
        }
    }

    /**
     * Every message is shown. Only "Download failed", matched case-insensitively, opens the error
     * popup, and that popup finishes the activity when it is dismissed.
     */
    @Override
    public void setMessage(String msg) {
        update.setText(msg);
        if(msg.equalsIgnoreCase("Download failed")){
            showErrorPopup();
        }
    }

    /**
     * Moves the two-stage sequence forward. After the Zigbee file it shows completion and
     * schedules finishUpdate 100 ms later. After the Bluetooth file it starts the Zigbee download
     * instead.
     */
    private void completeUpdate(){

        if(fileType.equals(OTAConstants.zigbeeHardware)){
            Log.d(tag, "complete update zigbee");
            update.setText("Latest firmware downloaded!");
            update.setEnabled(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishUpdate();
                }
            }, 100);
        }else if(fileType.equals(OTAConstants.bluetoothHardware)){

            Log.d(tag, "starting zigbee download");
            // fileType must change before DirectDownload, so the first progress callbacks for the
            // second file are mapped into the 50 to 100 range.
            fileType = OTAConstants.zigbeeHardware;
            otaScheduling.DirectDownload(OTAConstants.testingPlatform, OTAConstants.zigbeeHardware);
        }
    }

    /**
     * The device hardware version chooses which stored file name to check. A match with the
     * Bluetooth constant uses the BT file; anything else uses the ZB file. The continue option
     * appears only when checkIfUpdateShouldContinue says the stored file differs from the device
     * firmware; otherwise the screen shows the up-to-date text and stays unclickable.
     */
    private void finishUpdate(){
        layout.setBackgroundColor(getResources().getColor(R.color.layoutColorPrimary));
        //offer the update only if the stored BT or ZB file name does not contain the device firmware version
        if(device.getHardwareVersion().contains(OTAConstants.bluetoothHardware)) {
            if (checkIfUpdateShouldContinue(bt_file, device)) {
                update.setText(getString(R.string.continue_update));
                layout.setClickable(true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drops pending handler tasks and releases the server helper before
                        // handing off to the update activity.
                        handler.removeCallbacksAndMessages(null);
                        OtaServerHelper.onDestroy();
                        startUpdateActivity();
                    }
                });
            } else {
                update.setText(getString(R.string.update_uptodate));
                layout.setClickable(false);
            }
        }else{
            if (checkIfUpdateShouldContinue(zb_file, device)) {
                update.setText(getString(R.string.continue_update));
                layout.setClickable(true);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.removeCallbacksAndMessages(null);
                        OtaServerHelper.onDestroy();
                        startUpdateActivity();
                    }
                });
            } else {
                update.setText(getString(R.string.update_uptodate));
                layout.setClickable(false);
            }
        }
    }

    /**
     * Launches OTAUpdateActivity with only the start flag, the gear device and the Bluetooth
     * device as extras; its result arrives in onActivityResult under REQUEST_GEAR_UPDATE.
     */
    public void startUpdateActivity() {
        ArrayList<AxisGearDevice> gdList = new ArrayList<>();
        gearDevices = new ArrayList<>();
        gearDevices.add(device);
        gdList.add(device);
        Intent upgradeIntent = new Intent(this, OTAUpdateActivity.class);
        upgradeIntent.putExtra("life.axis.startFirmwareUpdate", true);
        upgradeIntent.putExtra("life.axis.gearDevice", device);
        upgradeIntent.putExtra("life.axis.bluetoothDevice", bltDevice);
        startActivityForResult(upgradeIntent, IntentRequest.REQUEST_GEAR_UPDATE);

    }

    /**
     * Waits 12000 ms (12 s) after the user leaves for network settings before re-checking. On
     * success the Bluetooth download starts. On failure the screen returns to the retry state.
     */
    public void networkAccessGranted(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CheckConnection()) {
                    layout.setBackgroundColor(getResources().getColor(R.color.layoutColorSecondary));

                    update.setText("Downloading update ( 0 %)");
                    layout.setClickable(false);
                    circularBar.setVisibility(View.INVISIBLE);
                    startFileDownload();
                } else {
                    changeView();
                    // The check runs late, so the activity may already be closing; the dialog is
                    // shown only while the window is still usable.
                    if(!isFinishing()&&!isDestroyed()) {
                        showNoInternetDialog();
                    }
                }
            }
        }, 12000);
    }

    /**
     * Gives information only: OK just closes it, and the retry path stays with the layout tap that
     * changeView set up.
     */
    public void showNoInternetDialog() {
        // Build dialog with message to user
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Functionality limited");
        builder.setMessage("Update failed due to no internet access. Try again.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog2) {
                //Note: may not want to do anything on dismissal
            }
        });
        // Show dialog to user
        builder.show();
    }

    /**
     * Creates fresh scheduling and server helpers on each call and registers this activity as
     * their listener, so older instances no longer report here. The sequence always starts with
     * the Bluetooth file.
     */
    public void startFileDownload() {

        otaScheduling = new OTAscheduling(this);
        otaScheduling.setListener(this);
        OtaServerHelper = new otaServerHelper(this);
        OtaServerHelper.setListener(this);
        String file = "otafile";
        file = UpdateOTANoticeActivity.savedValues.getString(getString(R.string.ota_file_name), file);
        final File otafile = new File(getFilesDir() + "/" + file);

        circularBar.setVisibility(View.INVISIBLE);
        fileType = OTAConstants.bluetoothHardware;
        otaScheduling.DirectDownload(OTAConstants.testingPlatform, OTAConstants.bluetoothHardware);
    }

    /**
     * Closing the dialog in any way finishes with RESULT_CANCELED.
     */
    private void showBluetoothFail(){
        AlertDialog.Builder builder = new AlertDialog.Builder(UpdateOTANoticeActivity.this);
        builder.setTitle("Connection Error");
        builder.setMessage(R.string.ota_bluetooth_fail);
        builder.setPositiveButton(R.string.got_it, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Intent resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        builder.show();
    }

    /**
     * A BadTokenException, thrown when the activity window is already gone, is caught; no popup
     * appears and the activity is not finished from here.
     */
    private void showErrorPopup(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateOTANoticeActivity.this);
            builder.setTitle("Download Failed");
            builder.setMessage(R.string.ota_download_fail);
            builder.setPositiveButton(R.string.got_it, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                }
            });
            builder.show();
        } catch(WindowManager.BadTokenException unused) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            // Bluetooth enable result. On success the fade screen is removed, and the location
            // prompt follows if checkConnection flagged it. On refusal the fade screen stays on
            // top so a tap asks again.
            case IntentRequest.REQUEST_ENABLE_BLUETOOTH:
                if(resultCode == RESULT_OK){
                    fadeScreen.setVisibility(View.GONE);

                    if(locationStatus){
                        enableLocationPopup();
                    }
                }else if(resultCode == RESULT_CANCELED){
                    fadeScreen.setVisibility(View.VISIBLE);
                    fadeScreen.bringToFront();
                }
                break;
            // Success with data moves on to OTAUpdateCompleteActivity in update display mode. Any
            // other outcome, including success without data, shows the Bluetooth failure dialog,
            // which finishes the activity.
            case IntentRequest.REQUEST_GEAR_UPDATE:
                if(resultCode == Activity.RESULT_OK && data != null) {
                    // create explicit intent callbacks
                    Intent resultIntent = new Intent(this, OTAUpdateCompleteActivity.class);
                    resultIntent.putExtra("life.axis.startFirmwareUpdate", true);
                    resultIntent.putExtra("life.axis.gearDevice", device);
                    resultIntent.putExtra("life.axis.bluetoothDevice", bltDevice);
                    resultIntent.putExtra("life.axis.testingPlatform", OTAConstants.testingPlatform);
                    resultIntent.putExtra("life.axis.firmwareUpdateRetry", OTAConstants.update_display_parameter);
                    startActivityForResult(resultIntent, IntentRequest.REQUEST_UPDATE_BOOTLOADER);
                }else {
                    showBluetoothFail();
                }
                break;
            // A null data intent is treated like a cancel. RESULT_FIRST_USER relaunches the
            // complete activity in retry mode under the same request code, so retries loop through
            // this case. Any other result copies the log, version, status (default 0) and device
            // back to the caller as RESULT_OK.
            case IntentRequest.REQUEST_UPDATE_BOOTLOADER:

                if(resultCode!= Activity.RESULT_CANCELED && data != null) {
                    if(resultCode == Activity.RESULT_FIRST_USER){
                        Intent resultIntent = new Intent(this, OTAUpdateCompleteActivity.class);
                        resultIntent.putExtra("life.axis.startFirmwareUpdate", true);
                        resultIntent.putExtra("life.axis.gearDevice", device);
                        resultIntent.putExtra("life.axis.bluetoothDevice", bltDevice);
                        resultIntent.putExtra("life.axis.firmwareUpdateRetry", OTAConstants.retry_display_parameter);
                        resultIntent.putExtra("life.axis.testingPlatform", OTAConstants.testingPlatform);
                        startActivityForResult(resultIntent, IntentRequest.REQUEST_UPDATE_BOOTLOADER);
                    }else {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("life.axis.cloudFirmwareLog", (Parcelable) data.getParcelableExtra("life.axis.cloudFirmwareLog"));
                        resultIntent.putExtra("life.axis.firmwareVersion", data.getStringExtra("life.axis.firmwareVersion"));
                        resultIntent.putExtra("life.axis.updateStatus", data.getIntExtra("life.axis.updateStatus", 0));
                        resultIntent.putExtra("life.axis.gearDevice", (Parcelable) data.getParcelableExtra("life.axis.gearDevice"));

                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }else{
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }

                break;
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Counts location as on when either the GPS or the network provider is enabled.
     */
    public boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Acts only when Bluetooth or location is off, and covers the screen with the fade layer. With
     * Bluetooth on and location off, it shows the location dialog. Whenever Bluetooth is off, the
     * second condition is true, so it requests enabling and sets locationStatus, and the location
     * prompt then follows the result.
     */
    public void checkConnection(){
        if(!isBluetoothEnabled() || !isLocationEnabled()) {
            locationStatus = false;
            boolean bluetoothOn,locationOn;
            bluetoothOn = isBluetoothEnabled();
            locationOn = isLocationEnabled();
            fadeScreen.setVisibility(View.VISIBLE);
            fadeScreen.bringToFront();
            fadeScreen.invalidate();

            if(bluetoothOn==true && locationOn==false && isShown == false){
                enableLocationPopup();
            }
            if ((!bluetoothOn && !locationOn) || bluetoothOn==false) {
                locationStatus = true;
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    // A SecurityException from the request is caught and ignored, which leaves the
                    // fade screen in place for another tap.
                    startActivityForResult(enableBTIntent, IntentRequest.REQUEST_ENABLE_BLUETOOTH);
                } catch (SecurityException u) {

                }
            }
        }
    }

    /**
     * Shows the prompt only when location is off and none is open. When it is dismissed, the
     * settings screen opens only if the secure provider list reads null or empty, and the fade
     * screen is removed in either case.
     */
    private void enableLocationPopup(){
        if(!isShown && !isLocationEnabled()) {
            isShown=true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Enable either GPS or any other location service to find current location. Click OK to go to location services settings to let you do so.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog2) {
                    String providerStatus = android.provider.Settings.Secure.getString(getContentResolver(),
                            android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    isShown=false;
                    fadeScreen.setVisibility(View.GONE);

                    if (providerStatus == null || providerStatus.equals("")) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }
            });
            builder.show();
        }
    }
}
