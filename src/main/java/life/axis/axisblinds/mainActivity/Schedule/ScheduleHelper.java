/*
 * Writes a comma-separated schedule string to a device through BluetoothScheduleHelper, acting as
 * that helper's listener. Once the link is available it sends a clear-to-send for a reset or a
 * delete. The first successful write then triggers the package upload and moves the stage to
 * SendingPackage. The next success, a failure or an error finishes through Complete, which sets
 * the static COMPLETE flag, notifies the SendListener and tears the connection down. For the two
 * firmware version strings checked in the code, the flow ends without waiting for feedback, and
 * feedback entries are passed to the ScheduleCompareListener. setAxisDevice must be called before
 * any write or feedback callback, because device is dereferenced there.
 */
package life.axis.axisblinds.mainActivity.Schedule;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import life.axis.axisblinds.bluetooth.BluetoothScheduleHelper;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;

public class ScheduleHelper implements
        BluetoothScheduleHelper.ScheduleHelperListener, BluetoothScheduleHelper.FeedbackScheduleEntryListener {
    /**
     * Stage codes: 0 means a reset clear-to-send was issued, 1 means packages are being sent, and
     * 2 (DeletePackage) means a delete was requested.
     */
    public static int SendingPackage = 1, ResetPackage = 0;
    /**
     * Static, so it is shared by every instance. Each constructor resets it to false.
     */
    public static boolean COMPLETE = false;
    public static int MaxPackage = 25;
    public static int DelayTime = 500;
    public int packageIndex;
    public static int DeletePackage = 2;
    public boolean tf = true;
    private String Schedules;
    private int count;
    public String EmptySchedule = "0000000000";
    /**
     * Starts at -1, so the first available link takes the reset path unless stage was set to
     * DeletePackage beforehand.
     */
    public int stage = -1;
    Handler handler = new Handler();
    String tag = "ScheduleHelper";
    private BluetoothScheduleHelper scheduleHelper;
    private Context mContext;
    private SendListener mListener;
    private AxisGearDevice device;
    private ScheduleCompareListener sListener;
    private BluetoothDevice mBtevice;

    public ScheduleHelper(Context context, BluetoothDevice device, String AxisScheduleArray, int packageCount) {
        this.mContext = context;
        this.mBtevice = device;
        scheduleHelper = new BluetoothScheduleHelper(context, device);
        scheduleHelper.initialize();
        scheduleHelper.setListener(this);
        scheduleHelper.setfListener(this);
        Schedules = AxisScheduleArray;
        this.count = packageCount;
        COMPLETE = false;
    }

    public ScheduleHelper(Context context, AxisGearDevice device, String AxisScheduleArray, int packageCount) {
        this.mContext = context;
        scheduleHelper = new BluetoothScheduleHelper(context, device);
        scheduleHelper.initialize();
        scheduleHelper.setListener(this);
        scheduleHelper.setfListener(this);
        Schedules = AxisScheduleArray;
        this.count = packageCount;
        COMPLETE = false;
    }

    public void setAxisDevice(AxisGearDevice device) {
        this.device = device;
    }

    /**
     * Splits Schedules on commas and sends one package per entry. The runnable is run directly,
     * not posted, so this blocks the calling thread for DelayTime after each package. For "a,b,c"
     * with count 10, the calls are (a, 25, 1), then (b, 25, 2), then (c, 10, -1), because the last
     * package has count below MaxPackage. If count were 25, the last package would be sent as (c,
     * 25, 2).
     */
    public void sendSchedule() {

        final String[] stringArray = Schedules.split(",");
        final int length = stringArray.length;
        handler = new Handler();
        packageIndex = 0;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // send each package in turn, pausing between writes
                while (packageIndex < length) {
                    // A single package carries the real count and the -1 marker and is sent as the
                    // only package.
                    if (packageIndex == 0 && length == 1) {
                        scheduleHelper.sendSchedule(stringArray[packageIndex], count, -1);
                        tf = false;
                    } else if (packageIndex == 0 && length > 1) {
                        scheduleHelper.sendSchedule(stringArray[packageIndex], MaxPackage, 1);
                    } else if (packageIndex == length - 1 && packageIndex > 0 && count < MaxPackage) {
                        scheduleHelper.sendSchedule(stringArray[packageIndex], count, -1);
                        tf = false;
                    } else if (packageIndex == 0 && length == 0) {
                        scheduleHelper.sendSchedule(stringArray[packageIndex], count, -1);
                        tf = false;
                    } else {
                        scheduleHelper.sendSchedule(stringArray[packageIndex], MaxPackage, 2);
                    }
                    packageIndex++;
                    try {
                        // The pause spaces out the writes. An interrupt is only printed, and
                        // sending goes on.
                        Thread.sleep(DelayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        };
        r.run();

    }

    @Override
    public void onAvailableStateChanged(boolean isAvailable) {
        if (isAvailable) {
            // In the delete stage a delete clear-to-send is issued. Otherwise the stage becomes
            // ResetPackage before the normal clear-to-send.
            if (stage == DeletePackage) {
                if (scheduleHelper != null) {
                    scheduleHelper.setCTSforDelete();
                }
            } else {
                if (scheduleHelper != null) {
                    stage = ResetPackage;
                    scheduleHelper.setCTS();
                }
            }
        } else {
            Log.d(tag, "disconnected unexpectedly");
        }
    }

    @Override
    public void ScheduleWrittenSuccesfully(boolean value) {

        // A failed write ends the whole transfer at once.
        if (!value) {
            this.Complete();
            return;
        }

        // The first success after a reset or delete starts the upload. stage is set only after
        // sendSchedule returns, because that call runs synchronously.
        if (stage == ResetPackage || stage == DeletePackage) {
            if (!Schedules.equalsIgnoreCase(EmptySchedule)) {
                if (scheduleHelper != null) {
                    sendSchedule();
                    stage = SendingPackage;
                }
            } else {
                // For these firmware strings, an empty schedule finishes without sending anything.
                // Other firmware sends the empty string as a single package, marked -1.
                if (device.getFirmwareVersion().equalsIgnoreCase("03.28.17") || device.getFirmwareVersion().equalsIgnoreCase("04.04.17")) {
                    //Send Complete
                    tf = true;
                    ScheduleHelper.COMPLETE = true;
                    if (mListener != null) {
                        mListener.SendComplete(true);
                    }
                    AxisLogger.addEntry(mContext, tag, "SEND EMPTY WITHOUT READING FEEDBACK for firmware version: " + device.getFirmwareVersion());
                    Destroy();
                } else {
                    //send empty schedule
                    if (scheduleHelper != null) {
                        sendSchedule();
                        stage = SendingPackage;
                    }
                }
            }
        } else {
            // A success in the sending stage finishes the transfer. Both branches do the same
            // steps and differ only in the log text.
            if (!device.getFirmwareVersion().equalsIgnoreCase("03.28.17") && !device.getFirmwareVersion().equalsIgnoreCase("04.04.17")) {
                Complete();
            } else {
                tf = true;
                ScheduleHelper.COMPLETE = true;

                if (mListener != null) {
                    mListener.SendComplete(true);
                }
                AxisLogger.addEntry(mContext, tag, "SEND SCHEDULE COMPLETED WITHOUT READING FEEDBACK for firmware version: " + device.getFirmwareVersion());
                Destroy();
            }
        }
    }

    @Override
    public void onError() {
        this.Complete();
    }

    /**
     * Disconnects now, then after 1500 ms on the handler calls onDestroy, clears pending callbacks
     * and drops the helper reference. The null check makes repeat calls after teardown do nothing.
     */
    public void Destroy() {
        if (scheduleHelper != null) {
            scheduleHelper.disconnect();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    scheduleHelper.onDestroy();

                    clearHandlers();
                    scheduleHelper = null;
                }
            };
            handler.postDelayed(r, 1500);
        }
    }

    public void setListener(SendListener listener) {
        mListener = listener;
    }

    public void setsListener(ScheduleCompareListener listener) {
        this.sListener = listener;
    }

    public void clearHandlers() {
        if (handler != null) {
            // A null token removes every pending runnable and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onFeedbackCharacteristicReceived(String series) {
        AxisLogger.addEntry(mContext, tag, "Current Schedule Entry is :" + series);
        if (device.getFirmwareVersion().equalsIgnoreCase("03.28.17") || device.getFirmwareVersion().equalsIgnoreCase("04.04.17")) {
            if (sListener != null) {
                sListener.ScheduleCompare(series, true);
            }
        }


    }

    /**
     * The shared finish path, used for a failed write, an error, and a normal completion on other
     * firmware.
     */
    public void Complete() {
        tf = true;
        ScheduleHelper.COMPLETE = true;

        if (mListener != null) {
            mListener.SendComplete(true);
        }
        AxisLogger.addEntry(mContext, tag, "SEND SCHEDULE COMPLETED");
        Destroy();
    }

    public interface SendListener {
        void SendComplete(boolean compare);
    }

    public interface ScheduleCompareListener {
        boolean ScheduleCompare(String getSeries, boolean compare);
    }
}
