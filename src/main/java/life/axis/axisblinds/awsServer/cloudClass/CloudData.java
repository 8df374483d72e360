/*
 * Abstract Parcelable base for cloud records that carry a firmware version, a Bluetooth address
 * and an int state, where 0 means OK and 1 means to update.
 */
package life.axis.axisblinds.awsServer.cloudClass;

import android.os.Parcelable;

public abstract class CloudData implements Parcelable {

    public static final int OK_STATE        = 0;
    public static final int TO_UPDATE_STATE = 1;


    abstract public String getFirmwareVersion();
    abstract public void setFirmwareVersion(String firmwareVersion);

    abstract public void setBTAddress(String BTAddress);
    abstract public String getBTAddress();


    abstract public void setState(int state);
    abstract public int getState();
}
