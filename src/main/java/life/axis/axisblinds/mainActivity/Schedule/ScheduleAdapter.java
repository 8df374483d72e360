/*
 * A ListView adapter with one row per schedule group. Each row shows the schedule's name, seven
 * weekday labels that are coloured when that day is enabled, and either an on/off switch or an
 * error icon, chosen by the group's schedule state. The switch and the icon are created in code
 * and added to the row's content layout at the same right-aligned spot, so only visibility decides
 * which one shows. An icon tap reports the row position to the ErrorClickListener. A switch toggle
 * goes to the SwitchListener only when the context is MainActivity and Bluetooth is enabled. The
 * constructor also builds a ScheduleManager backed by the schedule SQLite helper.
 */
package life.axis.axisblinds.mainActivity.Schedule;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;

public class ScheduleAdapter extends BaseAdapter {

    /**
     * Ordered Sunday first, so index i matches index i of the day-flag array built in getView.
     */
    private static final int[] WEEK_DAYS_SHORT = new int[]{R.string.sun_short, R.string.mon_short, R.string.tue_short,
            R.string.wed_short, R.string.thu_short, R.string.fri_short, R.string.sat_short};
    AxisScheduleGroup Keys;
    List<AxisScheduleGroup> scheduleGroups;
    Context context;
    private ScheduleManager axisScheduleManager;
    List<Schedule> schedules;
    private ErrorClickListener Click_listener;
    private SwitchListener switch_listener;
    private LayoutInflater mInflater;
    private ArrayList<ViewGroup> dayButtons = new ArrayList<>();
    private boolean[] dayEnabled = new boolean[7];

    public ScheduleAdapter(Context context, int ResourceID, List<AxisScheduleGroup> d, List<Schedule> schedules) {
        this.scheduleGroups = d;
        this.schedules = schedules;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        axisScheduleManager = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(context)));
    }

    public void setOnClickListener(ErrorClickListener errorClickListener) {
        this.Click_listener = errorClickListener;
    }

    @Override
    public int getCount() {

        return scheduleGroups.size();
    }

    @Override
    public AxisScheduleGroup getItem(int position) {

        return scheduleGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call and convertView is not reused, so each call also creates
     * a fresh switch, icon and seven day labels.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {


        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.AppTheme);
        SwitchCompat schedulefSwitch = new SwitchCompat(contextThemeWrapper);
        ImageView Error = new ImageView(context);

        View vi;
        //viewholder object
        ScheduleHolder holder;

        //inflate listview_item_row.xml
        vi = mInflater.inflate(R.layout.listview_item_row, null);
        LinearLayout test = vi.findViewById(R.id.layout_week);
        //Get inflated elements
        RelativeLayout Container = vi.findViewById(R.id.Container);
        RelativeLayout content = vi.findViewById(R.id.content);
        // One params object is shared by the switch and the icon: both align to the parent's right
        // edge with 36 px top and 64 px right margins, so they sit on top of each other.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 36, 64, 0);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        //Set value
        holder = new ScheduleHolder();
        holder.txtTitle = vi.findViewById(R.id.txtTitle);
        holder.txtTitle.setText(this.scheduleGroups.get(position).getScheduleName());

        schedulefSwitch = new SwitchCompat(contextThemeWrapper);
        schedulefSwitch.setChecked(true);
        schedulefSwitch.setLayoutParams(layout);
        content.addView(schedulefSwitch);
        Error = new ImageView(context);
        Error.setImageResource(R.drawable.ic_error);
        Error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes setOnClickListener was called before the icon is tapped, because the
                // listener field is used without a check.
                Click_listener.onSelect(position);
            }
        });
        Error.setLayoutParams(layout);
        content.addView(Error);
        holder.state = schedulefSwitch;
        holder.error = Error;
        vi.setTag(holder);
        // Day flags for Sunday through Saturday, in the same order as WEEK_DAYS_SHORT.
        final int[] values = new int[]{this.scheduleGroups.get(position).getSunday(), this.scheduleGroups.get(position).getMonday(),
                this.scheduleGroups.get(position).getTuesday(), this.scheduleGroups.get(position).getWednesday(),
                this.scheduleGroups.get(position).getThursday(), this.scheduleGroups.get(position).getFriday(),
                this.scheduleGroups.get(position).getSaturday()};
        for (int i = 0; i < 7; i++) {
            TextView day = new TextView(context);
            day.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            day.setText(WEEK_DAYS_SHORT[i]); // Using string resources and setText(int id).
            day.setTypeface(day.getTypeface(), Typeface.NORMAL);
            day.setTypeface(null, Typeface.NORMAL);
            // Only 1 colours the label; 0 or any other value keeps the default text colour.
            switch (values[i]) {
                case 1:
                    day.setTextColor(context.getResources().getColor(R.color.colorButton));
                    break;
                case 0:
                    break;
            }
            test.addView(day);
        }

        // State 0 shows the switch off and state 1 shows it on. States 2, 3 and 7 show the error
        // icon and hide the switch. Any other state leaves both views visible, with the switch
        // checked.
        if (scheduleGroups.get(position).getSchedulestate() == 0) {
            schedulefSwitch.setChecked(false);
            schedulefSwitch.setVisibility(View.VISIBLE);
            Error.setVisibility(View.INVISIBLE);
        } else if (scheduleGroups.get(position).getSchedulestate() == 1) {
            schedulefSwitch.setChecked(true);
            schedulefSwitch.setVisibility(View.VISIBLE);
            Error.setVisibility(View.INVISIBLE);
        } else if (scheduleGroups.get(position).getSchedulestate() == 2 || scheduleGroups.get(position).getSchedulestate() == 3 || scheduleGroups.get(position).getSchedulestate() == 7) {
            Error.setVisibility(View.VISIBLE);
            schedulefSwitch.setVisibility(View.INVISIBLE);
        }
        // The listener is attached after setChecked has been called above, so setting the initial
        // state does not fire a toggle callback.
        holder.state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Listener should be set first, then notify when the switch is triggered
                if (switch_listener != null && context instanceof MainActivity && ((MainActivity) context).isBluetoothEnabled()) {
                    switch_listener.onSwitchToggleListener(position, b);
                }
            }
        });

        return vi;
    }

    public void setOnCheckListener(SwitchListener switchListener) {
        this.switch_listener = switchListener;
    }

    public interface SwitchListener {
        void onSwitchToggleListener(int pos, boolean isChecked);
    }

    public interface ErrorClickListener {
        void onSelect(int position);
    }

    /**
     * Holds the row's views. The holder is stored as the row's tag.
     */
    static class ScheduleHolder {
        SwitchCompat state;
        TextView txtTitle;
        ImageView error;
    }
}
