/*
 * Holds one device inventory record as strings plus two ints, and moves it between Android
 * components as a Parcel. writeToParcel and the Parcel constructor must handle the fields in the
 * same sequence, and CREATOR links them for the framework. The class implements Parcelable
 * directly instead of extending CloudData, so it declares its own state constants and cannot be
 * handled through a CloudData reference.
 */
package life.axis.axisblinds.awsServer.cloudClass;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudDeviceInventoryData  implements Parcelable{

    /**
     * These values match CloudData's constants but are separate fields, because this class does
     * not inherit from CloudData.
     */
    public static final int OK_STATE        = 0;
    public static final int TO_UPDATE_STATE = 1;


    private String primaryKey = "";

    private String firmwareVersion = "";

    private String modelVersion    = "";

    private String dateTime = "";

    private String gearName = "";

    /**
     * Unlike the other strings this field has no default, so it stays null until setDeviceType is
     * called; Parcel writes and reads a null string as null.
     */
    private String deviceType;

    private String ownerId = "";

    private String powerType = "";

    private String mountingType = "";

    private String shadeType = "";

    private int smartHome =0;

    private int state = OK_STATE;

    public CloudDeviceInventoryData(){
        super();
    }

    /**
     * Reads must follow writeToParcel exactly; swapping the modelVersion and firmwareVersion reads
     * would turn a record written with model "A2" and firmware "1.4" back into model "1.4" and
     * firmware "A2", with no error.
     */
    public CloudDeviceInventoryData(Parcel in){
        super();
        // Same order as writeToParcel
        primaryKey = in.readString();
        modelVersion = in.readString();
        firmwareVersion = in.readString();
        dateTime = in.readString();
        gearName = in.readString();
        deviceType = in.readString();
        ownerId = in.readString();
        powerType = in.readString();
        mountingType = in.readString();
        shadeType = in.readString();
        // The two ints come after all ten strings, so any new string field must be inserted before
        // them on both sides.
        smartHome = in.readInt();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(primaryKey);
        dest.writeString(modelVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(dateTime);
        dest.writeString(gearName);
        dest.writeString(deviceType);
        dest.writeString(ownerId);
        dest.writeString(powerType);
        dest.writeString(mountingType);
        dest.writeString(shadeType);
        dest.writeInt(smartHome);
        dest.writeInt(state);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * The hardware version accessors are backed by the modelVersion field, which is the second
     * value written to the Parcel.
     */
    public String getHardwareVersion() {
        return modelVersion;
    }

    public void setHardwareVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    /**
     * The obtain date accessors are backed by the dateTime field.
     */
    public String getObtainDate() {
        return dateTime;
    }

    public void setObtainDate(String obtainDate) {
        this.dateTime = obtainDate;
    }

    public String getGearName() {
        return gearName;
    }

    public void setGearName(String gearName) {
        this.gearName = gearName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getPowerType() {
        return powerType;
    }

    public void setPowerType(String powerType) {
        this.powerType = powerType;
    }

    public String getMountingType() {
        return mountingType;
    }

    public void setMountingType(String mountingType) {
        this.mountingType = mountingType;
    }

    public int getSmartHome() {
        return smartHome;
    }

    public void setSmartHome(int smartHome) {
        this.smartHome = smartHome;
    }

    public String getShadeType() {
        return shadeType;
    }

    public void setShadeType(String shadeType) {
        this.shadeType = shadeType;
    }

    /**
     * Android finds this field by the name CREATOR through reflection when it unparcels the class;
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator<CloudDeviceInventoryData> CREATOR
            = new Parcelable.Creator<CloudDeviceInventoryData>() {
        public CloudDeviceInventoryData createFromParcel(Parcel in) {
            return new CloudDeviceInventoryData(in);
        }

        public CloudDeviceInventoryData[] newArray(int size) {
            return new CloudDeviceInventoryData[size];
        }
    };

}
