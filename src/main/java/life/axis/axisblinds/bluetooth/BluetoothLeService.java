/*
 * Runs a bound Android service that owns a single BLE GATT client connection and turns its
 * callbacks into app-wide broadcasts. Callers bind, take the instance from LocalBinder, and call
 * initialize() before connect(). They then discover services and read, write or subscribe to
 * characteristics. Results come back asynchronously through mGattCallback, which broadcasts an
 * action for each event; for a characteristic value it sends a UUID-specific intent and also a
 * generic one with the raw bytes and identifying ids. The client sits in a static field, shared by
 * the static MTU helper and every instance, and disconnect() and close() clear it. An OTA
 * bootloader write path retries refused writes and reports the exit command's write status as an
 * OTA data broadcast.
 */
package life.axis.axisblinds.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import life.axis.axisblinds.errorReport.AxisLogger;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    /**
     * Held only by this app (signature level, declared in the manifest). Below Android 13 the
     * helpers' receivers require it, so only the app's own broadcasts reach them.
     */
    public static final String RECEIVER_PERMISSION = "life.axis.axisblinds.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    /**
     * Intent actions broadcast by this service; receivers match on the string value, not the
     * constant's name.
     */
    public static final String ACTION_GATT_CONNECTED = "life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_DISCONNECTED_ERROR = "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "life.axis.axisblinds.bluetooth.ACTION_DATA_AVAILABLE";
    public static final String ACTION_OTA_DATA_AVAILABLE = "life.axis.axisblinds.bluetooth.ACTION_OTA_DATA_AVAILABLE";
    public static final String ACTION_NODE_ADDRESS = "life.axis.axisblinds.bluetooth.ACTION_NODE_ADDRESS"; //node address
    /**
     * The value ends differently from the constant name, so a receiver must register this constant
     * rather than a hand-typed string.
     */
    public static final String ACTION_SH_FEEDBACK = "life.axis.axisblinds.bluetooth.ACTION_SH_NODE_ADDRESS";
    public static final String ACTION_BATTERY_LEVEL = "com.cysmart.bluetooth.le.ACTION_BATTERY_LEVEL"; // battery level
    public static final String ACTION_FEEDBACK = "com.axis.axisblinds.bluetooth.FEEDBACK";// for axis feedback
    public static final String ACTION_SCHEDULE = "com.axis.axisblinds.bluetooth.ACTION_SCHEDULE"; //for schedule feedback
    public static final String ACTION_CTS = "com.axis.axisblinds.bluetooth.ACTION_CTS"; // for current time stamp
    public static final String ACTION_HARDWARE_VERSION = "life.axis.axisblinds.bluetooth.ACTION_HARDWARE_VERSION"; // for hardware version of gear
    public static final String ACTION_FIRMWARE_VERSION = "life.axis.axisblinds.bluetooth.ACTION_FIRMWARE_VERSION"; // for firmware version of gear
    public static final String ACTION_GEAR_NAME = "life.axis.axisblinds.bluetooth.ACTION_GEAR_NAME"; // for gear name
    public static final String ACTION_ERROR = "life.axis.axisblinds.bluetooth.ACTION_ERROR"; // for bluetooth error
    public static final String ACTION_CHAR_WRITTEN = "life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN";
    public static final String ACTION_DESC_WRITTEN = "life.axis.axisblinds.bluetooth.ACTION_DESC_WRITTEN";


    /**
     * Set only by the fallback branch of broadcastUpdate for characteristics that match none of
     * the known UUIDs.
     */
    public static final String EXTRA_DATA = "life.axis.axisblinds.bluetooth.EXTRA_DATA";
    private final static String tag = BluetoothLeService.class.getSimpleName();
    /**
     * Static, so exchangeGattMtu can reach it without an instance; at most one client connection
     * exists per process, and a new connectToDevice call overwrites it.
     */
    private static BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    /**
     * Holds the most recent UUID-specific intent of any kind, not only OTA ones; it stays null
     * until the first such value arrives.
     */
    private Intent mLastIntentSent;
    /**
     * Armed after an exit-bootloader write is issued and cleared on every characteristic-write
     * callback, so only the next write result is reported as the exit status.
     */
    private boolean mOtaExitBootloaderCmdInProgress = false;
    /**
     * Records whether the service was started with startService, which keeps onUnbind from
     * dropping the connection.
     */
    private boolean startedSticky = false;
    public boolean startedOTA = false;
    public boolean scheduleWriteStatus = false;
    public boolean scheduleWriteResponseFail = false;
    public boolean scheduleWriteTimeout = false;

    /**
     * Posts onto the main looper; ReadBattery schedules its delayed second read here and
     * destoryHandler cancels it.
     */
    Handler mhandler = new Handler(Looper.getMainLooper());

    /**
     * The platform calls these methods on a Binder thread, not the main thread, and each one turns
     * a GATT event into broadcasts.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;

            // The connected broadcast goes out whatever the status value is; states other than
            // connected and disconnected are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                AxisLogger.addEntry(getApplicationContext(), tag, "Connected to GATT server: " + status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Maps the status to an action, e.g. GATT_SUCCESS gives ACTION_GATT_DISCONNECTED
                // and any other status gives ACTION_GATT_DISCONNECTED_ERROR.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    intentAction = ACTION_GATT_DISCONNECTED;
                } else {
                    intentAction = ACTION_GATT_DISCONNECTED_ERROR;
                }
                AxisLogger.addEntry(getApplicationContext(), tag, "Disconnected from GATT server: " + status);
                // GATT_FAILURE is the one status that sends no disconnect broadcast at all. Every
                // path refreshes the cache, and the client is not closed here.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    refreshDeviceCache(gatt);
                } else {
                    broadcastUpdate(intentAction);
                    refreshDeviceCache(gatt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            AxisLogger.addEntry(getApplicationContext(), tag, "onServicesDiscovered received: " + status);
            // Receivers hear only about successful discovery; a failed discovery is written to the
            // log and nothing else.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            AxisLogger.addEntry(getApplicationContext(), tag, "Characteristic read: " + characteristic.getUuid().toString() + " - " + "status: " + status);
            Log.d(tag, "Characteristic read: " + characteristic.getUuid().toString() + " - " + "status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            } else {
                // The error broadcast has no extras, so a receiver cannot tell which
                // characteristic failed to read.
                broadcastUpdate(ACTION_ERROR);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications take the same routing as successful reads, so receivers get identical
            // intents and cannot tell them apart.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            AxisLogger.addEntry(getApplicationContext(), tag, "Char: " + characteristic.getUuid().toString() + " -- " + "Write status: " + status);

            // Also parse the exit bootloader return information.
            if (mOtaExitBootloaderCmdInProgress) {
                Log.d(tag, "ota exit");
                onOtaExitBootloaderComplete(status);
            }
            mOtaExitBootloaderCmdInProgress = false;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Set true on any descriptor write result, even a failed one;
            // setCharacteristicNotification resets it to false before it enables notifications.
            startedOTA = true;
            AxisLogger.addEntry(getApplicationContext(), tag, "Descriptor written status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_DESC_WRITTEN);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The negotiated MTU is not broadcast or stored.
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * Needs a connection attempt to exist first, since it calls the shared client directly. It
     * sends the MTU request and a high connection priority request back to back, and the MTU
     * result reaches only onMtuChanged.
     */
    public static void exchangeGattMtu(int mtu) {
        mBluetoothGatt.requestMtu(mtu);
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * Sends an intent with the bare action and no extras or receiver permission.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Each value goes out twice: once as a UUID-specific intent from the branches below, and again
     * as the generic action with these extras at the end of the method.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        Bundle extras = new Bundle();
        // Along with the UUID, the instance ids of the characteristic and its service let
        // receivers tell apart characteristics that share a UUID, such as the battery level in the
        // two battery services that ReadBattery reads.
        extras.putByteArray("life.axis.extraByteValue", characteristic.getValue());
        extras.putString("life.axis.extraByteUUIDValue", characteristic.getUuid().toString());
        extras.putInt("life.axis.extraByteInstanceValue", characteristic.getInstanceId());
        extras.putString("life.axis.extraByteServiceUUIDValue", characteristic.getService().getUuid().toString());
        extras.putInt("life.axis.extraByteServiceInstanceValue", characteristic.getService().getInstanceId());


        // The first branch whose UUID matches sends its own intent. Only this OTA intent carries
        // the full extras bundle; the others carry just the raw value or a string.
        if (characteristic.getUuid().toString().equalsIgnoreCase("00060001-f8ce-11e4-abf4-0002a5d5c51b")) {
            // Update and send OTA data
            Intent otaIntent = new Intent(ACTION_OTA_DATA_AVAILABLE);
            otaIntent.putExtras(extras);
            mLastIntentSent = otaIntent;
            sendBroadcast(otaIntent);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("0003CCB1-0000-1000-8000-00805F9B0131")) {
            Intent axisIntent = new Intent(ACTION_NODE_ADDRESS);
            axisIntent.putExtra("life.axis.nodeAddress", characteristic.getValue());
            byte[] values = characteristic.getValue();
            mLastIntentSent = axisIntent;
            sendBroadcast(axisIntent);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("0004FA01-0023-3001-7001-00944F5A0124")) {
            Intent axisIntent = new Intent(ACTION_SH_FEEDBACK);
            axisIntent.putExtra("life.axis.groupNodeAddress", characteristic.getValue());
            byte[] values = characteristic.getValue();
            mLastIntentSent = axisIntent;
            sendBroadcast(axisIntent);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002a19-0000-1000-8000-00805f9b34fb")) {
            Intent batteryIntent = new Intent(ACTION_BATTERY_LEVEL);
            batteryIntent.putExtra("life.axis.batteryLevel", characteristic.getValue()/* battery level value*/);
            mLastIntentSent = batteryIntent;
            sendBroadcast(batteryIntent);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("0005CC10-0201-1100-0439-41F5A01AC001")) {
            Intent axisintent = new Intent(ACTION_FEEDBACK);
            axisintent.putExtra("life.axis.feedback", characteristic.getValue());
            mLastIntentSent = axisintent;
            sendBroadcast(axisintent);
        }
        else if (characteristic.getUuid().toString().equalsIgnoreCase("00002A26-0000-1000-8000-00805f9b34fb")) {
            Intent fwVersion = new Intent(ACTION_FIRMWARE_VERSION);
            // The value is decoded as a string from offset 0 and not passed as bytes, and the same
            // holds for the hardware version and name branches below.
            fwVersion.putExtra("life.axis.firmwareVersion", characteristic.getStringValue(0));
            mLastIntentSent = fwVersion;
            sendBroadcast(fwVersion);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002A24-0000-1000-8000-00805f9b34fb")) {
            Intent hwVersion = new Intent(ACTION_HARDWARE_VERSION);
            hwVersion.putExtra("life.axis.hardwareVersion", characteristic.getStringValue(0));
            mLastIntentSent = hwVersion;
            sendBroadcast(hwVersion);
        } else if (characteristic.getUuid().toString().equalsIgnoreCase("00002A00-0000-1000-8000-00805f9b34fb")) {
            Intent gearName = new Intent(ACTION_GEAR_NAME);
            gearName.putExtra("life.axis.gearName", characteristic.getStringValue(0));
            mLastIntentSent = gearName;
            sendBroadcast(gearName);
        } else {
            // Fallback for unrouted UUIDs; e.g. bytes {0x41,0x42} give "AB\n41 42 ". A null or
            // empty value adds no EXTRA_DATA.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
            }
        }

        // Runs after every branch, so the generic intent always follows the specific one.
        intent.putExtras(extras);
        sendBroadcast(intent);
    }

    /**
     * Packs the write status into one byte, so GATT_SUCCESS (0) becomes {0}. It does not update
     * mLastIntentSent.
     */
    private void onOtaExitBootloaderComplete(int status) {

        Bundle extras = new Bundle();
        extras.putByteArray("life.axis.extraByteValue", new byte[]{(byte) status});

        Intent otaIntent = new Intent(ACTION_OTA_DATA_AVAILABLE);
        otaIntent.putExtras(extras);
        sendBroadcast(otaIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the flag keeps
        // a later unbind from disconnecting.
        startedSticky = true;
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service that was only bound drops its connection when the last client unbinds; a
        // started one keeps it.
        if (!startedSticky) {
            disconnect();
        }
        // The default returns false, so a later bind gets no onRebind call.
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before connect and the GATT helpers, since they all return early while
     * mBluetoothAdapter is null. The manager is fetched once, and the adapter is fetched again on
     * each call.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                AxisLogger.addEntry(getApplicationContext(), tag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "Unable to obtain a BluetoothAdapter on initialize.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized or unspecified address on connect.");
            return false;
        }
        // Malformed addresses make getRemoteDevice throw rather than return, so they never reach
        // the null check.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "Device not found.  Unable to connect.");
            return false;
        }
        // Returns true once the attempt is handed off; the actual result arrives later as a
        // connection broadcast.
        connectToDevice(device);
        return true;
    }

    public boolean connect(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized or no device on connect.");
            return false;
        }
        connectToDevice(device);
        return true;
    }

    /**
     * True means an adapter exists, not that an advertiser was obtained; the platform returns null
     * when advertising is unavailable.
     */
    public boolean getBluetoothAdvertiser() {
        if (mBluetoothAdapter != null) {
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            return true;
        }
        return false;
    }

    private void connectToDevice(final BluetoothDevice device) {
        // Asks the system manager rather than the stored client, so a connection or attempt
        // already made elsewhere for the device is left alone.
        int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

        if (connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING) {
            return;
        }
        mBluetoothGatt = null;
        // autoConnect false makes a direct, one-time attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices. The new client replaces whatever was stored before.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        AxisLogger.addEntry(getApplicationContext(), tag, "Trying to create a new connection.");
    }

    /**
     * Lets a receiver that registered late fetch the last routed value.
     */
    public Intent getLastOTAIntentSent() {
        return mLastIntentSent;
    }

    /**
     * Calls the hidden refresh method through reflection so the stack rereads the device's service
     * table later. getMethod throws rather than returning null, so a missing method ends in the
     * catch and returns false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        AxisLogger.addEntry(getApplicationContext(), tag, "Refreshing BLE cache of device.");
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
            }
        } catch (Exception localException) {
            AxisLogger.addEntry(getApplicationContext(), tag, "An exception occurred while refreshing device");
        }
        return false;
    }

    public void disconnect() {
        // Both the adapter and a client are needed; without them the call only writes a log entry.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized on disconnect");
            return;
        }
        AxisLogger.addEntry(getApplicationContext(), tag, "disconnecting..");
        // The order is disconnect, then cache refresh, then close, so the refresh runs while the
        // client object is still open. Like close(), this clears mBluetoothGatt. The closed client
        // gets no further callback, so no disconnect broadcast follows.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            refreshDeviceCache(mBluetoothGatt);
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Releases the client without first requesting a disconnect, and nulls the shared field so
     * later calls become no-ops.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized on disconnect");
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * With no client this reports disconnected without asking the system; otherwise it asks the
     * manager about the client's device.
     */
    public int getConnectionState() {
        if (mBluetoothManager == null || mBluetoothGatt == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT);
    }

    public void discoverServices() {
        Log.d(tag, "inside le discover services");
        // The result arrives in onServicesDiscovered, and receivers hear of it only on success.
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.discoverServices();
    }

    /**
     * Dereferences mBluetoothAdapter directly, so initialize must have succeeded first.
     */
    public void discoverBtServices(String address) {
        Log.d(tag, "inside le discover services");
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothAdapter.cancelDiscovery();
        // With no client this opens a new connection and returns without discovering; discovery
        // runs only when a client already exists.
        if (mBluetoothGatt == null)
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mBluetoothGatt.discoverServices();
    }

    /**
     * Despite the name, this only calls disconnect, which refreshes the cache and closes the
     * client; discovery has to be started again after reconnecting.
     */
    public void rediscoverServices() {
        if (mBluetoothGatt == null) return;
        disconnect();
    }

    /**
     * Returns null when not connected or when the UUID is absent; services are only available
     * after a successful discovery.
     */
    public BluetoothGattService getService(UUID uuid) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized on getServices");
            return null;
        }
        return mBluetoothGatt.getService(uuid);
    }

    /**
     * The boolean only says whether the request was queued; the value arrives later through
     * onCharacteristicRead.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized on readCharacteristic");
            return false;
        }
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * The caller must set the value and write type on the characteristic beforehand; the result
     * arrives in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            AxisLogger.addEntry(getApplicationContext(), tag, "BluetoothAdapter not initialized on write char");
            return false;
        }

        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns on local delivery first, then writes the device's client characteristic configuration
     * descriptor so it begins sending. The write result arrives in onDescriptorWrite, which
     * broadcasts ACTION_DESC_WRITTEN on success.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }

        boolean tempResult;
        tempResult = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        AxisLogger.addEntry(getApplicationContext(), tag, "Set the char notif: " + tempResult);

        if (characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) != null) {
            if (enabled) {
                // Cleared here and set by the descriptor-write callback, so a reader can wait for
                // this enable request to finish.
                startedOTA = false;
                BluetoothGattDescriptor tempDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                boolean temp = tempDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                AxisLogger.addEntry(getApplicationContext(), tag, "Setting value: " + temp);
                temp = mBluetoothGatt.writeDescriptor(tempDescriptor);
                AxisLogger.addEntry(getApplicationContext(), tag, "Writing request: " + temp);
            } else {
                BluetoothGattDescriptor tempDescriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                tempDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(tempDescriptor);
            }
        } else
            AxisLogger.addEntry(getApplicationContext(), tag, "Descriptor not found");
    }

    /**
     * Holds the callback object's monitor while it writes, then arms the exit flag after the write
     * call returns, so the next write callback reports the exit status.
     */
    public void writeOTABootLoaderCommand(BluetoothGattCharacteristic mOTAControlCharacteristic,
                                          byte[] arr, boolean isExit) {
        synchronized (mGattCallback) {
            AxisLogger.addEntry(getApplicationContext(), tag, "inside exit bootloader");
            writeOTABootLoaderCommand(mOTAControlCharacteristic, arr);
            if (isExit) {
                mOtaExitBootloaderCmdInProgress = true;
            }
        }
    }

    /**
     * Retries a refused write with a one-second sleep after each refusal. index starts at 20 and
     * drops after every attempt, so there are up to 21 attempts and about 21 s of blocking on the
     * caller's thread.
     */
    public void writeOTABootLoaderCommand(BluetoothGattCharacteristic mOTAControlCharacteristic, byte[] arr) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        int index = 20;
        boolean status = false;
        // The value is set once, before the loop, and each retry writes that same value.
        mOTAControlCharacteristic.setValue(arr);

        do {
            mOTAControlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            status = mBluetoothGatt.writeCharacteristic(mOTAControlCharacteristic);
            if (!status) {
                AxisLogger.addEntry(getApplicationContext(), "CYSMART", "writeCharacteristic() status: False");
                int nanos = 0;
                try {
                    AxisLogger.addEntry(getApplicationContext(), "CYSMART", "Sleep - " + nanos);
                    Thread.sleep(1000, nanos);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            index--;
        } while (!status && index >= 0);

        if (status) {
            AxisLogger.addEntry(getApplicationContext(), "CYSMART", "writeOTABootLoaderCommand success!");
        } else {
            AxisLogger.addEntry(getApplicationContext(), "CYSMART", "writeOTABootLoaderCommand failed!");
        }
    }

    /**
     * Cancels every pending runnable on the main-looper handler, including the delayed second read
     * that ReadBattery posts.
     */
    public void destoryHandler() {
        if (mhandler != null) {
            mhandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reads only when exactly two battery services are found. Mode 2 reads the second and mode 3
     * reads both, 500 ms apart; any other mode reads the first. With no client it returns false,
     * with any other service count true.
     */
    public boolean ReadBattery(int mode) {
        boolean ret = true;

        // if we are using onboard battery service, then find the battery service from the device
        List<BluetoothGattService> battServices = new ArrayList<BluetoothGattService>();

        List<BluetoothGattService> supportedServices = getSupportedGattServices();
        if (supportedServices == null) return false;
        for (BluetoothGattService s : supportedServices) {
            UUID uuid = s.getUuid();
            // Services are collected in the order the client lists them, and that order decides
            // which one counts as first and second.
            if (uuid.toString().equalsIgnoreCase("0000180f-0000-1000-8000-00805f9b34fb")) {
                battServices.add(s);
            }

        }
        // if both battery services were found,
        // start reading the battery level value from them
        if (battServices.size() == 2) {
            final BluetoothGattService deviceService = 	battServices.get(0);
            final BluetoothGattService Lipobattery = 	battServices.get(1);
            switch (mode) {
                default:
                    ret = readCharacteristic(deviceService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));
                    break;

                case 2:
                    ret = readCharacteristic(Lipobattery.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));
                    break;
                // The first read result is discarded and ret stays true. The delay spaces the two
                // requests, since the GATT client accepts one request at a time.
                case 3:


                    readCharacteristic(deviceService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));
                    mhandler.postDelayed(new Runnable() {
                        public void run() {
                            readCharacteristic(Lipobattery.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")));
                        }
                    }, 500);


            }
        }


        return ret;
    }

    /**
     * True only in STATE_OFF, so the turning-on and turning-off states, or an uninitialized
     * service, give false.
     */
    public boolean isBluetoothOff() {
        return (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Logs each service UUID and then returns the client's list, which is empty before
        // discovery.
        if (mBluetoothGatt == null) return null;
        for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
            Log.d("BluetoothProfile", gattService.getUuid().toString());
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * Default constructor
     */
    public BluetoothLeService() {
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the service instance itself, so clients in the same process call its methods
         * directly.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Every bind gets this same binder.
     */
    private final IBinder mBinder = new LocalBinder();
}
