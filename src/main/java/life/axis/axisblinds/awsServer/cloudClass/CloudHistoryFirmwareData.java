/*
 * Records one firmware update event: new and previous firmware versions, the device's Bluetooth
 * address, a history id, an int update status, an update date and the CloudData state. It extends
 * CloudData, so update history entries can be handled like other firmware records. Parcel reads
 * and writes must keep the same order of strings and ints.
 */
package life.axis.axisblinds.awsServer.cloudClass;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudHistoryFirmwareData extends CloudData implements Parcelable{

    private String firmwareVersion      = "";

    /**
     * The version the device ran before this update; firmwareVersion holds the version after it.
     */
    private String PrevfirmwareVersion  = "";

    private String BluetoothAddress     = "";

    private String HistoryID            = "";

    /**
     * A separate int from state: state uses CloudData's OK and to-update values, while this
     * field's values are set by callers and never checked here.
     */
    private int UpdateStatus            = 0;

    private String DateUpdate           = "";

    private int state = OK_STATE;


    public CloudHistoryFirmwareData(){
        super();
    }

    /**
     * The ints are not grouped at the end: UpdateStatus comes between HistoryID and DateUpdate, so
     * the reads must keep that position. Reading DateUpdate before UpdateStatus would read string
     * data as an int and break every field after it.
     */
    public CloudHistoryFirmwareData(Parcel in){
        super();
        // Same order as writeToParcel
        firmwareVersion = in.readString();
        PrevfirmwareVersion = in.readString();
        BluetoothAddress = in.readString();
        HistoryID = in.readString();
        // Fifth value in the Parcel, matching the writeInt between the HistoryID and DateUpdate
        // writes.
        UpdateStatus = in.readInt();
        DateUpdate = in.readString();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firmwareVersion);
        dest.writeString(PrevfirmwareVersion);
        dest.writeString(BluetoothAddress);
        dest.writeString(HistoryID);
        dest.writeInt(UpdateStatus);
        dest.writeString(DateUpdate);
        dest.writeInt(state);
    }


    public String getBTAddress() {
        return BluetoothAddress;
    }

    public void setBTAddress(String BTAddress) {
        this.BluetoothAddress = BTAddress;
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

    public String getPrevfirmwareVersion() {
        return PrevfirmwareVersion;
    }

    public void setPrevfirmwareVersion(String PrevfirmwareVersion) {
        this.PrevfirmwareVersion = PrevfirmwareVersion;
    }

    public String getHistoryID() {
        return HistoryID;
    }

    public void setHistoryID(String HistoryID) {
        this.HistoryID = HistoryID;
    }

    public int getUpdateStatus() {
        return UpdateStatus;
    }

    public void setUpdateStatus(int UpdateStatus) {
        this.UpdateStatus = UpdateStatus;
    }

    /**
     * The update date accessors are backed by the DateUpdate field, which is written sixth, just
     * before state.
     */
    public String getUpdateDate() {
        return DateUpdate;
    }

    public void setUpdateDate(String DateUpdate) {
        this.DateUpdate = DateUpdate;
    }


    /**
     * Android finds this field by the name CREATOR when it unparcels the class; newArray only
     * allocates, and createFromParcel calls the Parcel constructor.
     */
    public static final Parcelable.Creator<CloudHistoryFirmwareData> CREATOR
            = new Parcelable.Creator<CloudHistoryFirmwareData>() {
        public CloudHistoryFirmwareData createFromParcel(Parcel in) {
            return new CloudHistoryFirmwareData(in);
        }

        public CloudHistoryFirmwareData[] newArray(int size) {
            return new CloudHistoryFirmwareData[size];
        }
    };
}
