/*
 * Defines the schema of the ScheduleDB database: four tables for schedule groups, their schedules,
 * templates and template entries, with the last two named through TemplateDBContract.
 * SQLiteOpenHelper calls onCreate on the first open, and calls onUpgrade or onDowngrade when the
 * stored version differs from DATABASE_VERSION. Both of those drop all four tables and build them
 * again, so any version change wipes the stored data. RecreateTable does the same on demand, using
 * a handle the caller supplies. Table and column names here must match the literal strings and
 * contract constants used by ScheduleDBOperations and TemplateDBOperation.
 */
package life.axis.axisblinds.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScheduleDBSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file the helper opens; changing it makes the app start from a new empty
     * database.
     */
    private static final String DATABASE_NAME = "ScheduleDB";
    /**
     * Raising or lowering this number makes the next open run onUpgrade or onDowngrade, which
     * discards every row in all four tables.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Builds ScheduleTable; _id INTEGER PRIMARY KEY is an alias of the rowid, so SQLite fills it
     * in when an insert leaves it out.
     */
    private static final String CREATE_SCHEDULE_GROUP_TABLE =
            "CREATE TABLE ScheduleTable (_id INTEGER PRIMARY KEY,startMinutes INTEGER,endMinutes INTEGER,"
                    + "startHours INTEGER,endHours INTEGER,blindPosition INTEGER,slowMode INTEGER,"
                    + "ScheduleGroupID INTEGER)";

    /**
     * Builds ScheduleGroupTable; day1..day7 hold Sunday..Saturday as ScheduleDBOperations writes
     * them, and scheduleName, deviceAddress and nodeAddress are the only TEXT columns.
     */
    private static final String CREATE_SCHEDULE_TABLE =
            "CREATE TABLE ScheduleGroupTable (_id INTEGER PRIMARY KEY,day1 INTEGER,day2 INTEGER,day3 INTEGER,"
                    + "day4 INTEGER,day5 INTEGER,day6 INTEGER,day7 INTEGER,colorCode INTEGER,scheduleName TEXT,"
                    + "deviceAddress TEXT,axisGroupdeviceID INTEGER,state INTEGER,nodeAddress TEXT)";

    /**
     * The template table's primary key is ScheduleTemplateID rather than _id, and
     * TemplateDBOperation uses that column in its update and delete conditions.
     */
    private static final String CREATE_TEMPLATE_TABLE =
            "CREATE TABLE " + TemplateDBContract.ScheduleTemplate.TABLE_NAME + " ("
                    + TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SUN + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_MON + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_TUE + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_WED + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_THU + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_FRI + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DAY_SAT + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_DESCRIPTION + " TEXT,"
                    + TemplateDBContract.ScheduleTemplate.COLUMN_TEMPLATE_NAME + " TEXT"
                    + ")";

    /**
     * Entry rows use _id from BaseColumns as their key and ScheduleTemplateID as the link back to
     * a template row.
     */
    private static  final String CREATE_TEMPLATE_ENTRY_TABLE =
            "CREATE TABLE " + TemplateDBContract.ScheduleTemplateEntry.TABLE_NAME + " ("
                    + TemplateDBContract.ScheduleTemplateEntry._ID + " INTEGER PRIMARY KEY,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_TEMPLATE_ID + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_START_MINUTES + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_END_MINUTES + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_START_HOURS + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_END_HOURS + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_BLIND_POSITION + " INTEGER,"
                    + TemplateDBContract.ScheduleTemplateEntry.COLUMN_SLOWMODE_ENABLED + " INTEGER"
                    + ")";

    /**
     * IF EXISTS lets the drop sequence run even when a table is absent, so a drop never fails
     * before onCreate is reached.
     */
    private static final String DELETE_SCHEDULE_GROUP_TABLE =
            "DROP TABLE IF EXISTS ScheduleGroupTable";

    private static final String DELETE_SCHEDULE_TABLE =
            "DROP TABLE IF EXISTS ScheduleTable";

    private static final String DELETE_TEMPLATE_TABLE =
            "DROP TABLE IF EXISTS " + TemplateDBContract.ScheduleTemplate.TABLE_NAME;

    private static final String DELETE_TEMPLATE_ENTRY_TABLE =
            "DROP TABLE IF EXISTS " + TemplateDBContract.ScheduleTemplateEntry.TABLE_NAME;

    public ScheduleDBSQLiteHelper(Context context){
        // The null factory selects the default cursor; the version passed here is compared with
        // the stored one to choose between onCreate, onUpgrade and onDowngrade.
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * Runs only for a database with no stored version; the CREATE statements have no IF NOT
     * EXISTS, so running them while the tables exist fails, which is why onUpgrade and
     * RecreateTable drop the tables first.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(CREATE_SCHEDULE_TABLE);                  //Helper to create the schedule grouptable
        db.execSQL(CREATE_SCHEDULE_GROUP_TABLE);            //Helper to create the Schedule Table
        db.execSQL(CREATE_TEMPLATE_TABLE);                  //Create the Template table
        db.execSQL(CREATE_TEMPLATE_ENTRY_TABLE);            //Create the Template entry table
    }

    /**
     * All four tables are dropped before onCreate rebuilds them; no data is migrated, whatever
     * oldVersion and newVersion are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
        db.execSQL(DELETE_SCHEDULE_TABLE);
        db.execSQL(DELETE_SCHEDULE_GROUP_TABLE);
        db.execSQL(DELETE_TEMPLATE_TABLE);
        db.execSQL(DELETE_TEMPLATE_ENTRY_TABLE);
        this.onCreate(db);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, so delegating here means a move from version
     * 2 back to 1 also rebuilds empty tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db,int oldVersion, int newVersion){
        this.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * <p>this helper was made to easy use when there are big changes to the structure of the database. this will wipe all tables / all records</p>
     */
    public void RecreateTable(SQLiteDatabase db){
        // The caller must pass a writable handle; the steps match onUpgrade, so all schedules,
        // groups, templates and template entries are lost.
        db.execSQL(DELETE_SCHEDULE_TABLE);
        db.execSQL(DELETE_SCHEDULE_GROUP_TABLE);
        db.execSQL(DELETE_TEMPLATE_TABLE);
        db.execSQL(DELETE_TEMPLATE_ENTRY_TABLE);
        this.onCreate(db);
    }
}
