/*
 * Holds the parts of one GATT operation: either a BluetoothGatt with a characteristic, or service
 * and characteristic UUID strings that default to empty. setBluetoothGatt attaches the gatt after
 * construction, and the package-private fields carry no other logic.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CommandQueue {

    String SUUID="", CUUID="";
    BluetoothGattCharacteristic characteristic;
    BluetoothGatt Gatt;

    public CommandQueue()
    {
    }
    public CommandQueue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        this.Gatt=gatt;
        this.characteristic=characteristic;
    }
    public CommandQueue(String SUUID,String CUUID)
    {
        this.SUUID=SUUID;
        this.CUUID=CUUID;
    }

    public void setBluetoothGatt(BluetoothGatt gatt)
    {
        Gatt=gatt;
    }
}
