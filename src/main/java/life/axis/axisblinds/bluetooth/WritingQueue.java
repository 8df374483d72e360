package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Write-side twin of CommandQueue: a GATT handle with its characteristic, already holding the
 * value to write, or a service and characteristic UUID pair with the value in valuedata.
 */
public class WritingQueue {

    String ServiceUUID="", CharUUID="";
    byte[] valuedata;
    BluetoothGattCharacteristic characteristic;
    BluetoothGatt Gatt;

    public WritingQueue()
    {
    }
    public WritingQueue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] valuedata)
    {
        this.Gatt=gatt;
        this.characteristic=characteristic;
        this.valuedata=valuedata;
        characteristic.setValue(valuedata);
    }
}
