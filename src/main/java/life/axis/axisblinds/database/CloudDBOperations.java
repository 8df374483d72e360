/*
 * Stores, updates, reads and deletes rows in the four tables named by CloudDataDBContract:
 * firmware, firmware history, device inventory and groups. A caller first sets the shared database
 * field with openToRead or openToWrite, then calls the add, update, query or delete methods that
 * use it. The add and update methods return -1 when that handle is missing, closed or read-only,
 * and every public query returns null when it is missing or closed. UpdateCloudFirmwareVersion,
 * UpdateCloudGroup and updateCloudDeviceInventoryAttributes open and close the connection
 * themselves: they read the matching rows, close, reopen for writing, rewrite each row with its
 * update state, and close again. A group's device list is stored as one comma-joined string and
 * split back into a list when read.
 */
package life.axis.axisblinds.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.awsServer.cloudClass.CloudDeviceInventoryData;
import life.axis.axisblinds.awsServer.cloudClass.CloudFirmwareData;
import life.axis.axisblinds.awsServer.cloudClass.CloudGroupData;
import life.axis.axisblinds.awsServer.cloudClass.CloudHistoryFirmwareData;
import life.axis.axisblinds.database.CloudDataDBContract.CloudDeviceInventoryDataDB;
import life.axis.axisblinds.database.CloudDataDBContract.CloudFirmwareDataDB;
import life.axis.axisblinds.database.CloudDataDBContract.CloudGroupDataDB;
import life.axis.axisblinds.database.CloudDataDBContract.CloudHistoryFirmwareDataDB;

/**
 * Each instance keeps one helper and the last handle taken from it. The three batch Update methods
 * end by closing that handle, so after they return the caller must open again before calling an
 * add, update or query method.
 */
public class CloudDBOperations {
    /**
     * Owns the connection; close() closes the helper, which also closes any handle held in
     * database.
     */
    private SQLiteOpenHelper sqLiteHelper;
    /**
     * Null until an open method runs. After close() it still points at the closed handle, so the
     * isOpen() checks, not the null checks, are what catch a closed connection.
     */
    private SQLiteDatabase database;

    /**
     * Opens nothing; openToRead or openToWrite must be called before any query or write.
     */
    public CloudDBOperations(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteHelper=sqLiteOpenHelper;
    }

    /**
     * getReadableDatabase can hand back a writable handle, so the write methods guard on
     * isReadOnly() rather than on which open method was called.
     */
    public void openToRead() {
        database = sqLiteHelper.getReadableDatabase();
    }

    /**
     * Needed before the add and update methods, which otherwise return -1. It is also needed
     * before DeleteFirmwareAndHistoryData and DeleteGroupData, which use the handle without any
     * check.
     */
    public void openToWrite() {
        database = sqLiteHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper rather than the field, so the stored handle becomes closed but
     * stays non-null.
     */
    public void close() {
        sqLiteHelper.close();
    }

    /**
     * Inserts one firmware row and returns the new row id. insert also returns -1 when the insert
     * itself fails, so -1 alone does not show whether the handle was unusable or the insert was
     * rejected.
     */
    public long addFirmwareData(CloudFirmwareData cloudFirmwareData) {
        // The write guard shared by every add and update method: the handle must exist, be open
        // and be writable.
        if(database!=null && database.isOpen() && !database.isReadOnly()) {
            ContentValues values = new ContentValues();
            values.put(CloudFirmwareDataDB.COLUMN_BT_ADDRESS, cloudFirmwareData.getBTAddress());
            values.put(CloudFirmwareDataDB.COLUMN_FIRMWARE_VERSION, cloudFirmwareData.getFirmwareVersion());
            values.put(CloudFirmwareDataDB.COLUMN_HARDWARE_VERSION, cloudFirmwareData.getHardwareVersion());
            values.put(CloudFirmwareDataDB.COLUMN_OBTAIN_DATE, cloudFirmwareData.getObtainDate());
            values.put(CloudFirmwareDataDB.COLUMN_STATE, cloudFirmwareData.getState());
            // The second argument is the null-column hack for an empty ContentValues. Five keys
            // are always put here, even with null values, so it never takes effect.
            long insertId = database.insert(CloudFirmwareDataDB.TABLE_NAME, CloudFirmwareDataDB.COLUMN_NAME_NULLABLE, values);
            return insertId;
        } else {
            return -1;
        }
    }

    /**
     * Builds the row from the group object; a null device list throws NullPointerException in the
     * join loop below.
     */
    public long addGroupData(CloudGroupData cloudGroupData) {

        if (database!=null && database.isOpen() && !database.isReadOnly()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CloudGroupDataDB.COLUMN_PRIMARY_KEY, cloudGroupData.getPrimaryKey());
            contentValues.put(CloudGroupDataDB.COLUMN_SORT_KEY, cloudGroupData.getSortKey());
            contentValues.put(CloudGroupDataDB.COLUMN_GEAR_IDENTIFIER, cloudGroupData.getGearIdentifier());
            contentValues.put(CloudGroupDataDB.COLUMN_COUNT, cloudGroupData.getDataCount());
            List<String> deviceList = cloudGroupData.getDeviceList();
            // Each device is followed by a comma, so ["A","B"] becomes "A,B," and an empty list
            // becomes "". A device string that itself contains a comma would come back as two
            // entries from parseGroupDataCursor.
            String devices = "";
            for (String device : deviceList) {
                devices += device+",";
            }
            contentValues.put(CloudGroupDataDB.COLUMN_DATALIST, devices);
            contentValues.put(CloudGroupDataDB.COLUMN_STATE, cloudGroupData.getState());
            // Returns the new row id or -1. Nothing here checks for an existing row with the same
            // primary key and sort key.
            long insertId = database.insert(CloudGroupDataDB.TABLE_NAME, CloudGroupDataDB.COLUMN_PRIMARY_KEY, contentValues);
            return insertId;
        } else {
            return -1;
        }


    }

    /**
     * Copies twelve columns from the inventory object and returns the new row id, or -1 when the
     * handle is not writable or the insert fails.
     */
    public long addDeviceData(CloudDeviceInventoryData cloudDeviceData) {

        if (database!=null && database.isOpen() && !database.isReadOnly()) {
            ContentValues values = new ContentValues();
            values.put(CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY, cloudDeviceData.getPrimaryKey());
            values.put(CloudDeviceInventoryDataDB.COLUMN_FIRMWARE_VERSION, cloudDeviceData.getFirmwareVersion());
            values.put(CloudDeviceInventoryDataDB.COLUMN_HARDWARE_VERSION, cloudDeviceData.getHardwareVersion());
            values.put(CloudDeviceInventoryDataDB.COLUMN_OBTAIN_DATE, cloudDeviceData.getObtainDate());
            values.put(CloudDeviceInventoryDataDB.COLUMN_GEAR_NAME, cloudDeviceData.getGearName());
            values.put(CloudDeviceInventoryDataDB.COLUMN_POWER_TYPE, cloudDeviceData.getPowerType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_MOUNTING_TYPE, cloudDeviceData.getMountingType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_SHADE_TYPE, cloudDeviceData.getShadeType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_OWNER_ID, cloudDeviceData.getOwnerId());
            values.put(CloudDeviceInventoryDataDB.COLUMN_DEVICE_TYPE, cloudDeviceData.getDeviceType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_SMART_HOME, cloudDeviceData.getSmartHome());
            values.put(CloudDeviceInventoryDataDB.COLUMN_STATE, cloudDeviceData.getState());
            long insertId = database.insert(CloudDeviceInventoryDataDB.TABLE_NAME, CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY, values);
            return insertId;
        } else {
            return -1;
        }


    }

    /**
     * Rewrites the firmware columns of every row with this object's bluetooth address. It returns
     * the number of rows changed, which is 0 when no row has that address, or -1 when the handle
     * is not writable.
     */
    public long updateCloudFirmwareData(CloudFirmwareData cloudFirmwareData) {
        if(database!=null && database.isOpen() && !database.isReadOnly())
        {
            ContentValues values = new ContentValues();
            values.put(CloudFirmwareDataDB.COLUMN_BT_ADDRESS, cloudFirmwareData.getBTAddress());
            values.put(CloudFirmwareDataDB.COLUMN_FIRMWARE_VERSION, cloudFirmwareData.getFirmwareVersion());
            values.put(CloudFirmwareDataDB.COLUMN_HARDWARE_VERSION, cloudFirmwareData.getHardwareVersion());
            values.put(CloudFirmwareDataDB.COLUMN_OBTAIN_DATE, cloudFirmwareData.getObtainDate());
            values.put(CloudFirmwareDataDB.COLUMN_STATE, cloudFirmwareData.getState());

            // COLUMN_NAME_NULLABLE is the same string as COLUMN_BT_ADDRESS in the contract, so
            // this filters on the address; the address column is rewritten with the value it
            // already has.
            String where = CloudFirmwareDataDB.COLUMN_NAME_NULLABLE + "=?";
            String whereArgs[] = {cloudFirmwareData.getBTAddress()};
            // update returns an int row count, widened to long here.
            long updateSuccess = database.update(CloudFirmwareDataDB.TABLE_NAME,values,where,whereArgs);
            return updateSuccess;
        } else {
            return -1;
        }
    }

    /**
     * Rewrites every column of all rows sharing this object's primary key, including the sort key.
     * If several rows share a primary key with different sort keys, they all end up with this
     * object's sort key and device list.
     */
    public long updateCloudGroupData(CloudGroupData cloudGroupData) {
        if(database!=null && database.isOpen() && !database.isReadOnly())
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CloudGroupDataDB.COLUMN_PRIMARY_KEY, cloudGroupData.getPrimaryKey());
            contentValues.put(CloudGroupDataDB.COLUMN_SORT_KEY, cloudGroupData.getSortKey());
            contentValues.put(CloudGroupDataDB.COLUMN_COUNT,cloudGroupData.getDataCount());
            contentValues.put(CloudGroupDataDB.COLUMN_GEAR_IDENTIFIER,cloudGroupData.getGearIdentifier());
            List<String> deviceList = cloudGroupData.getDeviceList();
            // Joined the same way as in addGroupData, for example "A,B," for two devices and ""
            // for none.
            String devices = "";
            for (String device : deviceList) {
                devices += device+",";
            }
            contentValues.put(CloudGroupDataDB.COLUMN_DATALIST, devices);
            contentValues.put(CloudGroupDataDB.COLUMN_STATE, cloudGroupData.getState());

            String where = CloudGroupDataDB.COLUMN_PRIMARY_KEY + "=?";
            // Only the primary key is matched; the sort key is not part of the filter.
            String whereArgs[] = {cloudGroupData.getPrimaryKey()};
            long updateSuccess = database.update(CloudGroupDataDB.TABLE_NAME,contentValues,where,whereArgs);
            return updateSuccess;
        } else {
            return -1;
        }
    }

    /**
     * Matches on the inventory primary key and replaces all eleven other columns. It returns the
     * number of rows changed, or -1 when the handle is not writable.
     */
    public long updateCloudDeviceData(CloudDeviceInventoryData cloudDeviceData) {
        if(database!=null && database.isOpen() && !database.isReadOnly())
        {
            ContentValues values = new ContentValues();
            values.put(CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY, cloudDeviceData.getPrimaryKey());
            values.put(CloudDeviceInventoryDataDB.COLUMN_FIRMWARE_VERSION, cloudDeviceData.getFirmwareVersion());
            values.put(CloudDeviceInventoryDataDB.COLUMN_HARDWARE_VERSION, cloudDeviceData.getHardwareVersion());
            values.put(CloudDeviceInventoryDataDB.COLUMN_OBTAIN_DATE, cloudDeviceData.getObtainDate());
            values.put(CloudDeviceInventoryDataDB.COLUMN_GEAR_NAME, cloudDeviceData.getGearName());
            values.put(CloudDeviceInventoryDataDB.COLUMN_DEVICE_TYPE, cloudDeviceData.getDeviceType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_OWNER_ID, cloudDeviceData.getOwnerId());
            values.put(CloudDeviceInventoryDataDB.COLUMN_SHADE_TYPE, cloudDeviceData.getShadeType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_MOUNTING_TYPE, cloudDeviceData.getMountingType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_POWER_TYPE, cloudDeviceData.getPowerType());
            values.put(CloudDeviceInventoryDataDB.COLUMN_SMART_HOME, cloudDeviceData.getSmartHome());
            values.put(CloudDeviceInventoryDataDB.COLUMN_STATE, cloudDeviceData.getState());

            String where = CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY + "=?";
            // A primary key with no stored row gives 0 and inserts nothing; the caller must use
            // addDeviceData for new devices.
            String whereArgs[] = {cloudDeviceData.getPrimaryKey()};
            long updateSuccess = database.update(CloudDeviceInventoryDataDB.TABLE_NAME,values,where,whereArgs);
            return updateSuccess;
        } else {
            return -1;
        }
    }

    /**
     * Stores the history id exactly as the object holds it. UpdateFirmwareHistoryLog later finds
     * the row by an id rebuilt from the address and date, so the two must be equal for that update
     * to match.
     */
    public long addFirmwareHistoryLog(CloudHistoryFirmwareData cloudHistoryFirmwareData) {
        if (database!=null && database.isOpen() && !database.isReadOnly()) {
            ContentValues values = new ContentValues();
            values.put(CloudHistoryFirmwareDataDB.COLUMN_BT_ADDRESS, cloudHistoryFirmwareData.getBTAddress());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_FIRMWARE_VERSION,cloudHistoryFirmwareData.getFirmwareVersion());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_PREVFIRMWARE_VERSION,cloudHistoryFirmwareData.getPrevfirmwareVersion());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_UPDATE_DATE,cloudHistoryFirmwareData.getUpdateDate());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_STATE, cloudHistoryFirmwareData.getState());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_UPDATE_STATUS,cloudHistoryFirmwareData.getUpdateStatus());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_HISTORY_ID,cloudHistoryFirmwareData.getHistoryID());
            long insertId = database.insert(CloudHistoryFirmwareDataDB.TABLE_NAME, CloudHistoryFirmwareDataDB.COLUMN_NAME_NULLABLE, values);
            return insertId;
        } else {
            return -1;
        }
    }

    /**
     * Returns the rows changed, 0 when no stored history id matches, or -1 when the handle is not
     * writable.
     */
    public long UpdateFirmwareHistoryLog(CloudHistoryFirmwareData cloudHistoryFirmwareData) {
        if(database!=null && database.isOpen() && !database.isReadOnly())
        {
            ContentValues values = new ContentValues();
            values.put(CloudHistoryFirmwareDataDB.COLUMN_BT_ADDRESS, cloudHistoryFirmwareData.getBTAddress());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_FIRMWARE_VERSION,cloudHistoryFirmwareData.getFirmwareVersion());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_PREVFIRMWARE_VERSION,cloudHistoryFirmwareData.getPrevfirmwareVersion());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_UPDATE_DATE,cloudHistoryFirmwareData.getUpdateDate());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_STATE, cloudHistoryFirmwareData.getState());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_UPDATE_STATUS,cloudHistoryFirmwareData.getUpdateStatus());
            values.put(CloudHistoryFirmwareDataDB.COLUMN_HISTORY_ID,cloudHistoryFirmwareData.getHistoryID());

            // the history id is the bluetooth address followed by the update date
            String where = CloudHistoryFirmwareDataDB.COLUMN_HISTORY_ID + "=?";
            // The key is rebuilt from the object's address and date, not taken from
            // getHistoryID(). For example, address "X" with date "Y" matches a stored id "XY". If
            // the object's update date differs from the one used at insert, no row matches and 0
            // is returned.
            String whereArgs[] = {(cloudHistoryFirmwareData.getBTAddress() + cloudHistoryFirmwareData.getUpdateDate())};
            long updateSuccess = database.update(CloudHistoryFirmwareDataDB.TABLE_NAME,values,where,whereArgs);
            return updateSuccess;
        } else {
            return -1;
        }

    }

    /**
     * <b>public void UpdateCloudFirmwareVersion(String btAddress, String newFirmwareVersion)</b>
     * <p>
     *     Updates the CloudFirmwareData Table.
     *     The firmware version of the rows for the given bluetooth address is replaced and their
     *     state is set to 1 so that they are picked up for the next sync with the cloud.
     * </p>
     * @param btAddress bluetooth address of the device for which firmware update called
     * @param newFirmwareVersion the new firmware version of the device
     */
    public void UpdateCloudFirmwareVersion(String btAddress, String newFirmwareVersion)
    {
        // Replaces whatever handle the caller had open. The method ends with close(), leaving the
        // instance closed.
        openToRead();
        ArrayList<CloudFirmwareData> checkFirmwareDataList = new ArrayList<CloudFirmwareData>();
        // The order must match the indexes parseFirmwareDataCursor reads: address 0, hardware
        // version 1, firmware version 2, date 3, state 4.
        String fields[] = {
                CloudFirmwareDataDB.COLUMN_BT_ADDRESS,
                CloudFirmwareDataDB.COLUMN_HARDWARE_VERSION,
                CloudFirmwareDataDB.COLUMN_FIRMWARE_VERSION,
                CloudFirmwareDataDB.COLUMN_OBTAIN_DATE,
                CloudFirmwareDataDB.COLUMN_STATE
        };
        String where= CloudFirmwareDataDB.COLUMN_BT_ADDRESS+"=?";
        String whereArgs[]= {btAddress};

        Cursor cursor = database.query(CloudFirmwareDataDB.TABLE_NAME, fields, where, whereArgs,null,null,null);
        // With no matching row, moveToFirst returns false and isAfterLast is true, so the loop is
        // skipped and nothing is updated later.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CloudFirmwareData cloudFirmwareData = parseFirmwareDataCursor(cursor);
            checkFirmwareDataList.add(cloudFirmwareData);
            cursor.moveToNext();
        }
        cursor.close();
        // The rows are copied into the list and the cursor is closed before this call, because
        // close() shuts the database the cursor came from.
        close();
        openToWrite();
        // Each matched row keeps its hardware version and date, receives the new firmware version
        // and the update state, and is written back through updateCloudFirmwareData, which matches
        // on the same address.
        for (CloudFirmwareData cloudFirmwareData:checkFirmwareDataList) {
            cloudFirmwareData.setState(CloudFirmwareData.TO_UPDATE_STATE);
            cloudFirmwareData.setFirmwareVersion(newFirmwareVersion);
            updateCloudFirmwareData(cloudFirmwareData);
        }
        close();
    }

    /**
     * void UpdateCloudGroup(String primaryKey, String newSort, int noOfDevices, List<String> deviceList, String gearIdentifier)
     * <p>
     *     Updates the group rows with the given primary key and sets their state to 1 so that
     *     they are synced with the cloud.
     * </p>
     * @param primaryKey is the group id of the cloud group
     * @param newSort is the sortkey of the cloud group
     * @param noOfDevices is the number of devices in the group
     * @param deviceList is the new list of devices in the group
     * @param gearIdentifier is common gear identifier in the cloud
     */
    public void UpdateCloudGroup(String primaryKey, String newSort, int noOfDevices, List<String> deviceList, String gearIdentifier)
    {
        // Uses the same read, close, reopen-for-write, close sequence as
        // UpdateCloudFirmwareVersion, and leaves the instance closed.
        openToRead();
        ArrayList<CloudGroupData> checkGroupDataList = new ArrayList<CloudGroupData>();
        // The order must match parseGroupDataCursor: primary key 0, sort key 1, gear identifier 2,
        // data list 3, count 4, state 5.
        String fields[] = {
                CloudGroupDataDB.COLUMN_PRIMARY_KEY,
                CloudGroupDataDB.COLUMN_SORT_KEY,
                CloudGroupDataDB.COLUMN_GEAR_IDENTIFIER,
                CloudGroupDataDB.COLUMN_DATALIST,
                CloudGroupDataDB.COLUMN_COUNT,
                CloudGroupDataDB.COLUMN_STATE
        };
        String where= CloudGroupDataDB.COLUMN_PRIMARY_KEY+"=?";
        String whereArgs[]= {primaryKey};

        // Matches on primary key only, so rows of this group with any sort key are loaded.
        Cursor cursor = database.query(CloudGroupDataDB.TABLE_NAME, fields, where, whereArgs,null,null,null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CloudGroupData cloudGroupData = parseGroupDataCursor(cursor);
            checkGroupDataList.add(cloudGroupData);
            cursor.moveToNext();
        }
        cursor.close();
        close();
        openToWrite();
        // Each loaded row is written through updateCloudGroupData, which again matches on the
        // primary key alone. As a result, every row of the group ends with the same sort key,
        // count, gear identifier and device list.
        for (CloudGroupData groupData:checkGroupDataList) {
            groupData.setState(CloudGroupData.TO_UPDATE_STATE);
            groupData.setSortKey(newSort);
            groupData.setGearIdentifier(gearIdentifier);
            // noOfDevices is stored as given and is not derived from deviceList.size(), so the
            // caller must keep the two consistent.
            groupData.setDataCount(noOfDevices);
            groupData.setGearIdentifier(gearIdentifier);
            groupData.setDeviceList(deviceList);
            updateCloudGroupData(groupData);
        }

        close();
    }

    /**
     * Updates the Device inventory Table rows with the given primary key and sets their state to 1
     * so that they are synced with the cloud.
     *
     * @param btAddress   primary key of the device to update
     * @param firmVersion firmware version of the shades
     * @param smartHome   smart home status of the device
     * @param shadeType   shade type of the device
     * @param gearName    Name the user has given for the shades
     * @param isFirmVersionChange only the firmware version is updated
     * @param IsSmartHomeChange   only the smart home status is updated
     */
    public void updateCloudDeviceInventoryAttributes(String btAddress, String firmVersion,
                                                     int smartHome, String shadeType, String gearName ,boolean isFirmVersionChange, boolean IsSmartHomeChange) {
        // Uses the same read, close, reopen, close sequence as the other batch updates, matching
        // inventory rows whose primary key equals btAddress.
        openToRead();
        ArrayList<CloudDeviceInventoryData> checkDeviceDataList = new ArrayList<CloudDeviceInventoryData>();
        // The order must match parseDeviceInventoryDataCursor, indexes 0 to 11, with smart home at
        // 10 and state at 11.
        String fields[] = {
                CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY,
                CloudDeviceInventoryDataDB.COLUMN_HARDWARE_VERSION,
                CloudDeviceInventoryDataDB.COLUMN_FIRMWARE_VERSION,
                CloudDeviceInventoryDataDB.COLUMN_OBTAIN_DATE,
                CloudDeviceInventoryDataDB.COLUMN_GEAR_NAME,
                CloudDeviceInventoryDataDB.COLUMN_DEVICE_TYPE,
                CloudDeviceInventoryDataDB.COLUMN_OWNER_ID,
                CloudDeviceInventoryDataDB.COLUMN_POWER_TYPE,
                CloudDeviceInventoryDataDB.COLUMN_MOUNTING_TYPE,
                CloudDeviceInventoryDataDB.COLUMN_SHADE_TYPE,
                CloudDeviceInventoryDataDB.COLUMN_SMART_HOME,
                CloudDeviceInventoryDataDB.COLUMN_STATE
        };
        String where = CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY + "=?";
        String whereArgs[] = {btAddress};

        Cursor cursor = database.query(CloudDeviceInventoryDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CloudDeviceInventoryData cloudDeviceInventoryData = parseDeviceInventoryDataCursor(cursor);
            checkDeviceDataList.add(cloudDeviceInventoryData);
            cursor.moveToNext();
        }
        cursor.close();
        // The cursor is already closed here, so the write phase works only from the copied list.
        close();

        openToWrite();
        // The flags are checked in order. If isFirmVersionChange is true only the firmware version
        // changes, even when IsSmartHomeChange is also true; for example (true, true) ignores
        // smartHome. If only IsSmartHomeChange is true only the smart home value changes. If both
        // are false, four fields change.
        if(isFirmVersionChange){
            for (CloudDeviceInventoryData cloudDeviceInventoryData : checkDeviceDataList) {
                //sets to sync cloud
                cloudDeviceInventoryData.setState(CloudDeviceInventoryData.TO_UPDATE_STATE);
                //new firmware version from cloud call
                cloudDeviceInventoryData.setFirmwareVersion(firmVersion);
                updateCloudDeviceData(cloudDeviceInventoryData);
            }
        } else if( IsSmartHomeChange){
            for (CloudDeviceInventoryData cloudDeviceInventoryData : checkDeviceDataList) {
                //sets to sync cloud
                cloudDeviceInventoryData.setState(CloudDeviceInventoryData.TO_UPDATE_STATE);
                //new smart home state from cloud call
                cloudDeviceInventoryData.setSmartHome(smartHome);
                updateCloudDeviceData(cloudDeviceInventoryData);
            }
        } else {
            // Every passed value is written in this branch, so the caller must pass current values
            // for any attribute it does not mean to change; a null shadeType or gearName is stored
            // as null.
            for (CloudDeviceInventoryData cloudDeviceInventoryData : checkDeviceDataList) {
                //sets to sync cloud
                cloudDeviceInventoryData.setState(CloudDeviceInventoryData.TO_UPDATE_STATE);
                //new smart home state from cloud call
                cloudDeviceInventoryData.setSmartHome(smartHome);
                //new firmware version from cloud call
                cloudDeviceInventoryData.setFirmwareVersion(firmVersion);
                //shade type from cloud call
                cloudDeviceInventoryData.setShadeType(shadeType);
                //gear name from cloud call
                cloudDeviceInventoryData.setGearName(gearName);
                updateCloudDeviceData(cloudDeviceInventoryData);

            }
        }
        // Leaves the instance closed, like the other batch updates.
        close();
    }

    /**
     * Deletes the address from the firmware table, the history table (both by address) and the
     * inventory table (by primary key). It calls execSQL on the stored handle without the open or
     * read-only checks the other writes use, so openToWrite must have been called first. A null
     * handle throws NullPointerException.
     */
    public void DeleteFirmwareAndHistoryData(String macAddress) {
        database.execSQL("Delete FROM "+CloudFirmwareDataDB.TABLE_NAME+" WHERE "+CloudFirmwareDataDB.COLUMN_BT_ADDRESS +" = ?", new Object[]{macAddress});
        database.execSQL("Delete FROM "+ CloudHistoryFirmwareDataDB.TABLE_NAME+" WHERE "+CloudHistoryFirmwareDataDB.COLUMN_BT_ADDRESS +" = ?", new Object[]{macAddress});
        database.execSQL("Delete FROM "+ CloudDeviceInventoryDataDB.TABLE_NAME+" WHERE "+CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY +" = ?", new Object[]{macAddress});
    }

    /**
     * Deletes every group row with this primary key, whatever its sort key. It returns the number
     * of rows removed, 0 if none, or -1 when the handle is not writable. Only the group table is
     * touched.
     */
    public long DeleteGroupAndScheduleData(String primaryKey) {
        if(database!=null && database.isOpen() && !database.isReadOnly()) {
            String where = CloudGroupDataDB.COLUMN_PRIMARY_KEY + "=?";
            String whereArgs[] = {primaryKey};
            long deleteSuccess = database.delete(CloudGroupDataDB.TABLE_NAME, where, whereArgs);
            return  deleteSuccess;
        }
        else {
            return -1;
        }
    }

    /**
     * Deletes the same rows as DeleteGroupAndScheduleData, but through execSQL on the stored
     * handle with no check and no count returned.
     */
    public void DeleteGroupData(String groupDataPrimaryKey) {

        database.execSQL("Delete FROM "+ CloudGroupDataDB.TABLE_NAME+" WHERE "+ CloudGroupDataDB.COLUMN_PRIMARY_KEY +" = ?", new Object[]{groupDataPrimaryKey});


    }
    /**
     * Needs only an open handle, readable or writable. It returns an empty list when no row has
     * state "1", and null when the handle is missing or closed.
     */
    public ArrayList<CloudFirmwareData> getAllCloudFirmwareData() {
        if(database!=null && database.isOpen()) {

            ArrayList<CloudFirmwareData> cloudFirmwareDataList = new ArrayList<>();
            String[] fields = {
                    CloudFirmwareDataDB.COLUMN_BT_ADDRESS,
                    CloudFirmwareDataDB.COLUMN_HARDWARE_VERSION,
                    CloudFirmwareDataDB.COLUMN_FIRMWARE_VERSION,
                    CloudFirmwareDataDB.COLUMN_OBTAIN_DATE,
                    CloudFirmwareDataDB.COLUMN_STATE
            };
            // Only rows whose state equals "1" are returned; rows with any other state are left
            // out.
            String where = CloudFirmwareDataDB.COLUMN_STATE + "=?";
            String whereArgs[] = {"1"};
            Cursor cursor = database.query(CloudFirmwareDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CloudFirmwareData cloudFirmwareData = parseFirmwareDataCursor(cursor);

                cloudFirmwareDataList.add(cloudFirmwareData);
                cursor.moveToNext();
            }
            cursor.close();
            return cloudFirmwareDataList;
        }
        else
            return null;
    }

    /**
     * Group rows pending sync. The objects come from parseGroupDataCursor, which fills their count
     * from the table. Returns null when not open.
     */
    public ArrayList<CloudGroupData> getAllCloudGroupData() {
        if(database!=null && database.isOpen()) {
            ArrayList<CloudGroupData> cloudDeviceDataList = new ArrayList<>();
            String[] fields = {
                    CloudGroupDataDB.COLUMN_PRIMARY_KEY,
                    CloudGroupDataDB.COLUMN_SORT_KEY,
                    CloudGroupDataDB.COLUMN_GEAR_IDENTIFIER,
                    CloudGroupDataDB.COLUMN_DATALIST,
                    CloudGroupDataDB.COLUMN_COUNT,
                    CloudGroupDataDB.COLUMN_STATE
            };
            String where = CloudGroupDataDB.COLUMN_STATE+"=?";
            String [] whereArgs = {"1"};
            Cursor cursor = database.query(CloudGroupDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CloudGroupData cloudGroupData = parseGroupDataCursor(cursor);
                cloudDeviceDataList.add(cloudGroupData);
                cursor.moveToNext();
            }
            cursor.close();
            return cloudDeviceDataList;
        }
        else
            return null;
    }

    /**
     * Returns the stored comma-joined device strings, such as "A,B,", not split entries, with one
     * string for each row matching both the group id and the sort key.
     */
    public List<String> getAllGroupSpecificData(String groupId, String macaddress) {
        if(database!=null && database.isOpen()) {
            List<String> cloudDeviceDataList = new ArrayList<>();
            String[] fields = {

                    CloudGroupDataDB.COLUMN_DATALIST,
            };
            // macaddress is compared with the sort key column, not with any address column.
            String where = CloudGroupDataDB.COLUMN_PRIMARY_KEY + " = ? AND "+ CloudGroupDataDB.COLUMN_SORT_KEY + " = ? ";
            String [] whereArgs = {groupId,macaddress};
            Cursor cursor = database.query(CloudGroupDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The projection holds a single column, so index 0 is the data list.
                String deviceList = cursor.getString(0);
                cloudDeviceDataList.add(deviceList);
                cursor.moveToNext();
            }
            cursor.close();
            return cloudDeviceDataList;
        }
        else
            return null;
    }

    /**
     * Like getAllGroupSpecificData but filters on primary key only, so it returns one raw
     * comma-joined string for each row of the group across all sort keys.
     */
    public List<String> getGroupDataList(String groupDataPrimarykKey) {

        if(database!=null && database.isOpen()) {
            List<String> cloudGroupDataList = new ArrayList<>();
            String[] fields = {

                    CloudGroupDataDB.COLUMN_DATALIST,
            };
            String where = CloudGroupDataDB.COLUMN_PRIMARY_KEY + "=?";
            String[] whereArgs = {groupDataPrimarykKey};
            Cursor cursor = database.query(CloudGroupDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String deviceDataList = cursor.getString(0);
                cloudGroupDataList.add(deviceDataList);
                cursor.moveToNext();
            }
            cursor.close();
            return cloudGroupDataList;
        } else
            return null;
    }

    /**
     * Inventory rows whose state equals "1", parsed by parseDeviceInventoryDataCursor; returns an
     * empty list when none match and null when the handle is not open.
     */
    public ArrayList<CloudDeviceInventoryData> getAllDeviceInventoryData() {
        if(database!=null && database.isOpen()) {
            ArrayList<CloudDeviceInventoryData> cloudDeviceInventoryDatalist = new ArrayList<>();
            String[] fields = {
                    CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY,
                    CloudDeviceInventoryDataDB.COLUMN_HARDWARE_VERSION,
                    CloudDeviceInventoryDataDB.COLUMN_FIRMWARE_VERSION,
                    CloudDeviceInventoryDataDB.COLUMN_OBTAIN_DATE,
                    CloudDeviceInventoryDataDB.COLUMN_GEAR_NAME,
                    CloudDeviceInventoryDataDB.COLUMN_DEVICE_TYPE,
                    CloudDeviceInventoryDataDB.COLUMN_OWNER_ID,
                    CloudDeviceInventoryDataDB.COLUMN_POWER_TYPE,
                    CloudDeviceInventoryDataDB.COLUMN_MOUNTING_TYPE,
                    CloudDeviceInventoryDataDB.COLUMN_SHADE_TYPE,
                    CloudDeviceInventoryDataDB.COLUMN_SMART_HOME,
                    CloudDeviceInventoryDataDB.COLUMN_STATE
            };
            String where = CloudDeviceInventoryDataDB.COLUMN_STATE + "=?";
            String[] whereArgs = {"1"};
            Cursor cursor = database.query(CloudDeviceInventoryDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CloudDeviceInventoryData cloudDeviceInventoryData = parseDeviceInventoryDataCursor(cursor);
                cloudDeviceInventoryDatalist.add(cloudDeviceInventoryData);
                cursor.moveToNext();
            }
            cursor.close();
            return cloudDeviceInventoryDatalist;
        }else {
            return null;
        }

    }

    /**
     * Returns every address in the firmware table whatever its state, one entry per row, so an
     * address stored in two rows appears twice. No ordering is requested.
     */
    public ArrayList<String> getAllBtAddresses() {
        if(database!=null && database.isOpen()) {
            ArrayList<String> macAddressList = new ArrayList<>();
            String[] fields = {
                    CloudFirmwareDataDB.COLUMN_BT_ADDRESS,

            };
            // No selection is given, so every row of the table is returned.
            Cursor cursor = database.query(CloudFirmwareDataDB.TABLE_NAME, fields, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String btAddress = cursor.getString(0);

                macAddressList.add(btAddress);
                cursor.moveToNext();
            }
            cursor.close();
            return macAddressList;
        }
        else {
            return null;
        }
    }

    /**
     * Returns every inventory primary key whatever its state, one entry per row, in unspecified
     * order.
     */
    public ArrayList<String> getAllPID() {

        if(database!=null && database.isOpen()) {
            ArrayList<String> pidList = new ArrayList<>();
            String[] fields = {
                    CloudDeviceInventoryDataDB.COLUMN_PRIMARY_KEY,

            };
            Cursor cursor = database.query(CloudDeviceInventoryDataDB.TABLE_NAME, fields,null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String btAddress = cursor.getString(0);

                pidList.add(btAddress);
                cursor.moveToNext();
            }
            cursor.close();
            return pidList;
        }
        else {
            return null;
        }
    }

    /**
     * The primaryKey argument is compared with the sort key column; the result holds the group
     * primary key of each row whose sort key equals it.
     */
    public ArrayList<String> getAllGroupID(String primaryKey) {
        if(database!=null && database.isOpen()) {
            ArrayList<String> groupIdList = new ArrayList<>();
            String[] fields = {
                    CloudGroupDataDB.COLUMN_PRIMARY_KEY,
            };
            String where = CloudGroupDataDB.COLUMN_SORT_KEY + "=?";
            String[] whereArgs = {primaryKey};
            Cursor cursor = database.query(CloudGroupDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String groupId = cursor.getString(0);
                groupIdList.add(groupId);
                cursor.moveToNext();
            }
            cursor.close();
            return groupIdList;
        } else {
            return null;
        }

    }
     /**
      * Returns every stored history id whatever its state, one entry per row; ids stored as null
      * come back as null entries.
      */
     public ArrayList<String> getAllHistoryID() {
         if(database!=null && database.isOpen()) {
             ArrayList<String> historyIDList = new ArrayList<>();
             String[] fields = {
                     CloudHistoryFirmwareDataDB.COLUMN_HISTORY_ID,

             };
             Cursor cursor = database.query(CloudHistoryFirmwareDataDB.TABLE_NAME, fields,null, null, null, null, null);
             cursor.moveToFirst();
             while (!cursor.isAfterLast()) {
                 String histID = cursor.getString(0);

                 historyIDList.add(histID);
                 cursor.moveToNext();
             }
             cursor.close();
             return historyIDList;
         } else {
             return null;
         }

     }

    /**
     * Reads by position, so the caller's projection must list address, hardware version, firmware
     * version, date and state in that order. getAllCloudFirmwareData and
     * UpdateCloudFirmwareVersion both follow it.
     */
    private CloudFirmwareData parseFirmwareDataCursor(Cursor cursor) {
        CloudFirmwareData cloudFirmwareData = new CloudFirmwareData();
        cloudFirmwareData.setBTAddress(cursor.getString(0));
        cloudFirmwareData.setHardwareVersion(cursor.getString(1));
        cloudFirmwareData.setFirmwareVersion(cursor.getString(2));
        cloudFirmwareData.setObtainDate(cursor.getString(3));
        cloudFirmwareData.setState(cursor.getInt(4));

        return cloudFirmwareData;

    }

    /**
     * Index 4 (count) is read, so the returned object's count is taken from the row.
     */
    private CloudGroupData parseGroupDataCursor(Cursor cursor) {
        // Positions 0 to 5 must be primary key, sort key, gear identifier, data list, count and
        // state, as in the projections of getAllCloudGroupData and UpdateCloudGroup.
        CloudGroupData cloudGroupData = new CloudGroupData ();
        cloudGroupData.setPrimaryKey(cursor.getString(0));
        cloudGroupData.setSortKey(cursor.getString(1));
        cloudGroupData.setGearIdentifier(cursor.getString(2));
         // The stored string is the comma-terminated join written by addGroupData or
         // updateCloudGroupData.
         String deviceList = cursor.getString(3);
        // split drops trailing empty strings, so "A,B," gives [A, B]. An empty stored string gives
        // an empty list, and a null column throws NullPointerException.
        String arr[] = deviceList.isEmpty() ? new String[0] : deviceList.split(",");
        List<String> deviceDataList = new ArrayList<>();
        for (String addrSt :
                arr) {
            deviceDataList.add(addrSt);
        }
        cloudGroupData.setDeviceList(deviceDataList);
        // The count comes from its own column and is not recomputed from the parsed list.
        cloudGroupData.setDataCount(cursor.getInt(4));
        cloudGroupData.setState(cursor.getInt(5));

        return cloudGroupData;

    }

    /**
     * Positions follow getAllCloudFirmwareLogData's projection: 0 address, 1 history id, 2
     * firmware version, 3 previous firmware version, 4 update status, 5 update date, 6 state. The
     * setters run in a different order from the indexes, which does no harm because each reads a
     * fixed index.
     */
    private CloudHistoryFirmwareData parseFirmwareLogCursor(Cursor cursor) {
        CloudHistoryFirmwareData cloudHistoryFirmwareData = new CloudHistoryFirmwareData();
        cloudHistoryFirmwareData.setHistoryID(cursor.getString(1));
        cloudHistoryFirmwareData.setBTAddress(cursor.getString(0));
        cloudHistoryFirmwareData.setPrevfirmwareVersion(cursor.getString(3));
        cloudHistoryFirmwareData.setFirmwareVersion(cursor.getString(2));
        cloudHistoryFirmwareData.setUpdateStatus(cursor.getInt(4));
        cloudHistoryFirmwareData.setState(cursor.getInt(6));
        cloudHistoryFirmwareData.setUpdateDate(cursor.getString(5));
        return cloudHistoryFirmwareData;

    }

    /**
     * Reads indexes 0 to 11 in the order of getAllDeviceInventoryData's projection. Smart home and
     * state are read as ints and every other field as a string.
     */
    private CloudDeviceInventoryData parseDeviceInventoryDataCursor(Cursor cursor) {
        CloudDeviceInventoryData cloudDeviceInventoryData = new CloudDeviceInventoryData();
        cloudDeviceInventoryData.setPrimaryKey(cursor.getString(0));
        cloudDeviceInventoryData.setHardwareVersion(cursor.getString(1));
        cloudDeviceInventoryData.setFirmwareVersion(cursor.getString(2));
        cloudDeviceInventoryData.setObtainDate(cursor.getString(3));
        cloudDeviceInventoryData.setGearName(cursor.getString(4));
        cloudDeviceInventoryData.setDeviceType(cursor.getString(5));
        cloudDeviceInventoryData.setOwnerId(cursor.getString(6));
        cloudDeviceInventoryData.setPowerType(cursor.getString(7));
        cloudDeviceInventoryData.setMountingType(cursor.getString(8));
        cloudDeviceInventoryData.setShadeType(cursor.getString(9));
        cloudDeviceInventoryData.setSmartHome(cursor.getInt(10));
        cloudDeviceInventoryData.setState(cursor.getInt(11));

        return cloudDeviceInventoryData;
    }

    /**
     * History rows whose state equals "1", parsed by parseFirmwareLogCursor; returns an empty list
     * when none match and null when the handle is not open.
     */
    public ArrayList<CloudHistoryFirmwareData> getAllCloudFirmwareLogData() {
        if(database!=null && database.isOpen()) {
            ArrayList<CloudHistoryFirmwareData> cloudHistDataList = new ArrayList<>();

            String[] fields = {
                    CloudHistoryFirmwareDataDB.COLUMN_BT_ADDRESS,
                    CloudHistoryFirmwareDataDB.COLUMN_HISTORY_ID,
                    CloudHistoryFirmwareDataDB.COLUMN_FIRMWARE_VERSION,
                    CloudHistoryFirmwareDataDB.COLUMN_PREVFIRMWARE_VERSION,
                    CloudHistoryFirmwareDataDB.COLUMN_UPDATE_STATUS,
                    CloudHistoryFirmwareDataDB.COLUMN_UPDATE_DATE,
                    CloudHistoryFirmwareDataDB.COLUMN_STATE

            };
            String where = CloudHistoryFirmwareDataDB.COLUMN_STATE + "=?";
            String whereArgs[] = {"1"};
            Cursor cursor = database.query(CloudHistoryFirmwareDataDB.TABLE_NAME, fields, where, whereArgs, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CloudHistoryFirmwareData cloudHistoryFirmwareData = parseFirmwareLogCursor(cursor);
                cloudHistDataList.add(cloudHistoryFirmwareData);
                cursor.moveToNext();
            }
            cursor.close();
            return cloudHistDataList;
        }else {
            return null;
        }
    }
}
