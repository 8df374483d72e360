/*
 * Creates and versions the "GearsDB" SQLite database with the gearsDevice and gearsGroup tables.
 * Both CREATE statements take their column names from GearsDBContract, so GearsDBOperations writes
 * and queries the same names. SQLiteOpenHelper calls onCreate on first open, and on any version
 * mismatch, up or down, both tables are dropped and rebuilt, so every stored device and group is
 * lost. Neither btAddress nor the node address column has a UNIQUE constraint; only _id is a key.
 */
package life.axis.axisblinds.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GearsSQLiteHelper extends SQLiteOpenHelper {

    //Database info
    private static final int DATABASE_VERSION = 3;
    /**
     * Named separately from "CloudDataDB", so these tables live in their own file and have their
     * own version.
     */
    private static final String DATABASE_NAME = "GearsDB";

    //Create tables query
    private static final String CREATE_DEVICE_TABLE = "CREATE TABLE " + GearsDBContract.AxisGearDeviceEntry.TABLE_NAME
            + " (_id INTEGER PRIMARY KEY,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_DEVICE_NAME + " TEXT,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_BT_ADDRESS + " TEXT,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_NODE_ADDRESS + " TEXT,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_BATTERY_LEVEL + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_LIPO_LEVEL + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_TYPE + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_CALIBRATED + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_POSITION + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_MASTER + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_GROUPID + " INTEGER,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_FIRMWAREVERSION + " TEXT,"
            + GearsDBContract.AxisGearDeviceEntry.COLUMN_HARDWAREVERSION + " TEXT)";

    /**
     * The "_id" primary key here is the column read through AxisGearGroupEntry._ID and used as
     * each group's id when the groups are loaded.
     */
    private static final String CREATE_GROUP_TABLE = "CREATE TABLE " + GearsDBContract.AxisGearGroupEntry.TABLE_NAME
            + " (_id INTEGER PRIMARY KEY,"
            + GearsDBContract.AxisGearGroupEntry.COLUMN_GROUP_NAME + " TEXT,"
            + GearsDBContract.AxisGearGroupEntry.COLUMN_NODE_ADDRESS + " TEXT,"
            + GearsDBContract.AxisGearGroupEntry.COLUMN_DEVICES_NAME + " TEXT,"
            + GearsDBContract.AxisGearGroupEntry.COLUMN_ICON_RES + " INTEGER,"
            + GearsDBContract.AxisGearGroupEntry.COLUMN_BACKGROUND_RES + " INTEGER,"
            + GearsDBContract.AxisGearGroupEntry.COLUMN_BLIND_POSITION + " INTEGER)";

    //Delete tables query
    private static final String DELETE_DEVICE_TABLE = "DROP TABLE IF EXISTS " + GearsDBContract.AxisGearDeviceEntry.TABLE_NAME;
    /**
     * IF EXISTS keeps onUpgrade from failing when a table is absent.
     */
    private static final String DELETE_GROUP_TABLE = "DROP TABLE IF EXISTS " + GearsDBContract.AxisGearGroupEntry.TABLE_NAME;

    public GearsSQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The two tables have no foreign keys between them, so the order they are created in does
        // not matter.
        db.execSQL(CREATE_DEVICE_TABLE);
        db.execSQL(CREATE_GROUP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped first, because the CREATE statements in onCreate would fail on
        // tables that already exist.
        db.execSQL(DELETE_DEVICE_TABLE);
        db.execSQL(DELETE_GROUP_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so delegating here makes a lower version
        // rebuild both tables instead.
        onUpgrade(db, oldVersion, newVersion);
    }
}
