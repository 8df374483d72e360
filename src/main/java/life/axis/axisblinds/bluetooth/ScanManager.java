package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Scans for Bluetooth LE devices and reports each one found to its listener.
 */
public interface ScanManager {

    interface DeviceScanListener {
        void onDeviceFound(BluetoothDevice device);
        void onDeviceScanError();
    }

    void startScanning();

    void stopScanning();

    boolean isScanning();

    void setOnNewDeviceFoundListener(DeviceScanListener listener);

    // The device with this address among those connected over GATT, or null.
    BluetoothDevice getConnectedDevice(String address);
}
