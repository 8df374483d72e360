/*
 * Models one blind gear found over Bluetooth: its name, Bluetooth address, a two-byte node
 * address, blind setup, battery readings, versions and group membership. The BluetoothDevice
 * constructor and the name-and-address constructor both derive the node address from the last two
 * octets of the Bluetooth address. The Parcel constructor and writeToParcel flatten and restore
 * the fields in one fixed order, which both sides must keep. setName checks the text with the
 * inherited isValidName, while the constructors store the name unchecked.
 */
package life.axis.axisblinds.gears;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import life.axis.axisblinds.bluetooth.BleUtil;

public class AxisGearDevice extends AxisGear implements Parcelable {
    /**
     * The Parcel constructor reads into this freshly made 2-byte array, so a parceled node address
     * must also be 2 bytes long.
     */
    private byte[] nodeAddress = new byte[2];
    private int blindType;
    private int mountingPlace = MountingPlace.DEFAULT;
    private boolean calibrated = false;
    private int blindPosition = 100;
    private String name;
    private String btAddress;
    private int state;
    private String firmwareVersion = "";
    private String hardwareVersion = "N/A";
    private String serialID = "N/A";
    private int powerSource = PowerSource.DEFAULT;
    private int Master = 0;
    private int lipoLevel = 100;
    private int batteryLevel = 100;
    /**
     * discovery is not written to a Parcel, so a device rebuilt from one has false here.
     */
    private boolean discovery = false;
    /**
     * Stays -1 until setGroupID or the Parcel constructor sets it.
     */
    private int groupID = -1;

    public boolean getDiscovery() {
        return discovery;
    }

    public void setDiscovery(boolean discovery) {
        this.discovery = discovery;
    }
    @Override
    public String getName() {return name;}

    @Override
    public boolean setName(String n) {

        // A null argument returns false at the first check, before trim() dereferences it; "  "
        // passes the first check but fails the second because trimming leaves "".
        if(!isValidName(n) || !isValidName(n.trim())) {
            return false;
        }

        // Validation runs on both the untrimmed and the trimmed text, and the stored name is the
        // trimmed text, so it can differ from the argument.
        name = n.trim();
        return true;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setNodeAddress(byte[] address) {
        // The array is kept by reference, so later changes by the caller show up here.
        this.nodeAddress = address;
        Log.d("node address changed", BleUtil.bytesToHex(nodeAddress));
    }

    @Override
    public byte[] getNodeAddress() {
        return nodeAddress;
    }

    public void setBlindType(int blindType) {
        this.blindType = blindType;
    }

    public int getBlindType() {
        return blindType;
    }

    public void setMountingPlace(int mountingPlace) {
        this.mountingPlace = mountingPlace;
    }

    public int getMountingPlace() {
        return mountingPlace;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    @Override
    public int getBlindPosition() {
        return blindPosition;
    }

    @Override
    public void setBlindPosition(int position) {
        this.blindPosition = position;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    public void setLipoLevel(int level) {
        this.lipoLevel = level;
    }

    public int getLipoLevel() {
        return lipoLevel;
    }

    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setMaster(int identifier) {
        this.Master = identifier;
    }

    public int getMaster() {
        return Master;
    }

    @Override
    public int getGroupID() {
        return groupID;
    }

    @Override
    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getSerialId() {
        return serialID;
    }

    public void setSerialId(String serialID) {
        this.serialID = serialID;
    }

    public int getPowerSource() {
        return powerSource;
    }

    public void setPowerSource(int powerSource) {
        this.powerSource = powerSource;
    }

    public AxisGearDevice(BluetoothDevice device){
        // This skips setName, so the name is stored without trimming or validation, including a
        // null name reported by the device.
        this.name = device.getName();
        this.btAddress = device.getAddress();
        this.nodeAddress = getNodeAddress(btAddress);
    }

    public AxisGearDevice(String name, String btAddress){
        this.btAddress = btAddress;
        this.name=name;
        this.nodeAddress = getNodeAddress(btAddress);
    }

    public static byte[] getNodeAddress(String btAddress) {
        // Expects the form "XX:XX:XX:XX:XX:XX": characters 12-13 are the fifth octet and the text
        // from 15 on is the sixth. For example, "00:11:22:33:4A:F0" gives {0x4A, (byte) 0xF0}.
        String address1 = btAddress.substring(12, 14).toLowerCase();
        String address2 = btAddress.substring(15).toLowerCase();

        // Non-hex text throws NumberFormatException, and a string shorter than 15 characters
        // throws StringIndexOutOfBoundsException before this point.
        int anAddress1 = Integer.parseInt(address1, 16);
        int anAddress2 = Integer.parseInt(address2, 16);

        // Masking and casting keep the low eight bits, so 0xF0 (240) becomes the byte -16.
        byte addressByte1 = (byte) ((anAddress1)&0xFF);
        byte addressByte2 = (byte) ((anAddress2)&0xFF);

        byte[] nodeAddress = new byte[2];

        nodeAddress[0] = addressByte1;
        nodeAddress[1] = addressByte2;

        return nodeAddress;

    }

    public AxisGearDevice(Parcel in) {
        // Reads must follow writeToParcel's order and types exactly, and a field added on one side
        // must be added at the same place on the other.
        name = in.readString();
        btAddress = in.readString();
        // readByteArray fills the existing 2-byte array in place and needs the written array to be
        // the same length.
        in.readByteArray(nodeAddress);
        Log.d("gear node address", BleUtil.bytesToHex(nodeAddress));
        blindType = in.readInt();
        mountingPlace = in.readInt();
        // calibrated travels as a single byte, 1 for true and 0 for false.
        calibrated = in.readByte() == 1;
        blindPosition = in.readInt();
        state = in.readInt();
        batteryLevel = in.readInt();
        lipoLevel = in.readInt();
        Master = in.readInt();
        groupID = in.readInt();
        firmwareVersion = in.readString();
        hardwareVersion = in.readString();
        powerSource = in.readInt();
        serialID = in.readString();

    }

    public static final Creator<AxisGearDevice> CREATOR = new Creator<AxisGearDevice>() {
        @Override
        public AxisGearDevice createFromParcel(Parcel in) {
            return new AxisGearDevice(in);
        }

        @Override
        public AxisGearDevice[] newArray(int size) {
            return new AxisGearDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what the Parcel constructor reads back.
        dest.writeString(name);
        dest.writeString(btAddress);
        dest.writeByteArray(nodeAddress);
        dest.writeInt(blindType);
        dest.writeInt(mountingPlace);
        byte cali = (byte) (calibrated?1:0);
        dest.writeByte(cali);
        dest.writeInt(blindPosition);
        dest.writeInt(state);
        dest.writeInt(batteryLevel);
        dest.writeInt(lipoLevel);
        dest.writeInt(Master);
        dest.writeInt(groupID);
        dest.writeString(firmwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeInt(powerSource);
        dest.writeString(serialID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final class BlindType {
        public static final int DEFAULT = 0;
        public static final int ROLLER_SHADE = 1;
        public static final int VERTICAL_BLINDS = 2;
        public static final int CURTAIN_DRAPES = 3;
        public static final int ROMAN_SHADE = 4;
        /**
         * MAX equals the last code, so valid blind types run from 0 (DEFAULT) to 4.
         */
        public static final int MAX = ROMAN_SHADE;
    }

    public static final class MountingPlace {
        public static final int DEFAULT = 0;
        public static final int WINDOW_FRAME = 1;
        public static final int NEXT_WINDOW = 2;
        public static final int BETWEEN_WINDOW = 3;
        /**
         * MAX equals the last code, so valid mounting places run from 0 (DEFAULT) to 3.
         */
        public static final int MAX = BETWEEN_WINDOW;
    }

    public static final class PowerSource {
        public static final int DEFAULT = 0;
        /**
         * POWER_ADAPTER shares 0 with DEFAULT, so an unset power source reads as the adapter.
         */
        public static final int POWER_ADAPTER = 0;
        public static final int SOLAR_BAR = 1;
    }
}
