/*
 * Moves AxisGearDevice and AxisGearGroup objects in and out of the gearsDevice and gearsGroup
 * tables, turning fields into ContentValues on write and reading cursor columns by fixed index on
 * read. The caller must first call openToRead or openToWrite to set the shared database field.
 * Every method checks that this database is non-null and open; write methods also require that it
 * is not read-only and return -1 when a check fails, while list methods return null. Devices are
 * matched by btAddress and groups by the string form of their node address from
 * AxisGearGroup.nodeAddressByteToString.
 */
package life.axis.axisblinds.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;

public class GearsDBOperations {

    private SQLiteOpenHelper sqLiteHelper;
    /**
     * Stays null until one of the open methods runs. After close() the object is still referenced,
     * but isOpen() is then false, so every operation falls through to its -1 or null result.
     */
    private SQLiteDatabase database;

    public GearsDBOperations(SQLiteOpenHelper sqLiteHelper){
        this.sqLiteHelper = sqLiteHelper;
    }

    public void openToRead(){
        // getReadableDatabase normally hands back the same writable database and only gives a
        // read-only one when it cannot open for writing; the isReadOnly checks cover that case.
        database = sqLiteHelper.getReadableDatabase();
    }

    public void openToWrite(){
        database = sqLiteHelper.getWritableDatabase();
    }

    public void close(){
        // Closes the database the helper handed out, so the caller must call openToRead or
        // openToWrite again before any further operation.
        sqLiteHelper.close();
    }

    //INSERT
    public long addAxisGearDevice(AxisGearDevice gear){
        // Returning -1 here matches what SQLiteDatabase.insert returns on failure, so a caller
        // cannot tell a closed or read-only database apart from a failed insert.
        if(database != null && database.isOpen()){
            if(!database.isReadOnly()){
                ContentValues values = new ContentValues();

                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_DEVICE_NAME, gear.getName());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BT_ADDRESS, gear.getBtAddress());
                // The byte node address is stored as text and turned back into bytes with
                // nodeAddressStringToByte in parseDeviceCursor, so the two conversions must stay
                // inverses of each other.
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_NODE_ADDRESS, AxisGearGroup.nodeAddressByteToString(gear.getNodeAddress()));
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_LIPO_LEVEL, gear.getLipoLevel());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BATTERY_LEVEL, gear.getBatteryLevel());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_TYPE, gear.getBlindType());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_POSITION, gear.getBlindPosition());
                // The boolean becomes 1 or 0, and parseDeviceCursor treats only 1 as true.
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_CALIBRATED, (gear.isCalibrated())? (1) : (0));
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_MASTER, gear.getMaster());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_GROUPID, gear.getGroupID());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_FIRMWAREVERSION, gear.getFirmwareVersion());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_HARDWAREVERSION, gear.getHardwareVersion());

                // Returns the new row id, or -1 on error. btAddress has no UNIQUE constraint, so
                // adding the same device twice creates two rows, and both of them are later hit by
                // update and delete.
                long res = database.insert(GearsDBContract.AxisGearDeviceEntry.TABLE_NAME, GearsDBContract.AxisGearDeviceEntry.COLUMN_NAME_NULLABLE, values);

                return res;
            }
        }
        return -1;
    }

    /**
     * btAddress is left out of the values because it is the lookup key. The result is the number
     * of rows changed, which is 0 when no stored device has this address.
     */
    public long updateAxisGearDevice(AxisGearDevice device){
        if(database != null && database.isOpen()){
            if(!database.isReadOnly()){
                ContentValues values = new ContentValues();

                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_DEVICE_NAME, device.getName());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_NODE_ADDRESS, AxisGearGroup.nodeAddressByteToString(device.getNodeAddress()));
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_LIPO_LEVEL, device.getLipoLevel());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BATTERY_LEVEL, device.getBatteryLevel());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_TYPE, device.getBlindType());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_POSITION, device.getBlindPosition());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_CALIBRATED, (device.isCalibrated())? (1) : (0));
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_MASTER, device.getMaster());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_GROUPID, device.getGroupID());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_FIRMWAREVERSION, device.getFirmwareVersion());
                values.put(GearsDBContract.AxisGearDeviceEntry.COLUMN_HARDWAREVERSION, device.getHardwareVersion());

                // The address is bound as a selection argument rather than joined into the SQL, so
                // quotes or other characters in it cannot change the statement.
                long res = database.update(GearsDBContract.AxisGearDeviceEntry.TABLE_NAME, values, GearsDBContract.AxisGearDeviceEntry.COLUMN_BT_ADDRESS+"=?", new String[]{device.getBtAddress()});

                return res;
            }
        }
        return -1;
    }

    public long deleteAxisGearDevice(AxisGearDevice device){
        if(database != null && database.isOpen()){
            if(!database.isReadOnly()) {

                // Removes every row with this btAddress and returns how many were deleted; a
                // device that is not stored gives 0.
                long res = database.delete(GearsDBContract.AxisGearDeviceEntry.TABLE_NAME, GearsDBContract.AxisGearDeviceEntry.COLUMN_BT_ADDRESS+"=?", new String[]{device.getBtAddress()});

                return res;
            }
        }
        return -1;
    }

    public long addAxisGearGroup(AxisGearGroup group){
        if(database != null && database.isOpen()){
            if(!database.isReadOnly()){
                ContentValues values = new ContentValues();

                // Joins the group's device names with commas, for example ["Kitchen","Den"] gives
                // "Kitchen,Den". An empty list leaves an empty string. parseGroupCursor hands this
                // string back to the AxisGearGroup constructor unsplit.
                String namesListInASCII = "";

                for (String name: group.getDeviceNamesInGroup()) {
                    if(namesListInASCII.isEmpty())
                        namesListInASCII = name;
                    else
                        namesListInASCII = namesListInASCII +","+ name;
                }

                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_GROUP_NAME, group.getName());
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_NODE_ADDRESS, AxisGearGroup.nodeAddressByteToString((group.getNodeAddress())));
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_DEVICES_NAME, namesListInASCII);
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_ICON_RES, group.getIconResource());
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_BACKGROUND_RES, group.getBackgroundResource());
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_BLIND_POSITION, group.getBlindPosition());

                // Note that the group's own id is not written here; on read it comes from the
                // row's _id instead.
                long res = database.insert(GearsDBContract.AxisGearGroupEntry.TABLE_NAME, GearsDBContract.AxisGearGroupEntry.COLUMN_NAME_NULLABLE, values);

                return res;
            }
        }
        return -1;
    }

    /**
     * The node address is not among the updated values because it selects the row, so changing a
     * group's node address takes a delete and a new add.
     */
    public long updateAxisGearGroup(AxisGearGroup group){
        if(database != null && database.isOpen()){
            if(!database.isReadOnly()){
                ContentValues values = new ContentValues();

                String namesListInASCII = "";

                for (String name: group.getDeviceNamesInGroup()) {
                    if(namesListInASCII.isEmpty())
                        namesListInASCII = name;
                    else
                        namesListInASCII = namesListInASCII +","+ name;
                }


                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_GROUP_NAME, group.getName());
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_DEVICES_NAME, namesListInASCII);
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_ICON_RES, group.getIconResource());
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_BACKGROUND_RES, group.getBackgroundResource());
                values.put(GearsDBContract.AxisGearGroupEntry.COLUMN_BLIND_POSITION, group.getBlindPosition());

                // The group is found by the string form of its node address, which must match the
                // string that addAxisGearGroup stored.
                long res = database.update(GearsDBContract.AxisGearGroupEntry.TABLE_NAME, values, GearsDBContract.AxisGearGroupEntry.COLUMN_NODE_ADDRESS+"=?", new String[]{AxisGearGroup.nodeAddressByteToString(group.getNodeAddress())});

                return res;
            }
        }
        return -1;
    }

    public long deleteAxisGearGroup(AxisGearGroup group){
        if(database != null && database.isOpen()){
            if(!database.isReadOnly()) {

                // Removes every group row whose stored node address string matches and returns the
                // count, which is 0 if none matches.
                long res = database.delete(GearsDBContract.AxisGearGroupEntry.TABLE_NAME, GearsDBContract.AxisGearGroupEntry.COLUMN_NODE_ADDRESS+"=?", new String[]{AxisGearGroup.nodeAddressByteToString(group.getNodeAddress())});

                return res;
            }
        }
        return -1;
    }

    //GET ALL
    public ArrayList<AxisGearDevice> getAllAxisGearDevices(){
        // The result is null when the database is not open and an empty list when the table has no
        // rows, so callers must handle both.
        if(database != null && database.isOpen()){
            ArrayList<AxisGearDevice> listDevices = new ArrayList<>();

            // parseDeviceCursor reads the cursor by position, so this order fixes the indexes:
            // name 0, btAddress 1, node address 2, up to hardware version 11. Reordering this
            // array breaks the parse.
            String[] allColumns = {
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_DEVICE_NAME,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_BT_ADDRESS,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_NODE_ADDRESS,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_LIPO_LEVEL,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_BATTERY_LEVEL,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_TYPE,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_BLIND_POSITION,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_CALIBRATED,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_MASTER,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_GROUPID,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_FIRMWAREVERSION,
                    GearsDBContract.AxisGearDeviceEntry.COLUMN_HARDWAREVERSION
            };

            Cursor cursor = database.query(GearsDBContract.AxisGearDeviceEntry.TABLE_NAME, allColumns, null, null, null, null, null);

            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                listDevices.add(parseDeviceCursor(cursor));
                cursor.moveToNext();
            }
            // The cursor is closed before the return so its resources are freed, and no parsed
            // object keeps a reference to it.
            cursor.close();
            return listDevices;
        }
        return null;
    }


    public ArrayList<AxisGearGroup> getAllAxisGearGroups(){
        if(database != null && database.isOpen()){
            ArrayList<AxisGearGroup> listGroups = new ArrayList<>();

            // _ID is placed last at index 6, where parseGroupCursor reads it as the group id.
            String[] allColumns = {
                    GearsDBContract.AxisGearGroupEntry.COLUMN_GROUP_NAME,
                    GearsDBContract.AxisGearGroupEntry.COLUMN_NODE_ADDRESS,
                    GearsDBContract.AxisGearGroupEntry.COLUMN_DEVICES_NAME,
                    GearsDBContract.AxisGearGroupEntry.COLUMN_ICON_RES,
                    GearsDBContract.AxisGearGroupEntry.COLUMN_BACKGROUND_RES,
                    GearsDBContract.AxisGearGroupEntry.COLUMN_BLIND_POSITION,
                    GearsDBContract.AxisGearGroupEntry._ID,
            };

            Cursor cursor = database.query(GearsDBContract.AxisGearGroupEntry.TABLE_NAME, allColumns, null, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                listGroups.add(parseGroupCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return listGroups;
        }
        return null;
    }

    //GET SINGLE OBJECT FROM CURSOR
    private AxisGearGroup parseGroupCursor(Cursor cursor){
        // Indexes follow the projection in getAllAxisGearGroups: 0 group name, 1 node address text
        // turned back into bytes, 2 the comma-joined device names string.
        AxisGearGroup g = new AxisGearGroup(cursor.getString(0), AxisGearGroup.nodeAddressStringToByte(cursor.getString(1)), cursor.getString(2));
        g.setIconResource(cursor.getInt(3));
        g.setBackgroundResource(cursor.getInt(4));
        g.setBlindPosition(cursor.getInt(5));
        // The group id comes from the table's _id primary key, which SQLite assigned at insert
        // time.
        g.setGroupID(cursor.getInt(6));

        return g;
    }

    private AxisGearDevice parseDeviceCursor(Cursor cursor){
        // Name and btAddress come from indexes 0 and 1 of the projection in getAllAxisGearDevices.
        AxisGearDevice d = new AxisGearDevice(cursor.getString(0), cursor.getString(1));
        d.setNodeAddress(AxisGearGroup.nodeAddressStringToByte(cursor.getString(2)));
        d.setLipoLevel(cursor.getInt(3));
        d.setBatteryLevel(cursor.getInt(4));
        d.setBlindType(cursor.getInt(5));
        d.setBlindPosition(cursor.getInt(6));
        // Any stored value other than 1, including 0 or null (which getInt reads as 0), becomes
        // not calibrated.
        d.setCalibrated((cursor.getInt(7)==1));
        d.setMaster(cursor.getInt(8));
        d.setGroupID(cursor.getInt(9));
        // Firmware and hardware versions are TEXT columns, read back as strings at indexes 10 and
        // 11.
        d.setFirmwareVersion(cursor.getString(10));
        d.setHardwareVersion(cursor.getString(11));

        return d;
    }
}
