/*
 * Holds a reusable schedule template: an ID, a name, a description and one flag per day, all zero
 * until set, and makes it a Parcelable so it can pass between Android components. setTemplateName
 * substitutes a default on empty input, while the other accessors read or write a field directly.
 * The Parcel constructor must read fields in the order writeToParcel writes them, and
 * AxisTemplateEntry builds its own Parcel layout on top of that sequence.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.os.Parcel;
import android.os.Parcelable;

public class AxisTemplate implements Parcelable{
    private String TemplateName;
    private String TemplateDescription;
    private int ScheduleTemplateID;
    private int Sunday=0;
    private int Monday=0;
    private int Tuesday=0;
    private int Wednesday=0;
    private int Thursday=0;
    private int Friday=0;
    private int Saturday=0;

    public AxisTemplate() {
    }

    public AxisTemplate(int ID){
        ScheduleTemplateID = ID;
    }

    /**
     * Sequence matches writeToParcel: ID, name, description, then the days from Sunday to
     * Saturday. AxisTemplateEntry reads its own fields right after these ten, so this order cannot
     * change without changing that class too.
     */
    public AxisTemplate(Parcel in) {
        ScheduleTemplateID = in.readInt(); //0
        TemplateName = in.readString(); //1
        TemplateDescription = in.readString(); //2
        Sunday = in.readInt(); //3
        Monday = in.readInt(); //4
        Tuesday = in.readInt(); //5
        Wednesday = in.readInt(); //6
        Thursday = in.readInt(); //7
        Friday = in.readInt(); //8
        Saturday = in.readInt(); //9
    }

    public void setSunday(int sunday) {
        Sunday = sunday;
    }
    public void setMonday(int monday) {
        Monday = monday;
    }
    public void setTuesday(int tuesday) {
        Tuesday = tuesday;
    }
    public void setWednesday(int wednesday) {
        Wednesday = wednesday;
    }
    public void setThursday(int thursday) {
        Thursday = thursday;
    }
    public void setFriday(int friday) {
        Friday = friday;
    }
    public void setSaturday(int saturday) {
        Saturday = saturday;
    }
    public void setTemplateDescription(String description) {
        this.TemplateDescription = description;
    }
    public String getTemplateName() {
        return TemplateName;
    }
    public String getTemplateDescription() {
        return TemplateDescription;
    }
    public int getScheduleTemplateID() {
        return ScheduleTemplateID;
    }
    public int getSunday() {
        return Sunday;
    }
    public int getMonday() {
        return Monday;
    }
    public int getTuesday() {
        return Tuesday;
    }
    public int getWednesday() {
        return Wednesday;
    }
    public int getThursday() {
        return Thursday;
    }
    public int getFriday() {
        return Friday;
    }
    public int getSaturday() {
        return Saturday;
    }

    /**
     * Stores a non-empty name and returns true; an empty string stores "Custom Schedule" and
     * returns false. A null name throws from the toString call.
     */
    public boolean setTemplateName(String name){
        if(!name.toString().isEmpty()){
            TemplateName = name;
            return true;
        }
        TemplateName = "Custom Schedule";
        return false;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used; fields go out in a fixed order that the Parcel constructor
     * mirrors.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ScheduleTemplateID);
        parcel.writeString(TemplateName);
        parcel.writeString(TemplateDescription);
        parcel.writeInt(Sunday);
        parcel.writeInt(Monday);
        parcel.writeInt(Tuesday);
        parcel.writeInt(Wednesday);
        parcel.writeInt(Thursday);
        parcel.writeInt(Friday);
        parcel.writeInt(Saturday);
    }

    public static final Creator<AxisTemplate> CREATOR = new Creator<AxisTemplate>() {
        @Override
        public AxisTemplate createFromParcel(Parcel in){
            return new AxisTemplate(in);
        }

        @Override
        public AxisTemplate[] newArray(int i) {
            return new AxisTemplate[i];
        }
    };
}
