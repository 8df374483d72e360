/*
 * Defines the schema of a local SQLite database named "CloudDataDB" with four tables: firmware
 * data, firmware history, device inventory and group data. Each table has an integer _id key and
 * an integer state column. SQLiteOpenHelper calls onCreate the first time the database is opened.
 * It calls onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION, and
 * both of those drop all four tables and rebuild them, so every stored row is lost. The class only
 * sets up the tables and reads or writes no rows itself.
 */
package life.axis.axisblinds.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CloudDataSQLiteHelper extends SQLiteOpenHelper {
    /**
     * Changing this number, up or down, makes the next open run onUpgrade or onDowngrade, which
     * wipes all four tables.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "CloudDataDB";

    /**
     * Declaring _id as INTEGER PRIMARY KEY makes it an alias for SQLite's rowid, so a row inserted
     * without an _id is given the next free one.
     */
    private static final String CREATE_FIRMWARE_DATA_TABLE = "CREATE TABLE CloudFirmwareData"
            + " (_id INTEGER PRIMARY KEY,"
            + "btAddress TEXT,"
            + "modelVersion TEXT,"
            + "firmwareVersion TEXT,"
            + "date TEXT,"
            + "state INTEGER)";

    /**
     * IF EXISTS lets onUpgrade run even when this table was never created, for example on a
     * database from a version that lacked it.
     */
    private static final String DELETE_FIRMWARE_DATA_TABLE = "DROP TABLE IF EXISTS CloudFirmwareData";


    private static final String CREATE_FIRMWARE_HISTORY_TABLE = "CREATE TABLE CloudHistoryFirmwareData"
            + " (_id INTEGER PRIMARY KEY,"
            + "btAddress TEXT,"
            + "historyID TEXT,"
            + "firmwareVersion TEXT,"
            + "prevfirmwareVersion TEXT,"
            + "updateStatus INTEGER,"
            + "updateDate TEXT,"
            + "state INTEGER)";

    private static final String DELETE_FIRMWARE_HISTORY_TABLE = "DROP TABLE IF EXISTS CloudHistoryFirmwareData";


    /**
     * primaryKey here is a plain TEXT column with no constraint; only _id is the real key.
     */
    private static final String CREATE_DEVICE_INVENTORY_DATA_TABLE = "CREATE TABLE CloudDeviceInventoryData"
            + " (_id INTEGER PRIMARY KEY,"
            + "primaryKey TEXT,"
            + "modelVersion TEXT,"
            + "firmwareVersion TEXT,"
            + "date TEXT,"
            + "gearName TEXT,"
            + "deviceType TEXT,"
            + "ownerId TEXT,"
            + "powerType TEXT,"
            + "mountingType TEXT,"
            + "shadeType TEXT,"
            + "smartHome INTEGER,"
            + "state INTEGER)";

    private static final String DELETE_DEVICE_INVENTORY_TABLE = "DROP TABLE IF EXISTS CloudDeviceInventoryData";



    /**
     * dataList is a single TEXT column, so any list stored in it has to be serialised by the
     * writer and parsed by the reader.
     */
    private static final String CREATE_GROUP_DATA_TABLE = "CREATE TABLE CloudGroupData"
            + " (_id INTEGER PRIMARY KEY,"
            + "primaryKey TEXT,"
            + "sortKey TEXT,"
            + "dataList TEXT,"
            + "gearIdentifier TEXT,"
            + "count INTEGER,"
            + "state INTEGER)";

    private static final String DELETE_GROUP_DATA_TABLE = "DROP TABLE IF EXISTS CloudGroupData";

    public CloudDataSQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These CREATE statements have no IF NOT EXISTS, so they only succeed on tables that do
        // not exist yet, as on first open or after the drops in onUpgrade.
        db.execSQL(CREATE_FIRMWARE_DATA_TABLE);
        db.execSQL(CREATE_FIRMWARE_HISTORY_TABLE);
        db.execSQL(CREATE_DEVICE_INVENTORY_DATA_TABLE);
        db.execSQL(CREATE_GROUP_DATA_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops must come before onCreate, because onCreate's CREATE TABLE statements would
        // fail on tables that still exist.
        db.execSQL(DELETE_FIRMWARE_DATA_TABLE);
        db.execSQL(DELETE_FIRMWARE_HISTORY_TABLE);
        db.execSQL(DELETE_DEVICE_INVENTORY_TABLE);
        db.execSQL(DELETE_GROUP_DATA_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so this override lets an older schema
        // version open by rebuilding the same empty tables.
        onUpgrade(db, oldVersion, newVersion);
    }
}
