/*
 * Connects to Bluetooth LE blind devices and runs every read and write to them through queues and
 * single worker threads. A device enters a bounded connection queue through addQueueList or
 * ConnectToDevice, and a connection thread calls connectGatt. The GATT callback then passes
 * connected gatts to a discovery queue, whose thread schedules repeated discoverServices calls on
 * the main-thread handler. Once onServicesDiscovered adds a gatt to gattqueue, command methods
 * find it by address, build WritingQueue or CommandQueue entries, and start a writer or reader
 * thread that drains its queue with fixed pauses between operations. Write and read completions go
 * to one listener, and flag fields shared by the command methods and the callback decide the next
 * step of the schedule and calibration sequences.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.mainActivity.Schedule.ScheduleHelper;
import life.axis.axisblinds.otaServer.Util;

/**
 * Plain fields here are shared without locks by the calling thread, the worker threads, the
 * main-thread handler and the GATT callback thread. Only the read and write queues are concurrent
 * collections.
 */
public class BluetoothGeneralHelper {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BluetoothGeneralHelper helper_instance;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    /**
     * The single receiver of read values, write types, discovery and disconnect events. Several of
     * these calls come from worker threads or the GATT callback thread, not the main thread.
     */
    BluetoothGeneralHelperListener listener;
    /**
     * Each reference is non-null while its worker runs. The start methods check it so only one
     * worker of each kind runs, and the worker clears it when its loop ends.
     */
    Thread connectionThread, serviceDiscoveryThread, initialisationReadThread,initialisationWriteThread;

    // Initialise queues for command reads and writes
    private Queue<WritingQueue> characteristicWriteQueue = new ConcurrentLinkedQueue<>();
    /**
     * Drained by loopRQueues. Entries built from UUID strings, with no gatt yet, get their gatt
     * and characteristic filled in by onServicesDiscovered.
     */
    private Queue<CommandQueue> characteristicReadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds only gatts whose services were discovered. Most command methods pick targets with
     * address.contains(argument), so a partial address such as "EE:FF" matches every gatt whose
     * address contains it.
     */
    private List<BluetoothGatt> gattqueue = new ArrayList<>();

    /**
     * Main-looper handler for delayed retries, delayed reader starts and discovery retries.
     * Discovery runnables are posted with their gatt as token so that gatt's loop can be cancelled
     * alone.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Addresses of gatts already placed in gattqueue; onServicesDiscovered checks it so a repeated
     * discovery does not add the same device twice.
     */
    List<String> addedDeviceUUID = new ArrayList<>();
    /**
     * Addresses that reached STATE_CONNECTED and were sent to discovery. The group connection loop
     * skips these devices, and the connect callback uses the list to queue each address for
     * discovery once.
     */
    List<String> addedServices = new ArrayList<>();

    //to store hash map for each address of device
    public Map<String,byte[]> NodeHash = new HashMap<>();


    /**
     * Each queue holds at most 10 entries. put on serviceDiscoveryBlockingQueue blocks the GATT
     * callback thread while 10 gatts are waiting. addQueueList does not queue a device while the
     * connection queue is full.
     */
    private BlockingQueue<BluetoothGatt> serviceDiscoveryBlockingQueue;
    /**
     * Connection requests waiting for a connection thread. Duplicate checks rely on
     * BluetoothDevice.equals, which compares addresses.
     */
    private BlockingQueue<BluetoothDevice> connectionBlockignQueue;
    /**
     * A second copy of each accepted device. After a connection pass it is emptied back into the
     * connection queue, so the connection queue again lists the devices.
     */
    private BlockingQueue<BluetoothDevice> keepconnectionBlockignQueue;

    String tag = "BluetoothGeneralHelper";

    /**
     * Timers start in addQueueList and on connect and end in onServicesDiscovered. Start and end
     * use identical strings with the device name, including the leading space in " Add and
     * Discovered ", so the key text must match in both places.
     */
    TaskAnalyzer taskAnalyzer = new TaskAnalyzer();
    boolean gear_name_status = false;

    /**
     * Receives a status and message on each discovery success and disconnect.
     */
    AWSCloudWatchLog log;
    /**
     * Incremented once for each device that addQueueList accepts into the connection queue;
     * getConnectionQueue returns this count, not the queue's current size.
     */
    int connectioncount = 0;

    AxisGearDevice device;

    /**
     * Forwards the gear to the log object, which the constructor always creates, so this is usable
     * right after getInstance.
     */
    public void setGear(AxisGearDevice device) {
        this.device = device;
        log.setGear(device);
    }

    public void setOperationType(AWSCloudWatchLog.LogStatusAction op){
        log.setOpearation(op);
    }

    /**
     * Lazy singleton. Only the context from the first call is kept, and later calls ignore their
     * argument.
     */
    public static BluetoothGeneralHelper getInstance(Context context) {
        if (helper_instance == null) helper_instance = new BluetoothGeneralHelper(context);
        return helper_instance;
    }

    //Constructor sets up the bluetooth manager, the adapter and the discovery and connection queues
    private BluetoothGeneralHelper(Context applicationContext) {
        Log.d(tag, "inside general helper constructor");
        log = new AWSCloudWatchLog(applicationContext);
        mContext = applicationContext;
        // Field initializers run before this constructor body, so Delay starts at 100 and is then
        // set to 150 here.
        setDelayBasedOnAndroidVersion();
        // The manager is used only to query connection state in the single-device connection loop.
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Get the default bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The discovery queue must exist before the first connect callback, which puts gatts into
        // it.
        serviceDiscoveryBlockingQueue = new LinkedBlockingQueue<>(10);
        connectionBlockignQueue = new LinkedBlockingQueue<>(10);
        keepconnectionBlockignQueue = new LinkedBlockingQueue<>(10);


    }

    /**
     * Set false when a gatt is taken for discovery and true when any gatt's discovery succeeds.
     */
    boolean mBLEServiceFound = false;
    long startTime = System.currentTimeMillis();
    long endTime = System.currentTimeMillis();
    /**
     * Reset on each successful discovery and compared on a clean disconnect. One pair of times
     * serves all devices, so the newest discovery sets the reference point.
     */
    long startConnectionTime = System.currentTimeMillis();
    long endConnectionTime = System.currentTimeMillis();

    /**
     * Sets the pause the reader thread takes after every read; the value does not depend on the
     * platform version.
     */
    private void setDelayBasedOnAndroidVersion() {
        Delay = 150;
    }


    //when set, devices are connected through the group connection loop
    private boolean groupMode = false;

    /**
     * Read by addQueueList to choose the group loop, which connects every queued device, or the
     * single loop, which connects only the device just added.
     */
    public void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    public int getConnectionQueue() {
        return connectioncount;
    }

    /**
     * If a connection thread is already running, this call starts nothing; the device remains in
     * the queues as addQueueList left it.
     */
    public void initConnection(BluetoothDevice device) {
        Log.d(tag, "init connection");
        if (connectionThread == null) {
            connectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the reference when the loop ends lets the next addQueueList start a
                    // new thread. Interrupting the finishing thread only sets its interrupt flag.
                    connectionLoop(device);
                    if (connectionThread != null)
                        connectionThread.interrupt();
                    connectionThread = null;
                }
            });
            connectionThread.start();
        }

    }


    /**
     * Same guard as initConnection, but the thread runs the group loop over the whole connection
     * queue.
     */
    public void initGroupConnection() {
        Log.d(tag, "init connection");
        if (connectionThread == null) {
            connectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectionLoop();
                    if (connectionThread != null)
                        connectionThread.interrupt();
                    connectionThread = null;
                }
            });
            connectionThread.start();
        }

    }
    /**
     * Group mode connects every queued device that is not already connected, with autoConnect
     * false, waiting 250 ms between
     * connectGatt calls, then refills the connection queue from the keep queue.
     */
    private void connectionLoop() {
        Log.d(tag, "current size" + connectionBlockignQueue.size());
        while (!connectionBlockignQueue.isEmpty()) {
            Log.d(tag, "attempting for service discovery");
            try {
                // poll never returns null here, because the loop runs only while the queue is
                // non-empty and this thread is its only consumer.
                BluetoothDevice next = connectionBlockignQueue.poll();
                // A device that is already connected keeps its gatt and stays listed.
                if (addedServices.contains(next.getAddress())) {
                    keepconnectionBlockignQueue.offer(next);
                    continue;
                }
                // The gatt returned by connectGatt is not kept. The device is tracked only through
                // mGattCallback, which records it in addedServices once connected.
                next.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (SecurityException e) {

            }
            try {
                // The 250 ms gap spaces out connection requests, so four queued devices take about
                // one second to request.
                Thread.sleep(250);
            } catch (InterruptedException ex) {

            }
        }
        // Refill example: devices A (already connected) and B are queued, and both are also in the
        // keep queue. A is offered to the keep queue again and B is connected; the refill then
        // adds A once and B once, because devices already in the connection queue are skipped.
        for (; ; ) {
            if (keepconnectionBlockignQueue.isEmpty()) {
                break;
            }
            BluetoothDevice device = keepconnectionBlockignQueue.poll();
            if (!connectionBlockignQueue.contains(device)) {
                connectionBlockignQueue.add(device);
            }
        }
    }

    /**
     * Single-device mode: logs the current connection state, always calls connectGatt for the
     * given device, then empties the connection queue and refills it from the keep queue.
     */
    private void connectionLoop(BluetoothDevice argdevice) {
        BluetoothGatt mGatt;
        try {
            Log.d(tag, "current size" + connectionBlockignQueue.size());
            Log.d(tag, "attempting for service discovery");
            int i = mBluetoothManager.getConnectionState(argdevice, BluetoothGatt.GATT);
            Log.d(tag, "device still connected" + i);
        } catch (SecurityException ex) {
        }
        try {
            Log.d(tag, "device still connected trying to connect");
            mGatt = argdevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            if (mGatt != null) {
                // A balanced connection priority is requested on the returned gatt immediately,
                // before the connection callback arrives.
                mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            }
        } catch (SecurityException e) {
        }

        // Every queued device is dropped, including ones added by earlier calls, so in this mode
        // only argdevice gets a connection attempt.
        for (; ; ) {
            if (connectionBlockignQueue.isEmpty()) {
                break;
            }
            connectionBlockignQueue.poll();
        }
        for (; ; ) {
            if (keepconnectionBlockignQueue.isEmpty()) {
                break;
            }
            BluetoothDevice device = keepconnectionBlockignQueue.poll();
            if (!connectionBlockignQueue.contains(device)) {
                connectionBlockignQueue.add(device);
            }
        }


    }
    /**
     * The first hash stored for an address wins, and later calls for that address are ignored
     * until removeNode clears it. setBlindTo and setGroupBlindTo skip gatts without an entry.
     */
    public void generateNodeHash(byte[] calculateHash, String addresss) {
        if(!NodeHash.containsKey(addresss))
            NodeHash.put(addresss,calculateHash);
    }
    public void removeNode(String addresss) {

        // if the list contains the Id then remove the item

        if(NodeHash.containsKey(addresss)) {
            NodeHash.remove(addresss);
        }

    }

    /**
     * True only when an adapter exists and reports STATE_OFF. The turning-on and turning-off
     * states, and a device with no adapter, count as not disabled.
     */
    public boolean isBluetoothDisabled() {
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                return true;
            }
        }
        return false;
    }
      /**
       * Starts the discovery worker only if none is running; the worker clears its own reference
       * after draining the queue.
       */
      private void initServiceDiscovery() {
        if (serviceDiscoveryThread == null) {
            serviceDiscoveryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serviceDiscovery();
                    if (serviceDiscoveryThread != null) {
                        serviceDiscoveryThread.interrupt();
                        serviceDiscoveryThread = null;
                    }

                }
            });
            serviceDiscoveryThread.start();
        }

    }

    /**
     * One counter serves every gatt. Each gatt taken from the discovery queue resets it to 1,
     * which also resets the count of any earlier gatt whose retries are still running.
     */
    int discoveryCounter = 1;

    /**
     * Drains the discovery queue without waiting: each gatt gets a retry runnable posted to the
     * main thread. Trace: the runnable first runs at +10 ms with the counter at 1, then every 150
     * ms. It calls discoverServices nine times, with the counter rising from 1 to 10, the last
     * call at about +1210 ms, and stops on the next run unless onServicesDiscovered has already
     * removed it.
     */
    private void serviceDiscovery() {
        while (!serviceDiscoveryBlockingQueue.isEmpty()) {
            Log.d(tag, "service dicovery queue size" + serviceDiscoveryBlockingQueue.size());
            if (serviceDiscoveryBlockingQueue.size() > 0) {
                try {
                    Log.d(tag, "service discovery for" + serviceDiscoveryBlockingQueue.element().getDevice().getName());
                } catch (SecurityException axisE) {
                }
                Log.d(tag, "service discovery queue size" + serviceDiscoveryBlockingQueue.size());
                // The gatt is captured by the runnable and also passed as the handler token, which
                // lets onServicesDiscovered cancel exactly this gatt's retries with
                // removeCallbacksAndMessages(gatt).
                BluetoothGatt mGatt = serviceDiscoveryBlockingQueue.poll();
                mBLEServiceFound = false;
                discoveryCounter = 1;
                try {
                    // retries discovery every 150 ms until onServicesDiscovered removes these callbacks
                    handler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (discoveryCounter < 10) {
                                discoveryCounter++;
                                try {
                                    mGatt.discoverServices();
                                } catch (SecurityException axisE) {
                                }
                                handler.postAtTime(this, mGatt, SystemClock.uptimeMillis() + 150);
                            }
                        }
                    }, mGatt, SystemClock.uptimeMillis() + 10);

                } catch (Exception e) {

                }
                Log.d(tag, "discovering service");

            }
            if (serviceDiscoveryBlockingQueue.isEmpty()) {
                break;
            }

        }

    }

    //Initthread for initialisation of write
    private void startWriteThread() {
        // Starts one writer thread, and only when none is running. Every command method calls this
        // after queueing, so a write added while the writer runs is picked up by its loop.
        if (initialisationWriteThread == null) {
            initialisationWriteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(tag, "inside initialise new write");
                    loopWQueues();
                    if (initialisationWriteThread != null) {
                        Log.d(tag, "inside initialise write finish");
                        initialisationWriteThread.interrupt();
                    }
                    initialisationWriteThread = null;
                }
            });
            initialisationWriteThread.start();
        }

    }

    /**
     * Milliseconds the reader sleeps after each read; the constructor sets it to 150.
     */
    int Delay = 100;

    //write characteristic queue and run the thread for writing until the Deque is empty
    private void loopWQueues() {
        // Each entry is polled and written, then the thread sleeps 350 ms only if more entries
        // remain, because Android's GATT client accepts one outstanding operation per connection.
        // Three queued writes take two pauses, about 700 ms plus write time.
        for (; ; ) {

            if (characteristicWriteQueue.isEmpty()) {
                break;
            }
            // Resetting stopRetry before each write lets a failed write's retry runnable requeue
            // it, until some later write succeeds and sets the flag.
            stopRetry = false;
            Log.d(tag, "calling edit characteristic");
            Log.d(tag, "calling edit characteristic" + characteristicWriteQueue.size());
            editCharacteristic(characteristicWriteQueue.poll());
            try {
                if (!characteristicWriteQueue.isEmpty()) {
                    Thread.sleep(350);
                }

            } catch (InterruptedException ex) {

            }
        }

    }

    //Initthread for adding commandqueue to read
    private void startReadThread() {
        // The worker clears the reference only if it still points to itself. Disconnect handling
        // can null the reference and let a new reader start, and this check stops the old reader
        // from clearing the new one's reference when it finishes.
        if (initialisationReadThread == null) {
            initialisationReadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loopRQueues();
                    if (initialisationReadThread == Thread.currentThread()) {
                        Log.d(tag, "initialisation thread finishing");
                        initialisationReadThread.interrupt();
                        initialisationReadThread = null;
                    }
                }
            });
            initialisationReadThread.start();
        }

    }

    //read characteristic queue and run the thread for reading until the Deque is empty
    private void loopRQueues() {
        // Reads run strictly one at a time, with Delay (150 ms) after each read, the last one
        // included. An interrupt from disconnect handling or destroyall ends the loop at once
        // through the return in the catch.
        for (; ; ) {

            if (characteristicReadQueue.isEmpty()) {
                break;
            }
            stopRetry = false;
            // Each dequeued read gets two requeues on failure, and mCounter counts read attempts
            // since the last success or addCommandQueue; readCharacteristic uses both.
            counter = 2;
            mCounter++;

            readCharacteristic(characteristicReadQueue.poll());
            try {
                Thread.sleep(Delay);
            } catch (InterruptedException ex) {
                return;
            }
        }

    }

    /**
     * Turns the adapter off, then back on 200 ms later on the main thread. It is used when a
     * disconnect reports GATT_FAILURE; a SecurityException leaves the adapter as it was.
     */
    public void toggleBtAdapter() {
        try {
            getBluetoothAdapter().disable();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBluetoothAdapter().enable();
                }
            }, 200);
        } catch (SecurityException axisE) {
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    // add device to connection queue and connect to it
    public void addQueueList(BluetoothDevice device) {
        Log.d(tag, "addQueueList");
        // do not add duplication device
        Log.d(tag, connectionBlockignQueue.toString());
        // The duplicate check covers only devices still waiting in the connection queue, not
        // devices already connected.
        if (!connectionBlockignQueue.contains(device)) {
            try {
                AxisLogger.addEntry(mContext, tag, "Adding device for gatt connection : " + device.getName());
                // offer returns false when 10 devices are already queued. The device is then not
                // counted, not kept, and gets no timer, yet the connection start below still runs.
                if (connectionBlockignQueue.offer(device)) {
                    keepconnectionBlockignQueue.offer(device);
                    connectioncount++;
                    taskAnalyzer.addTaskTimer(" Add and Discovered " + device.getName());
                }
            } catch (SecurityException e) {

            }
        }
        // A connection thread starts whenever the queue is non-empty, even if this device was a
        // duplicate or was rejected. In single mode initConnection connects the device passed here
        // either way.
        if (connectionBlockignQueue.size() > 0) {

            Log.d(tag, "Gatt Server starting connection");
            if (groupMode)
                initGroupConnection();
            else
                initConnection(device);
        }



    }

    // total size of connection
    int totalsize = 0;

    public void setSize(int size) {
        totalsize = size;
    }

    /**
     * Callbacks come from the writer thread (dataWrite), the reader thread or the GATT callback
     * thread (dataRead, DeviceDisconnected, DeviceTimedOut, DeviceDiscovered), and from the
     * calling thread when ConnectToDevice finds an existing gatt.
     */
    public interface BluetoothGeneralHelperListener {
        void dataWrite(BleUtil.dataType data);

        void dataRead(BleUtil.dataType data, String datavalue);

        void DeviceDisconnected(String address, String Message);

        void DeviceTimedOut(String address, String Message);

        void DeviceDiscovered(String address);
    }

    //set listener to helper class
    public void setListener(BluetoothGeneralHelperListener initialisingActivity) {
        // One listener at a time; each call replaces the previous one.
        listener = initialisingActivity;
    }

    //this method activates when someone add a commandqueue for writing
    //if define the write type then this change characteristic will control the retry to reading until success and if not reply calls timeout
    boolean inbackground = false;

    /**
     * Set true by any successful write and by destroyall; reset to false before each queued read
     * and write. Pending write retry runnables do nothing once it is true.
     */
    boolean stopRetry = false;
    /**
     * Holds the result of the latest position-characteristic write attempt made while
     * calib_up_down was set.
     */
    boolean calibrationSuccess = false;
    /**
     * Checked after every write attempt, successful or failed. Every calibration and smart-home
     * method in this class clears it before queueing.
     */
    boolean read_control_feedback = false;

    /**
     * Runs on the writer thread. It sets the value on the characteristic and writes it. A failure
     * may schedule a retry, a success notifies the listener and may queue follow-up reads, and
     * three characteristic-specific checks can queue feedback reads whatever the outcome.
     */
    public void editCharacteristic(WritingQueue writingQueue) {
        try {

            AxisLogger.addEntry(mContext, tag, "Inside edit characteristic");
            // A null gatt is caught and skipped only while inital_setup_state is true.
            if (inital_setup_state) {
                if (writingQueue.Gatt == null) {
                    AxisLogger.addEntry(mContext, tag, "Bluetooth Gatt cant be found");
                    return;
                }
            }
            AxisLogger.addEntry(mContext, tag, "writing to device" +writingQueue.Gatt.getDevice().getName());
            // The value is stored on the characteristic object itself just before
            // writeCharacteristic, which sends the value currently held by that object.
            writingQueue.characteristic.setValue(writingQueue.valuedata);
            AxisLogger.addEntry(mContext, tag, "Sending Command " + BleUtil.bytesToHex(writingQueue.characteristic.getValue()));
            boolean WriteStatus = writingQueue.Gatt.writeCharacteristic(writingQueue.characteristic);
            AxisLogger.addEntry(mContext, tag, "Write status: " + WriteStatus);
            if (!WriteStatus) {
                // A failed write to the position characteristic during an up or down calibration
                // move records calibrationSuccess as false.
                if (writingQueue.characteristic.getUuid().toString().equalsIgnoreCase("0003C2B1-0000-1000-8000-00805F9B0131")) {
                    if (calib_up_down) {
                        calibrationSuccess(false);
                    }
                }
                // Retries happen only while writing_counter is above zero; schedule sends and
                // calibration stops set it to 1. With a count of 1 the entry is requeued once, 10
                // ms later on the main thread, and the writer is restarted.
                if (writing_counter > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(tag, "inside second write try failed" + stopRetry + writing_counter);
                            if (!stopRetry) {
                                if (writing_counter > 0) {
                                    writing_counter--;
                                    Log.d(tag, "inside second write try failed");
                                    if (writingQueue.characteristic.getUuid().toString().equalsIgnoreCase("0003C2B1-0000-1000-8000-00805F9B0131")) {
                                        // For stop-at-top and stop-at-bottom commands
                                        // (calib_stop), the counter is put back to 1 after being
                                        // decremented. A failing stop is therefore requeued after
                                        // every failure until a write succeeds and sets stopRetry.
                                        if (calib_stop) {
                                            writing_counter = 1;
                                        }
                                    }
                                    characteristicWriteQueue.add(writingQueue);
                                    if (characteristicWriteQueue.size() > 0) {
                                        startWriteThread();
                                    }

                                }
                            }
                        }
                    }, 10);
                }

            }
            if (WriteStatus) {

                // Setting stopRetry here cancels any retry runnable still pending from an earlier
                // failed write.
                stopRetry = true;
                Log.d(tag, "sending write type");
                if (writingQueue.characteristic.getUuid().toString().equalsIgnoreCase("0003C2B1-0000-1000-8000-00805F9B0131")) {
                    if (calib_up_down) {
                        calibrationSuccess(true);
                    }
                }
                if (listener != null) {
                    Log.d(tag, "sending write type listener");
                    listener.dataWrite(BleUtil.getWriteType(writingQueue.characteristic.getUuid().toString()));
                }
                // Reads queued before this write are discarded, so only the follow-up reads queued
                // below run after a command.
                if (characteristicReadQueue.size() > 0) {
                    characteristicReadQueue.clear();
                }

                // After a confirmed schedule write to CAC1, a read of 0005CC10 is queued for the
                // same device, and the reader starts 500 ms later on the main thread.
                if (writingQueue.characteristic.getUuid().toString().equalsIgnoreCase("0003CAC1-0000-1000-8000-00805F9BF135")) {
                    for (BluetoothGatt mGatt : gattqueue) {
                        if (writingQueue.Gatt.getDevice().getAddress().contains(mGatt.getDevice().getAddress())) {
                            BluetoothGattService service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                            CommandQueue ScheduleRead = new CommandQueue(mGatt, characteristic);
                            addCommandQueue(ScheduleRead);
                            if (characteristicReadQueue.size() > 0) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startReadThread();
                                    }
                                }, 500);
                            }

                        }
                    }
                }

            }
            // With read_control_feedback set, any attempt to write the position characteristic
            // switches flow_status to control and queues a read of 0004FA01, with the reader
            // started after 2000 ms.
            if (read_control_feedback) {
                Log.d("helper", "reading control feedback");
                if (writingQueue.characteristic.getUuid().toString().equalsIgnoreCase("0003C2B1-0000-1000-8000-00805F9B0131")) {
                    for (BluetoothGatt mGatt : gattqueue) {
                        if (writingQueue.Gatt.getDevice().getAddress().contains(mGatt.getDevice().getAddress())) {

                            flow_status = control;
                            BluetoothGattService service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0004FA01-0023-3001-7001-00944F5A0124"));
                            CommandQueue ScheduleRead = new CommandQueue(mGatt, characteristic);
                            addCommandQueue(ScheduleRead);
                            if (characteristicReadQueue.size() > 0) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startReadThread();
                                    }
                                }, 2000);
                            }

                        }
                    }

                }


            }
            // Unless no_feedback is set, any attempt to write CCB1 switches flow_status to
            // calibration and queues a read of 0005CC10 after 1000 ms. onCharacteristicRead then
            // reports a feedback value as calibfeedback.
            if (!no_feedback) {
                if (writingQueue.characteristic.getUuid().toString().equalsIgnoreCase("0003CCB1-0000-1000-8000-00805F9B0131")) {
                    Log.d(tag, "inside no feedback false");
                    for (BluetoothGatt mGatt : gattqueue) {
                        if (writingQueue.Gatt.getDevice().getAddress().contains(mGatt.getDevice().getAddress())) {

                            flow_status = calibration;
                            BluetoothGattService service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                            CommandQueue ScheduleRead = new CommandQueue(mGatt, characteristic);
                            addCommandQueue(ScheduleRead);
                            if (characteristicReadQueue.size() > 0) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startReadThread();
                                    }
                                }, 1000);
                            }

                        }
                    }

                }

                no_feedback = false;
            }



        } catch (SecurityException axisE) {
        }

    }

    //reads a queued characteristic and re-queues it on failure until the retry counters run out

    int mCounter = 0;

    /**
     * Runs on the reader thread. It starts a read, and on failure either requeues the entry after
     * 50 ms or gives up by clearing both queues and reporting a disconnect. The value itself
     * arrives later in onCharacteristicRead.
     */
    public void readCharacteristic(CommandQueue commandQueue) {
        AxisLogger.addEntry(mContext, tag, "readcharacteristic");
        if (commandQueue == null) {
            AxisLogger.addEntry(mContext, tag, "Bluetooth Gatt is not initialized");
            try {
                characteristicReadQueue.remove();
            } catch (Exception e) {
            }
            return;
        }

        boolean status = false;
        try {
            // A SecurityException leaves status false, so a missing permission is handled the same
            // way as a busy or failed read.
            status = commandQueue.Gatt.readCharacteristic(commandQueue.characteristic);
        } catch (SecurityException axisE) {
        }
        AxisLogger.addEntry(mContext, tag, "Read successful: " + status);

        if (!status) {
            // Example: the first failure of a newly dequeued read has counter 2, so it is requeued
            // and counter drops to 1; a second failure requeues it again and counter drops to 0.
            // The requeued entry is only read if the reader loop is still running.
            if (counter > 0 && mCounter < 50) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (counter > 0) {
                            counter--;
                            AxisLogger.addEntry(mContext, tag, "Read not successful");
                            characteristicReadQueue.add(commandQueue);
                        }
                    }
                }, 50);


            } else {
                // mCounter is never negative here, so giving up always clears both queues, resets
                // the attempt count and reports ACTION_GATT_DISCONNECTED_ERROR for the entry's
                // device.
                if (mCounter >= 0) {

                    emptyQueue();
                    mCounter = 0;
                    if (listener != null) {
                        listener.DeviceDisconnected(commandQueue.Gatt.getDevice().getAddress(), "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR");
                    }
                } else {
                    mCounter = 0;
                }

            }

        }
        // A started read resets both counters. The read's result may still fail later in
        // onCharacteristicRead, which has its own requeue path.
        if (status) {
            counter = 0;
            mCounter = 0;
        }

    }
    /**
     * Requeues left for the current failing read: loopRQueues sets 2, addCommandQueue sets 1, and
     * a started read sets 0.
     */
    int counter = 0;
    //this command make the deviec to send notification back when that characteristic  is changed
    public void updateCharacteristic(CommandQueue commandQueue) {



        // Notifications need two steps: setCharacteristicNotification routes them locally, and
        // writing ENABLE_NOTIFICATION_VALUE to the standard 0x2902 Client Characteristic
        // Configuration descriptor asks the device to send them. Incoming values then reach
        // onCharacteristicChanged.
        if (commandQueue == null) {
            AxisLogger.addEntry(mContext, tag, "Bluetooth Gatt is not initialized");
            return;
        }

            try {
                boolean status = commandQueue.Gatt.setCharacteristicNotification(commandQueue.characteristic, true);
                AxisLogger.addEntry(mContext, tag, "Set notification successful: " + status);
                BluetoothGattDescriptor descriptor = commandQueue.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (status && descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The descriptor write goes straight to the gatt rather than through the write
                    // queue; its result is only logged in onDescriptorWrite.
                    commandQueue.Gatt.writeDescriptor(descriptor);
                }
                if (status == false) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (stopRetry == false) {

                            }
                        }
                    }, 2000);
                }
            } catch (SecurityException axisE) {
            }

    }
    //queues reads of the info that can be viewed from the phone, for example version number, name of gear and battery
    public void initializeRefreshGattReading(String aDeviceName) {

        BluetoothGattService service;

        BluetoothGattCharacteristic characteristic;
        CommandQueue aQueue = new CommandQueue();

        // Queues reads for every gatt whose address contains the argument but does not start the
        // reader; a later startReadingCharacteristics or discovery callback does.
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceName)) {
                aQueue.setBluetoothGatt(mGatt);

                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"));
                CommandQueue ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);


                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb"));

                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                // Battery reads are queued last here, after the text reads, unlike
                // initializeGattReading, which queues them first.
                getBatteryCharacteristic(mGatt);


            }
        }

    }
    /**
     * For each matching gatt this queues up to eight reads, with two battery reads and the serial
     * read each optional, and starts the reader. At 150 ms after each read, eight reads take at
     * least about 1.2 s.
     */
    public void initializeGattReading(String aDeviceName) {

        BluetoothGattService service;

        BluetoothGattCharacteristic characteristic;
        CommandQueue aQueue = new CommandQueue();

        Log.d(tag, "inside gatt reading");
        if (characteristicReadQueue != null) {
            Log.d(tag, "readqueue size" + characteristicReadQueue.size());

        }
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceName)) {
                aQueue.setBluetoothGatt(mGatt);

                getBatteryCharacteristic(mGatt);

                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"));
                CommandQueue ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb"));
                // The serial-number characteristic is the only one checked for null, so a device
                // without it still gets the rest of the reads.
                if(characteristic == null){
                    AxisLogger.addEntry(mContext, tag, "Cannot find serial id characteristic.");
                }
                else{
                    ReadCommand = new CommandQueue(mGatt, characteristic);
                    addCommandQueue(ReadCommand);
                }
                service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                characteristic = service.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                characteristic = service.getCharacteristic(UUID.fromString("0003CCB1-0000-1000-8000-00805F9B0131"));

                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                Log.d(tag, "inside startreading initializegatt");
                startReadingCharacteristics();
            }
        }

    }

    /**
     * Same sequence as initializeGattReading but without the serial-number read, for devices
     * queried through this variant.
     */
    public void initializeOldGattReading(String aDeviceName) {

        BluetoothGattService service;

        BluetoothGattCharacteristic characteristic;
        CommandQueue aQueue = new CommandQueue();

        Log.d(tag, "inside gatt reading");
        if (characteristicReadQueue != null) {
            Log.d(tag, "readqueue size" + characteristicReadQueue.size());

        }
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceName)) {
                aQueue.setBluetoothGatt(mGatt);

                getBatteryCharacteristic(mGatt);

               service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"));
                CommandQueue ReadCommand = new CommandQueue(mGatt, characteristic);
              addCommandQueue(ReadCommand);

               service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
              characteristic = service.getCharacteristic(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"));
               ReadCommand = new CommandQueue(mGatt, characteristic);
               addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                characteristic = service.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                characteristic = service.getCharacteristic(UUID.fromString("0003CCB1-0000-1000-8000-00805F9B0131"));

                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                Log.d(tag, "inside startreading initializegatt");
                startReadingCharacteristics();
            }
        }

    }
    /**
     * Collects every 0x180F battery service, and queues battery-level reads only when exactly two
     * exist. Example: a device with one battery service, or with three, gets no battery read
     * queued; a device with two gets one read from each, in discovery order.
     */
    public void getBatteryCharacteristic(BluetoothGatt mGatt){
        List<BluetoothGattService> bluetoothGattServices = mGatt.getServices();
        BluetoothGattService batteryService = null;
        BluetoothGattService batteryServices1 = null;
        List<BluetoothGattService> batteryServices = new ArrayList<>();
        for (BluetoothGattService service : bluetoothGattServices) {
            if (service.getUuid().toString().equalsIgnoreCase("0000180f-0000-1000-8000-00805f9b34fb")) {
                batteryServices.add(service);
            }
        }

        if (batteryServices.size() == 2) {
            batteryService = batteryServices.get(0);
            batteryServices1 = batteryServices.get(1);
        }
        BluetoothGattCharacteristic characteristic;
        if (batteryService != null) {
            characteristic = batteryService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
            CommandQueue ReadCommand = new CommandQueue(mGatt, characteristic);
            addCommandQueue(ReadCommand);
        }
        if (batteryServices1 != null) {
            characteristic = batteryServices1.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
            CommandQueue ReadCommand = new CommandQueue(mGatt, characteristic);
            addCommandQueue(ReadCommand);
        }
    }
       /**
        * Returns the characteristic or null. The service lookup must succeed, because the service
        * result is used without a check.
        */
       private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt mGatt, String serviceUUID, String charID) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        service = mGatt.getService(UUID.fromString(serviceUUID));
        characteristic = service.getCharacteristic(UUID.fromString(charID));
        if(characteristic!= null){
            return characteristic;
        }else{
            return null;
        }

    }

    /**
     * For each matching gatt that has a NodeHash entry, BleUtil.setControlWithNodeAddress is
     * called before the position bytes are computed, and the result is queued as a write to the
     * position characteristic. A missing service ends the whole method.
     */
    public void setBlindTo(String DeviceAddress, int blindposition, int controlMode) {

        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                if (mGatt.getDevice() != null && NodeHash.containsKey(mGatt.getDevice().getAddress())) {
                    BleUtil.setControlWithNodeAddress(NodeHash.get(mGatt.getDevice().getAddress()), controlMode);
                    byte[] calculatedYInBytes = BleUtil.ComputePositionCommand(blindposition);
                    service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                    if (service == null) {
                        AxisLogger.addEntry(mContext, tag, "unable to find service ");
                        return;
                    }
                    characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                    WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calculatedYInBytes);
                    try {
                        AxisLogger.addEntry(mContext, tag, "writing characteristic " + BleUtil.bytesToHex(calculatedYInBytes) + " " + mGatt.getDevice().getName());
                    } catch (SecurityException axisE) {
                    }
                    characteristicWriteQueue.add(writingQueue);
                    startWriteThread();
                }
            }
        }

    }
   /**
    * Queues one position command per discovered gatt that has a NodeHash entry. If one gatt lacks
    * the service the method returns, so gatts later in gattqueue get no command.
    */
   public void setGroupBlindTo(int blindposition, int controlMode) {

       BluetoothGattService service;
       BluetoothGattCharacteristic characteristic;
       for (BluetoothGatt mGatt : gattqueue) {

                   if (mGatt.getDevice() != null && NodeHash.containsKey(mGatt.getDevice().getAddress())) {
                       BleUtil.setControlWithNodeAddress(NodeHash.get(mGatt.getDevice().getAddress()), controlMode);
                       byte[] calculatedYInBytes = BleUtil.ComputePositionCommand(blindposition);
                       service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                       if (service == null) {
                           AxisLogger.addEntry(mContext, tag, "unable to find service ");
                           return;
                       }
                       characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                       WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calculatedYInBytes);
                       try {
                           AxisLogger.addEntry(mContext, tag, "writing characteristic " + BleUtil.bytesToHex(calculatedYInBytes) + " " + mGatt.getDevice().getName());
                       } catch (SecurityException axisE) {
                       }

                       characteristicWriteQueue.add(writingQueue);
                       startWriteThread();

               }
       }

   }
    /**
     * Disconnects and closes every gatt but leaves gattqueue populated; destroyall clears the
     * lists after calling this.
     */
    private void disconnect() {

        try {
            for (BluetoothGatt gatt : gattqueue) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
        } catch (SecurityException axisE) {
        }
    }

    /**
     * Unlike most methods here, matching is an exact, case-insensitive address comparison. The
     * break right after gattqueue.remove is needed, because continuing a for-each over an
     * ArrayList after removing from it throws ConcurrentModificationException.
     */
    public void refreshDeviceCaches(String aDeviceName) {

        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().equalsIgnoreCase(aDeviceName)) {


                if (addedDeviceUUID.contains(mGatt.getDevice().getAddress())) {
                    addedServices.remove(mGatt.getDevice().getAddress());
                    Log.d(tag, "removing gatt remove");
                    gattqueue.remove(mGatt);
                    addedDeviceUUID.remove(mGatt.getDevice().getAddress());
                    connectionBlockignQueue.remove(mGatt.getDevice());
                    inbackground = true;

                    try {
                        mGatt.disconnect();
                        // The cache refresh runs between disconnect and close, while the gatt
                        // object is still open.
                        refreshDeviceCache(mGatt);
                        mGatt.close();
                    } catch (SecurityException e) {

                    }
                    break;
                }

            }
        }


    }


    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to clear the cached service table.
     * Any failure, including the method being absent, is logged and returns false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
            }
        } catch (Exception localException) {
            Log.d(tag, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Teardown order: stopRetry first so pending write retries do nothing, then close every gatt,
     * drop every main-thread callback (discovery retries, delayed reader starts, write retries,
     * adapter re-enable), interrupt the workers, and clear the queues and lists.
     */
    public void destroyall() {
          stopRetry = true;
          disconnect();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (connectionThread != null)
            connectionThread.interrupt();
        if (serviceDiscoveryThread != null)
            serviceDiscoveryThread.interrupt();

        if(initialisationReadThread!= null)
            initialisationReadThread.interrupt();
        if(initialisationWriteThread!= null)
            initialisationWriteThread.interrupt();

        if (serviceDiscoveryBlockingQueue != null) {
            serviceDiscoveryBlockingQueue.clear();
        }
         if(characteristicReadQueue != null){
             characteristicReadQueue.clear();
         }


         if (connectionBlockignQueue != null) {
            connectionBlockignQueue.clear();

         }
             if (keepconnectionBlockignQueue != null) {
                 keepconnectionBlockignQueue.clear();
             }

         if (addedServices != null) {
            addedServices.clear();
         }
         if (gattqueue != null) {
            gattqueue.clear();
         }
        addedDeviceUUID.clear();

    }

    /**
     * When false, a disconnect with status 133 reports an error instead of trying to reconnect
     * once.
     */
    boolean tryfailedReconnection = true;
    /**
     * Stops pending connections by emptying both connection queues and turns off the status-133
     * reconnect until setHaltConnectionParameter(true) is called.
     */
    public void haltConnectionProcess() {

        tryfailedReconnection = false;

        if (connectionBlockignQueue != null) {
            connectionBlockignQueue.clear();
        }

        if (keepconnectionBlockignQueue != null) {
            keepconnectionBlockignQueue.clear();
        }
    }

    public void setHaltConnectionParameter(boolean retryAfterHalt) {
        tryfailedReconnection = retryAfterHalt;
    }

    /**
     * Each added read restarts the failure budget, with counter at 1 and mCounter at 0. It does
     * not start the reader; callers start it themselves.
     */
    public void addCommandQueue(CommandQueue aQueue) {
        counter =1;
        mCounter =0;
        characteristicReadQueue.add(aQueue);

    }
    /**
     * An entry built from UUID strings with no gatt is bound to the first gatt in gattqueue. With
     * gattqueue empty it stays unbound in the queue and the writer is not started;
     * onServicesDiscovered later binds it to the first gatt discovered.
     */
    public void addWritingQueue(WritingQueue writingQueue) {
        if (writingQueue.Gatt == null) {
             if(gattqueue.size() > 0) {
                writingQueue.Gatt = gattqueue.get(0);
                BluetoothGattService service = writingQueue.Gatt.getService(UUID.fromString(writingQueue.ServiceUUID));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                writingQueue.characteristic = service.getCharacteristic(UUID.fromString(writingQueue.CharUUID));
            }
        }
        characteristicWriteQueue.add(writingQueue);
        if(gattqueue.size() > 0) {
            startWriteThread();
        }

    }
    /**
     * Called on the Bluetooth binder thread. It moves gatts from connected to discovery to
     * gattqueue, removes them again on disconnect, and routes read and write results.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            Log.d(tag, " service discovery general helper");

            if (gattqueue != null) {
                Log.d(tag, "service gattqueue size" + gattqueue.size());
                for (BluetoothGatt queuedGatt : gattqueue) {
                    Log.d(tag, "service gatt" + queuedGatt.getDevice().getAddress());
                }
            }

            // A device is sent to discovery only the first time it connects while absent from
            // addedServices, which also stops the group loop from connecting it again.
            if (newState == BluetoothGatt.STATE_CONNECTED) {

                try {
                    AxisLogger.addEntry(mContext, tag,"gatt connected " + gatt.getDevice().getName());
                    taskAnalyzer.addTaskTimer("Connect and Discovery " + gatt.getDevice().getName());
                } catch (SecurityException axisE) {

                }

                if (!addedServices.contains(gatt.getDevice().getAddress())) {
                    addedServices.add(gatt.getDevice().getAddress());
                    try {
                        // put blocks this callback thread while 10 gatts are already waiting for
                        // discovery.
                        serviceDiscoveryBlockingQueue.put(gatt);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        AxisLogger.addEntry(mContext, tag,"added gatt for discovery " + gatt.getDevice().getName());
                    } catch (SecurityException axisE) {

                    }
                    initServiceDiscovery();
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                Log.d(tag, "disconnected in general");
                // A clean disconnect is logged as InstantDisconnected when it comes within 2000 ms
                // of the last successful discovery. Example: discovery at t, disconnect at t+1500
                // gives InstantDisconnected; at t+2500 it gives Disconnected.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    endConnectionTime = System.currentTimeMillis();
                    if (endConnectionTime - startConnectionTime < 2000) {
                        log.setlogStatus(AWSCloudWatchLog.LogStatus.InstantDisconnected);
                        log.setMessage("");
                    } else {
                        log.setlogStatus(AWSCloudWatchLog.LogStatus.Disconnected);
                        log.setMessage("");
                    }

                    try {
                        AxisLogger.addEntry(mContext, tag,"gatt forced disconnected from phone " + gatt.getDevice().getName());
                    } catch (SecurityException axisE) {

                    }
                    // The gatt is dropped from gattqueue only if it reached discovery; an address
                    // that connected but never discovered stays only in addedServices until the
                    // removal below.
                    if (addedDeviceUUID.contains(gatt.getDevice().getAddress())) {
                        addedServices.remove(gatt.getDevice().getAddress());
                        Log.d(tag, "removing gatt without error");
                        gattqueue.remove(gatt);
                        addedDeviceUUID.remove(gatt.getDevice().getAddress());

                    }
                    // Pending reads are discarded and the reader interrupted so reads for the gone
                    // device stop. The reader reference stays set until that thread finishes and
                    // clears it.
                    if (characteristicReadQueue != null && characteristicReadQueue.size() > 0) {
                        characteristicReadQueue.clear();
                        if(initialisationReadThread!= null) {
                            initialisationReadThread.interrupt();
                        }

                    }

                    try {
                        gatt.close();
                    } catch (SecurityException e) {

                    }

                    if (addedServices.contains(gatt.getDevice().getAddress())) {

                        addedServices.remove(gatt.getDevice().getAddress());
                    }

                    // A clean disconnect is reported as DeviceTimedOut with
                    // ACTION_GATT_DISCONNECTED, not as DeviceDisconnected.
                    if (listener != null) {
                        listener.DeviceTimedOut(gatt.getDevice().getAddress(), "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED");
                    }

                } else {

                    // For GATT_FAILURE, the cached services are refreshed and the adapter is
                    // turned off and on again; the listener is not called in this branch.
                    if (status == BluetoothGatt.GATT_FAILURE) {

                        log.setlogStatus(AWSCloudWatchLog.LogStatus.Error);
                        log.setMessage(BluetoothErrorCode.returnBLEerrorLog(status));
                        refreshDeviceCache(gatt);
                        toggleBtAdapter();
                    } else if (status == 133 && retry_disconnection_counter != 1) {

                        if (retry_disconnection_counter == 0) {
                            if (tryfailedReconnection) {
                                try {
                                    gatt.disconnect();
                                } catch (SecurityException e) {

                                }
                                // This gatt is dropped from the lists first, so ConnectToDevice
                                // queues the device for a new connection.
                                gattqueue.remove(gatt);
                                addedDeviceUUID.remove(gatt.getDevice().getAddress());
                                addedServices.remove(gatt.getDevice().getAddress());
                                // ConnectToDevice finds no gatt with this address after the
                                // removals above, so it queues the device for a fresh connection.
                                ConnectToDevice(gatt.getDevice().getAddress());
                                retry_disconnection_counter++;
                            } else {
                                log.setlogStatus(AWSCloudWatchLog.LogStatus.Error);
                                log.setMessage(BluetoothErrorCode.returnBLEerrorLog(status));
                                if (listener != null) {
                                    listener.DeviceDisconnected(gatt.getDevice().getAddress(), "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR");
                                }
                            }
                        } else {
                            Log.d(tag, "time out received");
                            if (addedDeviceUUID.contains(gatt.getDevice().getAddress())) {
                                addedServices.remove(gatt.getDevice().getAddress());
                                Log.d(tag, "removing gatt disconnect");
                                gattqueue.remove(gatt);
                                addedDeviceUUID.remove(gatt.getDevice().getAddress());
                            }
                            if (initialisationReadThread != null) {
                                initialisationReadThread.interrupt();
                                initialisationReadThread = null;
                            }

                            try {
                                gatt.close();
                            } catch (SecurityException e) {

                            }
                            if (addedServices.contains(gatt.getDevice().getAddress())) {

                                addedServices.remove(gatt.getDevice().getAddress());
                            }

                            try {
                                Log.d(tag, "gatt disconnected with error " + status + " " + gatt.getDevice().getName());
                            } catch (SecurityException axisE) {

                            }
                            AxisLogger.addEntry(mContext, tag, BluetoothErrorCode.returnBLEerrorLog(status));

                        }
                    } else {
                        retry_disconnection_counter = 0;
                        log.setlogStatus(AWSCloudWatchLog.LogStatus.Error);
                        log.setMessage(BluetoothErrorCode.returnBLEerrorLog(status));
                        if (listener != null) {
                            listener.DeviceDisconnected(gatt.getDevice().getAddress(), "life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR");
                        }
                    }

                    // Every non-success status ends here, whichever branch ran: the gatt leaves
                    // the lists, the reader is stopped and cleared, and the gatt is closed.
                    if (addedDeviceUUID.contains(gatt.getDevice().getAddress())) {
                        addedServices.remove(gatt.getDevice().getAddress());
                        Log.d(tag, "removing gatt disconnect");
                        gattqueue.remove(gatt);
                        addedDeviceUUID.remove(gatt.getDevice().getAddress());
                    }
                    if (initialisationReadThread != null) {
                        initialisationReadThread.interrupt();
                        initialisationReadThread = null;
                    }

                    try {
                    if(gatt != null)
                        gatt.close();

                        if (addedServices.contains(gatt.getDevice().getAddress())) {

                            addedServices.remove(gatt.getDevice().getAddress());
                        }
                    } catch (SecurityException e) {

                    }

                }
                // The cache refresh runs on every disconnect, after the branches above have closed
                // the gatt.
                refreshDeviceCache(gatt);

            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // A failed discovery does nothing here, so that gatt's retry runnable keeps calling
            // discoverServices until its counter runs out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log.setlogStatus(AWSCloudWatchLog.LogStatus.Success);
                log.setMessage("");
                // Discovery success, not the connect event, is the reference time for the
                // instant-disconnect check.
                startConnectionTime = System.currentTimeMillis();
                mBLEServiceFound = true;
                // This cancels this gatt's discovery retry loop and leaves the other runnables,
                // other gatts' retry loops included, pending on the shared main-thread handler.
                handler.removeCallbacksAndMessages(gatt);


                Log.d(tag, "on service discovered");

                try {
                    taskAnalyzer.endTaskTimer("Connect and Discovery " + gatt.getDevice().getName());
                    taskAnalyzer.endTaskTimer(" Add and Discovered " + gatt.getDevice().getName());
                    } catch (SecurityException axisE) {

                }

                // Guarded by address so rediscovering a device, for example through the schedule
                // methods' rediscovery, does not add a second gatt entry.
                if (!addedDeviceUUID.contains(gatt.getDevice().getAddress())) {
                    gattqueue.add(gatt);
                    addedDeviceUUID.add(gatt.getDevice().getAddress());
                }
                try {
                    if (!gattqueue.contains(gatt)) {
                        Log.d(tag, "added gatt name " + gatt.getDevice().getName());
                    }
                } catch (SecurityException e) {

                }


                // Writes queued without a gatt are bound to whichever device discovers first; the
                // lookups assume that device has the named service and characteristic.
                if (characteristicWriteQueue.size() > 0) {
                    for (WritingQueue aCommandQueue : characteristicWriteQueue) {
                        if (aCommandQueue.Gatt == null) {

                            aCommandQueue.characteristic = gatt.getService(UUID.fromString(aCommandQueue.ServiceUUID)).getCharacteristic(UUID.fromString(aCommandQueue.CharUUID));
                            aCommandQueue.Gatt = gatt;
                        }

                    }
                }
                // Reads queued without a gatt are bound to this device the same way.
                if (characteristicReadQueue.size() > 0) {
                    for (CommandQueue aCommandQueue : characteristicReadQueue) {
                        if (aCommandQueue.Gatt == null) {
                            aCommandQueue.characteristic = gatt.getService(UUID.fromString(aCommandQueue.SUUID)).getCharacteristic(UUID.fromString(aCommandQueue.CUUID));
                            aCommandQueue.Gatt = gatt;
                        }

                    }
                }

                try {
                    AxisLogger.addEntry(mContext, tag, gatt.getDevice().getName() + " discovered all service");
                } catch (SecurityException axisE) {

                }
                if (listener != null) {
                    Log.d(tag, "device discovered listener on service discovered");
                    // Connection_State becomes 1 only when a listener is set at discovery time.
                    Connection_State = 1;
                    listener.DeviceDiscovered(gatt.getDevice().getAddress());
                }
                if (listener == null) {
                    Log.d(tag, "device discovered listener on service discovered");

                }

                try {
                    Log.d(tag, gatt.getDevice().getName() + " start number of reading queue size " +characteristicReadQueue.size());
                } catch (SecurityException axisE) {

                }
                // Starts the reader for any reads queued before discovery finished, such as reads
                // bound just above.
                if (characteristicReadQueue.size() > 0) {
                  startTime = System.currentTimeMillis();
                    try {
                        Log.d(tag, gatt.getDevice().getName() + " start reading number of queue " +characteristicReadQueue.size());
                    } catch (SecurityException axisE) {

                    }
                    startReadThread();
                }

            }

        }

        // Maps the characteristic UUID to a data type through BleUtil. Text characteristics are
        // passed as strings, and all others as hex of their raw bytes.
        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {

            Log.d(tag, "remaining characteristic read size " + characteristicReadQueue.size());
            Log.d(tag, "Characteristic read: " + characteristic.getUuid().toString() + " - status: " + status);
            // endTime marks a read result that arrives with no reads left waiting.
            if(characteristicReadQueue.size() == 0) {
                endTime = System.currentTimeMillis();
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleUtil.dataType datatype = BleUtil.getReadType(characteristic.getUuid().toString());
                if (listener != null) {
                    AxisLogger.addEntry(mContext, tag,"characteristic read success " + characteristic.getStringValue(0));
                }
                Log.d(tag,"feedback read helper" + datatype);
                switch (datatype) {

                    case gearName:
                        listener.dataRead(datatype, characteristic.getStringValue(0));
                        break;
                    case batterydata:
                        listener.dataRead(datatype, BleUtil.bytesToHex(characteristic.getValue()));
                        break;
                    case firmwareVersion:
                        listener.dataRead(datatype, characteristic.getStringValue(0));
                        break;
                    case modelVersion:
                        listener.dataRead(datatype, characteristic.getStringValue(0));
                        break;
                    case serialID:
                        listener.dataRead(datatype, characteristic.getStringValue(0));
                        break;
                    default:
                        // flow_status is static and set by the calibration and control paths.
                        // While it equals calibration, a plain feedback value is reported as
                        // calibfeedback.
                        if(flow_status == calibration) {
                            if(datatype.equals(BleUtil.dataType.feedback)) {
                                Log.d("helper", "sending feedback");
                                datatype = BleUtil.dataType.calibfeedback;
                            }
                        }
                        listener.dataRead(datatype, BleUtil.bytesToHex(characteristic.getValue()));
                        break;
                }

            } else {

                // A failed read result is requeued and the reader started, with no limit in this
                // path; it is separate from the requeue counters in readCharacteristic.
                CommandQueue empty = new CommandQueue();
                empty.setBluetoothGatt(gatt);
                CommandQueue aQueue = new CommandQueue(gatt, characteristic);
                AxisLogger.addEntry(mContext, tag,"Read not successful");
                characteristicReadQueue.add(aQueue);
                startReadThread();
                AxisLogger.addEntry(mContext, tag,"characteristic read fail " + status);
            }


        }


        @Override
        // Characteristic notification
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // A notification is turned into a queued read of the same characteristic. The reader
            // is not started here, so the read runs when the reader is next started.
            super.onCharacteristicChanged(gatt, characteristic);
            CommandQueue aQueue = new CommandQueue(gatt, characteristic);
            addCommandQueue(aQueue);

        }

        //this method responsible on showing write property was successful
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            AxisLogger.addEntry(mContext, tag, "Char: " + characteristic.getUuid().toString() + " -- Write status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(tag, "inside success write");
                // A confirmed write to CAB1 picks the second step from schedule_state:
                // sendSchedule leads to sendOnlySchedule, resetAll to resetAllScheduling, and
                // resetScheduling to resetOnlyScheduling, each writing CAC1 next.
                if(characteristic.getUuid().toString().equalsIgnoreCase("0003CAB1-0000-1000-8000-00805F9BF125")){
                    switch(schedule_state){
                        case schedule_state_send:
                            sendOnlySchedule(gatt.getDevice().getAddress());
                            break;
                        case schedule_state_reset_all:
                            resetAllScheduling(gatt.getDevice().getAddress());
                            break;
                        case schedule_state_reset_only:
                            resetOnlyScheduling(gatt.getDevice().getAddress());
                            break;
                        default:
                            break;
                    }

                }
                // A confirmed finalize command (calib_finalize, set by deviceCalibration's
                // cal_finalize or setCalibFinalize) is followed by writing the device's node
                // address through calibrationSetMeshAddress.
                if(characteristic.getUuid().toString().equalsIgnoreCase("0003C2B1-0000-1000-8000-00805F9B0131")){
                    if(calib_finalize) {
                        calib_finalize = false;
                        calibrationSetMeshAddress(gatt.getDevice().getAddress());

                    }

                }
                // calibrationFinish with a step other than 1 sets calib_set_node. When its node
                // address write is confirmed, it is called again with step 1 to send the finalize
                // command. calib_finalize is cleared first so that finalize write does not loop
                // back into calibrationSetMeshAddress.
                if(characteristic.getUuid().toString().equalsIgnoreCase("0003CCB1-0000-1000-8000-00805F9B0131")){
                    if(calib_set_node) {
                        calib_finalize = false;
                        calib_set_node = false;
                        calibrationFinish(gatt.getDevice().getAddress(),1);
                    }

                }

            }
        }

        // Only logs the result of the notification descriptor write made by updateCharacteristic.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            AxisLogger.addEntry(mContext, tag,"Descriptor written status: " + status);
        }
    };
   //states of the schedule write sequence
    static final int schedule_state_send = 0;
    /**
     * The state is one shared field. The latest of sendSchedule, resetAll or resetScheduling
     * decides what a CAB1 confirmation does next, even for a different device.
     */
    static final int schedule_state_reset_all = 1;
    static final int schedule_state_reset_only = 2;
    int schedule_state =  schedule_state_send;

    private boolean mRecalibrating = false;
    public boolean calibration_done = false;
    public boolean calibration_open_saved = false;
    public boolean calibration_closed_saved = false;
    public boolean calib_up_down = false;
    /**
     * Failed-write retries remaining. Schedule sends and calibration stops set it to 1, and the
     * retry runnable decrements it.
     */
    int writing_counter = 0;
    /**
     * Set to 1 by onServicesDiscovered when a listener exists; read by getConnectionState.
     */
    public int Connection_State = 0;

    /**
     * An address already in gattqueue (exact, case-insensitive match) is reported as discovered at
     * once, without a new connection. Otherwise the adapter builds a device from the address and
     * it goes to addQueueList.
     */
    public void ConnectToDevice(String addresss) {
        Log.d(tag, "connecttodevice");
        for (BluetoothGatt gatt : gattqueue) {
            Log.d(tag, "service gattqueue size" + gattqueue.size());
            Log.d(tag, "service gatt" + gatt.getDevice().getAddress());
        }
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().equalsIgnoreCase(addresss)) {

                listener.DeviceDiscovered(addresss);
                return;
            }
        }
        if (mBluetoothAdapter == null) {
            return;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addresss);
        if (device == null) {
            AxisLogger.addEntry(mContext, tag, "Unable to find the device");
            return;
        }
        addQueueList(device);
        // connect to the GATT server on the device
    }

    public void pauseall() {
        inbackground = true;
    }

    public void reinitialize() {
        inbackground = false;
    }

    /**
     * Counts the status-133 reconnect attempts made in onConnectionStateChange: 0 allows one
     * reconnect, 1 makes the next 133 report an error.
     */
    int retry_disconnection_counter = 0;
    /**
     * Static and shared. control (1) and calibration (0) are the values compared against it; it
     * starts at 1, the control value.
     */
    static int flow_status = 1;
    int control = 1;
    int calibration = 0;
    /**
     * Built by sendSchedule and sent later by sendOnlySchedule after the CAB1 write is confirmed.
     * It is an empty array until the first sendSchedule.
     */
    byte[] ScheduleCommand = new byte[0];


    /**
     * First step of sending a schedule. It writes a time value to 0003CAB1, a fixed value when
     * stage is 2 and otherwise the current time. The command is computed now so
     * sendOnlySchedule can send it once this write is confirmed.
     */
    public void sendSchedule(String aAddress,String time, int entryCount, int stage) {
        if(inbackground){
            inbackground = false;
        }
        // Allows one retry if the CAB1 write is refused.
        writing_counter = 1;
        ScheduleCommand = BleUtil.ComputeScheduleCommand(time, entryCount);
        schedule_state = schedule_state_send;
        WritingQueue mWritingQueue = new WritingQueue();
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        byte[] empty;
        if(stage == ScheduleHelper.DeletePackage)
             empty = BleUtil.hexStringToScheduleByteArray("991230000000");
        else
            empty = BleUtil.hexStringToScheduleByteArray(Util.getCurrentTime());

        // Each matching gatt gets its own CAB1 write. A gatt without the service ends the method,
        // so later matches get nothing.
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aAddress)) {
                service = mGatt.getService(UUID.fromString("0003CAB0-0000-1000-8000-00805F9BF125"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003CAB1-0000-1000-8000-00805F9BF125"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, empty);

                characteristicWriteQueue.add(writingQueue);

                if (characteristicWriteQueue.size() > 0) {
                    startWriteThread();
                }
            }
        }

    }


    /**
     * Writes ScheduleCommand to CAC1 on matching gatts; its successful write then queues the
     * 0005CC10 read in editCharacteristic.
     */
    public void sendOnlySchedule(String aAddress) {
        if(inbackground){
            inbackground = false;
        }
        writing_counter = 1;
        WritingQueue mWritingQueue = new WritingQueue();
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aAddress)) {
                service = mGatt.getService(UUID.fromString("0003CAC0-0000-1000-8000-00805F9BF135"));

                // When CAC1's service is missing, the gatt is sent back through service discovery
                // and the schedule is not sent. add on the bounded discovery queue throws
                // IllegalStateException if 10 gatts are already waiting.
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    serviceDiscoveryBlockingQueue.add(mGatt);
                    initServiceDiscovery();
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003CAC1-0000-1000-8000-00805F9BF135"));

                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, ScheduleCommand);

                characteristicWriteQueue.add(writingQueue);

                if (characteristicWriteQueue.size() > 0) {
                    startWriteThread();
                }
            }
        }

    }

    /**
     * Writes the smart-home enable bytes to the position characteristic of every matching gatt,
     * clearing read_control_feedback first.
     */
    public void setSmartHome(String DeviceAddress) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        byte[] enable = BleUtil.EnableSmartHomeMode();
        read_control_feedback = false;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, enable);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();
                continue;
            }


        }

    }
    public void setEmptyGroupCommand(String DeviceAddress) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        // The node address comes from the DeviceAddress argument, not from the gatt, so the
        // argument must be a full address in the colon format getNodeAddress slices.
        byte[] calibration = BleUtil.calibrationEmpty(getNodeAddress(DeviceAddress));
        read_control_feedback = false;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibration);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();
                continue;
            }


        }

    }

    /**
     * Writes the bootloader-mode command to the position characteristic of every matching gatt.
     */
    public void enableBootloaderMode(String DeviceAddress) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        byte[] enable = BleUtil.EnableBootLoaderMode();
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, enable);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();
                continue;
            }


        }

    }
    /**
     * status 1 turns on notifications for 0004FA01; any other value queues a single read of it and
     * starts the reader at once.
     */
    public void updateSmartHome(String DeviceAddress, int status) {
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0004FA01-0023-3001-7001-00944F5A0124"));

                CommandQueue commandQueue = new CommandQueue(mGatt,characteristic);
                if(status == 1){
                    updateCharacteristic(commandQueue);

                }
                else {
                    addCommandQueue(commandQueue);
                    if (characteristicReadQueue.size() > 0) {

                        startReadThread();

                    }
                }


                continue;
            }


        }

    }

    /**
     * Example: "12:34:56:78:9A:BC" gives {(byte)0x9A, (byte)0xBC}. The address must be at least 17
     * characters in the usual colon format, or substring throws; non-hex characters make parseInt
     * throw.
     */
    public static byte[] getNodeAddress(String macAddress) {
        // node address is taken from the last two bytes of the device address
        String highOctetHex = macAddress.substring(12,14).toLowerCase();
        String lowOctetHex = macAddress.substring(15).toLowerCase();

        int highOctet = Integer.parseInt(highOctetHex, 16);
        int lowOctet = Integer.parseInt(lowOctetHex, 16);

        return new byte[]{(byte)(highOctet & 0xff),
                (byte)(lowOctet & 0xff)};
    }

    /**
     * Node address used by every calibration command builder. It is set by setNodeAddress,
     * recalibrate and the mesh-address methods, and is null until one of them runs.
     */
    byte[] node_address;
    /**
     * Picks the command bytes by action code and queues them to the position characteristic. Moves
     * set calib_up_down so the write outcome is recorded. Stops set writing_counter to 1, and the
     * top and bottom stops also set calib_stop, so editCharacteristic keeps retrying them.
     * Example: cal_stop_top retries after every failed write until one succeeds.
     */
    public void deviceCalibration(String DeviceAddress, int action) {
        calib_stop = false;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        byte[] calibrationCommand;
        read_control_feedback = false;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                switch (action) {
                    case cal_up:
                        calib_up_down = true;
                        calibrationCommand = BleUtil.calibrationUp(node_address);
                        break;
                    case cal_down:
                        calib_up_down = true;
                        calibrationCommand = BleUtil.calibrationDown(node_address);
                        break;
                    case cal_stop:
                        writing_counter = 1;
                        calib_up_down = false;
                        calibrationCommand = BleUtil.calibrationStop(node_address);
                        break;
                    case cal_finalize:
                        calib_finalize = true;
                        calibrationCommand = BleUtil.calibrationFinalize(node_address);
                        break;
                    case cal_stop_bottom:
                        writing_counter = 1;
                        calib_up_down = false;
                        calib_stop = true;
                        calibrationCommand = BleUtil.calibrationStopBottom(node_address);
                        break;
                    case cal_reverse:
                        calibrationCommand = BleUtil.calibrationReverse(node_address);
                        break;
                    case cal_dir_up:
                        calib_up_down = true;
                        calibrationCommand = BleUtil.calibrationDirUp(node_address);
                        break;
                    case cal_dir_down:
                        calib_up_down = true;
                        calibrationCommand = BleUtil.calibrationDirDown(node_address);
                        break;
                    case cal_stop_top:
                        writing_counter = 1;
                        calib_up_down = false;
                        calib_stop = true;
                        calibrationCommand = BleUtil.calibrationStopTop(node_address);
                        break;
                    case cal_recalib_mode:
                        calibrationCommand = BleUtil.sendRecalibrateCommand(node_address);
                        break;
                    case cal_calib_mode:
                        calibrationCommand = BleUtil.sendCalibratedModeCommand(node_address);
                        break;
                    // An unknown action code still sends a stop, without setting the retry count
                    // or any flag.
                    default:
                        calibrationCommand = BleUtil.calibrationStop(node_address);
                        break;
                }


                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibrationCommand);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();
            }
        }

    }

    /**
     * Action codes accepted by deviceCalibration.
     */
    final int cal_up = 1;
    final int cal_down = 2;
    final int cal_stop = 3;
    final int cal_finalize = 4;
    final int cal_stop_bottom = 5;
    final int cal_reverse = 6;
    final int cal_dir_up = 7;
    final int cal_dir_down = 8;
    final int cal_stop_top = 9;
    final int cal_recalib_mode = 10;
    final int cal_calib_mode = 11;
    /**
     * Stored by resetAll and compared later in resetAllScheduling, after the CAB1 write is
     * confirmed.
     */
    String firm_Version  = "";
    /**
     * Step one of a full reset: sets schedule_state so the confirmed CAB1 write leads to
     * resetAllScheduling, then queues the fixed CAB1 value.
     */
    public void resetAll(String aDeviceAddress, String version) {
        firm_Version = version;
        schedule_state = schedule_state_reset_all;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {
                byte[] empty = BleUtil.hexStringToScheduleByteArray("991230000000");

                BluetoothGattService service = mGatt.getService(UUID.fromString("0003CAB0-0000-1000-8000-00805F9BF125"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0003CAB1-0000-1000-8000-00805F9BF125"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, empty);

                characteristicWriteQueue.add(writingQueue);

                if (characteristicWriteQueue.size() > 0) {
                    startWriteThread();

                }
            }
        }
    }

    /**
     * Queues the fixed reset bytes to CAC1. For the two firmware versions listed it also writes
     * 0x00 to 0005CC10, the characteristic calibrationSetMaster sets to 0x01.
     */
    public void resetAllScheduling(String aDeviceAddress){
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {

                byte[] empty = BleUtil.hexStringToScheduleByteArray("AA010000FF0000BB");

                BluetoothGattService service = mGatt.getService(UUID.fromString("0003CAC0-0000-1000-8000-00805F9BF135"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    serviceDiscoveryBlockingQueue.add(mGatt);
                    initServiceDiscovery();
                    return;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0003CAC1-0000-1000-8000-00805F9BF135"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, empty);

                characteristicWriteQueue.add(writingQueue);
                if(firm_Version.equalsIgnoreCase("03.28.17") || firm_Version.equalsIgnoreCase("04.04.17")) {

                    BluetoothGattService masterService = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));

                    // When the master service is missing the method returns before starting the
                    // writer, and the CAC1 write already queued waits for the next writer start.
                    if (masterService == null) {
                        AxisLogger.addEntry(mContext, tag, "unable to find service ");
                        return;
                    }
                    BluetoothGattCharacteristic masterCharacteristic = masterService.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                    byte[] statusempty = {0x00};
                    WritingQueue masterWrite = new WritingQueue(mGatt, masterCharacteristic, statusempty);

                    characteristicWriteQueue.add(masterWrite);
                }
                if (characteristicWriteQueue.size() > 0) {
                    startWriteThread();

                }
            }
        }

    }

    /**
     * Same CAC1 reset as resetAllScheduling, without the master-flag write.
     */
    public void resetOnlyScheduling(String aDeviceAddress){
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {
                byte[] empty = BleUtil.hexStringToScheduleByteArray("AA010000FF0000BB");

                BluetoothGattService service = mGatt.getService(UUID.fromString("0003CAC0-0000-1000-8000-00805F9BF135"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    serviceDiscoveryBlockingQueue.add(mGatt);
                    initServiceDiscovery();
                    return;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0003CAC1-0000-1000-8000-00805F9BF135"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, empty);

                characteristicWriteQueue.add(writingQueue);

                if (characteristicWriteQueue.size() > 0) {
                    startWriteThread();

                }
            }
        }

    }

    /**
     * Calls BluetoothDevice's hidden removeBond method by reflection; any failure is logged and
     * ignored.
     */
    public void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("BluetoothDevicesAdapter", e.getMessage());
        }
    }


    public boolean CalibrationFinished(boolean value) {

        calibration_done = value;
        return calibration_done;
    }

    public void CalibrationTopSaved(boolean value) {
        calibration_open_saved = value;
    }

    public void CalibrationBottomSaved(boolean value) {
        calibration_closed_saved = value;
    }

    /**
     * Queues a CCB1 read for matching gatts without starting the reader.
     */
    public void calibrationReadMeshAddress(String DeviceAddress){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;

        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003CCB1-0000-1000-8000-00805F9B0131"));
                CommandQueue commandQueue = new CommandQueue(mGatt,characteristic);
                addCommandQueue(commandQueue);
                AxisLogger.addEntry(mContext, tag, "added mesh address to reading queue ");
            }
        }

    }
    /**
     * Switches flow_status to calibration first, so the feedback read queued here is reported as
     * calibfeedback, and starts the reader 2000 ms later on the main thread.
     */
    public void calibrationReadFeedback(String DeviceAddress){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        flow_status = calibration;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                CommandQueue commandQueue = new CommandQueue(mGatt,characteristic);
                addCommandQueue(commandQueue);
                AxisLogger.addEntry(mContext, tag, "reading feedback to reading queue ");
                if (characteristicReadQueue.size() > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startReadThread();
                        }
                    }, 2000);
                }
            }
        }

    }

    /**
     * Sets the three calibration flags to status, then queues the abort command, built from
     * node_address, to the position characteristic.
     */
    public void calibration_abort(String DeviceAddress, boolean status){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        CalibrationTopSaved(status);
        CalibrationBottomSaved(status);
        CalibrationFinished(status);
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                byte[] empty = BleUtil.calibrationAbort(node_address);
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, empty);

                characteristicWriteQueue.add(writingQueue);

                startWriteThread();

            }
        }
    }

    /**
     * True after the mesh-address and finish steps, so their CCB1 writes do not queue feedback
     * reads; calibrationSetRandomMeshAddress sets it back to false.
     */
    boolean no_feedback = false;
    /**
     * Set by the finalize command; the finalize write's confirmation clears it and writes the node
     * address.
     */
    boolean calib_finalize = false;
    /**
     * Set by calibrationFinish for steps other than 1; its CCB1 confirmation calls
     * calibrationFinish with step 1.
     */
    boolean calib_set_node = false;
    /**
     * Set only by the top and bottom stops so failed stop writes keep retrying; deviceCalibration
     * clears it on every call.
     */
    boolean calib_stop = false;
    /**
     * node_address is taken from the gatt's own address, while the bytes written come from the
     * argument; the two match when the argument is the full address.
     */
    public void calibrationSetMeshAddress(String DeviceAddress){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        no_feedback = true;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                setNodeAddress(getNodeAddress(mGatt.getDevice().getAddress()));
                service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003CCB1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, getNodeAddress(DeviceAddress));
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();
            }
        }
    }
    /**
     * Two steps share this method. With any step other than 1, the node address is written to
     * 0003CCB1, and onCharacteristicWrite then calls back with step 1, which writes the finalize
     * command. For example, calibrationFinish(addr, 0) leads to a CCB1 write, then
     * calibrationFinish(addr, 1), then a C2B1 write.
     */
    public void calibrationFinish(String DeviceAddress, int step){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        no_feedback = true;
        // Step 1 clears calib_set_node, so the finalize write's confirmation does not loop back
        // into this method.
        calib_set_node = step != 1;
        calib_finalize = false;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                if(step == 1){
                    // The finalize step also resets calibration_state to 0 and turns off control
                    // feedback reads.
                    setCalibrationState(0);
                    read_control_feedback = false;
                    service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                    if (service == null) {
                        AxisLogger.addEntry(mContext, tag, "unable to find service ");
                        return;
                    }
                    characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));

                    byte[] calibCommand = BleUtil.calibrationFinalize(node_address);
                    WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibCommand);
                    characteristicWriteQueue.add(writingQueue);

                }else {
                    setNodeAddress(getNodeAddress(mGatt.getDevice().getAddress()));
                    service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                    if (service == null) {
                        AxisLogger.addEntry(mContext, tag, "unable to find service ");
                        return;
                    }
                    characteristic = service.getCharacteristic(UUID.fromString("0003CCB1-0000-1000-8000-00805F9B0131"));
                    WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, getNodeAddress(DeviceAddress));
                    characteristicWriteQueue.add(writingQueue);
                }

                // The writer is started once per matching gatt, after whichever step's write was
                // queued.
                startWriteThread();

            }
        }
    }


    /**
     * Uses the fixed address {0x11, 0x11} both as node_address and as the CCB1 value. With
     * no_feedback false, the write also queues a 0005CC10 read in calibration flow.
     */
    public void calibrationSetRandomMeshAddress(String DeviceAddress){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        no_feedback = false;
        setNodeAddress(new byte[]{0x11, 0x11});
        // calibration_state is set to initial_calibration_state, which is 1.
        setCalibrationState(initial_calibration_state);
        byte[] RandomAddress = {0x11, 0x11};
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003CCB1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, RandomAddress);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();
            }
        }
    }

    public void setNodeAddress(byte[] address){
        node_address = address;
    }

   /**
    * Writes 0x01 to 0005CC10 on each matching gatt; resetAllScheduling writes 0x00 to the same
    * characteristic for two firmware versions.
    */
   public void calibrationSetMaster(String DeviceAddress){
       BluetoothGattService service;
       BluetoothGattCharacteristic characteristic;
           for (BluetoothGatt mGatt : gattqueue) {
               if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                   service = mGatt.getService(UUID.fromString("0004FA00-0020-3000-7000-00904F5A0134"));
                   if (service == null) {
                       AxisLogger.addEntry(mContext, tag, "unable to find service ");
                       return;
                   }
                   characteristic = service.getCharacteristic(UUID.fromString("0005CC10-0201-1100-0439-41F5A01AC001"));
                   byte[] masterFlag = {0x01};
                   WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, masterFlag);
                   characteristicWriteQueue.add(writingQueue);
                   startWriteThread();
                   continue;
               }
           }
   }
    /**
     * True from initCalibrationReading until setCalibFinalize; while true, editCharacteristic
     * skips entries with no gatt.
     */
    boolean inital_setup_state = false;
    //queues battery, model and firmware reads at the start of calibration
    public void initCalibrationReading(String aDeviceAddress){
        // Entering setup here lets queued writes without a gatt be skipped instead of used.
        inital_setup_state = true;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        CommandQueue  mCommandQueue = new CommandQueue();
        Log.d("helper", "reading commands");
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {

                Log.d("helper", "reading commands");
                mCommandQueue.setBluetoothGatt(mGatt);

                // Battery, model and firmware reads are queued for each matching gatt, and the
                // reader is started right after.
                getBatteryCharacteristic(mGatt);

                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"));
                CommandQueue ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                service = mGatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                characteristic = service.getCharacteristic(UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"));
                ReadCommand = new CommandQueue(mGatt, characteristic);
                addCommandQueue(ReadCommand);

                Log.d(tag, "inside startreading initializeinitcalib");
                startReadingCharacteristics();
                continue;
            }
        }


    }


    /**
     * Queues the added command, built from node_address, to the position characteristic of
     * matching gatts.
     */
    public void sendAddedCommand(String aDeviceAddress){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {

                byte[] calibCommand = BleUtil.sendAddedCommand(node_address);
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibCommand);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();

            }
        }
    }

    public boolean getCustomNameStatus(){
        return gear_name_status;
    }
    /**
     * getBytes uses the platform default charset, UTF-8 on Android, so "Ä" becomes two bytes.
     * status is stored for getCustomNameStatus whether or not the write succeeds.
     */
    public void setCustomNodeName(String aDeviceAddress,String Name, boolean status){
       gear_name_status = status;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;
        byte[] value = Name.getBytes();
        AxisLogger.addEntry(mContext, tag,"Setting Custom Node name" + Name);
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003CCB0-0000-1000-8000-00805F9B0131"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003CCB2-0000-1000-8000-00805F9B0131"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, value);
                characteristicWriteQueue.add(writingQueue);
                startWriteThread();

            }
        }
    }

    public int getConnectionState() {
        return Connection_State;
    }

    /**
     * Index loop with i-- after a removal so the next gatt is not skipped. Example: [A, B] with A
     * matching removes index 0, i becomes -1, then 0 on the next pass, which reads B. A matching
     * gatt not in addedDeviceUUID is still disconnected and closed but stays in the list.
     */
    public void removeGatt(String aDeviceAddress) {
        Log.d(tag, "removing gatt remove one");
        for (BluetoothGatt gatt : gattqueue) {
            if (gatt.getDevice().getAddress().contains(aDeviceAddress)) {
                Log.d(tag, "removing gatt remove2");
            }
        }
        gattqueue.iterator();
        List<BluetoothGatt> newGatt = new ArrayList<>();
        List<BluetoothGatt> bluetoothGatts = gattqueue;
        for (int i = 0; i < bluetoothGatts.size(); i++){
            BluetoothGatt gatt = gattqueue.get(i);
            if (gatt.getDevice().getAddress().contains(aDeviceAddress)) {
                Log.d(tag, "removing gatt remove2");
                if (addedDeviceUUID.contains(gatt.getDevice().getAddress())) {
                    addedServices.remove(gatt.getDevice().getAddress());
                    Log.d(tag, "removing gatt remove");
                    gattqueue.remove(gatt);
                    i--;
                    addedDeviceUUID.remove(gatt.getDevice().getAddress());
                    // The device is also dropped from the connection queue so a pending connection
                    // pass does not reconnect it.
                    connectionBlockignQueue.remove(gatt.getDevice());
                    inbackground = true;
                }
                try {
                    gatt.disconnect();
                    refreshDeviceCache(gatt);
                    gatt.close();
                } catch (SecurityException e){

                }
            }
        }

    }
    /**
     * Matching gatts are closed and removed from gattqueue, the address lists and the connection
     * queue.
     */
    public void removeGroupGatt(List<String> aDeviceList){
        // Repeats the removeGatt procedure for each address in the list, with the same j-- step
        // after each removal.
        for (int i = 0; i < aDeviceList.size(); i++){
            String aDeviceAddress = aDeviceList.get(i);
            Log.d(tag, "removing gatt remove one");
            gattqueue.iterator();
            List<BluetoothGatt> newGatt = new ArrayList<>();
            List<BluetoothGatt> bluetoothGatts = gattqueue;
            for (int j = 0; j < bluetoothGatts.size(); j++){
                BluetoothGatt gatt = gattqueue.get(j);
                if (gatt.getDevice().getAddress().contains(aDeviceAddress)) {
                    Log.d(tag, "removing gatt remove2");
                    if (addedDeviceUUID.contains(gatt.getDevice().getAddress())) {
                        addedServices.remove(gatt.getDevice().getAddress());
                        Log.d(tag, "removing gatt remove");
                        gattqueue.remove(gatt);
                        j--;
                        addedDeviceUUID.remove(gatt.getDevice().getAddress());
                        connectionBlockignQueue.remove(gatt.getDevice());
                        inbackground = true;
                    }
                    try {
                        gatt.disconnect();
                        refreshDeviceCache(gatt);
                        gatt.close();
                    } catch (SecurityException e){

                    }
                }
            }

        }

    }

    /**
     * Step one of a schedule-only reset: the confirmed CAB1 write leads to resetOnlyScheduling.
     */
    public void resetScheduling(String aDeviceAddress){
        schedule_state = schedule_state_reset_only;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {
                byte[] empty = BleUtil.hexStringToScheduleByteArray("991230000000");

                BluetoothGattService service = mGatt.getService(UUID.fromString("0003CAB0-0000-1000-8000-00805F9BF125"));

                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0003CAB1-0000-1000-8000-00805F9BF125"));
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, empty);

                characteristicWriteQueue.add(writingQueue);

                if (characteristicWriteQueue.size() > 0) {
                    startWriteThread();

                }
            }
        }
    }

    /**
     * Stores nodeAddress for later calibration commands, queues the recalibrate command for each
     * matching gatt, and starts the writer once after the loop. A missing service returns before
     * the writer start.
     */
    public void recalibrate(String aDeviceAddress, byte[] nodeAddress){
        setNodeAddress(nodeAddress);
        read_control_feedback = false;
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;

        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(aDeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));

                Log.d("helper", "recalib");
                byte[] calibCommand = BleUtil.sendRecalibrateCommand(nodeAddress);
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibCommand);
                characteristicWriteQueue.add(writingQueue);

            }
        }
        if(characteristicWriteQueue.size() > 0){
            startWriteThread();
        }

    }
    /**
     * The calibration_state value that calibrationSetRandomMeshAddress sets at the start of
     * calibration; calibrationFinish sets 0 at the end.
     */
    int initial_calibration_state = 1;
    public void setCalibrationState(int state){
        calibration_state = state;
    }
    int calibration_state = 0;
    /**
     * data is passed to BleUtil.sendCalibratedModeCommand as the address bytes; the writer starts
     * once after all matching gatts are queued.
     */
    public void sendCalib(String DeviceAddress,byte[] data){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;

        read_control_feedback = false;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));

                Log.d("helper", "recalib");
                byte[] calibCommand = BleUtil.sendCalibratedModeCommand(data);
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibCommand);
                characteristicWriteQueue.add(writingQueue);

            }
        }
        if(characteristicWriteQueue.size() > 0){
            startWriteThread();
        }

    }

    /**
     * Queues the public-advertising command built from data to matching gatts and starts the
     * writer once after the loop.
     */
    public void sendPublicAdvertise(String DeviceAddress,byte[] data){
        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;

        read_control_feedback = false;
        for (BluetoothGatt mGatt : gattqueue) {
            if (mGatt.getDevice().getAddress().contains(DeviceAddress)) {
                service = mGatt.getService(UUID.fromString("0003C2BB-0001-0008-0000-0805F9B01310"));
                if (service == null) {
                    AxisLogger.addEntry(mContext, tag, "unable to find service ");
                    return;
                }
                characteristic = service.getCharacteristic(UUID.fromString("0003C2B1-0000-1000-8000-00805F9B0131"));

                Log.d("helper", "advertise publicly");
                byte[] calibCommand = BleUtil.advertisePublicly(data);
                WritingQueue writingQueue = new WritingQueue(mGatt, characteristic, calibCommand);
                characteristicWriteQueue.add(writingQueue);

            }
        }
        if(characteristicWriteQueue.size() > 0){
            startWriteThread();
        }

    }

    /**
     * Starts the reader only when reads are waiting, so calling it with an empty queue does
     * nothing.
     */
    public void startReadingCharacteristics(){
        if (characteristicReadQueue.size() > 0) {
            Log.d(tag, "inside startreading");
            startReadThread();
        }
    }

  /**
   * Setting the finalize flag also ends the initial setup state used by editCharacteristic.
   */
  public void setCalibFinalize(boolean value){
      calib_finalize = value;
      inital_setup_state = false;
  }

    public void setInitialSetupState(boolean value){
        inital_setup_state = value;
    }
    //clears both the read and the write queue
    public void emptyQueue(){
        // Clearing both queues stops pending reads and writes but leaves running worker threads to
        // finish their current operation.
        if(characteristicReadQueue != null){
            Log.d(tag," empty read");
            characteristicReadQueue.clear();
        }
        if(characteristicWriteQueue != null){
            Log.d(tag, " empty read");
            characteristicWriteQueue.clear();
        }
    }
    /**
     * flow_status is static, so this changes how the next feedback read is labelled for every
     * device.
     */
    public void setFlowStatus(int flowStatus){
        flow_status = flowStatus;
    }

    /**
     * Also set by editCharacteristic after position writes made during calibration moves;
     * getCalibrationState returns the latest value.
     */
    public void calibrationSuccess(boolean value){
        calibrationSuccess = value;
    }
    public boolean getCalibrationState(){
        return calibrationSuccess;
    }

}
