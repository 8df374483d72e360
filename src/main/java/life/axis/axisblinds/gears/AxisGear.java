package life.axis.axisblinds.gears;

import android.os.Parcelable;

/**
 * Common base for single devices and groups, so both can be shown, parcelled and renamed the same
 * way.
 */
public abstract class AxisGear implements Parcelable {
    //device state constants
    public static final int OK_STATE = 0;
    /**
     * Marks a gear with a pending change; AxisGearManager resets it to OK_STATE when it stores an
     * update.
     */
    public static final int TO_UPDATE_STATE = 1;
    public static final int TO_DELETE_STATE = 2;

    public abstract String getName();

    public abstract boolean setName(String name);

    public abstract void setState(int state);

    public abstract int getState();

    public abstract void setBlindPosition(int position);

    public abstract int getBlindPosition();

    public abstract void setGroupID(int id);

    public abstract int getGroupID();

    public abstract byte[] getNodeAddress();

    /**
     * Rejects names containing commas, as commas separate names in group device strings
     * @param name name string
     * @return valid or not
     */
    protected boolean isValidName(String name) {
        if(name == null) return false;
        if(name.equals("")) return false;
        if(name.isEmpty()) return false;
        // A name with a comma would split into two member names when a group's device string is
        // read back.
        if(name.contains(",")) return false;

        return true;
    }
}
