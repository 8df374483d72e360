/*
 * Holds one named schedule group: its ID, day flags, state, device ID, gear address string, colour
 * value and two-byte node address, and makes it a Parcelable so it can pass between Android
 * components. Accessors are plain field reads and writes, except setScheduleName, which falls back
 * to a default name on empty input. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and CREATOR is what Android uses to rebuild an instance. The static
 * helpers convert a node address between a four-character hex string and two bytes.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AxisScheduleGroup extends AxisSchedule implements Parcelable {
    private String ScheduleName;
    /**
     * Each day field acts as a flag; getDaysEnabled treats only the value 1 as enabled.
     */
    private int Sunday;
    private int Monday;
    private int Tuesday;
    private int Wednesday;
    private int Thursday;
    private int Friday;
    private int Saturday;
    private int ScheduleGroupID;
    private int state;
    private int GroupDeviceID;
    private String DeviceGearAddress;
    private int ColorResources;
    /**
     * Two-byte node address, converted to and from hex text by nodeAddressStringToByte and
     * nodeAddressByteToString; starts as two zero bytes.
     */
    private byte[] NodeAddress = {0x00, 0x00};

    public AxisScheduleGroup(){
    }
    public AxisScheduleGroup(int ID){
        ScheduleGroupID = ID;
    }

    /**
     * Reads fields in the order writeToParcel writes them, and the trailing numbers mark each
     * position in that sequence, so adding a field means changing both methods together.
     */
    public AxisScheduleGroup(Parcel in){
        ScheduleGroupID = in.readInt(); //0
        ScheduleName = in.readString(); //1
        DeviceGearAddress = in.readString(); //2
        GroupDeviceID = in.readInt(); //3
        state = in.readInt(); //4
        NodeAddress = new byte[in.readInt()]; //5
        in.readByteArray(new byte[]{0x00, 0x00}); //6
        ColorResources = in.readInt(); //7
        Sunday = in.readInt(); //8
        Monday = in.readInt(); //9
        Tuesday = in.readInt(); //10
        Wednesday = in.readInt(); //11
        Thursday = in.readInt(); //12
        Friday = in.readInt(); //13
        Saturday = in.readInt(); //14

    }

    @Override
    public int getScheduleGroupID() {
        return ScheduleGroupID;
    }

    public void setSunday(int sunday) {
        Sunday = sunday;
    }
    public void setMonday(int monday) {
        Monday = monday;
    }
    public void setTuesday(int tuesday) {
        Tuesday = tuesday;
    }
    public void setWednesday(int wednesday) {
        Wednesday = wednesday;
    }
    public void setThursday(int thursday) {
        Thursday = thursday;
    }
    public void setFriday(int friday) {
        Friday = friday;
    }
    public void setSaturday(int saturday) {
        Saturday = saturday;
    }
    public int getGroupDeviceID() {
        return GroupDeviceID;
    }

    public String getDeviceGearAddress() {
        return DeviceGearAddress;
    }

    public String getScheduleName() {
        return ScheduleName;
    }

    public int getSchedulestate() {
        return state;
    }

    public byte[] getNodeAddress() {
        return NodeAddress;
    }

    public int getColorResources() {
        return ColorResources;
    }

    public int getSunday() {
        return Sunday;
    }

    public int getMonday() {
        return Monday;
    }

    public int getTuesday() {
        return Tuesday;
    }

    public int getWednesday() {
        return Wednesday;
    }

    public int getThursday() {
        return Thursday;
    }

    public int getFriday() {
        return Friday;
    }

    public int getSaturday() {
        return Saturday;
    }

    /**
     * Builds short day labels in Monday-to-Sunday order, so Sunday comes last even though it is
     * the first field. Any value other than 1, such as 0 or 2, leaves that day out, so Monday and
     * Sunday set to 1 give [Mon, Sun].
     */
    public List<String> getDaysEnabled(){
        List<String> daysEnabled = new ArrayList<>();
        if(getMonday() == 1)
            daysEnabled.add("Mon");
        if(getTuesday() == 1)
            daysEnabled.add("Tue");
        if(getWednesday() == 1)
            daysEnabled.add("Wed");
        if(getThursday() == 1)
            daysEnabled.add("Thu");
        if(getFriday() == 1)
            daysEnabled.add("Fri");
        if(getSaturday() == 1)
            daysEnabled.add("Sat");
        if(getSunday() == 1)
            daysEnabled.add("Sun");

        return daysEnabled;
    }

    /**
     * Stores a non-empty name and returns true; an empty string stores "DefaultAxis" instead and
     * returns false. The name must not be null, since toString is called on it.
     */
    public boolean setScheduleName(String name){
        if(!name.toString().isEmpty()){
            ScheduleName = name;
            return true;
        }
        ScheduleName ="DefaultAxis";
        return false;
    }

    public void setDeviceGearAddress(String deviceGearAddress) {
        DeviceGearAddress = deviceGearAddress;
    }

    public void setGroupDeviceID(int groupDeviceID) {
        GroupDeviceID = groupDeviceID;
    }
    public void setState(int st) {
        state = st;
    }
    public void setScheduleGroupID(int groupID) {
        ScheduleGroupID = groupID;
    }
    public void setColorResources(int colorResources) {
        ColorResources = colorResources;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ScheduleGroupID);
        parcel.writeString(ScheduleName);
        parcel.writeString(DeviceGearAddress);
        parcel.writeInt(GroupDeviceID);
        parcel.writeInt(state);
        parcel.writeInt(NodeAddress.length);
        parcel.writeByteArray(NodeAddress);
        parcel.writeInt(ColorResources);
        parcel.writeInt(Sunday);
        parcel.writeInt(Monday);
        parcel.writeInt(Tuesday);
        parcel.writeInt(Wednesday);
        parcel.writeInt(Thursday);
        parcel.writeInt(Friday);
        parcel.writeInt(Saturday);
    }


    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel and newArray to size
     * arrays of this type.
     */
    public static final Creator<AxisScheduleGroup> CREATOR = new Creator<AxisScheduleGroup>() {
        @Override
        public AxisScheduleGroup createFromParcel(Parcel in){
            return new AxisScheduleGroup(in);
        }

        @Override
        public AxisScheduleGroup[] newArray(int i) {
            return new AxisScheduleGroup[i];
        }
    };

    /**
     * Takes the first two characters as the high byte and the rest as the low byte, each parsed as
     * hex. For "1AFF" this gives 0x1A and 255, and the byte cast turns 255 into -1. Input shorter
     * than two characters, or with non-hex digits, throws.
     */
    public static byte[] nodeAddressStringToByte(String string) {
        //Get both hex values:
        String string1 = string.substring(0, 2).toLowerCase();
        String string2 = string.substring(2).toLowerCase();

        //This is to ensure 0xFF is represented as -1 in bytes:
        return new byte[]{(byte)Integer.parseInt(string1,16),(byte)Integer.parseInt(string2,16)};
    }

    /**
     * Bytes are sign-extended when widened to int, so -1 becomes "ffffffff", which formatHexString
     * trims to "FF"; 0x0A becomes "a", padded to "0A", so {-1, 0x0A} gives "FF0A".
     */
    public static String nodeAddressByteToString(byte[] bytes) {
        String string1 =  Integer.toHexString((int)bytes[0]);
        String string2 =  Integer.toHexString((int)bytes[1]);

        return formatHexString(string1) + formatHexString(string2);
    }

    /**
     * Left-pads to two characters with zeros, keeps only the last two characters of a longer
     * string and upper-cases the result; an empty string becomes "00".
     */
    private static String formatHexString(String string){
        //Check length of string:
        if (string.length() < 2){
            //Add a zero to the front of the string
            for (int i = 2 - string.length(); i > 0; i--){
                string = "0" + string;
            }
        }else if (string.length() > 2){
            //Shorten string (like ffffffff -> ff)
            string = string.substring(string.length() - 2);
        }
        return string.toUpperCase();
    }
}
