/*
 * Extends a template with one timed entry: start and end hours and minutes, blind position,
 * slow-mode flag, owning template ID and entry ID. Parcelling writes the inherited template fields
 * first and then the entry fields, and the Parcel constructor reads them back in the same order.
 * Setters store values as given, with no range checks.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class AxisTemplateEntry extends AxisTemplate implements Parcelable {

    /**
     * Has no setter; it is only filled from a Parcel and otherwise stays 0.
     */
    private int EntryID;
    private int startHours;
    private int endHours;
    private int startMinutes;
    private int endMinutes;
    private int BlindPosition;
    private int TemplateID;
    private int SlowMode;

    public int getTemplateID() {
        return TemplateID;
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
    public int getEntryID() {
        return EntryID;
    }

    public void setTemplateID(int templateID) {
        TemplateID = templateID;
    }
    public void setHours(int start, int end) {

        this.startHours = start;
        this.endHours = end;

    }
    public void setMinutes(int start, int end) {
        this.startMinutes = start;
        this.endMinutes = end;
    }
    public void setSlowMode(int SlowMode) {
        this.SlowMode = SlowMode;
    }
    public void setBlindPosition(int blindPosition) {
        this.BlindPosition = blindPosition;

    }
    public AxisTemplateEntry(int ID) {
        super(ID);
    }

    public AxisTemplateEntry() {
    }

    /**
     * super(in) must run first, because the template fields sit at the front of the Parcel; the
     * entry fields follow in the order writeToParcel writes them.
     */
    protected AxisTemplateEntry(Parcel in) {
        super(in); //0
        EntryID = in.readInt();//1
        startHours = in.readInt(); //2
        endHours = in.readInt(); //3
        startMinutes = in.readInt(); //4
        endMinutes = in.readInt(); //5
        BlindPosition = in.readInt(); //6
        TemplateID = in.readInt(); //7
        SlowMode = in.readInt(); //8

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(EntryID);
        parcel.writeInt(startHours);
        parcel.writeInt(endHours);
        parcel.writeInt(startMinutes);
        parcel.writeInt(endMinutes);
        parcel.writeInt(BlindPosition);
        parcel.writeInt(TemplateID);
        parcel.writeInt(SlowMode);


    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Declared here so that unparcelling through this class's CREATOR rebuilds an
     * AxisTemplateEntry rather than a plain AxisTemplate.
     */
    public static final Creator<AxisTemplateEntry> CREATOR = new Creator<AxisTemplateEntry>() {

        @Override
        public AxisTemplateEntry createFromParcel(Parcel in) {

            return new AxisTemplateEntry(in);
        }

        @Override
        public AxisTemplateEntry[] newArray(int i) {

            return new AxisTemplateEntry[i];
        }
    };
}
