package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Write-side twin of CommandQueue: a GATT handle with its characteristic, or a service and
 * characteristic UUID pair, and the value to write in valuedata. The characteristic object is
 * shared, so the value is put on it only when this write's turn comes.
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
    }
}
