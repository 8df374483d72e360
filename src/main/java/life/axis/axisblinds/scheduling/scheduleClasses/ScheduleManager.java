/*
 * Keeps in-memory lists of schedules and schedule groups that mirror a database, loading both once
 * at construction and then applying each add, update or delete to the list and to the database
 * through a database helper. Every database access follows the same order: open the helper for
 * reading or writing, make one call, then close it. Registered listeners are told after a schedule
 * is added and after a group is updated or deleted, but not after a schedule update or delete. The
 * getters hand out the live lists, so callers see later changes in place until deteleSchedule
 * replaces the schedule list with a freshly read one.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import life.axis.axisblinds.database.ScheduleDBOperations;

public class ScheduleManager {
    private static final String tag = "AxisScheduleManager";

    /**
     * Replaced wholesale by deteleSchedule, so a reference obtained earlier from getAschedules
     * stops tracking this field after a delete.
     */
    private ArrayList<Schedule> Aschedules;
    /**
     * Unlike the schedule list, this one is only changed in place and is never reloaded after
     * construction.
     */
    private ArrayList<AxisScheduleGroup> AGschedules;
    private HashSet<String> ScheduleHashSet = new HashSet<>();

    private ScheduleDBOperations dbOperations;

    //listener
    private ArrayList<ScheduleListener> managerListeners;

    /**
     * Both lists are read right away, so the helper must already be usable here; listeners can
     * only be registered after construction.
     */
    public ScheduleManager(ScheduleDBOperations dbOperations){
        this.dbOperations = dbOperations;
        this.Aschedules = getScheduleFromDatabase();
        this.AGschedules = getScheduleGroupFromDatabase();
        this.managerListeners = new ArrayList<>();
    }

    public ArrayList<Schedule> getAschedules() {
        return Aschedules;
    }

    public ArrayList<AxisScheduleGroup> getAGschedules() {
        return AGschedules;
    }

    public boolean isEmpty(){
        return Aschedules.isEmpty();
    }

    /**
     * The in-memory add happens before the database write, and it returns true in every case; the
     * id the database assigns is only logged by the helper below.
     */
    public boolean addSchedule(Schedule schedule) {
        Aschedules.add(schedule);
        addScheduleToDatabase(schedule);
        for (ScheduleListener listener : managerListeners) {
            listener.OnScheduleModified();
        }
        return true;
    }

    /**
     * Each call reads fresh rows from the database and leaves the cached list untouched.
     */
    public ArrayList<Schedule> getScheduleFromDatabase(){
        ArrayList<Schedule> schedules;
        dbOperations.openToRead();
        schedules = dbOperations.getAllAxisScheduleEntry();
        dbOperations.close();
        return schedules;
    }
    /*
        Writes the schedule to the database if a schedule with the same ID is in the list.
     */
    public boolean UpdateSchedule(Schedule schedule) {
        Schedule deviceIsPresent = null;
        // Scans every entry instead of stopping at the first match, so with duplicate IDs each
        // matching slot receives the same new object. ArrayList.set does not change the size, so
        // replacing during the for-each does not disturb the iteration.
        for (Schedule schedule1: Aschedules) {
            if(schedule.getScheduleID() == schedule1.getScheduleID()){
                deviceIsPresent=schedule;
                // indexOf finds the first element equal to the match and that slot is overwritten;
                // for a list with IDs 3, 5, 7 and an update carrying ID 5, index 1 is replaced.
                Aschedules.set(Aschedules.indexOf(schedule1), schedule);
            }
        }
        if (deviceIsPresent == null){
            Log.d(tag, "Could not find device to update..");
            return false;
        }
        // Reached only when an ID matched, so an unknown schedule is never written; listeners are
        // not notified on this path.
        updateScheduleToDatabase(schedule);
        return true;
    }

    /**
     * The delete is by ID in the database first, then the list is rebuilt from the database, so
     * the cache matches whatever rows remain.
     */
    public void deteleSchedule(int  scheduleID) {
        deleteScheduleFromDatabase(scheduleID);
        Aschedules = getScheduleFromDatabase();
    }

    /**
     * Returns the id the database gives the new group; the list is updated before the write.
     */
    public long addScheduleGroup(AxisScheduleGroup scheduleGroup) {
        if (AGschedules.isEmpty()){
        }
        AGschedules.add(scheduleGroup);
        return addScheduleGroupToDatabase(scheduleGroup);
    }

    public ArrayList<AxisScheduleGroup> getScheduleGroupFromDatabase(){
        ArrayList<AxisScheduleGroup> scheduleGroups;
        dbOperations.openToRead();
        scheduleGroups = dbOperations.getAllAxisScheduleGroupEntry();
        dbOperations.close();
        return scheduleGroups;
    }

    /**
     * Both arguments go straight to the helper; the result is a new list and the cached groups are
     * unchanged.
     */
    public ArrayList<AxisScheduleGroup> getSpecificScheduleGroups(String whereClause, String columnName){
        ArrayList<AxisScheduleGroup> scheduleGroups;
        dbOperations.openToRead();
        scheduleGroups = dbOperations.getSpecificScheduleGroupEntry(whereClause,columnName);
        dbOperations.close();
        return scheduleGroups;
    }

    public ArrayList<Schedule> getSpecificScheduleEntries(String columnName){
        ArrayList<Schedule> scheduleEntries;
        dbOperations.openToRead();
        scheduleEntries = dbOperations.getSpecificScheduleEntry(columnName);
        dbOperations.close();
        return scheduleEntries;
    }
    /*
      Writes the group to the database if a group with the same ID is in the list.
   */
    public boolean UpdateScheduleGroup(AxisScheduleGroup scheduleGroup) {
        // Same matching rules as UpdateSchedule, but keyed on the group ID and followed by a
        // listener notification.
        AxisScheduleGroup deviceIsPresent = null;
        for (AxisScheduleGroup scheduleGroup1: AGschedules) {
            if(scheduleGroup.getScheduleGroupID() == scheduleGroup1.getScheduleGroupID()){
                deviceIsPresent=scheduleGroup;
                AGschedules.set(AGschedules.indexOf(scheduleGroup1), scheduleGroup);
            }
        }
        if (deviceIsPresent == null){
            Log.d(tag, "Could not find schedule group to update..");
            return false;
        }
        updateScheduleGroupToDatabase(scheduleGroup);
        // Listeners are called only after the database write has finished.
        for (ScheduleListener listener : managerListeners) {
            listener.OnScheduleModified();
        }
        return true;
    }

    public void deteleScheduleGroup(AxisScheduleGroup axisScheduleGroup) {
        // Looks up the cached instance with the same group ID so remove takes out the list's own
        // object; if several match, the last one wins, and if none match the argument itself is
        // removed and deleted.
        for (AxisScheduleGroup scheduleGroup1 : AGschedules ){
            if(scheduleGroup1.getScheduleGroupID() == axisScheduleGroup.getScheduleGroupID()){
                axisScheduleGroup = scheduleGroup1;
            }
        }
        AGschedules.remove(axisScheduleGroup);
        // The whole group object is passed to the database delete, not just its ID.
        deleteScheduleGroupFromDatabase(axisScheduleGroup);
        for (ScheduleListener listener : managerListeners) {
            listener.OnScheduleModified();
        }
    }

    /**
     * The id returned by the helper is used only for the log line.
     */
    private void addScheduleToDatabase(Schedule schedule){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.addAxisSchedule(schedule);
        dbOperations.close();
        Log.d(tag,"Id of schedule added to database: " + id);
    }

    private void updateScheduleToDatabase(Schedule schedule){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.updateAxisSchedule(schedule);
        dbOperations.close();
        Log.d(tag,"Id of schedule updated to database: " + id);
    }

    private void deleteScheduleFromDatabase(int scheduleId){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.deleteAxisSchedule(scheduleId);
        dbOperations.close();
        Log.d(tag,"Id of schedule deleted from database: " + id);
    }

    /**
     * Listeners are kept in registration order and called in that order; adding the same listener
     * twice makes it run twice, and removeManagerListener drops one occurrence.
     */
    public void addManagerListener(ScheduleListener listener) {
        managerListeners.add(listener);
    }

    public void removeManagerListener(ScheduleListener listener) {
        managerListeners.remove(listener);
    }

    private long addScheduleGroupToDatabase(AxisScheduleGroup schedule){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.addAxisScheduleGroup(schedule);
        dbOperations.close();
        Log.d(tag,"Id of group schedule added to database: " + id);
        return id;
    }

    private void updateScheduleGroupToDatabase(AxisScheduleGroup schedule){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.updateAxisScheduleGroup(schedule);
        dbOperations.close();
        Log.d(tag,"Id of group schedule updated to database: " + id);
    }

    private void deleteScheduleGroupFromDatabase(AxisScheduleGroup schedule){
        long id = 0;
        dbOperations.openToWrite();
        id = dbOperations.deleteAxisScheduleGroup(schedule);
        dbOperations.close();
        Log.d(tag,"Id of group schedule deleted from database: " + id);
    }

    /**
     * The callback carries no data, so receivers get no detail about what changed and must read
     * the lists through the getters.
     */
    public interface ScheduleListener{
        void OnScheduleModified();
    };
}
