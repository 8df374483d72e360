/*
 * Holds a group record: primary and sort keys, a list of member strings, an obtain date, a gear
 * identifier, a count and an int state, sent as a Parcel. The Parcel constructor reads the fields
 * in writeToParcel's order. Like the inventory class it implements Parcelable directly, not
 * through CloudData.
 */
package life.axis.axisblinds.awsServer.cloudClass;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CloudGroupData implements Parcelable{

    public static final int OK_STATE        = 0;
    public static final int TO_UPDATE_STATE = 1;

    private String primaryKey = "";
    private String sortKey = "";

    /**
     * Starts null. Parcel writes a null list as a marker that createStringArrayList reads back as
     * null, so the null case survives a round trip.
     */
    private List<String> DataList;

    private String ObtainDate = "";

    private String gearIdentifier = "";

    /**
     * Stored separately from the list; nothing here keeps it equal to DataList's size.
     */
    private int dataCount     = 0;

    private int state = OK_STATE;

    public CloudGroupData(){
        super();
    }

    public CloudGroupData(Parcel in){
        super();
        // Same order as writeToParcel
        primaryKey = in.readString();
        sortKey = in.readString();
        // createStringArrayList builds a new ArrayList, so an unparcelled object never shares its
        // list with the sender.
        DataList = in.createStringArrayList();
        ObtainDate = in.readString();
        gearIdentifier = in.readString();
        // The count and the state are the last two values, both ints, in the same order as in
        // writeToParcel.
        dataCount = in.readInt();
        state = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(primaryKey);
        dest.writeString(sortKey);
        dest.writeStringList(DataList);
        dest.writeString(ObtainDate);
        dest.writeString(gearIdentifier);
        dest.writeInt(dataCount);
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

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getGearIdentifier() {
        return gearIdentifier;
    }

    /**
     * Stores the caller's list reference without copying, and getDeviceList returns that same
     * reference, so changes made outside the object show up inside it.
     */
    public void setDeviceList(List<String> deviceList) {
        this.DataList = deviceList;
    }

    public List<String> getDeviceList() {
        return DataList;
    }


    public void setGearIdentifier(String gearIdentifier) {
        this.gearIdentifier = gearIdentifier;
    }

    public String getObtainDate() {
        return ObtainDate;
    }

    public void setObtainDate(String obtainDate) {
        this.ObtainDate = obtainDate;
    }

    /**
     * Android finds this field by the name CREATOR when it unparcels a CloudGroupData; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<CloudGroupData> CREATOR
            = new Parcelable.Creator<CloudGroupData>() {
        public CloudGroupData createFromParcel(Parcel in) {
            return new CloudGroupData(in);
        }

        public CloudGroupData[] newArray(int size) {
            return new CloudGroupData[size];
        }
    };


}
