/*
 * Base for schedule types that can be parcelled and report a group ID.
 */
package life.axis.axisblinds.scheduling.scheduleClasses;

import android.os.Parcelable;

public abstract class AxisSchedule implements Parcelable {

    public abstract int getScheduleGroupID();
}
