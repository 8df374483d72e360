/*
 * Feeds a list of schedule entries to a list view, one row per entry. Each row shows a start time
 * worked out from a quarter-hour block index, a PM label, a position seek bar and a slow-mode
 * toggle. Seek-bar and toggle changes are written straight into the entry objects of the list the
 * caller passed in, so the caller sees them without any callback. Long presses and taps on the
 * time are forwarded to a ScheduleCreationListener with the row position, so it must be set before
 * rows are used.
 */
package life.axis.axisblinds.scheduling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;

public class ScheduleCreationAdapter extends BaseAdapter {

    static class ScheduleCreationHolder
    {
        TextView Meridiemtext;
        TextView TimeButton;
        SeekBar Position;
        ImageButton state;
        TextView progresstext;
        RelativeLayout container;
    }

    List<ScheduleListActivity.ListScheduleEntry> schedules;
    /**
     * Turns an hour of the day from 0 to 23 into a 12-hour clock value; for example, index 0 gives
     * 12 and index 13 gives 1.
     */
    int[] Hours = {12,1,2,3,4,5,6,7,8,9,10,11, 12,1,2,3,4,5,6,7,8,9,10,11 };

    Context context;

    private ScheduleCreationListener listener;

    private LayoutInflater mInflater;

    // Constructor
    public ScheduleCreationAdapter(Context c, int textViewResourceId,
            ArrayList<ScheduleListActivity.ListScheduleEntry> objects) {
        context = c;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps a reference to the caller's list rather than a copy, so row edits change the
        // caller's entries.
        schedules = objects;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rowView;
        final ScheduleCreationHolder holder = new ScheduleCreationHolder();
        // A new row is inflated on every call with no parent, and convertView is never reused.
        rowView = mInflater.inflate(R.layout.schedule_listmenu_rowitem, null);

        holder.Meridiemtext = rowView.findViewById(R.id.timeText);
        holder.TimeButton = rowView.findViewById(R.id.timeButton);
        holder.Position = rowView.findViewById(R.id.positionBar);
        holder.state = rowView.findViewById(R.id.stateButton);
        holder.progresstext = rowView.findViewById(R.id.progress_txt);
        holder.container = rowView.findViewById((R.id.row_item_layout));

        // The string tag set just before returning replaces this holder tag, so the returned row
        // is tagged with its position.
        rowView.setTag(holder);

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long presses on the row, the time button and the slow-mode button all report the
                // same position to one callback.
                listener.setOnLongClickListener(position);
                return true;
            }
        });

        holder.TimeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.setOnLongClickListener(position);
                return true;
            }
        });

        holder.TimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.setOnTimeClickListener(position);
            }
        });

        //Initialize Rows
        holder.state.setImageResource(schedules.get(position).slowMode ? R.drawable.ic_turtle_active: R.drawable.ic_turtle_inactive);
        holder.state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton imgbtn = (ImageButton) view;
                ScheduleListActivity.ListScheduleEntry temp = schedules.get(position);
                // Flips the flag on the shared entry and updates only this button's icon, without
                // notifying the adapter.
                temp.slowMode = !temp.slowMode;
                imgbtn.setImageResource(temp.slowMode ? R.drawable.ic_turtle_active: R.drawable.ic_turtle_inactive);
            }
        });

        holder.state.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.setOnLongClickListener(position);
                return true;
            }
        });

        // Each block is a quarter hour
        int h = schedules.get(position).firstBlockIndex / 4;
        // Each block is 15 minutes, so index 54 gives h = 13 and m = (54 % 4) * 15 = 30, shown as
        // "01:30" with "PM" because 54 >= 48.
        int m = (schedules.get(position).firstBlockIndex%4)*15;

        // Only PM is set here; otherwise the label keeps whatever text the layout gives it.
        if(schedules.get(position).firstBlockIndex>=48){
            holder.Meridiemtext.setText("PM");
        }
        // Stops Hours from being indexed past 23. Index 95 gives 11:45, while index 96 or more
        // leaves the time text as the layout's default.
        if(h<24) {
            String _h = String.format("%02d",Hours[h]);
            String _m = String.format("%02d",m);
            holder.TimeButton.setText(_h+":"+_m);
        }
        // The progress is set before the change listener is attached, so showing the stored value
        // does not fire a write.
        holder.Position.setProgress(schedules.get(position).percentage);
        holder.progresstext.setVisibility(View.INVISIBLE);
        holder.Position.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Copies every progress change into the entry's percentage, including changes not
                // made by the user.
                int pos = seekBar.getProgress();
                ScheduleListActivity.ListScheduleEntry temp = schedules.get(position);
                temp.percentage = pos;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //Initialize Rows Ends

        rowView.setTag("pos"+position);
        return rowView;
    }

    /**
     * Needed before any long press or time tap, since the row handlers call the listener with no
     * null check.
     */
    public void setListener(ScheduleCreationListener _listener){
        listener=_listener;
    }

    public interface ScheduleCreationListener{
        void setOnLongClickListener(int pos);

        void setOnSeekBarChangeListener(int pos, int x);

        void setOnTimeClickListener(int pos);
    }
}
