/*
 * Keeps in-memory lists of gear devices and groups in step with the database behind
 * GearsDBOperations. The constructor loads both lists and fills the address and name sets from the
 * stored devices. Each add, update or delete changes the list and lookup sets, then writes the
 * change through a private helper that opens the database, calls one operation and closes it.
 * After that, it calls onGearsModified on every registered listener. assignName makes names unique
 * by appending a number until the name is absent from nameHashSet.
 */
package life.axis.axisblinds.gears;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import life.axis.axisblinds.database.GearsDBOperations;

public class AxisGearManager {
    private static final String tag = "AxisGearManager";

    private ArrayList<AxisGearDevice> mDevices;

    private GearsDBOperations dbOperations;

    /**
     * Holds the id the database returned for the most recently added group; it stays -1 until
     * addDeviceGroup runs, and obtainGroupID reads it.
     */
    public int testID = -1;

    /**
     * addressHashSet and nameHashSet mirror mDevices and are kept up by the loader and by the
     * device add, update and delete methods. groupnameHashSet gets names only from addDeviceGroup
     * and updateDeviceGroup, not from groups loaded at start.
     */
    private HashSet<String> addressHashSet = new HashSet<>();
    private HashSet<String> nameHashSet = new HashSet<>();
    private HashSet<String> groupnameHashSet = new HashSet<>();

    private ArrayList<AxisGearManagerListener> managerListeners;

    private AxisGearDevice device;
    private AxisGearGroup groupdevice;

    private ArrayList<AxisGearGroup> gDevices;

    public AxisGearManager(GearsDBOperations dbOperations){
        this.dbOperations = dbOperations;
        // Devices load first, and getDevicesFromDatabase fills the address and name sets as it
        // reads them.
        this.mDevices = this.getDevicesFromDatabase();
        this.gDevices = this.getDevicesGroupFromDatabase();
        this.managerListeners = new ArrayList<>();
    }

    public AxisGearDevice getGearDevice(int pos){
        // An out-of-range or negative position returns null instead of throwing.
        if(mDevices==null || mDevices.size() <= pos || pos < 0) return null;
        return mDevices.get(pos);
    }

    public ArrayList<AxisGearDevice> getDevices(){
        // Returns the live list; adding to it directly updates neither the sets, the database nor
        // the listeners.
        return this.mDevices;
    }

    /**
     * The comparison ignores case and the last match wins. With no match, this returns null.
     */
    public AxisGearDevice getDeviceByBt(String bt){
        AxisGearDevice device = null;
        for(AxisGearDevice d : mDevices){
            if(d.getBtAddress().equalsIgnoreCase(bt)){
                device=d;
            }
        }
        return device;
    }

    public AxisGearGroup getGearDeviceGroup(int pos){
        if(gDevices==null || gDevices.size() <= pos || pos < 0) return null;
        return gDevices.get(pos);
    }

    public boolean isEmpty(){
        return mDevices.isEmpty();
    }

    public boolean isEmptyGroup(){
        return gDevices.isEmpty();
    }

    public boolean addDevice(final AxisGearDevice device) {

        // The address check is exact-case, and a known address returns false with nothing changed.
        if(addressHashSet.contains(device.getBtAddress())) {
            return false;
        }
        mDevices.isEmpty();

        // For example, with "Gear" and "Gear 2" taken, "Gear" becomes "Gear 3". setName's result
        // is ignored, so an invalid name leaves the device's old name in place.
        device.setName(assignName(device.getName(),1));
        // The set gets the name read back from the device, which is the trimmed text setName
        // stored.
        nameHashSet.add(device.getName());
        addressHashSet.add(device.getBtAddress());
        mDevices.add(device);
        // Listeners are called only after the database helper returns.
        addDeviceToDatabase(device);

        for(AxisGearManagerListener l :managerListeners){
            l.onGearsModified();
        }
        return true;
    }

    public void updateDevice(final AxisGearDevice device) {
        AxisGearDevice deviceToUpdate = null;
        for(AxisGearDevice d : mDevices){
            // The match is exact-case and the last match wins; with no match the method logs and
            // returns without notifying listeners.
            if(device.getBtAddress().equals(d.getBtAddress())){
                deviceToUpdate = d;
            }
        }
        if(deviceToUpdate==null){
            Log.d(tag, "Could not find device to update..");
            return;
        }

        // Renaming runs when the name or the group ID changes. Because the old name leaves the set
        // first, a name that stays the same, as when only the group changes, is found free and
        // kept without a suffix.
        if(!deviceToUpdate.getName().equals(device.getName()) || deviceToUpdate.getGroupID() != device.getGroupID()){
            nameHashSet.remove(deviceToUpdate.getName());
            String newName = assignName(device.getName(), 1);
            device.setName(newName);
            nameHashSet.add(newName);
        }
        int idx = mDevices.indexOf(deviceToUpdate);
        device.setState(AxisGear.OK_STATE);
        // The passed object replaces the stored one at the same index, with its state reset to
        // OK_STATE; the address set needs no change because the address matched.
        mDevices.set(idx,device);

        updateDeviceToDatabase(device);
        for(AxisGearManagerListener l : managerListeners){
            l.onGearsModified();
        }
    }

    public void deleteDevice(final AxisGearDevice inputGearDevice) {
        if(inputGearDevice == null) {
            return;
        }
        // The sets are cleared using the argument's own address and name, before the stored match
        // is looked up.
        if (addressHashSet.contains(inputGearDevice.getBtAddress())) {
            addressHashSet.remove(inputGearDevice.getBtAddress());
        }
        if (nameHashSet.contains(inputGearDevice.getName())) {
            nameHashSet.remove(inputGearDevice.getName());
        }

        // With no address match the list is left as is, the database delete still receives the
        // argument and listeners are still notified.
        AxisGearDevice deviceToDelete = inputGearDevice;
        for(AxisGearDevice f : mDevices){
            if(f.getBtAddress().equals(inputGearDevice.getBtAddress())){
                deviceToDelete = f;
            }
        }
        // The stored instance is the one removed, since remove compares with equals and neither
        // AxisGear nor AxisGearDevice overrides it.
        mDevices.remove(deviceToDelete);
        deleteDeviceFromDatabase(deviceToDelete);
        for(AxisGearManagerListener l : managerListeners){
            l.onGearsModified();
        }
    }

    public ArrayList<AxisGearGroup> getDevicesGroup(){
        return this.gDevices;
    }

    public boolean addDeviceGroup(final AxisGearGroup device) {

        mDevices.isEmpty();

        // The name goes through assignName, which checks nameHashSet, and the result is added to
        // groupnameHashSet.
        device.setName(assignName(device.getName(),1));
        groupnameHashSet.add(device.getName());

        gDevices.add(device);
        // The helper stores the returned id in testID, so obtainGroupID reflects this group once
        // the call returns.
        addDeviceGroupToDatabase(device);

        for(AxisGearManagerListener l :managerListeners){
            l.onGearsModified();
        }
        // Always returns true.
        return true;
    }

    public void updateDeviceGroup(final AxisGearGroup device) {

        AxisGearGroup deviceToUpdate = null;
        for(AxisGearGroup d : gDevices){
            // Groups match by groupID and the last match wins; an argument whose ID is still -1
            // matches any stored group with -1.
            if(device.getGroupID() == d.getGroupID()){
                deviceToUpdate = d;
            }
        }
        if(deviceToUpdate==null){
            Log.d(tag, "Could not find device to update..");
            return;
        }

        // Only a name change triggers renaming here, and the old name leaves groupnameHashSet
        // before the new one is assigned.
        if(!deviceToUpdate.getName().equals(device.getName())){
            groupnameHashSet.remove(deviceToUpdate.getName());
            String newName = assignName(device.getName(), 1);
            device.setName(newName);
            groupnameHashSet.add(newName);
        }
        int idx = gDevices.indexOf(deviceToUpdate);
        device.setState(AxisGear.OK_STATE);
        gDevices.set(idx,device);

        updateDeviceGroupToDatabase(device);
        for(AxisGearManagerListener l : managerListeners){
            l.onGearsModified();
        }
    }

    public void deleteDeviceGroup(final AxisGearGroup inputGearDevice) {
        // Matching is by groupID; with no match, the argument is passed to the database delete and
        // listeners are still notified.
        groupnameHashSet.remove(inputGearDevice.getName());
        AxisGearGroup deviceToDelete = inputGearDevice;
        for(AxisGearGroup f : gDevices){
            if(f.getGroupID()==inputGearDevice.getGroupID()){
                deviceToDelete = f;
            }
        }
        gDevices.remove(deviceToDelete);
        deleteDeviceGroupFromDatabase(deviceToDelete);
        for(AxisGearManagerListener l : managerListeners){
            l.onGearsModified();
        }

    }

    public void addManagerListener(AxisGearManagerListener l){
        managerListeners.add(l);
    }

    public void removeManagerListener(AxisGearManagerListener l){
        managerListeners.remove(l);
    }

    /**
     * This check is case-sensitive, unlike getDeviceByBt.
     */
    public boolean addressIsKnown(String address) {
        return addressHashSet.contains(address);
    }

    public HashSet<String> getAddressHashSet() {
        // Returns the live set, so a caller's changes affect addDevice's duplicate check.
        return addressHashSet;
    }

    // MANAGER TO DATABASE OPERATIONS

    public ArrayList<AxisGearDevice> getDevicesFromDatabase(){
        dbOperations.openToRead();
        ArrayList<AxisGearDevice> axisGearDevices = dbOperations.getAllAxisGearDevices();
        // Every loaded address and name enters the sets, so later adds are checked against stored
        // devices too.
        for(AxisGearDevice d : axisGearDevices) {
            addressHashSet.add(d.getBtAddress());
            nameHashSet.add(d.getName());
        }
        return axisGearDevices;
    }

    private ArrayList<AxisGearGroup> getDevicesGroupFromDatabase(){
        dbOperations.openToRead();
        ArrayList<AxisGearGroup> axisGearGroup = dbOperations.getAllAxisGearGroups();
        dbOperations.close();
        return axisGearGroup;
    }

    private void addDeviceToDatabase(AxisGearDevice device){
        dbOperations.openToWrite();
        long id = dbOperations.addAxisGearDevice(device);
        dbOperations.close();
        Log.d(tag, "Id of Device added to database: "+ id);
    }

    private void updateDeviceToDatabase(AxisGearDevice device){
        dbOperations.openToWrite();
        long id = dbOperations.updateAxisGearDevice(device);
        dbOperations.close();
        Log.d(tag, "Id of device updated to database: "+ id);
    }

    private void deleteDeviceFromDatabase(AxisGearDevice device){
        dbOperations.openToWrite();
        long id = dbOperations.deleteAxisGearDevice(device);
        dbOperations.close();
        Log.d(tag, "Id of Device deleted from database: "+ id);
    }

    private void addDeviceGroupToDatabase(AxisGearGroup device) {
        dbOperations.openToWrite();
        long id = dbOperations.addAxisGearGroup(device);
        dbOperations.close();
        // The long id is narrowed to int for testID.
        testID = (int)id;;
        Log.d(tag, "Id of device Group added to database: "+ id);
    }
    public int obtainGroupID(){
        return testID;
    }

    private void updateDeviceGroupToDatabase(AxisGearGroup device){
        dbOperations.openToWrite();
        long id = dbOperations.updateAxisGearGroup(device);
        dbOperations.close();
        Log.d(tag, "Id of device updated to database: "+ id);
    }

    private void deleteDeviceGroupFromDatabase(AxisGearGroup device){
        dbOperations.openToWrite();
        long id = dbOperations.deleteAxisGearGroup(device);
        dbOperations.close();
        Log.d(tag, "Id of device deleted from database: "+ id);
    }



    //HELPER METHODS

    // Appends " <suffix>" (except for suffix 1) until the name is not yet taken
    private String assignName(String name,int suffix){


        String newName = name;

        if(suffix != 1){
            newName += " " + suffix;
        }
        // Starting at suffix 1, a taken "Gear" tries "Gear 2", then "Gear 3", and returns the
        // first name not in the set. Each suffix is added to the original name, not to the
        // previous try.
        if(nameHashSet.contains(newName)){
            return assignName(name,++suffix);
        }else{
            return newName;
        }
    }


    public interface AxisGearManagerListener {
        /**
         * Called with no arguments after each add, successful update or delete, once the database
         * write returns; listeners must read the lists again themselves.
         */
        public void onGearsModified();
    }
}
