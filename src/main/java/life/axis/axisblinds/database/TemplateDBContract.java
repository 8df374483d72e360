package life.axis.axisblinds.database;

import android.provider.BaseColumns;

/**
 * Table and column names for the two template tables. The schema in ScheduleDBSQLiteHelper and the
 * SQL in TemplateDBOperation are both built from these, so a rename here changes both.
 */
public class TemplateDBContract {
    public TemplateDBContract(){}

    /**
     * The key column of this table is ScheduleTemplateID. The _ID inherited from BaseColumns is
     * not one of its columns.
     */
    public abstract class ScheduleTemplate implements BaseColumns {
        public static final String TABLE_NAME = "ScheduleTemplateTable";
        public static final String COLUMN_TEMPLATE_ID ="ScheduleTemplateID";   //now configured as Primary Key
        /**
         * Same Sunday-first numbering as ScheduleGroupTable: day1 is Sunday and day7 is Saturday.
         */
        public static final String COLUMN_DAY_SUN ="day1";
        public static final String COLUMN_DAY_MON ="day2";
        public static final String COLUMN_DAY_TUE ="day3";
        public static final String COLUMN_DAY_WED ="day4";
        public static final String COLUMN_DAY_THU ="day5";
        public static final String COLUMN_DAY_FRI ="day6";
        public static final String COLUMN_DAY_SAT ="day7";
        public static final String COLUMN_DESCRIPTION = "templateDescription";
        public static final String COLUMN_TEMPLATE_NAME = "templateName";
    }

    /**
     * This table's key is the inherited _ID column, while ScheduleTemplateID here holds the owning
     * template's key.
     */
    public abstract class ScheduleTemplateEntry implements BaseColumns {
        public static final String TABLE_NAME = "ScheduleTemplateEntryTable";
        public static final String COLUMN_TEMPLATE_ID ="ScheduleTemplateID";      //for assigning the entry to a given schedule_template entry
        public static final String COLUMN_START_MINUTES = "startMinutes";         //here the Minutes of the Starttime are stored
        public static final String COLUMN_END_MINUTES = "endMinutes";             //here the Minutes of the Endtime are stored
        public static final String COLUMN_START_HOURS = "startHours";             //here the Hours of the Start are stored
        public static final String COLUMN_END_HOURS = "endHours";                 //here the Hours of the End are stored
        public static final String COLUMN_BLIND_POSITION = "blindPosition";       //the blind position of this entry
        public static final String COLUMN_SLOWMODE_ENABLED ="slowMode";           //slow mode setting of this entry
    }
}
