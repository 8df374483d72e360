/*
 * Holds table and column names for a schedule table and a schedule group table. Both entry classes
 * implement BaseColumns, so each also has _ID. The class contains only name constants and no SQL
 * or access code.
 */
package life.axis.axisblinds.database;

import android.provider.BaseColumns;

public class ScheduleDBContract {

    public abstract class ScheduleEntry implements BaseColumns{
        public static final String TABLE_NAME = "ScheduleTable";
        /**
         * The constant name mixes case, unlike the other column constants, but its value
         * "ScheduleGroupID" is the column name that gets used.
         */
        public static final String COLUMN_ScheduleG_ID = "ScheduleGroupID";
        /**
         * Start and end times are split into separate hour and minute columns.
         */
        public static final String COLUMN_START_HOURS = "startHours";
        public static final String COLUMN_START_MINUTES = "startMinutes";
        public static final String COLUMN_END_HOURS = "endHours";
        public static final String COLUMN_END_MINUTES = "endMinutes";
        public static final String COLUMN_BLIND_POSITION= "blindPosition";
        public static final String COLUMN_SLOWMODE_ENABLED= "slowMode";
    }

    public abstract class ScheduleGroupEntry implements BaseColumns{
        public static final String TABLE_NAME = "ScheduleGroupTable";
        public static final String COLUMN_GROUP_DEVICE_ID = "axisGroupdeviceID";
        public static final String COLUMN_SCHEDULE_NAME = "scheduleName";
        /**
         * The constant is called COLOR_RESOURCES, but the actual column name is "colorCode".
         */
        public static final String COLUMN_COLOR_RESOURCES= "colorCode";
        public static final String COLUMN_STATE= "state";
        public static final String COLUMN_DEVICE_ADDRESS = "deviceAddress";
        public static final String COLUMN_NODE_ADDRESS = "nodeAddress";
        /**
         * Days are stored as columns day1 to day7, where day1 is Sunday and day7 is Saturday,
         * following the constant names.
         */
        public static final String COLUMN_DAY_SUN = "day1";
        public static final String COLUMN_DAY_MON = "day2";
        public static final String COLUMN_DAY_TUE = "day3";
        public static final String COLUMN_DAY_WED = "day4";
        public static final String COLUMN_DAY_THU = "day5";
        public static final String COLUMN_DAY_FRI = "day6";
        public static final String COLUMN_DAY_SAT = "day7";
    }
}
