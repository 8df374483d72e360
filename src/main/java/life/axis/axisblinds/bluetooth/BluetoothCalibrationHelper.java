/*
 * Runs setup, calibration and reset of one blind gear over Bluetooth LE by binding to
 * BluetoothLeService, writing byte frames to GATT characteristics and reacting to the broadcasts
 * the service sends back. The constructor binds the service; the ServiceConnection then connects
 * to the gear, or resends the recalibration commands if a link already exists. initialize() must
 * also be called, because it registers mGattUpdateReceiver, and that receiver drives every later
 * step. Setup is a chain of broadcasts: a node-address result leads to a feedback read, the
 * feedback leads to battery reads, and the second battery reading schedules version reads, the
 * "added" command and SetupCompleted. Writes and reads the service rejects are queued and replayed
 * one at a time as confirmations or errors arrive, while the fields state, SetupState and
 * connectionState decide which commands are allowed, what is retried and whether a dropped link is
 * reconnected.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * Holds one gear's connection for the life of a screen: construct it, call setListener and
 * setCalibrationListener, call initialize(), and release it with onPause or onDestroy.
 */
public class BluetoothCalibrationHelper {

    /**
     * Values for connectionState are DISCONNECTED, CONNECTED and DISCONNECTING; CALIBRATING and
     * CONTROL are values for state; SENDING_ADDED_COMMAND is a SetupState value.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTING = 2;
    public static final int SENDING_ADDED_COMMAND = 3;
    public static final int CALIBRATING = 4;
    public static final int CONTROL = 5;
    /**
     * SetupState values that tell the ACTION_ERROR branch which step to repeat.
     * SETTING_MESH_ADDRESS and READING_MESH_ADDRESS reuse the numbers 1 and 0 of CONNECTED and
     * DISCONNECTED, so compare them only against SetupState.
     */
    public static final int SETTING_MESH_ADDRESS = 1;
    public static final int READING_MESH_ADDRESS = 0;
    public static final int READING_FEEDBACK = 2;
    public static final int READING_BATTERY = 7;

    private static final String tag = "BTCalibrationHelper";

    private Context mContext;
    private AxisGearDevice mDevice;
    private boolean mRecalibrating = false;

    /**
     * Chooses which battery field the next ACTION_BATTERY_LEVEL broadcast fills. It starts at
     * AABateryReading and moves to LipoBatteryReading after the first reading.
     */
    private int Readingstate = 0;

    private BluetoothLeService mBluetoothLeService;
    /**
     * Set to true only by calibrationFinalize. It is cleared when a write confirmation arrives
     * with both queues empty, and while it is true disconnect() refuses to act.
     */
    private boolean busy;
    /**
     * Writes the service rejected, replayed first-in first-out, one per ACTION_CHAR_WRITTEN
     * broadcast.
     */
    private ArrayList<BluetoothCommand> commandQueue;
    /**
     * Reads the service rejected. They are replayed on ACTION_ERROR, on a data broadcast, or on a
     * write confirmation once commandQueue is empty.
     */
    private ArrayList<BluetoothCommand> readingQueue;
    private BluetoothDevice mBtDevice;

    /**
     * CALIBRATING lets the calibration methods send frames, and any other value makes them return
     * false. In the task path of the constructor it stays at the default 0 until a node-address
     * broadcast sets CALIBRATING.
     */
    private int state;
    private int SetupState;
    /**
     * Starts at DISCONNECTED. The disconnect handlers read its value before overwriting it, to
     * decide whether to reconnect.
     */
    private int connectionState = DISCONNECTED;

    /**
     * Callbacks to the screen. gearIsCalibrated reports the calibrated flag chosen in the
     * node-address branch of the receiver; SetupCompleted fires 2000 ms after the Lipo battery
     * reading, right after sendAddedCommand is issued.
     */
    public interface CalibrationListener {
        void gearIsCalibrated(boolean state);

        void SetupCompleted();
    }

    private CalibrationListener calibrationListener;
    private DeviceHelperListener mListener;

    private static final int AABateryReading = 0;
    private static final int LipoBatteryReading = 1;

    /**
     * Public flags that callers set through CalibrationFinished, CalibrationTopSaved and
     * CalibrationBottomSaved.
     */
    public boolean calibration_done = false;

    public boolean calibration_open_saved = false;
    public boolean calibration_closed_saved = false;

    /**
     * Four-byte command suffixes. Each is sent after calibStart and the node address in one frame,
     * so their values and lengths must stay as they are.
     */
    private static final byte[] recalibrate         = {(byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF};
    private static final byte[] calibTop            = {(byte)0x00, (byte)0x00, (byte)0x04, (byte)0x06};
    private static final byte[] calibBottom         = {(byte)0x00, (byte)0x00, (byte)0x04, (byte)0x05};
    private static final byte[] calibStopTop        = {(byte)0x00, (byte)0x01, (byte)0x04, (byte)0x06};
    private static final byte[] calibStopBottom     = {(byte)0x00, (byte)0x01, (byte)0x04, (byte)0x05};
    private static final byte[] calibAbort          = {(byte)0x00, (byte)0x00, (byte)0x0F, (byte)0x0F};
    private static final byte[] calibReverse        = {(byte)0x01, (byte)0x00, (byte)0x00, (byte)0x00};
    /**
     * Two zero bytes placed in front of the node address in every motor and calibration frame.
     */
    private static final byte[] calibStart          = {(byte)0x00, (byte)0x00};
    private static final byte[] calibFinal          = {(byte)0x00, (byte)0x00, (byte)0x01, (byte)0x01};
    private static final byte[] gearAdded           = {(byte) 0x0A, (byte) 0xDD, (byte) 0xED, (byte) 0x00};
    private static final byte[] calibMode           = {(byte)0xCA, (byte)0xCA, (byte)0xCA, (byte)0x00};

    /**
     * Suffixes for plain movement while calibrating. They are sent by calibrationDirUp,
     * calibrationDirDown and calibrationStop.
     */
    private static final byte[] up                  = {(byte)0x00, (byte)0x03, (byte)0x00, (byte)0x00};
    private static final byte[] down                = {(byte)0x00, (byte)0x02, (byte)0x00, (byte)0x00};
    private static final byte[] stop                = {(byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00};


    /**
     * This constructor stores the BT device and gear, and binds the service
     * @param context
     * @param btDevice
     */

    public BluetoothCalibrationHelper(Context context, BluetoothDevice btDevice, AxisGearDevice gearDevice, boolean task, boolean recalibrating) {
        // Both queues start empty. When task is true, SetupState starts at READING_MESH_ADDRESS,
        // so an early ACTION_ERROR repeats the mesh-address read.
        commandQueue = new ArrayList<>();
        readingQueue = new ArrayList<>();
        mDevice = gearDevice;
        mContext = context;
        mBtDevice = btDevice;
        mRecalibrating = recalibrating;

        // Logs the calibrated flag as it was stored, before any recalibration clears it.
        String isCalibrated = (mDevice.isCalibrated()) ?  "true" : "false";
        AxisLogger.addEntry(mContext, tag, "Is calibrated: " + isCalibrated);
        // Recalibrating wins over task: the stored flag is cleared and calibration frames are
        // allowed at once. With task alone, state stays 0, so calibration methods return false
        // until the node-address handler decides. Otherwise the stored flag picks CALIBRATING or
        // CONTROL.
        if (recalibrating){
            mDevice.setCalibrated(false);
            this.state = CALIBRATING;
        } else if (task) {

            this.SetupState = READING_MESH_ADDRESS;

        }else {
            if (!mDevice.isCalibrated()) {
                this.state = CALIBRATING;
            } else {
                this.state = CONTROL;
            }
        }

        // start service
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        // The bind is asynchronous. mBluetoothLeService stays null until onServiceConnected runs,
        // and every command method called before then logs "Service not available." and returns
        // false.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Stored only by the address-based constructor. In that path mBtDevice stays null, so
     * onServiceConnected connects by mDevice.getBtAddress().
     */
    String addresssss;

    /**
     * Same steps as the BluetoothDevice constructor, but it takes a plain address string instead
     * of a device object.
     */
    public BluetoothCalibrationHelper(Context context, String address, AxisGearDevice gearDevice, boolean task, boolean recalibrating) {
        commandQueue = new ArrayList<>();
        readingQueue = new ArrayList<>();
        mDevice = gearDevice;
        mContext = context;
        addresssss = address;
        mRecalibrating = recalibrating;

        String isCalibrated = (mDevice.isCalibrated()) ?  "true" : "false";
        AxisLogger.addEntry(mContext, tag, "Is calibrated: " + isCalibrated);
        if (recalibrating){
            mDevice.setCalibrated(false);
            this.state = CALIBRATING;
        } else if (task) {

            this.SetupState = READING_MESH_ADDRESS;

        }else {
            if (!mDevice.isCalibrated()) {
                this.state = CALIBRATING;
            } else {
                this.state = CONTROL;
            }
        }

        // start service
        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }



    /**
     * Code to manage Service lifecycle.
     *  When the service is connected we connect to the device, or resend the
     *  recalibration commands if the device is already connected
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Obtains the bound service through its local binder. This is the point from which
            // writes and reads can reach the gear.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // Starts the timer that the services-discovered log reports against.
            startTime = System.currentTimeMillis();
            // When the service already holds a connection, no new connect is made. Only a
            // recalibration sends its two frames, and it sends them right away.
            if (mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_CONNECTED){

                if (mRecalibrating) {

                    sendRecalibrateCommand();
                    sendCalibratedModeCommand();
                }
                // all good!

            } else {

                // If initialize fails, the failure is reported through mListener, so setListener
                // must be called before the bind completes.
                if (!mBluetoothLeService.initialize()) {
                    AxisLogger.addEntry(mContext, tag, "Unable to initialize Bluetooth");
                    mListener.onInitializationError();
                }
                AxisLogger.addEntry(mContext, tag, "Connecting to device after service connected.");
                // A BluetoothDevice from the first constructor is preferred; otherwise the gear's
                // stored address is used.
                if (mBtDevice != null) {

                    mBluetoothLeService.connect(mBtDevice);

                } else {
                    mBluetoothLeService.connect(mDevice.getBtAddress());

                }


            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes later commands fail fast with a log entry, instead of
            // calling a dead service.
            mBluetoothLeService = null;
        }
    };


    /**
     * Needs a bound service, because mBluetoothLeService is dereferenced without a check.
     */
    public List<BluetoothGattService> returnServiceList() {

        return mBluetoothLeService.getSupportedGattServices();



    }
    /**
     * The no-argument Handler uses the Looper of the thread that builds this object. All delayed
     * steps (discovery, version reads, reset writes) run on that thread.
     */
    Handler handler = new Handler();
    /**
     * startTime and endTime only feed the timing debug logs.
     */
    long startTime = System.currentTimeMillis();
    long endTime = System.currentTimeMillis();

    /**
     * Registers the receiver for every action that mGattUpdateReceiver handles. Without this call
     * no connection, read or write result reaches this class.
     */
    public void initialize() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_NODE_ADDRESS");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_ERROR");
        filter.addAction("com.axis.axisblinds.bluetooth.FEEDBACK");
        filter.addAction("com.cysmart.bluetooth.le.ACTION_BATTERY_LEVEL");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_FIRMWARE_VERSION");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_HARDWARE_VERSION");
        // RECEIVER_NOT_EXPORTED exists from Android 13. It keeps other apps from delivering these
        // actions to the receiver; before that, the app's own permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13, only senders holding BluetoothLeService.RECEIVER_PERMISSION can
            // deliver to the receiver.
            mContext.registerReceiver(mGattUpdateReceiver, filter, BluetoothLeService.RECEIVER_PERMISSION, null);
        }
        // connect right away if we are already bound to the service
        if (mBluetoothLeService != null) {
            startTime = System.currentTimeMillis();
            final boolean result = mBluetoothLeService.connect(mDevice.getBtAddress());
            AxisLogger.addEntry(mContext, tag, "Connect request result: " + result);
            if (result) {
                // connectionState becomes CONNECTED as soon as the request is accepted, before
                // ACTION_GATT_CONNECTED arrives.
                connectionState = CONNECTED;
            }
        }






    }

    /**
     * Set this handler to get callbacks on important events.
     * @param listener
     */
    public void setCalibrationListener(CalibrationListener listener) {
        this.calibrationListener = listener;
    }

    /**
     * Stops broadcasts but keeps the service bound. Calling it when the receiver is not registered
     * only logs, because of the catch.
     */
    public void onPause() {
        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            AxisLogger.addEntry(mContext, tag, "Trying to unregister a receiver not registered..");
        }
    }

    /**
     * Unregisters, unbinds and stops the service handler, in that order. Each step tolerates
     * having already been undone.
     */
    public void onDestroy() {
        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            AxisLogger.addEntry(mContext, tag, "Trying to unregister a receiver not registered..");
        }
        try {
            mContext.unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            AxisLogger.addEntry(mContext, tag, "Trying to unbind a service not registered..");
        }

        // The service may not be bound yet, or may already be disconnected, when onDestroy runs.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.destoryHandler();
        }
        mBluetoothLeService = null;
    }

    public void setListener(DeviceHelperListener gattListener) {
        this.mListener = gattListener;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Setting DISCONNECTING first means the next ACTION_GATT_DISCONNECTED does not reconnect. This
     * stays true even when the method returns early because the service is missing or busy.
     */
    public void disconnect() {
        connectionState = DISCONNECTING;
        if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot disconnect - Service not available");
            return;
        }
        // busy is raised by calibrationFinalize, so a caller must retry disconnect after the
        // finalize write and its queued work are confirmed.
        if (busy) {
            AxisLogger.addEntry(mContext, tag, "The BLE service is busy. Wait to disconnect.");
            return;
        }
        mBluetoothLeService.disconnect();
        // close follows disconnect so that the service drops its GATT client once the link is
        // down.
        mBluetoothLeService.close();
    }

    /**
     * Builds the frame prefix calibStart plus the node address. For example, node address {0x12,
     * 0x34} gives 00 00 12 34.
     */
    private byte[] getCalibrateNodeAddress() {
        byte[] nodeAddress = mDevice.getNodeAddress();
        byte[] response = new byte[calibStart.length+ nodeAddress.length];
        System.arraycopy(calibStart, 0, response, 0, calibStart.length);
        System.arraycopy(nodeAddress, 0, response, calibStart.length, mDevice.getNodeAddress().length);
        return response;
    }

    /**
     * Builds the prefix plus the recalibrate suffix. The buffer is sized with up.length, which
     * equals recalibrate.length (4), so the frame is filled exactly.
     */
    private void sendRecalibrateCommand() {

        AxisLogger.addEntry(mContext, tag, "Sending recalibrate command");

        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length + up.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(recalibrate, 0, response, nodeAddress.length, recalibrate.length);

        // Every motor and calibration frame in this class goes to this same service and
        // characteristic pair.
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        editCharacteristic(service, characteristic, response);


    }


    /**
     * Starts reading the battery levels over BluetoothLeService.
     */

    public void CallReading()
    {

        // Marks the battery step. The readings come back as ACTION_BATTERY_LEVEL broadcasts, and
        // Readingstate decides where each reading is stored. This needs a bound service, because
        // the call is not null-checked.
        SetupState =  READING_BATTERY;
        mBluetoothLeService.ReadBattery(3);


    }

    /**
     * Builds the calibration mode command from the node address and sends it over BluetoothLeService.
     */

    public void sendCalibratedModeCommand() {

        AxisLogger.addEntry(mContext, tag, "Sending Calibration Mode command");

        // Frame layout is calibStart, node address, calibMode. With a two-byte address that is 2 +
        // 2 + 4 = 8 bytes.
        byte[] nodeAddress = mDevice.getNodeAddress();


        byte[] response = new byte[calibStart.length + nodeAddress.length + calibMode.length];

        System.arraycopy(calibStart, 0, response, 0, calibStart.length);
        System.arraycopy(nodeAddress, 0, response, calibStart.length, nodeAddress.length);
        System.arraycopy(calibMode, 0, response, calibStart.length + nodeAddress.length, calibMode.length);

        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";

        editCharacteristic(service, characteristic, response);


    }


    /**
     * Builds the "gear added" command from the node address and sends it over BluetoothLeService.
     */
    public void sendAddedCommand() {

        AxisLogger.addEntry(mContext, tag, "Sending added command");

        // SetupState is set before the write, so an ACTION_ERROR broadcast with no queued reads
        // calls this method again.
        SetupState = SENDING_ADDED_COMMAND;
        byte[] nodeAddress = mDevice.getNodeAddress();


        byte[] response = new byte[calibStart.length + nodeAddress.length + gearAdded.length];

        System.arraycopy(calibStart, 0, response, 0, calibStart.length);
        System.arraycopy(nodeAddress, 0, response, calibStart.length, nodeAddress.length);
        System.arraycopy(gearAdded, 0, response, calibStart.length + nodeAddress.length, gearAdded.length);

        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";

        editCharacteristic(service, characteristic, response);


    }

    private void calibrationSetMeshAddress() {

        // The raw node address is written with no calibStart prefix, to the mesh service rather
        // than the motor service.
        SetupState = SETTING_MESH_ADDRESS;
        String service = "0003CCB0-0000-1000-8000-00805F9B0131";
        String characteristic = "0003CCB1-0000-1000-8000-00805F9B0131";
        editCharacteristic(service, characteristic, mDevice.getNodeAddress());

    }


    public void calibrationReadMeshAddress() {

        // SetupState is set before the read, so an ACTION_ERROR broadcast with no queued reads
        // repeats this read.
        SetupState = READING_MESH_ADDRESS;
        String service = "0003CCB0-0000-1000-8000-00805F9B0131";
        String characteristic = "0003CCB1-0000-1000-8000-00805F9B0131";
        readCharacteristic(service, characteristic);

    }
    public void ReadModelVersion()
    {

        // Reads the Model Number String (0x2A24) from the standard Device Information service
        // (0x180A).
        String service = "0000180a-0000-1000-8000-00805f9b34fb";
        String characteristic = "00002A24-0000-1000-8000-00805f9b34fb";
        readCharacteristic(service, characteristic);

    }


    /**
     * Requests a read of the feedback characteristic in service 0004FA00-0020-3000-7000-00904F5A0134.
     */
    public void calibrationReadFeedback() {
        AxisLogger.addEntry(mContext, tag, "Reading Feedback Characteristic");
        // Setting READING_FEEDBACK both arms the FEEDBACK branch of the receiver and makes
        // ACTION_ERROR repeat this read.
        SetupState= READING_FEEDBACK;
        String service = "0004FA00-0020-3000-7000-00904F5A0134";
        String characteristic = "0005CC10-0201-1100-0439-41F5A01AC001";
        readCharacteristic(service, characteristic);
    }

    /**
     * Writes 1 to the feedback characteristic in service 0004FA00-0020-3000-7000-00904F5A0134 in order to set the user as Master.
     */
    private void calibrationSetMaster() {
        AxisLogger.addEntry(mContext, tag, "Defining Master");
        String service = "0004FA00-0020-3000-7000-00904F5A0134";
        String characteristic = "0005CC10-0201-1100-0439-41F5A01AC001";
        // The byte 1 marks this user as master; calibrationResetMaster writes 0 to the same
        // characteristic.
        byte[] response = {0x01};
        editCharacteristic(service, characteristic, response);
    }

    public void setCustomNodeName(String name) {
        // getBytes uses the platform default charset, which on Android is UTF-8.
        byte[] response = name.getBytes();
        AxisLogger.addEntry(mContext, tag, "Setting Custom Node name");

        String service = "0003CCB0-0000-1000-8000-00805F9B0131";
        String characteristic = "0003CCB2-0000-1000-8000-00805F9B0131";
        editCharacteristic(service, characteristic, response);
    }

    /**
     * Allowed only while state is CALIBRATING. It sends prefix plus up, for example 00 00 12 34 00
     * 03 00 00 for node address {0x12, 0x34}. A false return means the frame was refused, or was
     * queued for replay.
     */
    public boolean calibrationDirUp() {
        if (state != CALIBRATING) return false;
        AxisLogger.addEntry(mContext, tag, "Going up");
        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ up.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(up, 0, response, nodeAddress.length, up.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);
    }

    /**
     * Same frame as calibrationDirUp, with the down suffix.
     */
    public boolean calibrationDirDown() {
        if (state != CALIBRATING) return false;
        AxisLogger.addEntry(mContext, tag, "Going down");

        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ down.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(down, 0, response, nodeAddress.length, down.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);
    }

    /**
     * Same frame layout with the stop suffix. It halts movement started by calibrationDirUp or
     * calibrationDirDown.
     */
    public boolean calibrationStop() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "stop");
        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ stop.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(stop, 0, response, nodeAddress.length, stop.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);

    }

    /**
     * Sends the calibTop suffix after the calibration prefix, and only while state is CALIBRATING.
     */
    public boolean calibrationUp() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "Calibration up");
        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ calibTop.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(calibTop, 0, response, nodeAddress.length, calibTop.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";

        return editCharacteristic(service, characteristic, response);
    }

    /**
     * Sends the calibBottom suffix after the calibration prefix, and only while state is
     * CALIBRATING.
     */
    public boolean calibrationDown() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "Calibration down");

        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ calibBottom.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(calibBottom, 0, response, nodeAddress.length, calibBottom.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);

    }

    /**
     * Sends the calibStopBottom suffix after the calibration prefix, and only while state is
     * CALIBRATING.
     */
    public boolean calibrationStopBottom() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "Calibration stop bottom");

        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ calibStopBottom.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(calibStopBottom, 0, response, nodeAddress.length, calibStopBottom.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);
    }

    /**
     * Returns false while the service is unbound, so a false result does not show that Bluetooth
     * is on.
     */
    public boolean isBluetoothDisabled() {
        if(mBluetoothLeService != null){
            return mBluetoothLeService.isBluetoothOff();
        }
        return false;
    }

    /**
     * Sends the calibAbort suffix. calibStopBottom.length is used for the copy, which is 4, the
     * same as calibAbort.length.
     */
    public boolean calibrationAbort() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "Calibration Abort");
        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ calibAbort.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(calibAbort, 0, response, nodeAddress.length, calibStopBottom.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);
    }

    /**
     * Sends the calibStopTop suffix after the calibration prefix, and only while state is
     * CALIBRATING.
     */
    public boolean calibrationStopTop() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "Calibration stop top");
        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ calibStopTop.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(calibStopTop, 0, response, nodeAddress.length, calibStopTop.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);
    }

    /**
     * Sends the calibReverse suffix after the calibration prefix, and only while state is
     * CALIBRATING.
     */
    public boolean calibrationReverse() {
        if (state != CALIBRATING) return false; // do not allow calibration if not set up yet
        AxisLogger.addEntry(mContext, tag, "Calibration change direction");
        byte[] nodeAddress = getCalibrateNodeAddress();
        byte[] response = new byte[nodeAddress.length+ calibReverse.length];
        System.arraycopy(nodeAddress, 0, response, 0, getCalibrateNodeAddress().length);
        System.arraycopy(calibReverse, 0, response, nodeAddress.length, calibReverse.length);
        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";
        return editCharacteristic(service, characteristic, response);
    }



    /**
     * Ends calibration before the write is attempted. state becomes CONTROL, so every calibration
     * method now returns false. connectionState becomes DISCONNECTING, so a later drop is not
     * reconnected. busy blocks disconnect() until the queues drain. These changes stay even if the
     * write fails or is queued.
     */
    public boolean calibrationFinalize() {
        if (state != CALIBRATING) return false;

        AxisLogger.addEntry(mContext, tag, "Calibration - finalize");
        state = CONTROL;
        connectionState = DISCONNECTING;
        busy = true;
        byte[] nodeAddress = mDevice.getNodeAddress();
        byte[] response = new byte[calibStart.length + nodeAddress.length + calibFinal.length];
        System.arraycopy(calibStart, 0, response, 0, calibStart.length);
        System.arraycopy(nodeAddress, 0, response, calibStart.length, nodeAddress.length);
        System.arraycopy(calibFinal, 0, response, calibStart.length+nodeAddress.length, calibFinal.length);

        String service = "0003C2BB-0001-0008-0000-0805F9B01310";
        String characteristic = "0003C2B1-0000-1000-8000-00805F9B0131";

        return editCharacteristic(service, characteristic, response);
    }


    /**
     * Turns each pair of hex digits into one byte, high digit first. For example, "0A1F" gives
     * {0x0A, 0x1F}. An odd-length string throws StringIndexOutOfBoundsException on the last
     * character.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Editing a characteristic, writing on it, {Queueing the command if the write fails}
     * @param serviceS
     * @param characteristicS
     * @param bytes
     * @return boolean true if request was successful
     */
    private boolean editCharacteristic(String serviceS, String characteristicS, byte[] bytes) {
        if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }

        BluetoothGattService service = mBluetoothLeService.getService(UUID.fromString(serviceS));
        if (service == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicS));
        if (characteristic == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }

        logCommand(bytes);
        // The value is set on the shared characteristic object just before the write, so the last
        // bytes set are the ones that get sent.
        characteristic.setValue(bytes);
        boolean result = mBluetoothLeService.writeCharacteristic(characteristic);
        AxisLogger.addEntry(mContext, tag, "Write successful: " + serviceS + result);
        // The rejected write is replayed when the next ACTION_CHAR_WRITTEN arrives. If the replay
        // is rejected again, it is queued again at the end.
        if (!result){
            commandQueue.add(new BluetoothCommand(serviceS, characteristicS,bytes));
        }
        return result;
    }

    /**
     * The delays, not the order the tasks are posted in, set the order: setCTSforDelete at once,
     * ResetScheduling at 300 ms, calibrationResetMaster at 800 ms, ResetGroupNodeAddress at 1500
     * ms.
     */
    public void resetAll() {

        setCTSforDelete();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ResetScheduling();
            }
        }, 300);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ResetGroupNodeAddress();
            }
        }, 1500);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                calibrationResetMaster();
            }
        }, 800);

    }

    public void ReadFirmwareVersion()
    {

        // Reads the Firmware Revision String (0x2A26) from the standard Device Information service
        // (0x180A).
        String service = "0000180a-0000-1000-8000-00805f9b34fb";
        String characteristic = "00002A26-0000-1000-8000-00805f9b34fb";
        readCharacteristic(service, characteristic);

    }
    /**
     * Writes 0 to the characteristic that calibrationSetMaster sets to 1.
     */
    public void calibrationResetMaster() {
        AxisLogger.addEntry(mContext, tag, "Resetting Master Defined");
        String service = "0004FA00-0020-3000-7000-00904F5A0134";
        String characteristic = "0005CC10-0201-1100-0439-41F5A01AC001";
        byte[] response = {0x00};
        editCharacteristic(service, characteristic, response);
    }

    public void ResetGroupNodeAddress() {
        AxisLogger.addEntry(mContext, tag, "Resetting Group Node Address");
        String service = "0004FA00-0020-3000-7000-00904F5A0134";
        String characteristic = "0004FA01-0023-3001-7001-00944F5A0124";
        // Two zero bytes are written to the group node address characteristic.
        byte[] response = {0x00, 0x00};
        editCharacteristic(service, characteristic, response);
    }

    public void ResetScheduling() {
        AxisLogger.addEntry(mContext, tag, "Resetting Schedules");

        String service = "0003CAC0-0000-1000-8000-00805F9BF135";
        String characteristic = "0003CAC1-0000-1000-8000-00805F9BF135";
        String mac = "AA010000FF0000BB";


        // The 16-character hex string becomes 8 bytes.
        byte[] response = hexStringToByteArray(mac);
        editCharacteristic(service, characteristic, response);
    }

    public boolean setCTSforDelete() {
        AxisLogger.addEntry(mContext, tag, "Updating CTS command for Deletion");

        String service = "0003CAB0-0000-1000-8000-00805F9BF125";
        String characteristic = "0003CAB1-0000-1000-8000-00805F9BF125";
        String mac = "991230000000";
        // The 12-character hex string becomes 6 bytes. The return value reports whether the write
        // was accepted or queued.
        byte[] response = hexStringToByteArray(mac);
        return editCharacteristic(service, characteristic, response);

    }

    /**
     * Builds a two-digit lowercase hex dump. Integer.toHexString sign-extends negative bytes, so
     * (byte)0xCA gives "ffffffca" and the last two characters are kept; 0x0A gives "a", which is
     * padded to "0a".
     */
    private void logCommand(byte[] bytes) {
        String command = "";
        for (byte b : bytes) {
            String hex = Integer.toHexString(b);
            if (hex.length() > 2) {
                hex = hex.substring(hex.length()-2);
            } else if (hex.length() == 1) {
                hex = "0"+hex;
            }
            command += hex;
        }
        AxisLogger.addEntry(mContext, tag, "Command sent: " + command);
    }

    /**
     * Reading a characteristic, listening for the reply, {Queueing the request if the read fails}
     * @param serviceS
     * @param characteristicS
     * @return boolean true if request was successful
     */
    private boolean readCharacteristic(String serviceS, String characteristicS) {
        if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }

        BluetoothGattService service = mBluetoothLeService.getService(UUID.fromString(serviceS));
        if (service == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicS));
        if (characteristic == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }

        boolean result = mBluetoothLeService.readCharacteristic(characteristic);
        AxisLogger.addEntry(mContext, tag, "Read request successful: " + serviceS + " " + result);
        if (!result){
            readingQueue.add(new BluetoothCommand(serviceS, characteristicS));
        }
        return result;
    }



    /**
     * Handles various events fired by the Service:
     * connection changes, discovered services, read and write results and errors.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            byte[] feedback;

            // process sub level response data
            if ("life.axis.axisblinds.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {

                Log.d(tag, "Current state is" + String.valueOf(state) + "reading found");
                // On a data broadcast, only the oldest queued read is retried; nothing else
                // changes.
                if (!readingQueue.isEmpty()) {

                    BluetoothCommand readingTask = readingQueue.remove(0);
                    readCharacteristic(readingTask.serviceUUID, readingTask.characteristicUUID);
                }

            }
            else if("life.axis.axisblinds.bluetooth.ACTION_FIRMWARE_VERSION".equals(action)) {

                String FirmwareVersion = intent.getStringExtra("life.axis.firmwareVersion");
                AxisLogger.addEntry(context, tag,"Current Firmware Version is :" + FirmwareVersion);

                // The firmware string from the broadcast is stored on the gear as it arrives. It
                // may be null if the extra is absent.
                mDevice.setFirmwareVersion(FirmwareVersion);

            }else if("life.axis.axisblinds.bluetooth.ACTION_HARDWARE_VERSION".equals(action)) {

                String HardwareVersion = intent.getStringExtra("life.axis.hardwareVersion");
                AxisLogger.addEntry(context, tag,"Current Hardware Version is :" + HardwareVersion);
                mDevice.setHardwareVersion(HardwareVersion);

                // Logs the time since services were discovered; startTime was reset in that
                // branch.
                endTime = System.currentTimeMillis();
                Log.d("timetask", "task from first read to end " + (endTime-startTime) + " milliseconds");

            }else if ("com.axis.axisblinds.bluetooth.FEEDBACK".equals(action)) {
                // start pairing

                if (SetupState == READING_FEEDBACK) {

                    // Feedback is handled only while SetupState is READING_FEEDBACK, so feedback
                    // broadcasts at other times are ignored.
                    feedback = intent.getByteArrayExtra("life.axis.feedback");
                    byte[] defaultFeedback = {0x00};
                    // A feedback value of {0x00} means no master is set. In that case this user is
                    // written as master and the gear's group ID becomes -1. In every case the gear
                    // is then marked master and the battery step begins.
                    if (Arrays.equals(feedback, defaultFeedback)) {
                        AxisLogger.addEntry(mContext, tag, "Assigning Master User");
                        calibrationSetMaster();
                        mDevice.setGroupID(-1);
                    }
                    mDevice.setMaster(1);
                    CallReading();


                }

            }
            else if ("com.cysmart.bluetooth.le.ACTION_BATTERY_LEVEL".equals(action)) {

                byte[] batteylevel = intent.getByteArrayExtra("life.axis.batteryLevel");

                // The first battery broadcast is stored as the AA level. The second is stored as
                // the Lipo level and starts the end of the setup chain.
                if (Readingstate == AABateryReading) {

                    mDevice.setBatteryLevel((byte) (batteylevel[0] & 0xFF));
                    AxisLogger.addEntry(mContext, tag,"Battery Level" + String.valueOf((byte) (batteylevel[0] & 0xFF)));
                    Readingstate = LipoBatteryReading;
                }

                else if (Readingstate == LipoBatteryReading) {

                    mDevice.setLipoLevel((byte) (batteylevel[0] & 0xFF));

                    // Spaces out the final setup requests: firmware version at 500 ms, model
                    // version at 1000 ms, then the added command and SetupCompleted at 2000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AxisLogger.addEntry(mContext, tag, "Lipo Level" + String.valueOf(batteylevel[0]));

                            ReadFirmwareVersion();
                        }
                    }, 500);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ReadModelVersion();

                        }
                    }, 1000);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {


                            sendAddedCommand();

                            if (calibrationListener != null) {
                                calibrationListener.SetupCompleted();
                            }


                        }
                    }, 2000);
                }

            }

            else if ("life.axis.axisblinds.bluetooth.ACTION_NODE_ADDRESS".equals(action)) {
                // Three cases. {0x00,0x00} or {0xFF,0xFF} means no address is set: the stored
                // address is written and the gear enters calibration. Any other address that
                // differs from the stored one is overwritten, but the gear stays calibrated. A
                // matching address marks the gear calibrated. Every case then reads feedback.
                byte[] address = intent.getByteArrayExtra("life.axis.nodeAddress");
                if (Arrays.equals(address,  new byte[] {0x00, 0x00}) || Arrays.equals(address, new byte[] {(byte)0xFF, (byte)0xFF})) {
                    AxisLogger.addEntry(mContext, tag, "Node address not valid. Setting it.");
                    calibrationSetMeshAddress();

                    mDevice.setCalibrated(false);
                    if (calibrationListener != null) {
                        calibrationListener.gearIsCalibrated(false);
                    }
                    state = CALIBRATING;
                } else if (!Arrays.equals(address, mDevice.getNodeAddress())) {
                    AxisLogger.addEntry(mContext, tag, "Node address not valid - device is calibrated. Setting node address.");
                    calibrationSetMeshAddress();
                    mDevice.setCalibrated(true);
                    if (calibrationListener != null) {
                        calibrationListener.gearIsCalibrated(true);
                    }
                }
                else {
                    AxisLogger.addEntry(mContext, tag, "Node address valid." + String.valueOf(address[0]));
                    mDevice.setCalibrated(true);
                    if (calibrationListener != null) {
                        calibrationListener.gearIsCalibrated(true);
                    }
                }
                calibrationReadFeedback();
            }

            else if ("life.axis.axisblinds.bluetooth.ACTION_ERROR".equals(action)) {
                // Queued reads are retried first. Only when none remain is the current setup step
                // repeated.
                AxisLogger.addEntry(mContext, tag, "Error executing last command" + String.valueOf(state));

                if (!readingQueue.isEmpty()) {

                    BluetoothCommand readingTask = readingQueue.remove(0);
                    readCharacteristic(readingTask.serviceUUID, readingTask.characteristicUUID);

                } else {


                    // SETTING_MESH_ADDRESS and READING_BATTERY have no case here, so an error
                    // during those steps is not retried.
                    switch (SetupState) {


                        case READING_MESH_ADDRESS:
                            calibrationReadMeshAddress();
                            break;
                        case SENDING_ADDED_COMMAND:
                            sendAddedCommand();
                            break;
                        case READING_FEEDBACK:
                            calibrationReadFeedback();
                            break;


                    }
                }

            }

            // process simple characteristic write confirmation
            else if ("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN".equals(action)) {
                // Drains commandQueue before readingQueue, one item per confirmation, because each
                // replay produces its own confirmation or error broadcast. busy is cleared only
                // when both queues are empty.
                if (!commandQueue.isEmpty()){
                    BluetoothCommand command = commandQueue.remove(0);
                    editCharacteristic(command.serviceUUID, command.characteristicUUID, command.command);
                } else if (!readingQueue.isEmpty()) {
                    BluetoothCommand readingTask = readingQueue.remove(0);
                    readCharacteristic(readingTask.serviceUUID, readingTask.characteristicUUID);
                } else {
                    busy = false;
                    if (SetupState == SENDING_ADDED_COMMAND) {

                        Log.d("debug purpose", "added command written");



                    }

                }
            }

            // process full connected response data
            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                // The listener hears of the connection before the service check, so it is told
                // even when the service is already gone.
                if (mListener != null) {
                    mListener.onConnectionStateChanged(true);
                }
                connectionState = CONNECTED;

                if (mBluetoothLeService == null) {
                    AxisLogger.addEntry(mContext, tag, "BluetoothLEService not connected.");
                    return;
                }
                // Discovery starts 500 ms after the connection. The runnable checks for null again
                // because onDestroy may clear the service during that wait.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(mBluetoothLeService != null) {
                            mBluetoothLeService.discoverServices();
                        }
                    }
                }, 500);

            }
            // process full disconnect response data
            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The previous value separates a requested disconnect from an unexpected one. For
                // example, after calibrationFinalize or disconnect() it is DISCONNECTING, and no
                // reconnect follows.
                int prevConnectionState = connectionState;
                connectionState = DISCONNECTED;
                AxisLogger.addEntry(mContext, tag, "BLE disconnected.");

                if (mListener != null) {
                    mListener.onConnectionStateChanged(false);
                }
                // reconnect
                if (prevConnectionState != DISCONNECTING && mBluetoothLeService != null) {
                    AxisLogger.addEntry(mContext, tag, "Reconnecting..");
                    mBluetoothLeService.connect(mDevice.getBtAddress());
                }
            }
            //have services
            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                // Marks the end of connect-to-discovery timing, then restarts the timer for the
                // version-read log.
                endTime = System.currentTimeMillis();

                if (mListener != null){
                    mListener.onServicesDiscovered();
                }

                Log.d("timetask", "That connection to discovered took " + (endTime-startTime) + " milliseconds");
                startTime = System.currentTimeMillis();


            }
            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR".equals(action)) {
                // Handled like ACTION_GATT_DISCONNECTED, except that it also gives up on
                // reconnecting when mDevice is null.
                int prevConnectionState = connectionState;
                connectionState = DISCONNECTED;
                AxisLogger.addEntry(mContext, tag, "BLE disconnected with error.");

                if (mListener != null) {
                    mListener.onConnectionStateChanged(false);
                }
                // reconnect
                if (prevConnectionState != DISCONNECTING) {
                    AxisLogger.addEntry(mContext, tag, "Reconnecting..");
                    if (mDevice == null) return;
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.connect(mDevice.getBtAddress());

                    }
                }
            }
        }
    };

    /**
     * Stores the flag and returns the same value, so a caller can test it in one expression.
     */
    public boolean CalibrationFinished(boolean calibration_done) {

        this.calibration_done = calibration_done;
        return calibration_done;
    }

    /**
     * Stores whether the open (top) calibration point has been saved.
     */
    public void CalibrationTopSaved(boolean calibration_open_saved) {

        this.calibration_open_saved = calibration_open_saved;

    }

    /**
     * Stores whether the closed (bottom) calibration point has been saved.
     */
    public void CalibrationBottomSaved(boolean calibration_closed_saved) {

        this.calibration_closed_saved = calibration_closed_saved;

    }
}
