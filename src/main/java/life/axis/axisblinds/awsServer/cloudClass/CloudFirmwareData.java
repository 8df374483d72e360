/*
 * Holds one firmware record: Bluetooth address, hardware and firmware versions, obtain date and an
 * int state. Through CloudData it can be handled like the other firmware records. writeToParcel
 * and the Parcel constructor must move the fields in the same order.
 */
package life.axis.axisblinds.awsServer.cloudClass;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudFirmwareData extends CloudData implements Parcelable{


    /**
     * Backs the getBTAddress and setBTAddress methods declared in CloudData.
     */
    private String BluetoothAddress = "";

    private String ObtainDate = "";

    private String firmwareVersion = "";

    private String hardwareVersion = "";

    private int state = OK_STATE;

    public CloudFirmwareData(){
        super();
    }

    /**
     * Reads the values in the same order writeToParcel writes them: address, hardware version,
     * firmware version, date, then state. Any other order would put values into the wrong fields
     * without any error.
     */
    public CloudFirmwareData(Parcel in){
        super();
        // Same order as writeToParcel
        BluetoothAddress = in.readString();
        // The hardware version comes before the firmware version on both sides, even though the
        // fields are declared in the reverse order.
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        ObtainDate = in.readString();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(BluetoothAddress);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeString(ObtainDate);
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

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getObtainDate() {
        return ObtainDate;
    }

    public void setObtainDate(String obtainDate) {
        this.ObtainDate = obtainDate;
    }

    /**
     * Android needs a static field named CREATOR to rebuild instances from a Parcel; here it calls
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<CloudFirmwareData> CREATOR
            = new Parcelable.Creator<CloudFirmwareData>() {
        public CloudFirmwareData createFromParcel(Parcel in) {
            return new CloudFirmwareData(in);
        }

        public CloudFirmwareData[] newArray(int size) {
            return new CloudFirmwareData[size];
        }
    };

}
