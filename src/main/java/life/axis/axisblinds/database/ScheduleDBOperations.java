/*
 * Maps schedule groups and their time-slot schedules between AxisScheduleGroup and Schedule
 * objects and two SQLite tables, ScheduleGroupTable and ScheduleTable. A caller first calls
 * openToRead or openToWrite, which stores the helper's database handle in a shared field. Every
 * other method checks that field, and writes also require it not to be read-only, so calls made
 * before opening return -1 or null instead of throwing. Writes fill ContentValues from the
 * object's getters. Reads query a fixed column list and turn each cursor row into an object
 * through a private parse method that reads columns by position. Schedules link to groups only
 * through their ScheduleGroupID column, so group rows and schedule rows are added and deleted
 * separately.
 */
package life.axis.axisblinds.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;

public class ScheduleDBOperations {

    /**
     * Supplied by the caller; each open call asks it for a database handle, and close closes it.
     */
    private SQLiteOpenHelper sqLiteHelper;
    /**
     * Handle from the last openToRead or openToWrite; null until one of them runs, and every query
     * and write method checks it before use.
     */
    private SQLiteDatabase database;

    public ScheduleDBOperations(SQLiteOpenHelper sqliteHelper){
        this.sqLiteHelper = sqliteHelper;
    }

    public void openToRead(){
        // Replaces any previous handle; if the handle is read-only, the add, update and delete
        // methods return -1 without writing.
        this.database = sqLiteHelper.getReadableDatabase();
    }

    public void openToWrite(){
        // Must be called before any add, update or delete, because those check isReadOnly and skip
        // the write otherwise.
        this.database = sqLiteHelper.getWritableDatabase();
    }

    public void close(){
        // Closes the helper's database but leaves the field set, so later calls see isOpen() false
        // and return -1 or null until openToRead or openToWrite runs again.
        this.sqLiteHelper.close();
    }

    /**
     * <p>
     *     for adding a new record it is good practise to use the addAxisScheduleGroup function.
     * </p>
     *
     * @param scheduleGroup for easy time of use you hand a full ScheduleGroupTable entry handed over.
     * @return this will return the ID this entry got assigned.
     */
    public long addAxisScheduleGroup(final AxisScheduleGroup scheduleGroup){
        // Stays -1 when the database is not open for writing; SQLiteDatabase.insert also returns
        // -1 when the insert fails, so callers cannot tell the two cases apart.
        long returnvalue = -1L;

        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){
            //we try to write now. The Database is open and not read only
            ContentValues cv = new ContentValues();
            // The weekday getters map in order onto day1..day7, Sunday first; the read path uses
            // the same order, so day1 read back goes to setSunday.
            cv.put("day1",scheduleGroup.getSunday());
            cv.put("day2",scheduleGroup.getMonday());
            cv.put("day3",scheduleGroup.getTuesday());
            cv.put("day4",scheduleGroup.getWednesday());
            cv.put("day5",scheduleGroup.getThursday());
            cv.put("day6",scheduleGroup.getFriday());
            cv.put("day7",scheduleGroup.getSaturday());
            // The group's own ID is not put, so SQLite assigns a new _id and insert returns it as
            // the row ID.
            cv.put("colorCode",scheduleGroup.getColorResources());
            cv.put("scheduleName",scheduleGroup.getScheduleName());
            cv.put("deviceAddress",scheduleGroup.getDeviceGearAddress());
            cv.put("axisGroupdeviceID",scheduleGroup.getGroupDeviceID());
            cv.put("state",scheduleGroup.getSchedulestate());
            cv.put("nodeAddress",scheduleGroup.getNodeAddress());

            returnvalue = this.database.insert(
                    "ScheduleGroupTable",
                    null,
                    cv
            );
        }

        return returnvalue;
    }

    /**
     * <p>
     *     You can use this function to update an already existing Group entry.<br>
     *     important the given scheduleGroup must have a scheduleGroupID for a successful update
     * </p>
     *
     * @param scheduleGroup hand over that schedulegroup with the correct ID field.
     * @return -1 if error otherwise -> all other integer the amount of changed entries in the database.
     */
    public long updateAxisScheduleGroup(final AxisScheduleGroup scheduleGroup){
        long returnvalue = -1L;
        // Same write guard as addAxisScheduleGroup; a handle from openToRead fails it and the
        // method returns -1.
        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
            //we try to write now. The Database is open and not read only
            ContentValues cv = new ContentValues();
            // Every column is overwritten with the object's current value; there is no partial
            // update, so the object should be fully loaded before it is passed in.
            cv.put("day1",scheduleGroup.getSunday());
            cv.put("day2",scheduleGroup.getMonday());
            cv.put("day3",scheduleGroup.getTuesday());
            cv.put("day4",scheduleGroup.getWednesday());
            cv.put("day5",scheduleGroup.getThursday());
            cv.put("day6",scheduleGroup.getFriday());
            cv.put("day7",scheduleGroup.getSaturday());
            cv.put("colorCode",scheduleGroup.getColorResources());
            cv.put("scheduleName",scheduleGroup.getScheduleName());
            cv.put("deviceAddress",scheduleGroup.getDeviceGearAddress());
            cv.put("axisGroupdeviceID",scheduleGroup.getGroupDeviceID());
            cv.put("state",scheduleGroup.getSchedulestate());
            cv.put("nodeAddress",scheduleGroup.getNodeAddress());

            // Matches on the primary key only; if no row has this ID, update returns 0, not -1.
            String where = "_id=?";
            String whereArgs[] = {String.valueOf(scheduleGroup.getScheduleGroupID())};
            returnvalue = this.database.update(
                    "ScheduleGroupTable",
                    cv,
                    where,
                    whereArgs
            );
        }
        return returnvalue;
    }

    /**
     * <p>
     *     To delete an existing AxisScheduleGroup record from the database use this function.
     * </p>
     *
     * @param scheduleGroup give the function the entry including the ScheduleGroupID of the entry to be deleted.
     * @return -1 if error otherwise -> all other integer the amount of changed entries in the database.
     */
    public long deleteAxisScheduleGroup(final AxisScheduleGroup scheduleGroup){
        // Only the group row is removed; ScheduleTable rows carrying this group's ID stay until
        // deleteAxisSchedule is called with the same ID.
        long returnvalue = -1L;

        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()) {
            //we try to write now. The Database is open and not read only
            String where = "_id=?";
            String whereArgs[] = {String.valueOf(scheduleGroup.getScheduleGroupID())};

            // A result of 0 means no row had this ID; -1 only comes from the guard above.
            returnvalue = this.database.delete(
                    "ScheduleGroupTable",
                    where,
                    whereArgs
            );
        }
        return returnvalue;
    }

    /**
     *
     * @return the list of all existing AxisScheduleGroup entires or null if the database is not in a valid state
     */
    public ArrayList<AxisScheduleGroup> getAllAxisScheduleGroupEntry(){
        // A read-only handle is enough here; null, not an empty list, means the database was never
        // opened or has been closed, so callers must check for null.
        if(this.database != null && this.database.isOpen()){
            ArrayList<AxisScheduleGroup> scheduleGroups = new ArrayList<>();

            // This order fixes the indexes that parseGroupCursor reads: _id is 0, day1..day7 are
            // 1..7, colorCode is 8 and scheduleName is 9, continuing to nodeAddress at 13.
            String [] fields = {
                    "_id",
                    "day1",
                    "day2",
                    "day3",
                    "day4",
                    "day5",
                    "day6",
                    "day7",
                    "colorCode",
                    "scheduleName",
                    "deviceAddress",
                    "axisGroupdeviceID",
                    "state",
                    "nodeAddress"
            };

            // With no selection, grouping or ordering, every row comes back in the order SQLite
            // returns it.
            Cursor cursor = this.database.query(
                    "ScheduleGroupTable",
                    fields,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                scheduleGroups.add(
                        this.parseGroupCursor(cursor)
                );
                cursor.moveToNext();
            }

            // The objects were built from getInt and getString values, so they remain usable after
            // the cursor is closed.
            cursor.close();
            return scheduleGroups;
        }else{
            return null;
        }

    }

    /**
     * Returns the groups whose deviceAddress and state both match, or null when the database is
     * not open; state arrives as text and is bound as an argument.
     */
    public ArrayList<AxisScheduleGroup> getSpecificScheduleGroupEntry(final String deviceadress, final String state){
        if(this.database != null && this.database.isOpen()){
            ArrayList<AxisScheduleGroup> scheduleGroups = new ArrayList<>();

            String [] fields = {
                    "_id",
                    "day1",
                    "day2",
                    "day3",
                    "day4",
                    "day5",
                    "day6",
                    "day7",
                    "colorCode",
                    "scheduleName",
                    "deviceAddress",
                    "axisGroupdeviceID",
                    "state",
                    "nodeAddress"
            };

            // The placeholders keep the address and state as bound values, so characters in them
            // are not parsed as SQL.
            String whereclouse = "deviceAddress = ? AND state = ? ";
            String arg[] = {deviceadress,state};

            Cursor cursor = this.database.query(
                    "ScheduleGroupTable",
                    fields,
                    whereclouse,
                    arg,
                    null,
                    null,
                    null
            );

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){

                scheduleGroups.add(
                        this.parseGroupCursor(cursor)
                );
                cursor.moveToNext();
            }

            cursor.close();
            return scheduleGroups;
        }else{
            return null;
        }
    }

    private AxisScheduleGroup parseGroupCursor(final Cursor cursor) {
        // Reads by position, so it depends on the column order in both group queries: index 0
        // (_id) goes to the constructor, indexes 1..7 go to Sunday..Saturday, 9 and 10 are read as
        // strings for the name and device address, and 11 and 12 are read as integers.
        AxisScheduleGroup parsed = new AxisScheduleGroup(cursor.getInt(0));
        parsed.setSunday(cursor.getInt(1));
        parsed.setMonday(cursor.getInt(2));
        parsed.setTuesday(cursor.getInt(3));
        parsed.setWednesday(cursor.getInt(4));
        parsed.setThursday(cursor.getInt(5));
        parsed.setFriday(cursor.getInt(6));
        parsed.setSaturday(cursor.getInt(7));
        parsed.setColorResources(cursor.getInt(8));
        parsed.setScheduleName(cursor.getString(9));
        parsed.setDeviceGearAddress(cursor.getString(10));
        parsed.setGroupDeviceID(cursor.getInt(11));
        parsed.setState(cursor.getInt(12));
        return parsed;
    }


    /**
     * Inserts one time slot; its link to a group is the plain INTEGER ScheduleGroupID taken from
     * the schedule, so the caller supplies that ID.
     */
    public long addAxisSchedule(final Schedule schedule) {
        long returnvalue = -1L;

        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){
            ContentValues cv = new ContentValues();
            // Start and end times are stored as separate hour and minute integers; for example,
            // 7:30 to 8:00 is stored as startHours 7, startMinutes 30, endHours 8, endMinutes 0.
            cv.put("startMinutes",schedule.getStartMinutes());
            cv.put("endMinutes",schedule.getEndMinutes());
            cv.put("startHours",schedule.getStartHours());
            cv.put("endHours",schedule.getEndHours());
            cv.put("blindPosition",schedule.getBlindPosition());
            cv.put("slowMode",schedule.getSlowMode());
            cv.put("ScheduleGroupID",schedule.getScheduleGroupID());

            returnvalue = this.database.insert(
                    "ScheduleTable",
                    null,
                    cv
            );
        }
        return returnvalue;
    }

    public long updateAxisSchedule(final Schedule schedule) {
        long returnvalue = -1L;

        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){
            ContentValues cv = new ContentValues();
            cv.put("startMinutes",schedule.getStartMinutes());
            cv.put("endMinutes",schedule.getEndMinutes());
            cv.put("startHours",schedule.getStartHours());
            cv.put("endHours",schedule.getEndHours());
            cv.put("blindPosition",schedule.getBlindPosition());
            cv.put("slowMode",schedule.getSlowMode());
            cv.put("ScheduleGroupID",schedule.getScheduleGroupID());

            String where = "_id=?";
            // Matches the schedule's own _id; because ScheduleGroupID is written too, an update
            // can move a schedule to another group.
            String whereArgs[] = {String.valueOf(schedule.getScheduleID())};

            returnvalue = this.database.update(
                    "ScheduleTable",
                    cv,
                    where,
                    whereArgs
            );
        }
        return returnvalue;
    }

    /**
     *
     * @param scheduleGroupID all schedules of this group will be deleted.
     * @return -1 if error otherwise the amount of deleted entries.
     */
    public long deleteAxisSchedule(final int scheduleGroupID) {
        long returnvalue = -1L;

        if(this.database != null && this.database.isOpen() && !this.database.isReadOnly()){
            String where = "ScheduleGroupID=?";
            String whereArgs[] = {String.valueOf(scheduleGroupID)};

            returnvalue = database.delete(
                    "ScheduleTable",
                    where,
                    whereArgs
            );
        }
        return returnvalue;
    }

    /**
     * Returns every ScheduleTable row regardless of group, or null when the database is not open.
     */
    public ArrayList<Schedule> getAllAxisScheduleEntry() {
        if(this.database != null && this.database.isOpen()){
            ArrayList<Schedule> scheduleEntries = new ArrayList<>();

            // This order fixes parseCursor's indexes: _id 0, startMinutes 1, endMinutes 2,
            // startHours 3, endHours 4, blindPosition 5, slowMode 6, ScheduleGroupID 7.
            String [] fields = {
                    "_id",
                    "startMinutes",
                    "endMinutes",
                    "startHours",
                    "endHours",
                    "blindPosition",
                    "slowMode",
                    "ScheduleGroupID"
            };

            // In this overload the last null is the limit, so no cap is placed on the number of
            // rows.
            Cursor cursor = this.database.query(
                    "ScheduleTable",
                    fields,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                scheduleEntries.add(
                        this.parseCursor(cursor)
                );
                cursor.moveToNext();
            }

            cursor.close();
            return scheduleEntries;
        }else{
            return null;
        }
    }

    /**
     *
     * @param scheduleID the ScheduleGroupID the returned schedules belong to
     * @return the matching schedules or null if the database is not open
     */
    public ArrayList<Schedule> getSpecificScheduleEntry(final String scheduleID) {
        // The group ID arrives as a String and is bound directly, so a caller holding an int must
        // convert it first.
        if(this.database != null && this.database.isOpen()){
            ArrayList<Schedule> scheduleEntries = new ArrayList<>();
            String [] fields = {
                    "_id",
                    "startMinutes",
                    "endMinutes",
                    "startHours",
                    "endHours",
                    "blindPosition",
                    "slowMode",
                    "ScheduleGroupID"
            };

            String where = "ScheduleGroupID=?";
            String whereArgs [] = {scheduleID};

            Cursor cursor = this.database.query(
                    "ScheduleTable",
                    fields,
                    where,
                    whereArgs,
                    null,
                    null,
                    null,
                    null
            );

            // As with the other reads, a group with no schedules yields an empty list, not null.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                scheduleEntries.add(
                        this.parseCursor(cursor)
                );
                cursor.moveToNext();
            }

            cursor.close();
            return scheduleEntries;
        }else{
            return null;
        }
    }

    private Schedule parseCursor(Cursor cursor) {
        // Reads by position from the field arrays of the two schedule queries; minutes and hours
        // are set as start/end pairs, so indexes 1 and 2, and 3 and 4, must stay paired in those
        // arrays.
        Schedule entry = new Schedule(cursor.getInt(0));
        entry.setMinutes(
                cursor.getInt(1),
                cursor.getInt(2)
        );

        entry.setHours(
                cursor.getInt(3),
                cursor.getInt(4)
        );

        entry.setBlindPosition(
                cursor.getInt(5)
        );

        entry.setSlowMode(
                cursor.getInt(6)
        );

        entry.setScheduleGroupID(
                cursor.getInt(7)
        );

        return entry;
    }
}
