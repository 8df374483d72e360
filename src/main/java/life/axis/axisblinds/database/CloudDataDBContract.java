/*
 * Holds the table and column name strings that CloudDBOperations builds its SQL from, with one
 * nested class per table. In each class COLUMN_NAME_NULLABLE is the same string as that table's
 * key column, not a separate column.
 */
package life.axis.axisblinds.database;

import android.provider.BaseColumns;

/**
 * Table and column names of the tables holding data to be synced with the cloud.
 * <p>
 * The database consist
 * <ul>
 * <li>CloudFirmwareData - Device Firmware Details </li>
 * <li>CloudHistoryFirmwareData - Device Firmware update history</li>
 * <li>CloudDeviceInventoryData - Device Details with SmartHome state</li>
 * <li>CloudGroupData - Groups with their list of devices</li>
 * </ul>
 * </p>
 */

public class CloudDataDBContract {

   /**
    * Holds only constants and is abstract, so it is never instantiated. BaseColumns adds _ID and
    * _COUNT, which the queries in CloudDBOperations do not select.
    */
   public abstract class CloudFirmwareDataDB implements BaseColumns {
        public static final String TABLE_NAME= "CloudFirmwareData";
        public static final String COLUMN_BT_ADDRESS= "btAddress";
       /**
        * updateCloudFirmwareData uses this alias as its WHERE column, so changing it changes which
        * rows are updated.
        */
       public static final String COLUMN_NAME_NULLABLE = COLUMN_BT_ADDRESS;
        /**
         * Hardware version is stored under the column name modelVersion, here and in the inventory
         * table.
         */
        public static final String COLUMN_HARDWARE_VERSION = "modelVersion";
        public static final String COLUMN_FIRMWARE_VERSION = "firmwareVersion";
        public static final String COLUMN_OBTAIN_DATE = "date";
        public static final String COLUMN_STATE = "state";

    }

    public abstract class CloudHistoryFirmwareDataDB implements BaseColumns {
        public static final String TABLE_NAME= "CloudHistoryFirmwareData";
        public static final String COLUMN_BT_ADDRESS= "btAddress";
        public static final String COLUMN_NAME_NULLABLE = COLUMN_BT_ADDRESS;
        public static final String COLUMN_FIRMWARE_VERSION = "firmwareVersion";
        public static final String COLUMN_PREVFIRMWARE_VERSION = "prevfirmwareVersion";
        public static final String COLUMN_UPDATE_DATE = "updateDate";
        public static final String COLUMN_UPDATE_STATUS = "updateStatus";
        /**
         * UpdateFirmwareHistoryLog matches on this column rather than on the address to find the
         * row it rewrites.
         */
        public static final String COLUMN_HISTORY_ID = "historyID";
        public static final String COLUMN_STATE = "state";

    }

    public abstract class CloudDeviceInventoryDataDB implements BaseColumns {
        public static final String TABLE_NAME= "CloudDeviceInventoryData";
        /**
         * CloudDBOperations fills and matches this column with the bluetooth address in its update
         * and delete methods.
         */
        public static final String COLUMN_PRIMARY_KEY= "primaryKey";
        public static final String COLUMN_NAME_NULLABLE = COLUMN_PRIMARY_KEY;
        public static final String COLUMN_HARDWARE_VERSION = "modelVersion";
        public static final String COLUMN_FIRMWARE_VERSION = "firmwareVersion";
        public static final String COLUMN_OBTAIN_DATE = "date";
        public static final String COLUMN_GEAR_NAME = "gearName";
        public static final String COLUMN_DEVICE_TYPE = "deviceType";
        public static final String COLUMN_OWNER_ID= "ownerId";
        public static final String COLUMN_POWER_TYPE= "powerType";
        public static final String COLUMN_MOUNTING_TYPE="mountingType";
        public static final String COLUMN_SHADE_TYPE="shadeType";
        public static final String COLUMN_SMART_HOME= "smartHome";
        public static final String COLUMN_STATE = "state";

    }

    public abstract class CloudGroupDataDB implements BaseColumns {
        public static final String TABLE_NAME= "CloudGroupData";
        public static final String COLUMN_PRIMARY_KEY= "primaryKey";
        public static final String COLUMN_NAME_NULLABLE = COLUMN_PRIMARY_KEY;
        /**
         * getAllGroupSpecificData filters on this column together with the primary key, and
         * getAllGroupID filters on it alone.
         */
        public static final String COLUMN_SORT_KEY = "sortKey";
        public static final String COLUMN_GEAR_IDENTIFIER = "gearIdentifier";
        public static final String COLUMN_COUNT = "count";
        /**
         * Holds the device list as one comma-terminated string, for example "A,B," for two
         * devices.
         */
        public static final String COLUMN_DATALIST = "dataList";
        public static final String COLUMN_STATE = "state";


    }

}
