/*
 * Runs firmware updates over Bluetooth for the gear devices passed in the launching intent, one
 * device at a time, and returns the devices whose flash completed together with the firmware file
 * names used. Picking a row parses a Bluetooth or Zigbee firmware file into flash rows and
 * connects a shared control helper, which calls enableBootloaderMode on the device. An OTA helper
 * is then built from those rows, and its progress and completion callbacks update the list rows
 * and a notification. One Handler holds the one-second start check, the 15-, 20- and 40-second
 * retry and watchdog timers, and the completion delay, and every teardown path clears it. Flags
 * set by the helper callbacks decide what those timers do. mState decides how much is saved and
 * restored when the activity is recreated.
 */
package life.axis.axisblinds.update;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.BluetoothOTAHelper;
import life.axis.axisblinds.bluetooth.BluetoothScanManager;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.common.OTAErrorDialog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * Every callback from the cancel dialog, file reader, OTA helper, control helper and list adapter
 * lands on this one instance, and the fields below carry state between those callbacks.
 */
public class UpdateActivity extends BaseActivity implements CancelDialog.CancelDialogListener,
        UpdateFileReader.FileReadStatusUpdater, BluetoothOTAHelper.ProgressListener,  BluetoothGeneralHelper.BluetoothGeneralHelperListener, UpdateAdapter.ClickListener {
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a value must be read
     * back under the key it was put with.
     */
    private static final String CANCEL_DIALOG_KEY = "cancelDialog";
    private static final String DEVICE_POSITION_KEY = "position";
    /**
     * Devices offered for update, taken from the launching intent; adapter positions index into
     * this list.
     */
    private ArrayList<AxisGearDevice> devices;
    private static final String SILICON_ID_KEY = "siliconId";
    private static final String SILICON_REV_KEY = "siliconRevision";
    private static final String CHECKSUM_TYPE_KEY = "checkSumType";
    private static final String TOTAL_LINES_KEY = "totalNumberLines";
    private static final String ROW_MODELS_KEY = "flashRowModelArray";
    private static final String DEVICES_KEY = "deviceArrayList";
    private static final String UPDATED_DEVICES_KEY = "updatedDeviceArrayList";
    private static final String BLUETOOTH_OTA_HELPER = "bluetoothOTAHelper";
    private static final String UPDATE_STATES_KEY = "updateStatesList";
    private static final String STATE_KEY = "state";

    /**
     * Stages stored in mState. In onSaveInstanceState each later stage falls through to the
     * earlier ones, so it saves everything they save. NORMAL_STATE has no save case.
     */
    private static final int SCANNING_STATE = 1;
    private static final int FLASHING_STATE = 2;
    private static final int READING_FILE_STATE = 0;
    private static final int NORMAL_STATE = 3;
    /**
     * Devices whose flash completed, appended in onFlashCompleted and returned by finishUpdate; a
     * device flashed twice is appended twice.
     */
    private ArrayList<AxisGearDevice> deviceList;

    private static final String tag = "updateActivity";
    /**
     * Set while a timed retry tears down an attempt, so finishCurrentUpdate keeps the wake lock
     * for the restarted attempt.
     */
    private boolean reconState  = false;

    /**
     * Row being flashed; onRowFlashed and onFlashCompleted use it, retries and errors use
     * lastClickedPosition, and resetStates sets both to the same value.
     */
    private int mDevicePosition = 0;
    /**
     * Line count of the parsed firmware file and the denominator of both progress percentages.
     */
    private int mTotalLines = 0;
    /**
     * Header values from the parsed file, handed to each new BluetoothOTAHelper; being static,
     * they are shared by every instance of this activity in the process.
     */
    private static String mSiliconID;
    private static String mSiliconRev;
    private static String mCheckSumType;
    private ArrayList<FlashRowModel> mFlashRowList;

    /**
     * Starts at READING_FILE_STATE, so a session saved before any row was picked re-parses a file
     * on restore.
     */
    private int mState = READING_FILE_STATE;

    private UpdateAdapter updateAdapter;
    private CancelDialog cancelDialog;
    private ScanManager scanManager;
    private BluetoothOTAHelper mBluetoothOTAHelper;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;

    private BluetoothDevice devicetoOTA=null;
    /**
     * Static flag that makes the home button and onSelect ask for confirmation; set by resetStates
     * and cleared on completion, error, watchdog timeout and version match.
     */
    private static boolean updateInprogress = false;

    public SharedPreferences savedValues;

    private BluetoothGeneralHelper helper;
    /**
     * Per-attempt flags, all cleared by resetStates: updateStarted is set by AvailableStateChange,
     * EnableBootLoader by dataWrite, flashingStarted by the first onRowFlashed, and dismissUpdate
     * by onError.
     */
    boolean updateStarted = false;
    boolean EnableBootLoader = false;
    boolean dismissUpdate = false;
    boolean flashingStarted = false;
    private OTAErrorDialog errorDialog;
    /**
     * True while wl holds an acquired wake lock; every release site checks it first, so release is
     * only called on a lock this code acquired.
     */
    private static boolean lock_status;
    /**
     * Names handed back by finishUpdate: either the stored file name or the bundled fallback name.
     */
    private static String updateFile = "";
    private static  String updateZigbeeFile = "";

    private PowerManager.WakeLock wl;
    private static int lastClickedPosition;
    /**
     * Single handler for every delayed task, so removeCallbacksAndMessages(null) on it cancels all
     * pending timers at once.
     */
    Handler handler;

    public void initializefile() {
        String prefsName = getString(R.string.preferences);
        savedValues = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The second call replaces the first, so savedValues ends up opened with
        // MODE_MULTI_PROCESS.
        savedValues = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
        initializeToolBar();

        // These are set before the early return because the restore path and later callbacks use
        // them on recreation too.
        handler = new Handler();
        deviceList = new ArrayList<>();
        initializefile();
        // On recreation the rest happens in onRestoreInstanceState, which the framework calls
        // after onStart with the same bundle.
        if (savedInstanceState != null)
            return;
        devices = getIntent().getParcelableArrayListExtra("life.axis.gearDevices");
        // The static flags may still hold values from an earlier instance, so a fresh start clears
        // them.
        updateInprogress = false;
        flashingStarted = false;
        initializeList(null);

        // Only records file names here; parsing waits until a row is picked, when the device's
        // hardware type is known.
        checkForUpdateFile();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        devices = savedInstanceState.getParcelableArrayList(DEVICES_KEY);
        deviceList = savedInstanceState.getParcelableArrayList(UPDATED_DEVICES_KEY);
        mState = savedInstanceState.getInt(STATE_KEY);
        mDevicePosition = savedInstanceState.getInt(DEVICE_POSITION_KEY);
        initializeList(savedInstanceState.getParcelableArrayList(UPDATE_STATES_KEY));

        // In READING_FILE_STATE the Bluetooth file is parsed again, whatever type the saved device
        // has.
        switch (mState) {
            case READING_FILE_STATE:
                prepareUpdateFile(OTAConstants.bluetooth_updatefile);
                break;
            // The parsed data was saved, so scanning restarts for the saved device without
            // re-parsing.
            case SCANNING_STATE:
                mTotalLines = savedInstanceState.getInt(TOTAL_LINES_KEY);
                mSiliconID = savedInstanceState.getString(SILICON_ID_KEY);
                mSiliconRev = savedInstanceState.getString(SILICON_REV_KEY);
                mCheckSumType = savedInstanceState.getString(CHECKSUM_TYPE_KEY);
                mFlashRowList = savedInstanceState.getParcelableArrayList(ROW_MODELS_KEY);
                scanForDevice(devices.get(mDevicePosition));
                break;
            // Covers FLASHING_STATE, where the OTA helper itself was saved.
            default:
                mTotalLines = savedInstanceState.getInt(TOTAL_LINES_KEY);
                mSiliconID = savedInstanceState.getString(SILICON_ID_KEY);
                mSiliconRev = savedInstanceState.getString(SILICON_REV_KEY);
                mCheckSumType = savedInstanceState.getString(CHECKSUM_TYPE_KEY);
                mFlashRowList = savedInstanceState.getParcelableArrayList(ROW_MODELS_KEY);
                mBluetoothOTAHelper = savedInstanceState.getParcelable(BLUETOOTH_OTA_HELPER);

                // Without a saved helper the flash cannot continue, so the activity ends with
                // RESULT_CANCELED.
                if (mBluetoothOTAHelper == null) {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    return;
                }
                // The restored helper is rebound to this new instance as context and listener, and
                // the notification is rebuilt because onRowFlashed needs mBuilder.
                mBluetoothOTAHelper.initialize(this);
                mBluetoothOTAHelper.setProgressListener(this);
                initializeNotification();
                break;
        }
    }

    /**
     * Posts the in-progress notification under the id R.string.notification_number. Later updates
     * reuse that id and replace it, so this must run before onRowFlashed, onFlashCompleted or a
     * cancel in FLASHING_STATE touches mBuilder.
     */
    private void initializeNotification() {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle("OTA").setContentText("Update in progress")
                .setSmallIcon(R.drawable.ic_system_update);
        mNotifyManager.notify(R.string.notification_number, mBuilder.getNotification());
    }

    /**
     * Sets a white status bar with the light-status-bar flag so the system icons draw dark, and
     * shows a cancel icon as the home button that onOptionsItemSelected handles.
     */
    private void initializeToolBar() {
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.updating_firmware);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        // Change action bar text color
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
    }

    /**
     * Builds the adapter over devices. When saved per-row states are given, the adapter gets them,
     * so progress, updated and cancelled marks come back after recreation. Row clicks return
     * through onSelect.
     */
    private void initializeList(List<UpdateState> updateStates) {
        ListView updateList = findViewById(R.id.list_updateItems);
        if (updateStates == null) {
            updateAdapter = new UpdateAdapter(this, R.layout.update_list_item, devices, 1);
        } else {
            updateAdapter = new UpdateAdapter(this, R.layout.update_list_item, devices,
                    updateStates, 1);
        }
        updateAdapter.setOnClickListener(this);
        updateList.setAdapter(updateAdapter);

    }

    /**
     * Records which Bluetooth and Zigbee file names an update would use, without parsing. A
     * preference name is used when that file exists in internal storage; otherwise the bundled
     * fallback name is used, and finishUpdate still returns it.
     */
    private void checkForUpdateFile() {
        String FILENAME = savedValues.getString(getString(R.string.ota_file_name),"otafile");
        // With no stored preference, the default name is looked up instead, so the fallback
        // applies unless a file of that default name exists.
        File file = new File(getFilesDir() + "/" + FILENAME);
        Log.d(tag, "fILENAME " + FILENAME);

        String FILENAME_ZIGBEE = savedValues.getString(getString(R.string.ota_zigbee_file_name),"otafile");
        File fileZigbee = new File(getFilesDir() + "/" + FILENAME_ZIGBEE);
        Log.d(tag, "fILENAME " + FILENAME_ZIGBEE);


        if(file.exists()){
            Log.d("FILE NAME",FILENAME);
            updateFile = FILENAME;
        }
        else{
            Log.d("FILE NAME","FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
            updateFile = "gr_bt01_2_1_1_1022";
        }
        if(fileZigbee.exists()){
            Log.d("FILE NAME",FILENAME_ZIGBEE);
            updateZigbeeFile = FILENAME_ZIGBEE;
        }
        else{
            Log.d("FILE NAME","FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
            updateZigbeeFile = "gr_zb01_1_1_1_1020";
        }
        // An empty device list ends the activity cancelled at once.
        if(devices.isEmpty()){
            Log.d(tag, "No device to update");
            Toast.makeText(this, "There's no device to update",Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }
    /**
     * Parses the firmware for one device type into the header fields, line count and flash rows
     * that startOTA and enableOTAAgain pass to BluetoothOTAHelper. The file comes from internal
     * storage when present, otherwise from the matching raw resource, and the chosen name is
     * recorded for finishUpdate.
     */
    private void prepareUpdateFile(int type) {
        String FILENAME;
        UpdateFileReader updateFileReader = null;

        if(type==OTAConstants.zigbee_updatefile){
            FILENAME = savedValues.getString(getString(R.string.ota_zigbee_file_name),"otafile");
            File file = new File(getFilesDir() + "/" + FILENAME);
            Log.d(tag, "fILENAME " + FILENAME);

            if(file.exists()){
                Log.d("FILE NAME",FILENAME);
                updateFileReader = new UpdateFileReader(this, file);
                updateZigbeeFile = FILENAME;

            }
            else{
                Log.d("FILE NAME","FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
                updateFileReader = new UpdateFileReader(this, R.raw.gr_zb01_1_1_1_1020);
                updateZigbeeFile = "gr_zb01_1_1_1_1020";
            }
        }
        else {
            FILENAME = savedValues.getString(getString(R.string.ota_file_name),"otafile");
            File file = new File(getFilesDir() + "/" + FILENAME);
            Log.d(tag, "fILENAME " + FILENAME);

            if(file.exists()){
                Log.d("FILE NAME",FILENAME);
                updateFileReader = new UpdateFileReader(this, file);
                updateFile = FILENAME;
            }
            else{
                Log.d("FILE NAME","FILE NAME DOESNT EXIST, USING OLD FIRMWARE");
                updateFileReader = new UpdateFileReader(this, R.raw.gr_bt01_2_1_1_1022);
                updateFile = "gr_bt01_2_1_1_1022";
            }
        }

        // The reader reports each line to onFileReadProgressUpdate while readDataLines runs.
        updateFileReader.setFileReadStatusUpdater(this);
        // The header array is read by index: 0 is the silicon id, 1 the silicon revision, 2 the
        // checksum type.
        String[] fileInfoAnalysed = updateFileReader.analyseFileHeader();
        mSiliconID = fileInfoAnalysed[0];
        mSiliconRev = fileInfoAnalysed[1];
        mCheckSumType = fileInfoAnalysed[2];
        // The total is set before readDataLines so the progress callbacks during reading already
        // have a denominator.
        mTotalLines = updateFileReader.getTotalLines();
        Log.d(tag, "Number of lines: " + mTotalLines);
        mFlashRowList = updateFileReader.readDataLines();
        if(devices.isEmpty()){
            Log.d(tag, "No device to update");
            Toast.makeText(this, "There's no device to update",Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    public void onFileReadProgressUpdate(int lineRead) {
        Log.d(tag, "Line " + lineRead + " read -- "
                + (int) (((float) lineRead / mTotalLines) * 100) + "% completed");
        if (lineRead == mTotalLines) {
            Log.d(tag, "Reading file complete.");
        }
    }

    /**
     * Starts an attempt on one device and sets SCANNING_STATE. One second later the control helper
     * is torn down, and OTA starts only if dataWrite has already set EnableBootLoader. If it has
     * not, nothing more happens here, and the timers from performReconnection decide on a retry.
     */
    public void scanForDevice(final AxisGearDevice device){
        mState = SCANNING_STATE;
        Log.d(tag,"Device found - Address1: " + device.getBtAddress());
        enableBootLoader(device);

        // enableBootLoader must run first because it assigns helper, which this line reads. The
        // device is kept in devicetoOTA so the 40-second check can rebuild the OTA helper for it.
        final BluetoothDevice dev = helper.getBluetoothAdapter().getRemoteDevice(device.getBtAddress());
        devicetoOTA = dev;
        //Checking connection
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                destroyControlHelper();
                if (EnableBootLoader) {
                    startOTA(dev);
                }
            }
        }, 1000);
    }

    /**
     * Scans with a new BluetoothScanManager. On the first result whose address matches the device,
     * ignoring case, it stops scanning and posts the in-progress notification. Scan errors are
     * ignored.
     */
    public void startOTAscanning(final AxisGearDevice device){
        scanManager = new BluetoothScanManager(this,false);
        scanManager.setOnNewDeviceFoundListener(new ScanManager.DeviceScanListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device1) {
                Log.d(tag,"Device found - Address: " + device1.getName() + device1.getAddress());
                if(device1.getAddress().equalsIgnoreCase(device.getBtAddress())){
                    scanManager.stopScanning();
                    initializeNotification();
                }
            }

            @Override
            public void onDeviceScanError() {

            }
        });
        scanManager.startScanning();

    }
    /**
     * Takes the shared control helper, routes its callbacks here, tags it with the first OTA stage
     * and connects it to the device; DeviceDiscovered and dataWrite continue from there.
     */
    private void enableBootLoader(AxisGearDevice device){
        Log.d(tag, "inside enable boot loader");
        helper = BluetoothGeneralHelper.getInstance(UpdateActivity.this);
        helper.setListener(this);
        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.OTAStage1);
        helper.setGear(device);
        helper.ConnectToDevice(device.getBtAddress());
    }

    /**
     * Used by the 40-second check. It releases and discards the current OTA helper, then
     * reconnects the control helper to the last clicked device, tagged with the second OTA stage.
     * When dev is known, it builds a fresh OTA helper from the rows already parsed. No
     * notification is posted here, so progress updates reuse the builder from the earlier
     * startOTA.
     */
    private void enableOTAAgain(BluetoothDevice dev){
        Log.d(tag, "destroying OTA helper");
        mBluetoothOTAHelper.unpairDevice();
        mBluetoothOTAHelper.disconnect();
        mBluetoothOTAHelper.onDestroy();
        mBluetoothOTAHelper = null;

        destroyControlHelper();

        Log.d(tag, "inside enable boot loader");
        helper = BluetoothGeneralHelper.getInstance(UpdateActivity.this);
        helper.setListener(this);
        mState = FLASHING_STATE;
        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.OTAStage2);
        helper.setGear(devices.get(lastClickedPosition));
        helper.ConnectToDevice(devices.get(lastClickedPosition).getBtAddress());

        //Checking connection
        if (dev == null) return;
        mState = FLASHING_STATE;
        mBluetoothOTAHelper = new BluetoothOTAHelper(dev, mFlashRowList, mCheckSumType,
                mSiliconID, mSiliconRev);
        mBluetoothOTAHelper.initialize(this);
        mBluetoothOTAHelper.setProgressListener(this);

    }
    /**
     * Back ends the activity with RESULT_OK and the completed devices without asking, unlike the
     * home button while an update runs.
     */
    @Override
    public void onBackPressed() {
        destroyControlHelper();
        finishUpdate();
        super.onBackPressed();
    }
    /**
     * Detaches the listener before dropping the manager, so no late scan result reaches this
     * activity.
     */
    private void stopScan() {
        if(scanManager == null) return;
        scanManager.stopScanning();
        scanManager.setOnNewDeviceFoundListener(null);
        scanManager = null;
    }

    /**
     * Builds the OTA helper from the parsed rows and header values and attaches this activity as
     * its progress listener. It also posts the notification that onRowFlashed then updates.
     */
    private void startOTA(BluetoothDevice dev) {
        mState = FLASHING_STATE;
        if(dev == null) return;
        mBluetoothOTAHelper = new BluetoothOTAHelper(dev, mFlashRowList, mCheckSumType,
                mSiliconID, mSiliconRev);
        mBluetoothOTAHelper.initialize(this);
        mBluetoothOTAHelper.setProgressListener(this);
        initializeNotification();


    }

    /**
     * Each flashed row updates the selected row's percentage and the ongoing notification; 50 of
     * 200 lines gives 25. Setting flashingStarted stops the 15- and 20-second retries from
     * restarting this attempt.
     */
    public void onRowFlashed(int lineFlashed) {
        int progress = (int) (((float) lineFlashed / mTotalLines) * 100);
        flashingStarted = true;
        Log.d(tag, "Line flashed: " + lineFlashed + " -- progress: " + progress);
        updateAdapter.getItem(mDevicePosition).setProgress(progress);
        updateAdapter.notifyDataSetChanged();
        mBuilder.setProgress(100, progress, false);
        mBuilder.setOngoing(true).setAutoCancel(false);
        mNotifyManager.notify(R.string.notification_number, mBuilder.build());
    }
    /**
     * Clears every pending timer, so the retries and the watchdog cannot fire against a finished
     * update. It then posts a five-second task that marks the row updated, turns the notification
     * into a dismissible completion notice and shows the popup.
     */
    public void onFlashCompleted() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                updateAdapter.getItem(mDevicePosition).setUpdated(true);
                updateAdapter.notifyDataSetChanged();
                mBuilder.setContentText("Update complete").setProgress(0, 0, false)
                        .setSmallIcon(R.drawable.ic_checkmark).setOngoing(false).setAutoCancel(true);
                mNotifyManager.notify(R.string.notification_number, mBuilder.build());
                showCompletePopup();
            }
        }, 5000);

          // The device is recorded for the result at once, before the delayed UI update runs.
          deviceList.add(devices.get(mDevicePosition));

        updateInprogress = false;
        flashingStarted = false;


        // For a position inside the list, the OTA and control helpers are torn down and the
        // activity stays open for another device. Otherwise a separate Handler finishes the
        // activity after five seconds; clearing handler does not cancel that task.
        if(devices.size() > mDevicePosition){

            mBluetoothOTAHelper.unpairDevice();
            mBluetoothOTAHelper.disconnect();
            mBluetoothOTAHelper.onDestroy();
            mBluetoothOTAHelper = null;
            destroyControlHelper();

        }else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag,"finishing update activity");
                    finishUpdate();
                }
            }, 5000);
        }

    }

    /**
     * The OK button and the dismiss listener take no action, so closing the popup leaves the
     * activity open.
     */
    private void showCompletePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Completed");
        builder.setMessage("Gear has been successfully updated, turn on your device by pressing X on the gear.");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        builder.show();
    }

    /**
     * Ends a failed attempt. Pending timers are cleared, and reconState is cleared first so
     * finishCurrentUpdate also releases the wake lock. The last clicked row is then marked
     * cancelled.
     */
    public void onError() {
        handler.removeCallbacksAndMessages(null);
        reconState = false;
         destroyControlHelper();
        finishCurrentUpdate();
        updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);
        updateAdapter.notifyDataSetChanged();
        Toast.makeText(this,"Update failed, try again.",Toast.LENGTH_SHORT).show();
        dismissUpdate = true;
        updateInprogress = false;
        flashingStarted = false;

        // cancelOTA is called only when the bootloader step had been reported and an OTA helper
        // exists.
        if(EnableBootLoader) {
            if (mBluetoothOTAHelper == null) return;
            mBluetoothOTAHelper.cancelOTA();
        }
    }
    /**
     * Only a true report matters: it sets updateStarted, which the 40-second check uses to choose
     * between giving up and calling enableOTAAgain.
     */
    @Override
    public void AvailableStateChange(boolean isAvailable) {
          if(isAvailable){
            AxisLogger.addEntry(UpdateActivity.this, tag, "Succesfully connected to device for second attempt to initialize send OTA");
            updateStarted = true;
        }
    }
    /**
     * Confirming in the cancel dialog ends everything; in FLASHING_STATE the ongoing notification
     * first becomes a dismissible cancelled notice.
     */
    @Override
    public void onDialogCancelClick() {
        if (mState == FLASHING_STATE) {
            mBuilder.setContentText("Update cancelled").setProgress(0, 0, false)
                    .setSmallIcon(R.drawable.ic_checkmark).setOngoing(false).setAutoCancel(true);
            mNotifyManager.notify(R.string.notification_number, mBuilder.build());
        }
        finishUpdate();
    }

    @Override
    public void onDialogContinueClick() {
        cancelDialog.dismiss();
    }
    /**
     * The home item is the cancel icon set in initializeToolBar. While updateInprogress is set the
     * user must confirm through CancelDialog; otherwise the activity finishes with its results at
     * once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (updateInprogress) {
                    showCancelDialog();
                } else {

                    finishUpdate();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one dialog instance. It is not cancelable, so it closes only through the listener
     * callbacks: continue dismisses it, cancel ends the activity.
     */
    private void showCancelDialog() {
        if (cancelDialog == null)  cancelDialog = new CancelDialog();
        cancelDialog.setCancelable(false);
        cancelDialog.setCancelDialogListener(this);
        cancelDialog.show(getFragmentManager(), CANCEL_DIALOG_KEY);
    }

    private void showErrorDialog(){
        if(errorDialog == null){
            errorDialog = new OTAErrorDialog();
        }
        errorDialog.show(getFragmentManager(),"OTAErrorDialog");
        errorDialog.setCancelable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

            // There are no breaks between the first three cases. FLASHING_STATE adds the OTA
            // helper to what SCANNING_STATE saves, and SCANNING_STATE adds the parsed file data to
            // the positions, device lists, state and row states saved for READING_FILE_STATE.
            switch (mState) {
                case FLASHING_STATE :
                    outState.putParcelable(BLUETOOTH_OTA_HELPER, mBluetoothOTAHelper);
                case SCANNING_STATE :
                    outState.putString(SILICON_ID_KEY, mSiliconID);
                    outState.putString(SILICON_REV_KEY, mSiliconRev);
                    outState.putString(CHECKSUM_TYPE_KEY, mCheckSumType);
                    outState.putInt(TOTAL_LINES_KEY, mTotalLines);
                    outState.putParcelableArrayList(ROW_MODELS_KEY, mFlashRowList);
                case READING_FILE_STATE :
                    outState.putInt(DEVICE_POSITION_KEY, mDevicePosition);
                    outState.putParcelableArrayList(DEVICES_KEY, devices);
                    outState.putParcelableArrayList(UPDATED_DEVICES_KEY, deviceList);
                    outState.putInt(STATE_KEY, mState);
                    saveUpdateStates(outState);
                    break;
                default :
                    // Nothing is saved in other states
                    break;
            }
        }

    /**
     * Copies every adapter row, in order, so initializeList can rebuild the rows after recreation.
     */
    private void saveUpdateStates(Bundle outState) {
        ArrayList<UpdateState> updateStates = new ArrayList<>();
        for (int i = 0; i < updateAdapter.getCount(); i++)
            updateStates.add(updateAdapter.getItem(i));
        outState.putParcelableArrayList(UPDATE_STATES_KEY, updateStates);
    }

    /**
     * Leaves the screen. It clears timers, unpairs the OTA helper and stops its BLE service, and
     * releases the wake lock. It then returns RESULT_OK with the completed devices and both
     * firmware file names.
     */
    private void finishUpdate(){
        handler.removeCallbacksAndMessages(null);
        if(mBluetoothOTAHelper != null) {
            mBluetoothOTAHelper.unpairDevice();
            mBluetoothOTAHelper.stopBLEService();
        }
        if(lock_status){
            wl.release();
            lock_status = false;
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("life.axis.gearDevices",deviceList);
        returnIntent.putExtra("life.axis.firmwareVersion",updateFile);
        returnIntent.putExtra("life.axis.zigbeeFirmwareVersion",updateZigbeeFile);
        setResult(RESULT_OK,returnIntent);

        finish();
    }

    /**
     * Ends only the current attempt and keeps the activity open. During a retry (reconState) the
     * wake lock is kept across the restart. The OTA helper is unpaired but left in
     * mBluetoothOTAHelper.
     */
    private void finishCurrentUpdate(){
        if(lock_status && !reconState){

            wl.release();
            lock_status = false;
        }
        if (mBluetoothOTAHelper != null) {
            Log.d(tag, "Unpairing the device, inside finishing current update");
            mBluetoothOTAHelper.unpairDevice();
            mBluetoothOTAHelper.stopBLEService();
        }
        if (mState == FLASHING_STATE) {
            mBuilder.setContentText("Update cancelled").setProgress(0, 0, false)
            .setSmallIcon(R.drawable.ic_checkmark).setOngoing(false).setAutoCancel(true);
            mNotifyManager.notify(R.string.notification_number, mBuilder.build());
        }

    }

    /**
     * Timers are removed first because their tasks read updateAdapter and devices, which are
     * nulled below.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (scanManager != null) stopScan();
        if (mBluetoothOTAHelper != null) {
            mBluetoothOTAHelper.setProgressListener(null);
            mBluetoothOTAHelper.onDestroy();
        }
        destroyControlHelper();
        mBluetoothOTAHelper = null;
        updateAdapter = null;
        devices = null;
        cancelDialog = null;
        if(lock_status){
            wl.release();
            lock_status = false;
        }
        super.onDestroy();
    }


    /**
     * Returns true when the app is exempt from battery optimization, the only case in which
     * checkWakeLock takes a lock.
     */
    public boolean CheckBatteryOptimization(){
        Log.d(tag,"checking battery optimization");
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Marks devices whose current firmware already matches the chosen file as not updatable and
     * clears updateInprogress for them. A version containing the extension loses its last six
     * characters. Its last four characters are then looked for in the Bluetooth or Zigbee file
     * name, chosen by hardware version. For example, abc_1234.cyacd becomes abc_1234 and is
     * matched on 1234.
     */
    public void checkVersion(){
        for (AxisGearDevice dev : devices) {
                String hardwarefirmware = dev.getFirmwareVersion();
                if(hardwarefirmware.contains(".cyacd")){
                    hardwarefirmware = hardwarefirmware.substring(0, hardwarefirmware.length() - 6);
                }
                String Firmwarewithoutdot = hardwarefirmware;
                int lengthWithoutdot = hardwarefirmware.length();
                try {
                    if ((dev.getHardwareVersion().contains("BT") && updateFile.contains(Firmwarewithoutdot.substring(lengthWithoutdot - 4, lengthWithoutdot))) ||
                            (dev.getHardwareVersion().contains("ZB") && updateZigbeeFile.contains(Firmwarewithoutdot.substring(lengthWithoutdot - 4, lengthWithoutdot)))) {
                        updateAdapter.getItem(devices.indexOf(dev)).setUpdateNotPossible(true);
                        updateAdapter.notifyDataSetChanged();
                        updateInprogress = false;
                    }
                }catch (StringIndexOutOfBoundsException e){
                    Log.d(tag,"updateFileName not of proper length");
                }

            }
    }

    /**
     * Releases any lock still held, then takes a new screen-dim wake lock with no timeout, only
     * when CheckBatteryOptimization returns true; lock_status records whether one is held.
     */
    public void checkWakeLock(){
        if(lock_status){
            wl.release();
            lock_status = false;
        }
        if(CheckBatteryOptimization()){
            Log.d(tag,"Battery is optimized");
            PowerManager pm= (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Tag:My Tag");

            //acquire wake lock
            wl.acquire();
            lock_status = true ;
        }
    }

    /**
     * Starts a fresh attempt at pos. It clears the per-attempt flags, points both position fields
     * at pos, and marks the update in progress so the home button and onSelect ask first.
     */
    public void resetStates(int pos){
        dismissUpdate = false;
        reconState = false;
        EnableBootLoader = false;
        updateStarted = false;

        mDevicePosition = pos;
        lastClickedPosition = pos;
        updateInprogress = true;
    }

    public void changeFlashingState(boolean state){
        flashingStarted = state;
    }
    /**
     * Schedules the retry and watchdog timers for the attempt just started. All of them are on
     * handler, so any removeCallbacksAndMessages call cancels them together.
     */
    public void performReconnection(){

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This reduces to EnableBootLoader or flashingStarted being false. If the
                // bootloader was reported and rows are flashing, nothing happens. Otherwise the
                // attempt is torn down with reconState set, keeping the wake lock, and
                // scanForDevice restarts it.
                if(EnableBootLoader == false || (EnableBootLoader==true && flashingStarted==false)) {
                    Log.d(tag, "inside reconnecting OTA, attempt:");
                    reconState = true;

                    finishCurrentUpdate();

                    updateAdapter.getItem(lastClickedPosition).setCancelUpdate(false);

                    updateAdapter.notifyDataSetChanged();

                    scanForDevice(devices.get(lastClickedPosition));
                }
            }
        }, 15000);
        // The same check five seconds later gives the attempt one more restart.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(EnableBootLoader == false || (EnableBootLoader==true && flashingStarted==false)) {
                    Log.d(tag, "inside reconnecting OTA, attempt:");
                    reconState = true;

                    finishCurrentUpdate();

                    updateAdapter.getItem(lastClickedPosition).setCancelUpdate(false);

                    updateAdapter.notifyDataSetChanged();
                    scanForDevice(devices.get(lastClickedPosition));
                }
            }
        }, 20000);

        //checking the idle state
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Both halves reduce to updateStarted being false. In that case, unless onError
                // set dismissUpdate, the attempt is abandoned and the row marked cancelled. If
                // updateStarted is true and the bootloader is on but no row has flashed yet,
                // enableOTAAgain rebuilds the OTA helper instead.
                if((EnableBootLoader==false && updateStarted == false) || (EnableBootLoader==true && updateStarted==false)){
                    if (dismissUpdate == false) {
                        reconState = false;
                        destroyControlHelper();
                        finishCurrentUpdate();
                        changeFlashingState(false);
                        updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);
                        updateAdapter.notifyDataSetChanged();
                        updateInprogress = false;
                        Toast.makeText(UpdateActivity.this, "Update failed,try again later.", Toast.LENGTH_SHORT).show();

                    }
                } else if (EnableBootLoader==true && updateStarted==true && flashingStarted==false) {
                    //enable ota again
                    enableOTAAgain(devicetoOTA);
                }
            }
        }, 40000);
    }
    public void onSelect(final int pos) {
        flashingStarted = false;
        // The file is chosen and parsed from the selected device's hardware type only once the
        // switch to it is settled, so a running update keeps its file.
        if (!updateInprogress) {
            if (devices.get(pos).getHardwareVersion().contains("ZB")){
                prepareUpdateFile(OTAConstants.zigbee_updatefile);  //zigbee file
            }else{
                prepareUpdateFile(OTAConstants.bluetooth_updatefile);
            }

            // Order matters here. The file is parsed before scanForDevice so startOTA finds rows,
            // and resetStates sets the positions that the timers from performReconnection read.
            checkWakeLock();
            resetStates(pos);
            updateAdapter.getItem(mDevicePosition).setCancelUpdate(false);
            updateAdapter.notifyDataSetChanged();

            scanForDevice(devices.get(pos));

            Toast.makeText(this, devices.get(pos).getName()+" Updating", Toast.LENGTH_SHORT).show();

            performReconnection();

        }else{
            //ask for confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            final Context context = this;
            builder.setTitle("Warning")
                    .setMessage("Do you want to cancel current update?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {

                            // Old timers go first so they cannot restart or fail the attempt being
                            // abandoned. reconState is cleared so finishCurrentUpdate releases the
                            // wake lock, and checkWakeLock then takes a new one.
                            handler.removeCallbacksAndMessages(null);
                             destroyControlHelper();
                             reconState = false;
                             finishCurrentUpdate();
                            checkWakeLock();
                            // The old row is marked cancelled before resetStates moves
                            // lastClickedPosition; when pos is that same row, the next mark clears
                            // it again.
                            updateAdapter.getItem(lastClickedPosition).setCancelUpdate(true);

                            updateAdapter.getItem(pos).setCancelUpdate(false);

                            updateAdapter.notifyDataSetChanged();
                            resetStates(pos);
                            // Unlike the first branch, the file is parsed after resetStates, but
                            // still before scanForDevice needs the rows.
                            prepareUpdateFile(devices.get(pos).getHardwareVersion().contains("ZB") ? OTAConstants.zigbee_updatefile : OTAConstants.bluetooth_updatefile);

                            scanForDevice(devices.get(pos));
                            Toast.makeText(context, devices.get(pos).getName()+" Updating",  Toast.LENGTH_SHORT).show();
                            performReconnection();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                }

            });
            //show dialog
            AlertDialog dialog = builder.create();
            // Touching outside leaves the warning open.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();


        }
    }

    /**
     * Does nothing until enableBootLoader has fetched the helper; after that, every call passes
     * through to destroyall.
     */
    public void destroyControlHelper(){
        if (helper != null)
        helper.destroyall();
    }

    /**
     * Once the control helper reports the device, it is asked to enter bootloader mode; dataWrite
     * then watches for the control_sh_bootloader report.
     */
    @Override
    public void DeviceDiscovered(String DeviceName) {
        helper.enableBootloaderMode(DeviceName);
    }

    @Override
    public void DeviceTimedOut(String DeviceName, String deviceaddr) {


    }

    @Override
    public void dataRead(BleUtil.dataType dt, String data) {

    }

    /**
     * Only the control_sh_bootloader report is acted on. It sets EnableBootLoader, which the
     * one-second check in scanForDevice needs before it starts OTA, and tears down the control
     * helper. Other data types are ignored.
     */
    @Override
    public void dataWrite(BleUtil.dataType dt) {
        switch(dt){
            case control_sh_bootloader:
                EnableBootLoader = true;
                destroyControlHelper();
                break;
            default:
                break;
        }
    }

    @Override
    public void DeviceDisconnected(String DeviceName, String deviceaddr) {

    }
}
