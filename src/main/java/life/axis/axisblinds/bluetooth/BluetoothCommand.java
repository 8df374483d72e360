package life.axis.axisblinds.bluetooth;

/**
 * A queued read (no command) or write of a characteristic, named by its service and
 * characteristic UUID strings.
 */
public class BluetoothCommand {

    public String serviceUUID;
    public String characteristicUUID;
    public byte[] command;

    public BluetoothCommand(String serviceUUID, String characteristicUUID) {
        this(serviceUUID, characteristicUUID, null);
    }

    public BluetoothCommand(String serviceUUID, String characteristicUUID, byte[] command) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.command = command;
    }
}
