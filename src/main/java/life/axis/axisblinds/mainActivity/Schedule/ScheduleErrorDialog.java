/*
 * A class whose only constructor takes a schedule group and a position and does nothing with them.
 */
package life.axis.axisblinds.mainActivity.Schedule;

import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;

public class ScheduleErrorDialog {

    public ScheduleErrorDialog(AxisScheduleGroup schedule, int pos) {
    }
}
