/*
 * Manages one BLE link to a blind device through the bound BluetoothLeService and runs three
 * operations over it: writing a schedule entry, writing a time value, and reading a feedback
 * characteristic. The constructors bind the service, and its connection callback issues the first
 * connect. initialize registers the broadcast receiver and creates the main-thread handler that
 * every delayed step uses, so it must run before disconnect, sendSchedule or a failed read.
 * Broadcasts from the service update connectionState and scheduleState, schedule reconnects and
 * service discovery, and report results to the two listener interfaces. mstate records the last
 * operation started, so that write confirmations, error retries and feedback parsing know what
 * they belong to.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothDevice;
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

import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.otaServer.Util;

public class BluetoothScheduleHelper {

    // VARIABLES:

    /*
    0 -> sending schedule
    1 -> reading feedback
    2 -> update CTS
     */
    public int mstate = -1;

    private static final String tag = "BTScheduleHelper";
    private BluetoothLeService mBluetoothLeService;
    private Context mContext;
    private AxisGearDevice mDevice;
    private BluetoothDevice mBtDevice;
    private Handler delayHandler;
    private ScheduleHelperListener mListener;
    private FeedbackScheduleEntryListener fListener;

    /**
     * Header byte that sendSchedule puts first in every schedule command it builds.
     */
    private static final byte[] packageStart = {(byte) 0xaa};

    // Used to check the state of ScheduleHelper & Schedule
    public static final int AVAILABLE_STATE = 0;
    public static final int UNAVAILABLE_STATE = 1;
    /**
     * SET_CTS, READING_FEEDBACK and SendingSchedule are values for mstate, while the two constants
     * above are values for scheduleState, even where the numbers coincide.
     */
    public static final int SET_CTS = 2;
    public static final int READING_FEEDBACK=1;
    public static final int SendingSchedule=0;

    /**
     * Becomes AVAILABLE_STATE when initialize's connect request is accepted or services are
     * discovered, and UNAVAILABLE_STATE on either disconnect broadcast.
     */
    private int scheduleState = UNAVAILABLE_STATE;

    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTING = 2;
    public static final int CONNECTING = 3;
    /**
     * Last feedback value read, as uppercase hex from bytesToHex.
     */
    private String fb_str;

    /**
     * Set to DISCONNECTING by disconnect, CONNECTED on the connected broadcast, DISCONNECTED on
     * both disconnect broadcasts, and CONNECTING just before an error reconnect.
     */
    private int connectionState = DISCONNECTED;

    /**
     * Milliseconds the receiver waits after an unexpected disconnect before it connects again.
     */
    private static final int RECONNECTION_DELAY = 5000;  //After 5s delay
    /**
     * Feedback text with its first four hex characters removed, kept from the last reply that
     * contained the AA02 marker.
     */
    private String position="";

    // METHODS AND INTERFACES:

    // Initializing variables
    public BluetoothScheduleHelper(Context context, BluetoothDevice device){
        // Each constructor stores one form of the device and leaves the other null; later code
        // connects with mBtDevice when it is set and otherwise with mDevice's address. Binding
        // starts here, so onServiceConnected may run before or after initialize.
        mContext = context;
        mBtDevice = device;

        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Takes an AxisGearDevice instead, whose getBtAddress supplies the address for connecting,
     * service discovery and reconnects.
     */
    public BluetoothScheduleHelper(Context context, AxisGearDevice device) {
        mContext = context;
        mDevice = device;

        Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    // Registers the receiver and requests a connection to the device
    public void initialize() {

        // Adding intents to the intent filter which will be listened
        IntentFilter intentFilter = new IntentFilter();
        // Only actions added to this filter reach mGattUpdateReceiver, so any new branch in
        // onReceive also needs its action added here.
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_NODE_ADDRESS");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR");
        intentFilter.addAction("life.axis.axisblinds.bluetooth.ACTION_ERROR");
        intentFilter.addAction("com.axis.axisblinds.bluetooth.ACTION_SCHEDULE");
        intentFilter.addAction("com.axis.axisblinds.bluetooth.FEEDBACK");

        // The export flag exists from Android 13; RECEIVER_NOT_EXPORTED stops other apps from
        // delivering these actions. Before that, the app's own permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mGattUpdateReceiver, intentFilter, BluetoothLeService.RECEIVER_PERMISSION, null);
        }

        // Requesting the connection on the main thread
        delayHandler = new Handler(mContext.getMainLooper());

        // The request runs on the main looper. If the service is not bound yet, nothing happens
        // here and the connect in onServiceConnected covers it.
        delayHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mBluetoothLeService != null){
                    boolean result;

                    if(mBtDevice != null){
                        result = mBluetoothLeService.connect(mBtDevice);
                    }else{
                        result = mBluetoothLeService.connect(mDevice.getBtAddress());
                    }
                    AxisLogger.addEntry(mContext, tag, "Connect request result: " + result);
                    if(result){
                        scheduleState = AVAILABLE_STATE;
                    }
                }

            }
        });

    }

    // To get the state of the schedule helper
    public int getScheduleHelperState(){
        return scheduleState;
    }

    // Setting Schedule Listener
    public void setListener(ScheduleHelperListener listener) {
        mListener = listener;
    }
    public void setfListener(FeedbackScheduleEntryListener listener){
        fListener=listener;
    }

    // Checking the connection status of the device
    public int getConnectionState(){
        return connectionState;
    }

    // Disconnecting the device from Bluetooth service
    public void disconnect(){
        // Setting DISCONNECTING first makes the disconnect broadcast skip the automatic reconnect.
        // delayHandler comes from initialize, so initialize must have run before this.
        connectionState = DISCONNECTING;

        // checking for the service
        if(mBluetoothLeService == null){
            AxisLogger.addEntry(mContext, tag, "Cannot disconnect - Service not available");
            return;
        }

        if(mBluetoothLeService != null){
            mBluetoothLeService.disconnect();
            // A connect, disconnect or write broadcast received during this second cancels the
            // close, because onReceive then clears all pending callbacks.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // removes all connections
                    mBluetoothLeService.close();
                }
            }, 1000);
        }
    }

    // Methods to call when pausing and destroying the owner

    public void onPause() {
        // Clears the schedule timeout, pending reconnects, discovery and read retries, then stops
        // broadcast delivery; the service stays bound until onDestroy.
        if(delayHandler != null){
            delayHandler.removeCallbacksAndMessages(null);
        }

        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        }catch (IllegalArgumentException e){
            AxisLogger.addEntry(mContext, tag, "Trying to unregister a receiver not registered..");
        }

    }

    /**
     * After onPause the receiver is already unregistered, so the unregister below throws
     * IllegalArgumentException, which is caught and logged; the service is then unbound and its
     * reference dropped.
     */
    public void onDestroy() {
        try {
            mContext.unregisterReceiver(mGattUpdateReceiver);
        }catch (IllegalArgumentException e){
            AxisLogger.addEntry(mContext, tag, "Trying to unregister a receiver not registered..");
        }

        try {
            mContext.unbindService(mServiceConnection);
        }catch (IllegalArgumentException e){
            AxisLogger.addEntry(mContext, tag, "Trying to unbind a service not registered..");
        }

        mBluetoothLeService = null;
    }


    // Callbacks executed while binding & unbinding to service
    /*
    onServiceConnected() is called after the bindService() method is called
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // mListener is called here without a null check, so setListener should come before the
            // binding completes; the connect below is issued even when initialization fails.
            if (!mBluetoothLeService.initialize()) {
                AxisLogger.addEntry(mContext, tag, "Unable to initialize Bluetooth");
                mListener.onError();
            }

            // The particular device to which your are trying to connect from mac address
            AxisLogger.addEntry(mContext, tag, "Connecting to device after service connected.");
            if(mBtDevice != null) {
                mBluetoothLeService.connect(mBtDevice);
            }else{
                mBluetoothLeService.connect(mDevice.getBtAddress());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the reference null, the reconnect runnables, disconnect and the read and write
            // helpers skip their service calls.
            mBluetoothLeService = null;
        }
    };


    /*************************** BROADCAST RECEIVER IS DEFINED HERE ***************************/
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        // onReceive executes when an intent is received by intent filters
        public synchronized void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connect, disconnect or write broadcast cancels all pending handler work, including
            // the 4 s schedule timeout and any pending reconnect. Other broadcasts leave it in place.
            if ("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED".equals(action)
                    || "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)
                    || "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR".equals(action)
                    || "life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN".equals(action)) {
                delayHandler.removeCallbacksAndMessages(null);  // Used to remove any callbacks passed to handler
            }

            if ("life.axis.axisblinds.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {

            }

            else if ("life.axis.axisblinds.bluetooth.ACTION_CHAR_WRITTEN".equals(action)) {  // Check if the send schedule is delivered or not

                AxisLogger.addEntry(mContext, tag, "Characteristic written..");

                // Confirmations are reported only while a schedule or time write is the current
                // operation; during a feedback read they are only logged. The listener gets true
                // unless the service flagged a failed response. Because this broadcast has just
                // cleared the handler, the 4 s timeout from sendSchedule no longer fires.
                if (mstate==SendingSchedule||mstate==SET_CTS)
                {
                    AxisLogger.addEntry(mContext, tag, "Schedule written succesfully..");

                    // mListener is of interface Schedule Helper Listener
                    if (mBluetoothLeService.scheduleWriteResponseFail) {
                        mListener.ScheduleWrittenSuccesfully(false);
                    } else {
                        mListener.ScheduleWrittenSuccesfully(true);
                    }
                }

            }

            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {   // If device is connected to schedule helper

                connectionState = CONNECTED;

                if(mBluetoothLeService != null) {
                    AxisLogger.addEntry(mContext, tag, "BluetoothScheduleHelper received Gatt intent");
                    // Discovery waits 1 s after the connected broadcast, and a disconnect
                    // broadcast within that second clears the handler and cancels it.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mBluetoothLeService.discoverBtServices(mBtDevice != null ? mBtDevice.getAddress() : mDevice.getBtAddress());
                            }catch(Exception e){e.printStackTrace();}
                        }
                    }, 1000);

                }else{
                    AxisLogger.addEntry(mContext, tag, "BluetoothLEService not connected.");
                }

            }

            else if("life.axis.axisblinds.bluetooth.ACTION_ERROR".equals(action))
            {
                Log.d("debug purpose",String.valueOf(mstate));
                // Retries the current operation: a feedback read is requested again, and a
                // schedule resends the last command built by sendSchedule. Time writes and the
                // initial -1 state are not retried.
                if(mstate==READING_FEEDBACK)
                {
                    readFeedbackCharacteristic();
                }
                else if(mstate==SendingSchedule){
                    editCharacteristic("0003CAC0-0000-1000-8000-00805F9BF135",
                            "0003CAC1-0000-1000-8000-00805F9BF135",
                        ScheduleCommand);
                }
            }

            else if("com.axis.axisblinds.bluetooth.FEEDBACK".equals(action)){
                AxisLogger.addEntry(context, tag, "action_feedback");
                // Feedback is parsed only while a feedback read is the current operation;
                // otherwise the broadcast is only logged.
                if(mstate==READING_FEEDBACK) {
                    byte[] feedback_bytes = intent.getByteArrayExtra("life.axis.feedback");
                    if (feedback_bytes == null) {
                        return;
                    }

                    fb_str = bytesToHex(feedback_bytes);
                    if (fb_str.contains("aa02") || fb_str.contains("AA02")) {
                        // The first four hex characters (two bytes) are dropped even when the
                        // marker appears later in the string: bytes AA 02 05 give AA0205 and a
                        // position of 05.
                        position = fb_str.substring(4);

                        if (fListener != null) {
                            fListener.onFeedbackCharacteristicReceived(position);
                        }
                    }
                    AxisLogger.addEntry(context, tag, "Current Feedback is :" + fb_str);
                    AxisLogger.addEntry(context, tag, "Current Schedule Entry is :" + position);
                }
            }

            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) { // Usually called when bluetooth disconnects

                // The previous state decides whether to reconnect. After disconnect() it is
                // DISCONNECTING and no reconnect is scheduled; otherwise a connect follows after
                // RECONNECTION_DELAY, unless a connect, disconnect or write broadcast clears the
                // handler first.
                int previousState = connectionState;
                connectionState = DISCONNECTED;
                scheduleState = UNAVAILABLE_STATE;

                if(mListener != null) {
                    mListener.onAvailableStateChanged(false);
                }

                AxisLogger.addEntry(mContext, tag, "BLE disconnected.");
                if(previousState != DISCONNECTING) {
                    //Reconnect to device
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AxisLogger.addEntry(mContext, tag, "Reconnecting..");

                            // Uses mBtDevice when both it and the service exist, and otherwise the
                            // gear address when only the service exists; with no service the
                            // attempt is dropped and nothing schedules another one.
                            if (mBtDevice != null && mBluetoothLeService != null) {
                                mBluetoothLeService.connect(mBtDevice);
                            }else if(mBluetoothLeService != null){
                                mBluetoothLeService.connect(mDevice.getBtAddress());
                            }
                        }
                    }, RECONNECTION_DELAY);
                }

            }
            else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                // Availability becomes true here and is reported to the listener if one is set.
                scheduleState = AVAILABLE_STATE;
                if(mListener != null) {
                    mListener.onAvailableStateChanged(true);
                }

            // Called when bluetooth error happens
            } else if ("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR".equals(action)) {
                // Handled like the plain disconnect, except that the reconnect runnable marks the
                // state CONNECTING before it connects.
                int previousState = connectionState;
                connectionState = DISCONNECTED;
                scheduleState = UNAVAILABLE_STATE;

                if(mListener != null) {
                    mListener.onAvailableStateChanged(false);
                }

                AxisLogger.addEntry(mContext, tag, "BLE disconnected with error.");
                if(previousState != DISCONNECTING) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AxisLogger.addEntry(mContext, tag, "Reconnecting..");

                            connectionState = CONNECTING;

                            if (mBtDevice != null && mBluetoothLeService != null) {
                                mBluetoothLeService.connect(mBtDevice);
                            }else if(mBluetoothLeService != null){
                                mBluetoothLeService.connect(mDevice.getBtAddress());
                            }
                        }
                    }, RECONNECTION_DELAY);
                }
            }
        }
    };

    /**
     * Last command built by sendSchedule, kept so that ACTION_ERROR can resend it; it is empty
     * until the first schedule is sent.
     */
    byte[] ScheduleCommand = new byte[0];

    // Custom written method to write to bluetooth device
    private boolean editCharacteristic(String UUID, String charUUID, byte[] command) {

        // If bluetooth service is not initialised properly
        if(mBluetoothLeService == null){
            // Each failed lookup is logged and returns false without writing. On success the value
            // is set on the characteristic object and the result of the service's
            // writeCharacteristic request is returned; the outcome of the write itself is handled
            // in onReceive.
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }
        // BluetoothGattService class helps identify characteristics and pass data to service
        BluetoothGattService service = mBluetoothLeService.getService(java.util.UUID.fromString(UUID));

        if(service == null){
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }

        // The characteristic of the service that receives the command
        BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(java.util.UUID.fromString(charUUID));

        if(writeCharacteristic == null){
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }

        logCommand(command);

        writeCharacteristic.setValue(command);

        boolean result = mBluetoothLeService.writeCharacteristic(writeCharacteristic);
        AxisLogger.addEntry(mContext, tag, "Write successful: " + result);

        return result;
    }

    private void logCommand(byte[] command) {
        String message = "";

        for(byte b: command){
            // Integer.toHexString sign-extends negative bytes, so only the last two digits are
            // kept and single digits are padded: 0xAA (-86) gives ffffffaa and then aa, and 5
            // gives 05.
            String s = Integer.toHexString(b);

            if(s.length() > 2){
                s = s.substring(s.length() - 2);
            }else if(s.length() == 1){
                s = "0" + s;
            }

            message += s;
        }

        AxisLogger.addEntry(mContext, tag, "Command sent: " + message);
    }

    // Custom written method to read from bluetooth device
    private boolean readCharacteristic(String UUID, String charUUID) {

        // checking for device default service
        if(mBluetoothLeService == null){
            // Uses the same lookups as editCharacteristic, but a refused read request is retried
            // every 150 ms until one is accepted or the handler's callbacks are cleared. The
            // caller still gets false for the first attempt.
            AxisLogger.addEntry(mContext, tag, "Service not available.");
            return false;
        }

        BluetoothGattService service = mBluetoothLeService.getService(java.util.UUID.fromString(UUID));

        if(service == null){
            AxisLogger.addEntry(mContext, tag, "Cannot find service.");
            return false;
        }

        BluetoothGattCharacteristic readCharacteristic = service.getCharacteristic(java.util.UUID.fromString(charUUID));

        if(readCharacteristic == null){
            AxisLogger.addEntry(mContext, tag, "Cannot find characteristic.");
            return false;
        }

        boolean result = mBluetoothLeService.readCharacteristic(readCharacteristic);
        AxisLogger.addEntry(mContext, tag, "Read request successful: " + result);

        // If the read request failed, run the method again
        if(!result){
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readCharacteristic(UUID, charUUID);
                }
            }, 150);
        }

        return result;
    }

    /**
     * Records SendingSchedule as the current operation, writes the built command to the CAC0/CAC1
     * characteristic, resets the service's schedule write flags and arms a 4 s timeout; it returns
     * whether the write request was accepted.
     */
    public boolean sendSchedule(String schedule, int index, int target) {

        mstate=SendingSchedule;
        AxisLogger.addEntry(mContext, tag, "Sending Schedule command");

        byte[] copyOnly = new byte[] {(byte) index};

        // Convert the schedule hex string to bytes
        byte[] temp_schedule = hexStringToByteArray(schedule);

        byte[] setOn = new byte[] {(byte) 0xCC};
        byte[] setOff = new byte[] {(byte) 0xBB};

        // The command is AA, then the index byte, then the schedule bytes, then CC for target 1 or
        // 2 or BB for target -1. For example, schedule 0A0B with index 3 and target 1 gives AA 03
        // 0A 0B CC. For an index above 25 or any other target, only the first two bytes are filled
        // and the rest stays zero at the same length.
        byte[] command = new byte[packageStart.length + copyOnly.length + temp_schedule.length + setOn.length];
        System.arraycopy(packageStart, 0, command, 0, packageStart.length);
        System.arraycopy(copyOnly, 0, command, packageStart.length, copyOnly.length);

        if(index <=25 && target==1) {
            System.arraycopy(temp_schedule, 0, command, packageStart.length + copyOnly.length, temp_schedule.length);
            System.arraycopy(setOn, 0, command, packageStart.length + copyOnly.length + temp_schedule.length, setOn.length);
        }
        else if(index<=25 && target==2)
        {
            System.arraycopy(temp_schedule, 0, command, packageStart.length + copyOnly.length, temp_schedule.length);
            System.arraycopy(setOn, 0, command, packageStart.length + copyOnly.length + temp_schedule.length, setOn.length);

        }
        else if(index<=25 && target==-1)
        {
            System.arraycopy(temp_schedule, 0, command, packageStart.length + copyOnly.length, temp_schedule.length);
            System.arraycopy(setOff, 0, command, packageStart.length + copyOnly.length + temp_schedule.length, setOff.length);
        }
        this.ScheduleCommand=command;


        boolean result = editCharacteristic("0003CAC0-0000-1000-8000-00805F9BF135", "0003CAC1-0000-1000-8000-00805F9BF135", command);

        // scheduleWriteStatus holds whether the request was accepted, and the timeout reports a
        // failure only in that case, so a refused write gets no timeout callback.
        mBluetoothLeService.scheduleWriteStatus = result;
        mBluetoothLeService.scheduleWriteResponseFail = false;
        mBluetoothLeService.scheduleWriteTimeout = false;

        // Allow for 4 seconds to receive confirmation of schedule sent.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reached only if no connect, disconnect or write broadcast cleared the handler
                // within 4 s. It then reports false to mListener, unless the service has set
                // scheduleWriteTimeout in the meantime.
                if (mBluetoothLeService != null && !mBluetoothLeService.scheduleWriteTimeout) {
                    if (mBluetoothLeService.scheduleWriteStatus) {
                        mBluetoothLeService.scheduleWriteStatus = false;
                        mListener.ScheduleWrittenSuccesfully(false);
                    }
                }
            }
        }, 4000);

        return result;
    }

    /**
     * Writes the value from Util.getCurrentTime, parsed as hex pairs, to the CAB0/CAB1
     * characteristic. Setting SET_CTS lets the write confirmation reach
     * ScheduleWrittenSuccesfully, but no timeout is armed and an ACTION_ERROR is not retried.
     */
    public boolean setCTS(){

        AxisLogger.addEntry(mContext, tag, "Updating CTS command");
        mstate=SET_CTS;

        // Get the current time on the device
        String currentTime = Util.getCurrentTime();
        byte[] timeBytes = hexStringToByteArray(currentTime);
        return editCharacteristic("0003CAB0-0000-1000-8000-00805F9BF125", "0003CAB1-0000-1000-8000-00805F9BF125", timeBytes);
    }

    /**
     * Sends a fixed twelve-character value, six bytes after conversion, through the same
     * characteristic and state as setCTS.
     */
    public boolean setCTSforDelete(){

        AxisLogger.addEntry(mContext, tag, "Updating CTS command for Deletion");
        mstate=SET_CTS;

        // Fixed time value used for deletion
        String currentTime = "991230000000";
        byte[] timeBytes = hexStringToByteArray(currentTime);
        return editCharacteristic("0003CAB0-0000-1000-8000-00805F9BF125", "0003CAB1-0000-1000-8000-00805F9BF125", timeBytes);
    }

    // Used to convert a hex string to byte array
    public static byte[] hexStringToByteArray(String s) {
        // Each pair of hex characters becomes one byte, and an odd last character is ignored
        // because the array has len / 2 slots. An uppercase FF pair becomes 100 instead of 0xFF
        // unless the whole string is 0000FF0000 in any case: 0AFF gives 0A 64, while 0000FF0000
        // gives 00 00 FF 00 00. A lowercase ff pair is converted normally.
        int len = s.length();
        char[] hex = s.toCharArray();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            String st = String.format("%s%s", hex[i], hex[i + 1]);

            if(!s.equalsIgnoreCase("0000FF0000") && st.equals("FF")) {
                data[i / 2] = (byte) 100;
            }else{
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
            }

        }
        return data;
    }

    // Used to convert byte array to hex string
    public static String bytesToHex(byte[] bytes) {
        // Each byte is masked to 0..255 and split into its high and low nibbles, giving two
        // uppercase digits: bytes AA 02 become AA02, and an empty array gives an empty string.
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public boolean readFeedbackCharacteristic(){

        AxisLogger.addEntry(mContext,tag,"Reading Feedback Characteristic");
        // Setting READING_FEEDBACK before the request lets FEEDBACK broadcasts be parsed and lets
        // ACTION_ERROR trigger another read; the method returns whether the first read request was
        // accepted.
        mstate=READING_FEEDBACK;

        boolean result = readCharacteristic("0004FA00-0020-3000-7000-00904F5A0134", "0005CC10-0201-1100-0439-41F5A01AC001");

        if(result){
            return true;
        }else{
            return false;
        }

    }


    /**
     * ScheduleWrittenSuccesfully gets true only when a write confirmation arrives without a
     * flagged response failure, and false on such a failure or on the 4 s timeout.
     */
    public interface ScheduleHelperListener {
        void onAvailableStateChanged(boolean isAvailable);
        void onError();
        void ScheduleWrittenSuccesfully(boolean scheduleWrittenResponseFail);
    }
    /**
     * Receives the feedback text with its first four hex characters removed, only during a
     * feedback read and only when the text contains AA02.
     */
    public interface FeedbackScheduleEntryListener{
        void onFeedbackCharacteristicReceived(String fb);
    }

}
