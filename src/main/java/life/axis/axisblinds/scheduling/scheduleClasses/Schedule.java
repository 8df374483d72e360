/*
 * Holds one timed schedule slot: start and end hours and minutes, blind position, slow-mode flag,
 * its own ID and the ID of the group it belongs to, which getScheduleGroupID reports as an
 * AxisSchedule. The range-checked setters return false and leave the fields unchanged when the
 * start value or position is out of range. Fields travel through a Parcel in one fixed order
 * shared by writeToParcel and the Parcel constructor.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class Schedule extends AxisSchedule implements Parcelable {

    private int ScheduleID;
    private int startHours;
    private int endHours;
    private int startMinutes;
    private int endMinutes;
    private int BlindPosition;
    private int ScheduleGroupID;
    private int SlowMode;

    public boolean setID(int ID) {
        ScheduleID = ID;
        return true;
    }

    @Override
    public int getScheduleGroupID() {
        return ScheduleGroupID;
    }

    public int getStartHours() {
        return startHours;
    }
    public int getEndHours() {
        return endHours;
    }
    public int getStartMinutes() {
        return startMinutes;
    }
    public int getEndMinutes() {
        return endMinutes;
    }

    public int getSlowMode() {
        return SlowMode;
    }
    public int getBlindPosition() {
        return BlindPosition;
    }
    public int getScheduleID() {
        return ScheduleID;
    }

    /**
     * Only start is checked, against 0 to 23; end is stored as given. setHours(24, 1) returns
     * false and changes neither field.
     */
    public boolean setHours(int start, int end) {
        if(start < 0 || start >= 24)
            return false;
        this.startHours = start;
        this.endHours = end;
        return true;
    }
    /**
     * Only start is checked, against 0 to 45, so 45 is accepted and 50 rejected; end is stored as
     * given.
     */
    public boolean setMinutes(int start, int end) {
        if(start < 0 || start > 45)
            return false;
        this.startMinutes = start;
        this.endMinutes = end;
        return true;
    }
    /**
     * Accepts 0 to 100 inclusive; 101 or -1 returns false and keeps the old value.
     */
    public boolean setBlindPosition(int blindPosition) {
        if(blindPosition < 0 || blindPosition > 100){
            return false;
        }
        this.BlindPosition = blindPosition;
        return true;
    }

    public void setScheduleGroupID(int scheduleGroupID) {
        ScheduleGroupID = scheduleGroupID;
    }

    public void setSlowMode(int state) {
        SlowMode = state;
    }

    public Schedule(int ID) {
        ScheduleID = ID;
    }
    /**
     * Order is ID, minutes, hours, position, slow mode, then group ID, matching writeToParcel;
     * minutes come before hours here, unlike in the field declarations.
     */
    public Schedule(Parcel in) {
        ScheduleID = in.readInt();
        startMinutes = in.readInt();
        endMinutes = in.readInt();
        startHours = in.readInt();
        endHours = in.readInt();
        BlindPosition = in.readInt();
        SlowMode = in.readInt();
        ScheduleGroupID = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ScheduleID);
        parcel.writeInt(startMinutes);
        parcel.writeInt(endMinutes);
        parcel.writeInt(startHours);
        parcel.writeInt(endHours);
        parcel.writeInt(BlindPosition);
        parcel.writeInt(SlowMode);
        parcel.writeInt(ScheduleGroupID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in){
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int i) {
            return new Schedule[i];
        }
    };

}
