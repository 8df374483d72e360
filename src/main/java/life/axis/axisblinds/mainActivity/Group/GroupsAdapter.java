/*
 * A RecyclerView adapter that shows one row per group, with the group name, a comma-separated list
 * of the devices whose group ID matches, and a background that cycles through three drawables. The
 * adapter is the click and long-click listener for every row and passes both to the
 * OnItemClickListener. Each row is tagged with "pos" plus its position so the listener can tell
 * rows apart. The group and device lists are kept by reference, so changes made elsewhere show up
 * on the next bind.
 */
package life.axis.axisblinds.mainActivity.Group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Row backgrounds are picked by position modulo the length of this array, so its three entries
     * repeat down the list.
     */
    public static int[] Groupbackground = {R.drawable.img_group_1, R.drawable.img_group_2, R.drawable.img_group_3};
    private List<AxisGearGroup> mGroups;
    private List<AxisGearDevice> mDevices;
    private OnItemClickListener mListener;

    public GroupsAdapter(List<AxisGearGroup> mGroups, List<AxisGearDevice> devices, OnItemClickListener mListener) {
        this.mGroups = mGroups;
        this.mDevices = devices;
        this.mListener = mListener;
    }

    /**
     * Scans every device on each bind, keeping those whose group ID equals the group's ID, and
     * joins their names in list order. With no match it returns the literal "Empty". For devices A
     * and B, counter becomes 1 (less than 2, so ", " is added) and then 2 (no separator), which
     * gives "A, B".
     */
    private String getAxisDeviceNameList(int pos) {
        AxisGearGroup group = mGroups.get(pos);
        String concatenated_string = "";
        List<AxisGearDevice> matching_devices = new ArrayList<>();
        for (AxisGearDevice device : mDevices) {
            if (device.getGroupID() == group.getGroupID())
                matching_devices.add(device);
        }
        if (matching_devices.isEmpty()) {
            return "Empty";
        }
        int counter = 0;
        for (AxisGearDevice device : matching_devices) {
            concatenated_string += device.getName();
            counter++;
            if (counter > 0 && counter < matching_devices.size()) {
                concatenated_string += ", ";
            }
        }
        return concatenated_string;
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    @Override
    public GroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupsAdapter.ViewHolder holder, int position) {
        AxisGearGroup group = mGroups.get(position);
        holder.name.setText(group.getName());
        holder.gearlist.setText(getAxisDeviceNameList(position));
        // Position 4 gives 4 % 3 = 1, so the second drawable is used.
        holder.itemView.setBackgroundResource(Groupbackground[position % 3]);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        // The tag is a string such as "pos3", not an Integer, so a listener has to strip the
        // prefix to recover the index.
        holder.itemView.setTag("pos" + position);
    }

    public AxisGearGroup getItem(int position) {
        return mGroups.get(position);
    }

    public void add(AxisGearGroup group) {
        mGroups.add(group);
        // Redraws the whole list rather than notifying a single insertion.
        this.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View item);
        boolean onItemLongClick(View item);
    }

    @Override
    public void onClick(View view) {
        // A null listener makes a tap do nothing.
        if (mListener != null) {
            mListener.onItemClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The listener's return value is handed back to the view and decides whether the long
        // click is consumed.
        return mListener.onItemLongClick(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name, gearlist;
        public RelativeLayout layout;
        public View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_groupName);
            gearlist = itemView.findViewById(R.id.gearlist_text);
            this.itemView = itemView;
        }
    }

}
