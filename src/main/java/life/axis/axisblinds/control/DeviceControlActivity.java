/*
 * Drives one gear's control screen through a sequence where each step is guarded by a timeout.
 * connectHelper posts a connection timeout and connects. DeviceDiscovered cancels that timeout,
 * starts the GATT reads and posts a read timeout. Either the nodeaddress read or that timeout ends
 * in statusRead, which enables control. Removal and public mode are confirmed by writes reported
 * in dataWrite, each with its own fallback runnable on the shared handler. deleteStatus and
 * publicState also stop onGearLost from closing the screen while those flows expect the link to
 * drop.
 */
package life.axis.axisblinds.control;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.awsServer.FirebaseAnalyzerClient;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothControlHelper;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.calibration.RecalibrationActivity;
import life.axis.axisblinds.common.connectionDialog;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * Controls one gear through the shared BluetoothGeneralHelper: connects, reads its status
 * (versions, serial, battery, reported position) and moves it. The settings actions (rename,
 * remove, recalibrate, smart home, public mode) start here. On leaving, the gear is saved and
 * returned as life.axis.gearDevice; a removed gear is handed to DeviceFragment through
 * resetDevice instead.
 */
public class DeviceControlActivity extends ControlActivity implements ControlActivity.BlindPositionListener,
        BluetoothGeneralHelper.BluetoothGeneralHelperListener, ConnectionFailDialog.ConnectionFailDialogListener {

    private static final String tag = "DeviceControlActivity";
    /**
     * The gear removed here. DeviceFragment.onResume deletes it and its schedules, then clears it.
     */
    public static AxisGearDevice resetDevice;
    /**
     * Delays in milliseconds for handler.postDelayed: connecting, reading the status, resetting
     * the gear and waiting for the public advertise write.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 10000;
    private static final int DELETE_TIMEOUT = 10000;
    private static final int PUBLIC_TIMEOUT = 5000;
    /**
     * Both arrays are indexed by getBlindType(), so they must keep the same order; a type outside
     * 0 to 3 makes initializeCoverBar throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] blindTypes = {R.string.roller_shade, R.string.vertical_blinds,
            R.string.curtains_drapes, R.string.romand_shades};
    private static final int[] blindTypeIcons = {R.drawable.ic_rollershades_list_active,
            R.drawable.ic_verticalblinds_list_active, R.drawable.ic_curtains_list_active,
            R.drawable.ic_romanshades_list_active};

    /**
     * Set from the settings page before clearAxisGear. It makes the schedule write end the screen
     * and makes onGearLost ignore a disconnect.
     */
    private boolean deleteStatus = false;
    private boolean firmwareRead = false;
    private boolean modelRead = false;
    private boolean failedReadBarHide = true;
    /**
     * Counts the battery values since the last discovery, so the first is taken as the AA level
     * and the second as the LiPo level.
     */
    private int batteryReads = 0;
    /**
     * Public mode: 0 idle, 1 advertise command queued, 2 countdown screen shown.
     */
    private int publicState = 0;

    private ConnectionFailDialog connectionFailDialog;
    /**
     * Kept as fields so removeCallbacks cancels the same instance that was posted.
     */
    private final Runnable connectionTimeout = this::showConnectionFailed;
    private final Runnable readTimeout = this::statusRead;
    private final Runnable deleteFinish = this::removeGear;
    /**
     * If the advertise write is not confirmed within PUBLIC_TIMEOUT, public mode is dropped back
     * to idle and the loading dialog closed.
     */
    private final Runnable publicTimeout = () -> {
        publicState = 0;
        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBlindPositionListener(this);
        UpdateTitleBar(getDevice().getName());
        initializeCoverBar();
        // Connecting starts as soon as the screen is created; control stays disabled until
        // statusRead.
        connectHelper();
    }

    public AxisGearDevice getDevice() {
        return (AxisGearDevice) getAxisGear();
    }

    /**
     * Shows the blind type icon and name under the title.
     */
    public void initializeCoverBar() {
        ((ImageView) findViewById(R.id.image_gearIcon)).setImageResource(blindTypeIcons[getDevice().getBlindType()]);
        ((TextView) findViewById(R.id.text_subheading)).setText(blindTypes[getDevice().getBlindType()]);
    }

    /**
     * Stores the new name on the gear record and shows it; SettingsFragment writes it to the gear.
     */
    public void setName(String name) {
        getDevice().setName(name);
        // Flags the record as changed; finishControl later stores it through the gear manager.
        getDevice().setState(AxisGear.TO_UPDATE_STATE);
        UpdateTitleBar(name + " Setting");
    }

    public void setDeleteStatus(boolean status) {
        deleteStatus = status;
    }

    /**
     * Resets the gear's clock and schedules (and master flag on old firmware). Once the schedule
     * reset is written, or after DELETE_TIMEOUT, the gear is removed from the app.
     */
    public void clearAxisGear() {
        // Takes the helper's listener back so the confirmation of the schedule write reaches
        // dataWrite.
        getGeneralHelper().setListener(this);
        getGeneralHelper().resetAll(getDevice().getBtAddress(), getDevice().getFirmwareVersion());
        // Fallback: if the schedule write is never confirmed, removeGear still runs after
        // DELETE_TIMEOUT.
        handler.postDelayed(deleteFinish, DELETE_TIMEOUT);
    }

    public void convertGearToSmartHomeMode(boolean response) {
        Intent intent = new Intent(this, ConvertToSmartHomeActivity.class);
        intent.putExtra("life.axis.gearDevice", getDevice());
        intent.putExtra("life.axis.bluetoothDevice", getBluetoothDevice());
        intent.putExtra("DialogClickConfirm", response);
        startActivityForResult(intent, IntentRequest.REQUEST_CONVERT_SMART_HOME);
    }

    public void showLoading() {
        loadingDialog = new connectionDialog();
        final Bundle connect = new Bundle();
        connect.putString(connectionDialog.TITLE, getString(R.string.loading_gear));
        loadingDialog.setArguments(connect);
        loadingDialog.setCancelable(false);
        loadingDialog.setListener(this);
        loadingDialog.show(getFragmentManager(), "popupDialog");
    }

    /**
     * Asks the gear to advertise publicly; once the command is written the countdown screen opens.
     */
    public void sendPublicAdv() {
        firebaseAnalyzerClient.setDescription(FirebaseAnalyzerClient.descriptions.settingpublicmode);
        firebaseAnalyzerClient.saveLogEvent();
        // Set before sending so dataWrite recognises the confirmation and onGearLost ignores a
        // drop of the link.
        publicState = 1;
        getGeneralHelper().setListener(this);
        getGeneralHelper().sendPublicAdvertise(getDevice().getBtAddress(), getDevice().getNodeAddress());
        handler.postDelayed(publicTimeout, PUBLIC_TIMEOUT);
    }

    public void startCalibratingActivity() {
        Intent intent = new Intent(this, RecalibrationActivity.class);
        intent.putExtra("life.axis.gearDevice", getDevice());
        intent.putExtra("life.axis.bluetoothDevice", getBluetoothDevice());
        startActivityForResult(intent, IntentRequest.REQUEST_RECALIBRATION);
    }

    /**
     * True when the firmware or model version has not been read from the gear.
     */
    public boolean getFailedCharacteristicValue() {
        return !(firmwareRead && modelRead);
    }

    public boolean getFailedReadBarHideValue() {
        return failedReadBarHide;
    }

    public void setFailedReadBarHideValue(boolean value) {
        failedReadBarHide = value;
    }

    @Override
    public void setBlind(int position) {
        getGeneralHelper().setBlindTo(getDevice().getBtAddress(), position, BluetoothControlHelper.SingleControl);
        // The helper only queues the read of the position the gear notifies back; start it.
        handler.postDelayed(() -> getGeneralHelper().startReadingCharacteristics(), 1000);
    }

    @Override
    public void connectHelper() {
        Log.d(tag, "connect");
        BluetoothGeneralHelper helper = getGeneralHelper();
        helper.setListener(this);
        helper.setGroupMode(false);
        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.Control);
        helper.setGear(getDevice());
        helper.setFlowStatus(1);
        // Posted before connecting, so a connection that never reports discovery still ends in the
        // failure dialog after 20 seconds.
        handler.postDelayed(connectionTimeout, CONNECTION_TIMEOUT);
        helper.ConnectToDevice(getDevice().getBtAddress());
    }

    @Override
    public void disconnectHelper() {
        Log.d(tag, "disconnect");
        getGeneralHelper().removeGatt(getDevice().getBtAddress());
        getGeneralHelper().removeNode(getDevice().getBtAddress());
    }

    @Override
    public void connectConnections() {
        showConnectingDialog();
        connectHelper();
    }

    @Override
    public void DeviceDiscovered(String address) {
        // The helper is shared, so discoveries of any other address are ignored.
        if (!address.equalsIgnoreCase(getDevice().getBtAddress())) return;
        handler.removeCallbacks(connectionTimeout);
        // Reset before the reads start, so the next battery value counts as the AA one again after
        // a reconnect.
        batteryReads = 0;
        getGeneralHelper().generateNodeHash(getDevice().getNodeAddress(), address);
        getGeneralHelper().initializeGattReading(address);
        // If the node address never arrives, statusRead still runs after READ_TIMEOUT, with
        // whatever values were read so far.
        handler.postDelayed(readTimeout, READ_TIMEOUT);
    }

    @Override
    public void dataRead(BleUtil.dataType type, String data) {
        switch (type) {
            case firmwareVersion:
                getDevice().setFirmwareVersion(data);
                firmwareRead = true;
                break;
            case modelVersion:
                getDevice().setHardwareVersion(data);
                modelRead = true;
                break;
            case serialID:
                getDevice().setSerialId(data);
                break;
            // Battery values come as hex text: for example "5A" becomes 90. Text that is not hex
            // throws NumberFormatException.
            case batterydata:
                // The AA battery is queued before the LiPo one.
                if (batteryReads++ == 0) getDevice().setBatteryLevel(Integer.parseInt(data, 16));
                else getDevice().setLipoLevel(Integer.parseInt(data, 16));
                break;
            // For example "AA0132" gives 0x32, so 50 is passed to updateGearPosition; data with
            // another prefix or fewer than six characters is ignored.
            case feedback:
                // "AA01pp": pp is the position the gear reports, in hex.
                if (data.startsWith("AA01") && data.length() >= 6)
                    updateGearPosition(Integer.parseInt(data.substring(4, 6), 16));
                break;
            case nodeaddress:
                // The node address is the last read of initializeGattReading.
                statusRead();
                break;
            default:
                break;
        }
    }

    @Override
    public void dataWrite(BleUtil.dataType type) {
        // Once the schedule reset is written, removal waits one more second instead of the rest of
        // DELETE_TIMEOUT. The pending fallback is cancelled first, so only one removeGear stays
        // queued.
        if (type == BleUtil.dataType.schedule && deleteStatus) {
            handler.removeCallbacks(deleteFinish);
            handler.postDelayed(deleteFinish, 1000);
        } else if (type == BleUtil.dataType.control_sh_bootloader && publicState == 1) {
            // State 2 makes onResume reconnect when the user comes back from the countdown screen.
            publicState = 2;
            handler.removeCallbacks(publicTimeout);
            // Closing the dialog and starting the countdown screen are both run on the UI thread.
            runOnUiThread(() -> {
                if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
                startActivity(new Intent(this, PublicModeActivity.class));
            });
        }
    }

    @Override
    public void DeviceDisconnected(String address, String message) {
        onGearLost(address);
    }

    @Override
    public void DeviceTimedOut(String address, String message) {
        onGearLost(address);
    }

    @Override
    public void onConnectionFailDialogClick(boolean positiveClick) {
        // ConnectionFailDialog passes false for Yes (try again) and true for No.
        connectionFailDialog.dismissAllowingStateLoss();
        if (positiveClick) {
            finishControl();
        } else {
            showConnectingDialog();
            connectHelper();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The conversion screen releases the gear either way.
        if (requestCode == IntentRequest.REQUEST_CONVERT_SMART_HOME) {
            // RESULT_OK means the gear was converted, so the screen closes and saves it; any other
            // result reconnects, because the link was released.
            if (resultCode == RESULT_OK) {
                finishControl();
            } else {
                showConnectingDialog();
                connectHelper();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getGeneralHelper().setListener(this);
        // The gear may drop the link while it advertises publicly.
        if (publicState == 2) {
            // Reset before reconnecting, so a disconnect during the new connection closes the
            // screen as usual.
            publicState = 0;
            showConnectingDialog();
            connectHelper();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && fragmentPosition == 0) {
            finishControl();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On any page other than the control page, back goes to onSettingsClick instead of
        // leaving.
        if (fragmentPosition == 0) finishControl();
        else onSettingsClick();
    }

    /**
     * Ends the status reading: enables control and rebuilds the pages with the values read.
     */
    private void statusRead() {
        // Runs after either the nodeaddress read or readTimeout, whichever comes first; removing
        // the callback stops the timeout from repeating it, though a late node address still calls
        // it again.
        handler.removeCallbacks(readTimeout);
        enableControl(true);
        // Rebuilding the pages makes them show the versions, serial and battery just read.
        runOnUiThread(() -> getViewPager().getAdapter().notifyDataSetChanged());
    }

    private void showConnectionFailed() {
        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
        connectionFailDialog = new ConnectionFailDialog();
        connectionFailDialog.setDialogTitle(R.string.connection_failed_title);
        connectionFailDialog.setDialogContent(R.string.connection_failed_message);
        connectionFailDialog.setDialogListener(this);
        connectionFailDialog.show(getFragmentManager(), "connectionFailDialog");
    }

    private void onGearLost(String address) {
        // Only this gear's address counts, and a disconnect is expected while deleting or in
        // public mode, so it is ignored then.
        if (!address.equalsIgnoreCase(getDevice().getBtAddress()) || deleteStatus || publicState != 0) return;
        runOnUiThread(() -> {
            Toast.makeText(getApplicationContext(), R.string.control_gear_disconnected, Toast.LENGTH_LONG).show();
            finishControl();
        });
    }

    private void finishControl() {
        // Saves the record, with any values read and any new name, before returning it to the
        // caller.
        getGearManager().updateDevice(getDevice());
        Intent intent = new Intent();
        intent.putExtra("life.axis.gearDevice", getDevice());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void removeGear() {
        // Handed over through the static field, while the caller sees RESULT_CANCELED with no
        // extras.
        resetDevice = getDevice();
        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
        setResult(RESULT_CANCELED);
        finish();
    }
}
