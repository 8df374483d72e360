/*
 * Holds the display state of one device's update row and carries it between Android components as
 * a Parcelable. UpdateAdapter reads these flags and numbers each time it draws a row, so setter
 * changes show on the next redraw.
 */
package life.axis.axisblinds.update;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateState implements Parcelable {
    private boolean updated = false;
    private String state = null;
    private int progress = 0;
    /**
     * True by default, so a new state shows the update button rather than connection progress.
     */
    private boolean cancelUpdate = true;
    private boolean updateNotPossible = false;
    /**
     * Starts at OTAConstants.retry_connection; while an update is under way, UpdateAdapter shows
     * this number as a reconnect count whenever it is above 0.
     */
    private int connectionState = OTAConstants.retry_connection;

    public UpdateState() {}

    public String getState() {
        return state;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setState(String state){
        this.state = state;
    }

    public void setUpdated(boolean updated){
        this.updated = updated;
    }

    public int getProgress(){return progress;}

    public void setProgress(int p){progress = p; }

    public int getConnectionState(){return connectionState;}

    public void setConnectionState(int c){connectionState = c; }

    public boolean getCancelUpdate(){return cancelUpdate;}

    public void setCancelUpdate(boolean c){ cancelUpdate = c; }

    public boolean getUpdateNotPossible(){return updateNotPossible;}

    public void setUpdateNotPossible(boolean c){ updateNotPossible = c; }

    /**
     * Rebuilds states through the Parcel constructor when Android unparcels them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public UpdateState createFromParcel(Parcel source) {
            return new UpdateState(source);
        }

        @Override
        public UpdateState[] newArray(int size) {
            return new UpdateState[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them. All six fields survive parceling.
     */
    public UpdateState(Parcel source){
        this.updated = source.readByte() == 1;
        this.state = source.readString();
        this.progress = source.readInt();
        this.cancelUpdate = source.readByte() == 1;
        this.updateNotPossible = source.readByte() == 1;
        this.connectionState = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as one byte each, 1 or 0; a new field must be written here and read in
        // the constructor at the same position, or every later field reads the wrong bytes.
        dest.writeByte((byte) (updated ? 1 : 0));
        dest.writeString(state);
        dest.writeInt(progress);
        dest.writeByte((byte) (cancelUpdate ? 1 : 0));
        dest.writeByte((byte) (updateNotPossible ? 1 : 0));
        dest.writeInt(connectionState);
    }
}
