/*
 * Holds the table and column names for two tables, "gearsDevice" and "gearsGroup".
 * GearsSQLiteHelper builds its CREATE statements from these names and GearsDBOperations uses them
 * for ContentValues keys, selections and projections, so renaming a constant changes both sides
 * together. Each entry class implements BaseColumns and therefore also exposes _ID ("_id").
 */
package life.axis.axisblinds.database;

import android.provider.BaseColumns;

public final class GearsDBContract {

    public abstract class AxisGearDeviceEntry implements BaseColumns{

        public static final String TABLE_NAME = "gearsDevice";

        public static final String COLUMN_DEVICE_NAME = "deviceName";
        /**
         * This has the same column name as COLUMN_BT_ADDRESS. It is passed as the nullColumnHack
         * to insert, so an insert with empty values still writes a row with btAddress set to null.
         */
        public static final String COLUMN_NAME_NULLABLE = "btAddress";
        public static final String COLUMN_BT_ADDRESS = "btAddress";
        public static final String COLUMN_NODE_ADDRESS = "nodeAddress";
        public static final String COLUMN_LIPO_LEVEL = "lipoLevel";
        public static final String COLUMN_BATTERY_LEVEL = "batteryLevel";
        public static final String COLUMN_BLIND_TYPE = "blindType";
        /**
         * Holds 1 for calibrated and 0 for not calibrated; GearsDBOperations writes and reads it
         * as an integer.
         */
        public static final String COLUMN_CALIBRATED = "calibrated";
        public static final String COLUMN_BLIND_POSITION = "blindPosition";
        /**
         * GearsSQLiteHelper creates this column as INTEGER, and GearsDBOperations reads it with
         * getInt.
         */
        public static final String COLUMN_MASTER = "masterUser";
        public static final String COLUMN_GROUPID = "groupID";
        public static final String COLUMN_FIRMWAREVERSION = "firmwareVersion";
        public static final String COLUMN_HARDWAREVERSION = "hardwareVersion";


    }

    public abstract class AxisGearGroupEntry implements BaseColumns{

        public static final String TABLE_NAME = "gearsGroup";

        public static final String COLUMN_GROUP_NAME = "groupName";
        /**
         * Shares its column name with COLUMN_NODE_ADDRESS, so an empty group insert stores a row
         * with a null node address.
         */
        public static final String COLUMN_NAME_NULLABLE = "groupNodeAddress";
        public static final String COLUMN_NODE_ADDRESS = "groupNodeAddress";
        /**
         * Stores every device name of the group as one comma-joined string built by
         * GearsDBOperations.
         */
        public static final String COLUMN_DEVICES_NAME = "devicesName";
        public static final String COLUMN_ICON_RES = "iconResource";
        public static final String COLUMN_BACKGROUND_RES = "backgroundResource";
        public static final String COLUMN_BLIND_POSITION = "blindPosition";

    }
}
