/*
 * Holds one notification as a type code plus an optional device name, and turns it into display
 * text from string resources. The Parcelable methods write and read the name and then the type in
 * the same order, which lets the activity pass lists through intents and saved state. Only
 * battery-level entries use the device name; entries built with the type-only constructor leave it
 * null.
 */
package life.axis.axisblinds.notifications;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;

public class Notifications implements Parcelable {

    private static final String tag = "notification";

    /**
     * Type codes compared by the activity and by each switch below; any other value yields empty
     * text.
     */
    public static final int FIRMWARE_UPDATE = 1;
    public static final int BATTERY_LEVEL_TYPE = 0;
    public static final int NEW_OTA_FILE = 2;


    private String deviceName;
    private int type;

    public Notifications(AxisGearDevice device, int type) {
        deviceName = device.getName();
        this.type = type;
    }
    public Notifications(int type) {
        this.type = type;
    }


    public static final Parcelable.Creator<Notifications> CREATOR = new Parcelable.Creator<Notifications>() {
        @Override
        public Notifications createFromParcel(Parcel source) {
            return new Notifications(source);
        }

        @Override
        public Notifications[] newArray(int size) {
            return new Notifications[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them; changing one side without the other
     * breaks restoring saved lists.
     */
    public Notifications(Parcel parcel) {
        deviceName = parcel.readString();
        type = parcel.readInt();
    }

    /**
     * Only battery-level entries have a message: the device name fills the resource string's
     * format placeholder, while every other type logs an error and returns an empty string.
     */
    public String getMessage(Resources resources) {
        if (type == BATTERY_LEVEL_TYPE) {
            return String.format(resources.getString(R.string.battery_level_message), deviceName);
        }

        Log.e(tag, "Error generating the notification's message.");
        return "";
    }

    public String getCaption(Resources resources) {
        switch (type) {
            case BATTERY_LEVEL_TYPE: {
                return resources.getString(R.string.battery_level_caption);
            }
            case FIRMWARE_UPDATE: {
                return "Axis Gear 2.1 Firmware Update";
            }
            case NEW_OTA_FILE: {
                return "Axis Gear 2.0 Firmware Update";
            }
            default:
                Log.e(tag, "Error generating the notification's caption");
                return "";
        }
    }

    public String getTitle(Resources resources) {
        switch (type) {
            case BATTERY_LEVEL_TYPE: {
                return String.format(resources.getString(R.string.battery_level_title), deviceName);
            }
            case FIRMWARE_UPDATE: {
                return resources.getString(R.string.firmware_caption);
            }
            case NEW_OTA_FILE: {
                return resources.getString(R.string.ota_update_caption);
            }
            default:
                return "";
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Returns 0 for every type; the adapter passes this value straight to setImageResource.
     */
    public int getIconRes() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeInt(type);
    }
}
