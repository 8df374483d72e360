/*
 * Drives one blind gear, or a group of gears, over Bluetooth LE by binding to BluetoothLeService
 * and asking it for GATT reads, writes and notifications built from the gear's node address.
 * Results come back as app-internal broadcasts, which mGattUpdateReceiver turns into listener
 * callbacks, state changes, retries and automatic reconnects. A caller constructs the helper,
 * which starts binding, and then calls initialize() to register the receiver and connect. Commands
 * make sense once services are discovered, and onPause() or onDestroy() unregisters the receiver.
 * The field mstate records which read is in flight, so error and data broadcasts know what to
 * retry and whether to handle a reply. Read requests the service refuses wait in readingQueue
 * until the next data, write or error broadcast.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import java.util.Calendar;
import java.util.UUID;

import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;

public class BluetoothControlHelper {
	private static final String tag = "BluetoothControlHelper";
    /**
     * Target device for connect and reconnect calls; the constructor that takes an AxisGearDevice
     * leaves it null.
     */
    private BluetoothDevice mBtDevice;
    /**
     * Set only in onServiceConnected once binding completes, and cleared in onServiceDisconnected
     * and onDestroy, so every GATT helper checks it for null before use.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Prefix for position commands: a 2-byte single or group start, the 2-byte node address, then
     * one center byte, so 2 + 2 + 1 = 5 bytes, filled by setControlWithNodeAddress.
     */
    private byte[] controlWithNodeAddress = new byte[5];
    /**
     * Prefix for mode commands: the single-control start followed by the node address, so 2 + 2 =
     * 4 bytes, whatever the control type.
     */
    private byte[] controlStartWithNodeAddress = new byte[4];
    /**
     * Latest node address from an ACTION_NODE_ADDRESS broadcast, returned by newNode().
     */
    private byte[] nodeAddress;
    private byte[] smartHomeNodeAddress;
    /**
     * Marker that checkNodeAddress compares a read address against to detect a gear that has been
     * reset.
     */
    private byte[] resetNode = new byte[]{(byte) 0x00, (byte) 0x00};
    private static final byte[] controlStart = new byte[]{(byte) 0x00, (byte) 0x00};
    private static final byte[] controlCenter = new byte[]{(byte) 0x00};
    private static final byte[] controlEnd = new byte[]{(byte) 0x00,(byte) 0x00};
    private static final byte[] groupControlStart = new byte[]{(byte) 0x00, (byte) 0x01};
    public static int SingleControl = 0;
    public static int GroupControl = 1;
    /**
     * Chooses which 2-byte start setControlWithNodeAddress puts in front of the node address.
     */
    private int ControlType = SingleControl;
    /**
     * Starts as UNAVAILABLE_STATE (1) until a connect request is accepted or services are
     * discovered.
     */
    private int controlState = 1;
    /**
     * Starts at BluetoothGatt.STATE_DISCONNECTED, which is 0 and so equals this class's
     * DISCONNECTED.
     */
    private int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    private Context mContext;
    private ControlHelperListener mListener;
    private ControlSetListener cListener;
    private SmartHomeListener sListener;
    private FirmwareVersionListener aListener;
    private FeedbackPositionListener fListener;
    private GearNameListener nListener;
    /**
     * When true, service discovery schedules onSmartHomeCommandSent on the smart home listener.
     */
    private boolean mSmartMode = false;
    private static final byte[] bootLoaderMode = new byte[]{(byte)0x0A, (byte)0x0B, (byte)0x0C, (byte)0x00};
	private static final byte[] smartHomeMode = new byte[]{(byte)0xBE, (byte)0xDE, (byte)0xAF, (byte)0x00};
    /**
     * In milliseconds; used both for the delay before service discovery after connecting and for
     * the delay before each reconnect attempt.
     */
    private static final int RECONNECTION_DELAY = 500;
    /**
     * Created on the main looper in initialize(), so onPause() and the receiver need initialize()
     * to have run first.
     */
    private Handler delayHandler;
    /**
     * Tracks which read or check result is current, with -1 meaning none has started. The receiver
     * uses it to pick the read to retry on ACTION_ERROR and to decide whether to handle
     * node-address and feedback replies.
     */
    private int mstate=-1;
    private static final int READING_NODE = 0;
    private static final int GEAR_READY = 1;
    private static final int GEAR_RESETED = 2;
    private static final int GEAR_RECALIBRATED = 3;
    private static final int READING_SMART_HOME_NODE = 4;
    private static final int READING_FEEDBACK = 5;
    /**
     * Last position parsed from feedback as two hex digits; stays empty until a matching feedback
     * arrives.
     */
    private String position = "";
    private String fb_str;


    /**
     * Binding is asynchronous, so if initialize() ran before the service was bound, the first
     * connect happens here.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // A service that is already connected only needs its services rediscovered, so
            // initialize and connect are skipped.
            if (mBluetoothLeService.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
                mBluetoothLeService.discoverServices();
                return;
            }

            // A failure is reported to mListener, which must be set by then, and the connect below
            // is still attempted.
            if (!mBluetoothLeService.initialize()) {
                AxisLogger.addEntry(mContext, tag, "Unable to initialize Bluetooth");
                mListener.onError();
            }

            AxisLogger.addEntry(mContext, tag, "Connecting to device after service connected.");
            mBluetoothLeService.connect(mBtDevice);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that later calls take the "Service not available" path.
            mBluetoothLeService = null;
        }
    };
    Calendar timer;

    /**
     * Constructor for a single axisGear control
     */
    public BluetoothControlHelper(Context context, BluetoothDevice btDevice, AxisGear axisGear) {
        ControlType = SingleControl;

        mContext = context;
        mBtDevice = btDevice;
        this.axisGear = axisGear;
        // ControlType is set above first because setControlWithNodeAddress reads it to pick the
        // start bytes. The address must fit the 2-byte slot, since a longer one makes
        // System.arraycopy throw.
        setControlWithNodeAddress(axisGear.getNodeAddress());


        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        // Binding only starts here; mBluetoothLeService stays null until onServiceConnected runs,
        // so commands sent right after construction return false.
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Group control from a gear group's address. axisGear stays null, so setControlType and
     * node-address checks need the single-gear constructor.
     */
    public BluetoothControlHelper(Context context, BluetoothDevice btDevice, AxisGearGroup axisGearGroup) {
        ControlType = GroupControl;

        mContext = context;
        mBtDevice = btDevice;
        setControlWithNodeAddress(axisGearGroup.getNodeAddress());


        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Constructor using Group Address directly
     */
    public BluetoothControlHelper(Context context, AxisGearDevice btDevice) {
        ControlType = GroupControl;

        mContext = context;
        // Uses the device's address with the group start bytes; mBtDevice is not set here, so
        // connect calls receive a null device.
        setControlWithNodeAddress(btDevice.getNodeAddress());

        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Rebuilds both prefixes from axisGear's address under the new type; it needs axisGear, which
     * only the single-gear constructor sets.
     */
    public void setControlType(int controlType) {
        ControlType = controlType;
        setControlWithNodeAddress(axisGear.getNodeAddress());
    }

    /**
     * Both prefixes use controlStart.length (2) as the address offset, which also fits
     * groupControlStart because it is 2 bytes too. For a 2-byte address A the results are
     * [start(2), A(2), center] and [controlStart(2), A(2)]. A longer address throws
     * ArrayIndexOutOfBoundsException, and a shorter one leaves the earlier bytes after it.
     */
    private void setControlWithNodeAddress(byte[] nodeAddress) {

        if (ControlType == SingleControl) {
            System.arraycopy(controlStart, 0, controlWithNodeAddress, 0, controlStart.length);
        }
        else if (ControlType == GroupControl) {
            System.arraycopy(groupControlStart, 0, controlWithNodeAddress, 0, groupControlStart.length);
        }
        System.arraycopy(nodeAddress, 0, controlWithNodeAddress, controlStart.length, nodeAddress.length);
        System.arraycopy(controlCenter, 0, controlWithNodeAddress, controlStart.length + nodeAddress.length, controlCenter.length);
        // The mode prefix always starts with the single-control bytes, even under group control.
        System.arraycopy(controlStart, 0, controlStartWithNodeAddress, 0, controlStart.length);
        System.arraycopy(nodeAddress, 0, controlStartWithNodeAddress, controlStart.length, nodeAddress.length);
    }

    /**
     * Set only by the single-gear constructor; read by setControlType and checkNodeAddress.
     */
    private AxisGear axisGear;

    /**
     * Initialize connection to the gear
     */
    public void initialize() {

        // Marks the control unavailable until the connect request below is accepted or services
        // are discovered.
        controlState = UNAVAILABLE_STATE;

        if (mListener != null) {
            mListener.onAvailableStateChanged(false);
        }

        // Every action the receiver handles must be listed here, or its broadcasts never reach
        // onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_DATA_AVAILABLE");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR");
        filter.addAction("com.cysmart.bluetooth.le.ACTION_BATTERY_LEVEL");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_NODE_ADDRESS");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_SH_NODE_ADDRESS");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_ERROR");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_FIRMWARE_VERSION");
        filter.addAction("com.axis.axisblinds.bluetooth.FEEDBACK");
        filter.addAction("life.axis.axisblinds.bluetooth.ACTION_GEAR_NAME");

        // From Android 13 the receiver is registered as not exported, and before that it requires
        // the app's own permission, so only broadcasts from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mGattUpdateReceiver, filter, BluetoothLeService.RECEIVER_PERMISSION, null);
        }

        // If the service is not bound yet, the connect happens in onServiceConnected instead.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(mBtDevice);
            AxisLogger.addEntry(mContext, tag, "Connect request result: " + result);
            if (result) {
                // A true result only means the request was accepted; the receiver changes the
                // state again on disconnect or discovery.
                controlState = AVAILABLE_STATE;
            }
        }

        // Broadcasts are delivered on the main thread, so when initialize() runs there, the
        // handler exists before onReceive first runs.
        delayHandler = new Handler(mContext.getMainLooper());
    }
    
    public void setListener(ControlHelperListener listener) {
        mListener = listener;
    }

    public void setSmartHomeMode(boolean active){
        mSmartMode = active;
    }

    public void setcListener(ControlSetListener cListener) {
        this.cListener = cListener;
    }

    public void setsListener(SmartHomeListener sListener) {
        this.sListener = sListener;
    }
    
    public void setfListener(FeedbackPositionListener fListener) {
        this.fListener = fListener;
    }

    public void setNameListener(GearNameListener nListener){
        this.nListener = nListener;
    }

    public void setaListener(FirmwareVersionListener aListener) {
        this.aListener = aListener;
    }

    /**
     * Connection state:
     * @return
     *      DISCONNECTING = 2;
     *      CONNECTING = 3;
     *      CONNECTED = 1;
     *      DISCONNECTED = 0;
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Give current availability state of the control
     * @return
     *      AVAILABLE_STATE = 0;
     *      UNAVAILABLE_STATE = 1;
     */
    public int getControlState() {
        return controlState;
    }

    /**
     * Values returned by getControlState().
     */
    public static final int AVAILABLE_STATE = 0;
    public static final int UNAVAILABLE_STATE = 1;

    /**
     * Codes stored in connectionState; apart from DISCONNECTED they do not match BluetoothGatt's
     * STATE_ values.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTING = 2;
    public static final int CONNECTING = 3;

	/**
	 * Writes a one-byte gateway ID to the feedback characteristic; the receiver calls this after
	 * each handled feedback reply.
	 */
	private void controlSetMaster() {
        AxisLogger.addEntry(mContext, tag, "Defining Master");
        byte[] gatewayID = {0x01};
		editCharacteristic("0004FA00-0020-3000-7000-00904F5A0134",
    			"0005CC10-0201-1100-0439-41F5A01AC001",
    			gatewayID);
	}

    /**
     * Builds controlWithNodeAddress (5) + percentage (1) + controlEnd (2) = 8 bytes. The int is
     * narrowed to one byte, so 50 gives 0x32 and 200 gives 0xC8, and values above 255 keep only
     * their low 8 bits. Returns whether the first write request was accepted.
     */
    public boolean setBlindTo(int intPercentage) {
        AxisLogger.addEntry(mContext, tag, "Set blind to " + intPercentage + " %");
        byte[] percentageToSet = {(byte)intPercentage};
        byte[] command = new byte[controlWithNodeAddress.length + 1 + controlEnd.length];
        System.arraycopy(controlWithNodeAddress, 0, command, 0, controlWithNodeAddress.length);
        System.arraycopy(percentageToSet, 0, command, controlWithNodeAddress.length, 1);
        System.arraycopy(controlEnd, 0,
        		command, controlWithNodeAddress.length + 1, controlEnd.length);

        return editCharacteristic("0003C2BB-0001-0008-0000-0805F9B01310",
    			"0003C2B1-0000-1000-8000-00805F9B0131",
    			command);
    }
    
    /**
     * Sends the 4-byte mode prefix followed by the 4 smartHomeMode bytes, 8 bytes in all, to the
     * same characteristic as position commands.
     */
    public boolean EnableSmartHomeMode() {
        byte[] command = new byte[controlStartWithNodeAddress.length + smartHomeMode.length];
        System.arraycopy(controlStartWithNodeAddress, 0, command, 0, controlStartWithNodeAddress.length);
        System.arraycopy(smartHomeMode, 0, command, controlStartWithNodeAddress.length, smartHomeMode.length);

            return editCharacteristic("0003C2BB-0001-0008-0000-0805F9B01310",
                    "0003C2B1-0000-1000-8000-00805F9B0131",
                    command);

    }

    /**
     * mstate is set first so the ACTION_NODE_ADDRESS reply goes through checkNodeAddress and an
     * ACTION_ERROR repeats this read.
     */
    public void calibrationReadMeshAddress() {
        mstate = READING_NODE;
        readCharacteristic("0003CCB0-0000-1000-8000-00805F9B0131",
    			"0003CCB1-0000-1000-8000-00805F9B0131");
    }
    
    /**
     * An ACTION_ERROR with an empty queue while mstate is READING_SMART_HOME_NODE repeats this
     * read.
     */
    public void readSmartHomeFeedback() {
        AxisLogger.addEntry(mContext, tag, "Reading Smart Home Feedback Characteristic");
        mstate = READING_SMART_HOME_NODE;
    	readCharacteristic("0004FA00-0020-3000-7000-00904F5A0134",
  			"0004FA01-0023-3001-7001-00944F5A0124");
    }

	/**
	 * Only enables notifications on the smart home characteristic; nothing is read or written.
	 */
	public void notifySmartHomeCommand(){
		updateCharacteristic("0004FA00-0020-3000-7000-00904F5A0134",
				"0004FA01-0023-3001-7001-00944F5A0124");
	}
	
	/**
	 * Feedback replies are handled only while mstate is READING_FEEDBACK, which is set here before
	 * the read.
	 */
	public void readFeedbackCharacteristic() {
        AxisLogger.addEntry(mContext, tag, "Reading Feedback Characteristic");
        mstate = READING_FEEDBACK;
    	readCharacteristic("0004FA00-0020-3000-7000-00904F5A0134",
  			"0005CC10-0201-1100-0439-41F5A01AC001");
	}

    /**
     * String.getBytes() uses the platform default charset, which is UTF-8 on Android, and the
     * whole name is written without a length check.
     */
    public void setCustomNodeName(String customName){
        byte[] custNodeName = customName.getBytes();
        AxisLogger.addEntry(mContext, tag, "Setting Custom Node name");
        editCharacteristic("0003CCB0-0000-1000-8000-00805F9B0131",
    			"0003CCB2-0000-1000-8000-00805F9B0131",
    			custNodeName);
    }

    /**
     * Uses standard Bluetooth SIG 16-bit UUIDs in base-UUID form. Returns whether the read request
     * was accepted; a refused request is queued.
     */
    public boolean ReadFirmwareVersion() {
        return readCharacteristic("0000180a-0000-1000-8000-00805f9b34fb",
                "00002A26-0000-1000-8000-00805f9b34fb");
    }

    public boolean ReadName() {
        return readCharacteristic("00001800-0000-1000-8000-00805f9b34fb",
                "00002A00-0000-1000-8000-00805f9b34fb");
    }

    public boolean ReadModelVersion() {
        return readCharacteristic("0000180a-0000-1000-8000-00805f9b34fb",
                "00002A24-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Same layout as EnableSmartHomeMode, with the bootLoaderMode bytes: 4 + 4 = 8 bytes.
     */
    public boolean EnableBootLoaderMode() {
        byte[] command = new byte[controlStartWithNodeAddress.length + bootLoaderMode.length];
        System.arraycopy(controlStartWithNodeAddress, 0, command, 0, controlStartWithNodeAddress.length);
        System.arraycopy(bootLoaderMode, 0, command, controlStartWithNodeAddress.length, bootLoaderMode.length);

        return editCharacteristic("0003C2BB-0001-0008-0000-0805F9B01310",
                "0003C2B1-0000-1000-8000-00805F9B0131",
                command);
    }

    /**
     * Parses two hex digits per byte, high nibble first, so "0A1f" gives {0x0A, 0x1F}. An odd
     * length throws StringIndexOutOfBoundsException at charAt(i+1). Character.digit returns -1 for
     * a non-hex character, and that -1 is added into the byte.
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
     * Writes the group address to the smart home characteristic as given; cListener is told only
     * when the first write request is accepted.
     */
    public void setGroupWithNodeAddress(byte[] newNodeAddress) {
        AxisLogger.addEntry(mContext, tag, "Setting Group Node Address");
        if (editCharacteristic("0004FA00-0020-3000-7000-00904F5A0134",
                "0004FA01-0023-3001-7001-00944F5A0124",
                newNodeAddress)){
            if (cListener != null) {
                cListener.onGroupNodeSet();
            }
        }
    }

	/**
	 * Calls the service directly, so this throws NullPointerException while the service is
	 * unbound. The receiver forwards ACTION_BATTERY_LEVEL broadcasts to mListener.
	 */
	public boolean readAABatteryLevel() {
        return mBluetoothLeService.ReadBattery(1);
	}

    public boolean readLipoBatteryLevel() {
        return mBluetoothLeService.ReadBattery(2);
    }

    /**
     * Returns false while the service is unbound, so false can also mean the state is unknown.
     */
    public boolean isBluetoothDisabled() {

        if (mBluetoothLeService != null) {
            return mBluetoothLeService.isBluetoothOff();
        }

        return false;
    }
    
	/**
	 * Uses the same service and characteristic lookup as the read and write helpers. Returns true
	 * once notification has been requested, without waiting for any reply.
	 */
	private boolean updateCharacteristic(String serviceUuid, String characteristicUuid) {
        if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }
		
        BluetoothGattService service = mBluetoothLeService.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }

        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (c == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }

        mBluetoothLeService.setCharacteristicNotification(c, true);

        return true ;
	}
	
    /**
     * Returns the result of the first write request only. A refused write is sent once more, and
     * that second result is not used or queued, unlike refused reads.
     */
    private boolean editCharacteristic(String serviceUuid, String characteristicUuid, byte[] value) {
        if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }
		
        BluetoothGattService service = mBluetoothLeService.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }

        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (c == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }

        logCommand(value);

        c.setValue(value);
        final boolean result = mBluetoothLeService.writeCharacteristic(c);
        AxisLogger.addEntry(mContext, tag, "Write successful: " + result);
        
        if (!result) {
            mBluetoothLeService.writeCharacteristic(c);
        }
        
        return result;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so (byte)0xC8 gives "ffffffc8", which is
     * cut to its last two digits "c8". One-digit results such as "5" are padded to "05".
     */
    private void logCommand(byte[] command) {
        String hex = "";
        for (byte b : command) {
            String byteHex = Integer.toHexString(b);

            if (byteHex.length() > 2) {
                byteHex = byteHex.substring(byteHex.length() - 2);
            } else if (byteHex.length() == 1) {
                byteHex = "0" + byteHex;
            }

            hex += byteHex;
        }

        AxisLogger.addEntry(mContext, tag, "Command sent: " + hex);
    }

    /**
     * Read requests the service refused, oldest first; the receiver replays the oldest one on the
     * next data, write or error broadcast.
     */
    private ArrayList<BluetoothCommand> readingQueue = new ArrayList<>();

    /**
     * Called only from the ACTION_NODE_ADDRESS branch while mstate is READING_NODE, after the
     * receiver has stored the same array in this.nodeAddress. A reset address gives GEAR_RESETED,
     * and an equal one gives GEAR_READY. An address that differs from axisGear's rebuilds both
     * prefixes from it and gives GEAR_RECALIBRATED. A null address changes nothing; otherwise
     * mListener is always told and must be set.
     */
    private void checkNodeAddress(byte[] nodeAddress){
        if (nodeAddress != null){
            if (Arrays.equals(nodeAddress, resetNode)){
                Log.d(tag, "Gear is Reseted");
                mstate = GEAR_RESETED;
                this.nodeAddress = nodeAddress;
            }

            else if (!Arrays.equals(nodeAddress, axisGear.getNodeAddress())){
                Log.d(tag, "Different Node Address");
                setControlWithNodeAddress(this.nodeAddress);
                mstate = GEAR_RECALIBRATED;
                this.nodeAddress = nodeAddress;

            }

            else if (Arrays.equals(nodeAddress, axisGear.getNodeAddress())){
                Log.d(tag, "Gear is Ready");
                mstate = GEAR_READY;
            }
            mListener.onNodeAddressReceived(nodeAddress);
        }
    }

    /**
     * Returns mstate: GEAR_READY (1), GEAR_RESETED (2) or GEAR_RECALIBRATED (3) after a node
     * address check, otherwise the read state set last, or -1.
     */
    public int checkResult(){
        return mstate;
    }

    public byte[] newNode(){
        return this.nodeAddress;
    }

	/**
	 * A refused request is appended to readingQueue, so a replayed read that is refused again goes
	 * back to the end of the queue.
	 */
	private boolean readCharacteristic(String serviceUuid, String characteristicUuid) {
		if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }
		
        BluetoothGattService service = mBluetoothLeService.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }

        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (c == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }
        
        final boolean result = mBluetoothLeService.readCharacteristic(c);
        AxisLogger.addEntry(mContext, tag, "Read request successful: " + result);

        if (!result) {
            readingQueue.add(new BluetoothCommand(serviceUuid, characteristicUuid));
        }

        return result;
	}

    /**
     * DISCONNECTING is set before anything else, so the following ACTION_GATT_DISCONNECTED
     * schedules no reconnect.
     */
    public void disconnect() {
        connectionState = DISCONNECTING;

        if (mBluetoothLeService == null) {
            AxisLogger.addEntry(mContext, tag, "Cannot disconnect - Service not available");
            return;
        }

        mBluetoothLeService.disconnect();
        mBluetoothLeService.close();
    }

    /**
     * Cancels pending discovery, reconnect and smart home tasks before unregistering, so none of
     * them run while paused; the service stays bound, and calling initialize() again registers the
     * receiver again.
     */
    public void onPause() {
        delayHandler.removeCallbacksAndMessages(null);
        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        }
        catch (IllegalArgumentException e) {
            AxisLogger.addEntry(mContext, tag, "Trying to unregister a receiver not registered..");
        }
    }
    
    /**
     * Unregistering twice, for example after onPause(), only logs the IllegalArgumentException.
     * Once the service field is cleared, pending reconnect and discovery tasks skip their call.
     */
    public void onDestroy(){
        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        }
        catch (IllegalArgumentException e) {
            AxisLogger.addEntry(mContext, tag, "Trying to unregister a receiver not registered..");
        }
        
        try {
			mContext.unbindService(mServiceConnection);
		}
		catch (IllegalArgumentException e) {
			AxisLogger.addEntry(mContext, tag, "Trying to unbind a service not registered..");
		}
		mBluetoothLeService = null;
    }
    
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Handles one broadcast per call. The data, write and error handlers return right after
        // replaying a queued read, so that read replaces any other handling for that broadcast.
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connect or disconnect broadcast cancels every pending delayed task: the service
            // discovery queued after connecting, a scheduled reconnect and the smart home callback.
            // Other broadcasts leave them in place.
            if ("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED".equals(action)
                    || "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)
                    || "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR".equals(action)) {
                delayHandler.removeCallbacksAndMessages(null);
            }

            if ("life.axis.axisblinds.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d(tag, "data available");
                // Read the next command in the queue if the current is finished
                if (!readingQueue.isEmpty()) {
                    // Only one queued read is replayed per broadcast; the reply to that read
                    // triggers the next one.
                    BluetoothCommand command = readingQueue.remove(0);
                    readCharacteristic(command.serviceUUID, command.characteristicUUID);
                    return;
                }
            }

            else if ("life.axis.axisblinds.bluetooth.ACTION_GEAR_NAME".equals(action)) {
                // Special case for Gear name
                String gearName = intent.getStringExtra("life.axis.gearName");
                AxisLogger.addEntry(context, tag, "Current Gear Name is :" + gearName);

                if (nListener != null){
                   nListener.onGearNameReceived(gearName);
                }

            } else if ("life.axis.axisblinds.bluetooth.ACTION_SH_NODE_ADDRESS".equals(action)) {
                // Special case for Gear Group address
                smartHomeNodeAddress = intent.getByteArrayExtra("life.axis.groupNodeAddress");

            	// A null address starts a smart home read. Because the address is null, the else
            	// branch below then also starts a feedback read right after it, which the service
            	// may refuse and queue.
            	if (smartHomeNodeAddress == null){
            		readSmartHomeFeedback();
            	}

                // Only when both a listener and an address exist does the listener get the
                // address; otherwise the feedback read starts instead.
                if (sListener != null && smartHomeNodeAddress != null) {
                    sListener.onSmartHomeNodeAddressReceived(smartHomeNodeAddress);
                }
                else {
                    mstate=READING_FEEDBACK;
                    readFeedbackCharacteristic();

                }
            } else if ("life.axis.axisblinds.bluetooth.ACTION_NODE_ADDRESS".equals(action)) {
                // Special case for Gear address

                nodeAddress = intent.getByteArrayExtra("life.axis.nodeAddress");

                // Replies are checked only while a calibration read is pending; otherwise the
                // address is just stored for newNode().
                if (mstate==READING_NODE){
                    checkNodeAddress(nodeAddress);
                }
            } else if ("life.axis.axisblinds.bluetooth.ACTION_FIRMWARE_VERSION".equals(action)) {
                // Special case for Firmware Version
                String firmware = intent.getStringExtra("life.axis.firmwareVersion");

                AxisLogger.addEntry(context, tag, "Current Firmware Version is :" + firmware);
                if (aListener != null){
                	aListener.onFirmwareVersionReceived(firmware);
                }

            } else if ("com.cysmart.bluetooth.le.ACTION_BATTERY_LEVEL".equals(action)) {
                byte[] bytes = intent.getByteArrayExtra("life.axis.batteryLevel");
                // The first byte is passed as a signed value, so readings above 127 arrive
                // negative.
                if (bytes != null && bytes.length > 0 && mListener != null) {
                    mListener.onBatteryLevelReceived(bytes[0]);
                }

           } else if ("life.axis.axisblinds.bluetooth.ACTION_ERROR".equals(action)) {

                Log.d("debug purpose", String.valueOf(mstate));
                // The queued read takes priority; otherwise the read for the current mstate is
                // repeated, so repeated errors keep retrying it. The states set by
                // checkNodeAddress retry nothing.
                if (!readingQueue.isEmpty()) {
                    BluetoothCommand command = readingQueue.remove(0);
                    readCharacteristic(command.serviceUUID, command.characteristicUUID);
                    return;
                }
            else if (mstate==READING_NODE){
                    calibrationReadMeshAddress();
                }
            else if (mstate==READING_SMART_HOME_NODE){
                    readSmartHomeFeedback();
                }
            else if (mstate==READING_FEEDBACK){
                    readFeedbackCharacteristic();
                }

            } else if ("com.axis.axisblinds.bluetooth.FEEDBACK".equals(action) && mstate==READING_FEEDBACK) {
                // mstate stays READING_FEEDBACK after handling, so later feedback broadcasts are
                // handled too.
                byte[] feedback = intent.getByteArrayExtra("life.axis.feedback");
                if (feedback == null) {
                    return;
                }
                // bytesToHex gives two uppercase digits per byte.
                fb_str = bytesToHex(feedback);

                    // The position is always taken from hex characters 4 and 5, the third byte,
                    // wherever "AA01" was found. Feedback {0xAA, 0x01, 0x32} gives "AA0132", then
                    // position "32", which is 50.
                    if ((fb_str.contains("aa01") || fb_str.contains("AA01")) && fb_str.length() >= 6)
                {
                        position = fb_str.substring(4,6);

                        if (fListener != null){
                            fListener.onFeedbackPositionReceived((int)Long.parseLong(position, 16));
                        }
                    }

                AxisLogger.addEntry(context, tag, "Current Blind Position Feedback is :" + fb_str);
                AxisLogger.addEntry(context, tag, "Current Blind Position is :" + position);

                // Every handled feedback, with or without a position, is followed by the gateway
                // write.
                controlSetMaster();

            }  else if ("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN".equals(action)) {
                AxisLogger.addEntry(mContext, tag, "Characteristic written..");
                // Read the next command in the queue if the current is finished
                if (!readingQueue.isEmpty()) {
                    BluetoothCommand command = readingQueue.remove(0);
                    readCharacteristic(command.serviceUUID, command.characteristicUUID);
                    return;
                }
            } else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                // Discovery waits RECONNECTION_DELAY after the connect broadcast, and a disconnect
                // broadcast in between cancels it through the check at the top.
                connectionState = CONNECTED;

                if (mBluetoothLeService == null) {
                    AxisLogger.addEntry(mContext, tag, "BluetoothLEService not connected.");
                    return;
                }

                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.discoverServices();
                        }
                    }
                }, RECONNECTION_DELAY);
                timer = Calendar.getInstance();
                String hour = String.format("%02d", timer.get(Calendar.MINUTE));
                String sec = String.format("%02d", timer.get(Calendar.SECOND));

            } else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Saved before it is overwritten, so a disconnect requested through disconnect()
                // can be told apart from a dropped link.
                int prevState = connectionState;
                connectionState = DISCONNECTED;
                controlState = UNAVAILABLE_STATE;

                if (mListener != null) {
                    mListener.onAvailableStateChanged(false);
                }

                AxisLogger.addEntry(mContext, tag, "BLE disconnected.");

                // Only an unrequested drop schedules a reconnect, and the next connect or
                // disconnect broadcast cancels it if it has not yet run.
                if (prevState != DISCONNECTING) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AxisLogger.addEntry(mContext, tag, "Reconnecting..");
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.connect(mBtDevice);
                            }
                        }
                    }, RECONNECTION_DELAY);
                }
            } else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // The control counts as available only from here, after services are discovered.
                controlState = AVAILABLE_STATE;
                Log.d(tag, "Service Discovered");
                if (mListener != null) {
                    mListener.onAvailableStateChanged(true);
                }

                // The smart home callback fires 5000 ms after discovery, unless a connect or
                // disconnect broadcast cancels it first.
                if (mSmartMode && sListener != null) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sListener.onSmartHomeCommandSent();
                        }
                    }, 5000);
                }

            } else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR".equals(action)) {
                // Handled like a plain disconnect, except that the reconnect also skips a null
                // mBtDevice.
                int prevState = connectionState;
                connectionState = DISCONNECTED;
                controlState = UNAVAILABLE_STATE;

                if (mListener != null) {
                    mListener.onAvailableStateChanged(false);
                }

                AxisLogger.addEntry(mContext, tag, "BLE disconnected with error.");

                if (prevState != DISCONNECTING) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AxisLogger.addEntry(mContext, tag, "Reconnecting..");
                            if (mBluetoothLeService != null && mBtDevice != null) {
                                mBluetoothLeService.connect(mBtDevice);
                            }
                        }
                    }, RECONNECTION_DELAY);
                }
            }
        }
    };
    
    /**
     * Masks each byte to 0..255 and writes two uppercase hex digits for it: {0xAA, 0x01} gives
     * "AA01", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Callbacks for availability, battery, start-up errors and node address replies. mListener
     * must be set before a node address or a start-up failure arrives, since those calls are not
     * null-checked.
     */
    public interface ControlHelperListener {
        public void onAvailableStateChanged(boolean available);
        public void onBatteryLevelReceived(int batteryVoltage);
        public void onError();
        public void onNodeAddressReceived(byte[] address);
    }
    
	/**
	 * Receives the position parsed from feedback as an int from 0 to 255.
	 */
	public interface FeedbackPositionListener {
	    public void onFeedbackPositionReceived(int position);
	}

	/**
	 * Told after a group address write request is accepted.
	 */
	public interface ControlSetListener {
	    public void onGroupNodeSet();
	}
	
	/**
	 * Gets the smart home group address, and the delayed notice scheduled after service discovery
	 * in smart home mode.
	 */
	public interface SmartHomeListener {
	    public void onSmartHomeNodeAddressReceived(byte[ ]SHAddress);
        public void onSmartHomeCommandSent();
	}

	/**
	 * Gets the firmware string from ACTION_FIRMWARE_VERSION, which is null if the intent lacks
	 * that extra.
	 */
	public interface FirmwareVersionListener {
	    public void onFirmwareVersionReceived(String FOTAversion);
	}

	/**
	 * Gets the gear name from ACTION_GEAR_NAME, which is null if the intent lacks that extra.
	 */
	public interface GearNameListener {
	    public void onGearNameReceived(String name);
	}



}
