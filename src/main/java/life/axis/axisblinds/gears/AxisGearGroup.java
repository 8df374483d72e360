/*
 * Models a named group of gears with a two-byte node address. It holds member device names in a
 * set and the matching AxisGearDevice objects in a list. Names come from the comma-separated
 * constructor, from addDeviceToGroup or from a Parcel, and findAndAddDevices rebuilds the object
 * list by matching those names against a given device list. Parceling writes and reads the name
 * set as a serialized HashSet and the devices as a typed list, in one shared order. Static helpers
 * convert a node address between a four-hex-digit string and two bytes.
 */
package life.axis.axisblinds.gears;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AxisGearGroup extends AxisGear implements Parcelable {
    private String name;
    private byte[] nodeAddress = new byte[2];
    private int iconResource;
    private int backgroundResource;
    private int blindPosition = 100;
    private int state = AxisGear.OK_STATE;
    private int groupID = -1;

    /**
     * Names are the membership key, and devices is derived from them, so it can hold fewer entries
     * when some names match no device.
     */
    private HashSet<String> devicesName = new HashSet<>();

    private List<AxisGearDevice> devices = new ArrayList<>();

    public void findAndAddDevices (List<AxisGearDevice> gearDevices) {
        // Clearing first means the list reflects only the given devices. A name matched by two
        // devices adds both, and devices whose name is not in the set are dropped.
        devices.clear();
        for (AxisGearDevice gearDevice: gearDevices) {
            if(devicesName.contains(gearDevice.getName())) {
                devices.add(gearDevice);
            }
        }
    }

    public void addDeviceToGroup(AxisGearDevice gearDevice) {
        // Membership is by name only, so a device whose name is already listed is ignored even if
        // its address differs.
        if(devicesName.contains(gearDevice.getName())) {
            return;
        }

        devices.add(gearDevice);
        devicesName.add(gearDevice.getName());
    }

    public AxisGearGroup(String name, byte[] nodeAddress) {
        this.name = name;
        this.nodeAddress = nodeAddress;
    }

    /**
     * Code assumes the devices string is parseable, ie has no commas in the names
     * @param name group name
     * @param nodeAddress group node address
     * @param devices comma separated device names
     */
    public AxisGearGroup(String name, byte[] nodeAddress, String devices) {
        this.name = name;
        this.nodeAddress = nodeAddress;
        // Each part is kept as is, including surrounding spaces: "a, b" gives "a" and " b". An
        // empty string yields no names.
        for(String deviceName : devices.isEmpty() ? new String[0] : devices.split(",")) {
            devicesName.add(deviceName);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean setName(String name) {
        // Unlike AxisGearDevice.setName, this stores the name without trimming.
        if(!isValidName(name)) {
            return false;
        }

        this.name = name;
        return true;
    }

    public byte[] getNodeAddress() {
        return nodeAddress;
    }

    /**
     * Always returns true, and the array is kept by reference.
     */
    public boolean setNodeAddress(byte[] address) {
        nodeAddress = address;
        return true;
    }

    public void setIconResource(int res) {
        this.iconResource = res;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setBackgroundResource(int res) {
        this.backgroundResource = res;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    @Override
    public void setBlindPosition(int position) {
        this.blindPosition = position;
    }

    @Override
    public int getBlindPosition() {
        return blindPosition;
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    @Override
    public int getGroupID() {
        return groupID;
    }

    @Override
    public int getState() {
        return state;
    }

    public List<String> getDeviceNamesInGroup(){

        // Returns a new list, so changes to it leave the set untouched; the order follows the
        // HashSet and is not fixed.
        return new ArrayList<>(devicesName) ;
    }

    public List<AxisGearDevice> getDevicesInGroup(){

        // Returns the live list, so changes made through it alter this group.
        return devices ;
    }

    public AxisGearGroup(Parcel in) {
        name = in.readString();
        // Fills the preset 2-byte array, so the written address must have length 2.
        in.readByteArray(nodeAddress);
        iconResource = in.readInt();
        backgroundResource = in.readInt();
        blindPosition = in.readInt();
        state = in.readInt();
        // The cast relies on writeToParcel having written a HashSet with writeSerializable.
        devicesName = (HashSet<String>) in.readSerializable();
        // Appends to the empty devices list using AxisGearDevice.CREATOR, which pairs with
        // writeTypedList in writeToParcel.
        in.readTypedList(devices, AxisGearDevice.CREATOR);
        groupID = in.readInt();

    }

    public static final Creator<AxisGearGroup> CREATOR = new Creator<AxisGearGroup>() {
        @Override
        public AxisGearGroup createFromParcel(Parcel in) {
            return new AxisGearGroup(in);
        }

        @Override
        public AxisGearGroup[] newArray(int size) {
            return new AxisGearGroup[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByteArray(nodeAddress);
        dest.writeInt(iconResource);
        dest.writeInt(backgroundResource);
        dest.writeInt(blindPosition);
        dest.writeInt(state);

        dest.writeSerializable(devicesName);

        dest.writeTypedList(devices);
        dest.writeInt(groupID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static byte[] nodeAddressStringToByte(String nodeAddress) {
        // Expects four hex digits: "4AF0" splits into "4a" and "f0", giving {0x4A, (byte) 0xF0}.
        // Any text past the fourth digit joins the second part, and only its low eight bits
        // survive the mask, so "4A1F0" also gives 0xF0 there.
        String address1 = nodeAddress.substring(0, 2).toLowerCase();
        String address2 = nodeAddress.substring(2).toLowerCase();

        // Non-hex text throws NumberFormatException.
        int anAddress1 = Integer.parseInt(address1, 16);
        int anAddress2 = Integer.parseInt(address2, 16);

        byte addressByte1 = (byte) ((anAddress1)&0xFF);
        byte addressByte2 = (byte) ((anAddress2)&0xFF);

        byte[] pmNodeAddress = new byte[2];

        pmNodeAddress[0] = addressByte1;
        pmNodeAddress[1] = addressByte2;

        return pmNodeAddress;
    }

    public static String nodeAddressByteToString(byte[] nodeAddress) {
        // Integer.toHexString sign-extends a negative byte, so (byte) 0xF0 gives "fffffff0", which
        // formatHexString cuts down to "f0".
        String nodeAddress1 = Integer.toHexString(nodeAddress[0]);
        String nodeAddress2 = Integer.toHexString(nodeAddress[1]);

        String finalAddress = "";
        finalAddress += formatHexString(nodeAddress1);
        finalAddress += formatHexString(nodeAddress2);
        return finalAddress;
    }

    private static String formatHexString(String hex) {
        String formattedHex = hex;
        // Pads a single digit to two ("5" becomes "05"), keeps only the last two characters of
        // longer strings, then uppercases. For example, {0x05, (byte) 0xF0} becomes "05F0".
        if(formattedHex.length() < 2) {
            int zerosToAdd = 2 - formattedHex.length();
            while(zerosToAdd > 0) {
                formattedHex = "0" + formattedHex;
                zerosToAdd -= 1;
            }
        } else if(formattedHex.length() > 2) {
            formattedHex = formattedHex.substring(formattedHex.length() - 2);
        }
        return formattedHex.toUpperCase();
    }
}
