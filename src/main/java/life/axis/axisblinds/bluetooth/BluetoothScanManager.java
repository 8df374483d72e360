/*
 * Runs a Bluetooth LE scan and hands each newly seen device to the DeviceScanListener, once per
 * scan. Scan results arrive on the scanner's callback and are reposted to the main looper. There
 * the scanning flag and the foundAddresses set filter them. The set is cleared only when a scan
 * starts, so a restart reports every device again. A scan failure clears the flag and reports the
 * error directly from the callback, without reposting. getConnectedDevice asks the
 * BluetoothManager for GATT-connected devices and does not depend on any scan.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

import life.axis.axisblinds.errorReport.AxisLogger;

/**
 * BLE scan through the adapter's BluetoothLeScanner. Each device is reported once per scan, on the
 * main thread, so a listener set right after startScanning still gets it. pairingScan (the pairing
 * screen's scan) only shows in the log.
 */
public class BluetoothScanManager implements ScanManager {

    private static final String tag = "BluetoothScanManager";
    private Context mContext;
    private boolean pairingScan;
    private boolean scanning = false;
    private DeviceScanListener mListener;
    /**
     * Addresses already reported in the current scan; add returns false for a repeat, and that
     * false blocks a second onDeviceFound for the same device.
     */
    private HashSet<String> foundAddresses = new HashSet<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted runnable runs, not when the result arrived: a result
                    // queued before stopScanning runs afterwards and is dropped because scanning
                    // is false by then.
                    if (mListener != null && scanning && foundAddresses.add(device.getAddress()))
                        mListener.onDeviceFound(device);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            AxisLogger.addEntry(mContext, tag, "Scan failed: " + errorCode);
            // Clearing the flag drops any results still queued on the main looper and lets the
            // next startScanning begin without a stop.
            scanning = false;
            if (mListener != null)
                mListener.onDeviceScanError();
        }
    };

    public BluetoothScanManager(Context context, boolean pairingScan) {
        mContext = context;
        this.pairingScan = pairingScan;
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    // Starting again while scanning restarts the scan, so every device is reported anew.
    @Override
    public void startScanning() {
        if (scanning)
            stopScanning();
        BluetoothAdapter adapter = getBluetoothManager().getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // A null adapter or a null scanner ends here without setting scanning or calling the
        // listener, so callers only see it in the log.
        if (scanner == null) {
            AxisLogger.addEntry(mContext, tag, "Bluetooth is off, cannot scan");
            return;
        }
        foundAddresses.clear();
        try {
            // Set before startScan so results delivered at once are not filtered out; the catch
            // resets it when the scan permission is missing.
            scanning = true;
            AxisLogger.addEntry(mContext, tag, "Start scanning, pairing scan: " + pairingScan);
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            scanning = false;
            AxisLogger.addEntry(mContext, tag, "No permission to scan");
        }
    }

    @Override
    public void stopScanning() {
        // Returning early when no scan runs avoids calling stopScan for a callback that was never
        // registered.
        if (!scanning)
            return;
        // Cleared first, so queued results are discarded even when the scanner can no longer be
        // reached to stop it.
        scanning = false;
        BluetoothAdapter adapter = getBluetoothManager().getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null)
                scanner.stopScan(scanCallback);
        } catch (SecurityException e) {
        }
        AxisLogger.addEntry(mContext, tag, "Stop scanning");
    }

    @Override
    public boolean isScanning() {
        return scanning;
    }

    @Override
    public void setOnNewDeviceFoundListener(DeviceScanListener listener) {
        mListener = listener;
    }

    @Override
    public BluetoothDevice getConnectedDevice(String address) {
        try {
            // Addresses match ignoring case; a null address never matches, and a missing
            // permission also ends in null.
            for (BluetoothDevice device : getBluetoothManager().getConnectedDevices(BluetoothProfile.GATT)) {
                if (device.getAddress().equalsIgnoreCase(address))
                    return device;
            }
        } catch (SecurityException e) {
        }
        return null;
    }
}
