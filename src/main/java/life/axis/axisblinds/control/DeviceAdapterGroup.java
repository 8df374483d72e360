/*
 * Shows gear devices as a grid of square tiles and keeps a list of the ones the user has picked
 * for a group, with the tap handler capping that list at four. One constructor starts with a
 * group's members already picked; the other starts empty and can dim and disable every tile as out
 * of range. Each bind rebuilds a tile's look from selectedDevices, so that list decides what is
 * shown. deviceCount is kept in step beside it and is what the listener receives after
 * changeGroupSelection and after each tap. getSelectedDevices hands back the live list itself.
 */
package life.axis.axisblinds.control;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.otaServer.Constants;
import life.axis.axisblinds.update.UpdateAdapter;

public class DeviceAdapterGroup extends RecyclerView.Adapter<DeviceAdapterGroup.ViewHolder> {

    /**
     * Indexed by device.getBlindType(), so the type must be 0 to 3; the same index in the inactive
     * array below gives the icon drawn for a selected tile.
     */
    private static final int[] blindTypeGridRes = {R.drawable.ic_rollershades_grid_active, R.drawable.ic_verticalblinds_grid_active,
            R.drawable.ic_curtains_grid_active, R.drawable.ic_romanshades_grid_active};
    private static final int[] blindTypeGridResInactive = {R.drawable.ic_rollershades_grid_inactive, R.drawable.ic_verticalblinds_grid_inactive,
            R.drawable.ic_curtains_grid_inactive, R.drawable.ic_romanshades_grid_inactive};
    public String Tag = "";
    public List<AxisGearDevice> selectedDevices = new ArrayList<>();
    public AxisGearGroup selectedGroup = null;
    public Boolean emptySelection = false;
    private List<AxisGearDevice> mDevices;
    private List<AxisGearDevice> gDevices;
    private DeviceSelectListener mListener;
    private Context mContext;
    /**
     * Count of selected devices, raised and lowered alongside selectedDevices rather than read
     * from its size; the tap handler compares it against four.
     */
    private int deviceCount = 0;
    /**
     * Set only by the second constructor; when true every bind dims and disables the tile and
     * drops members of selectedGroup from the selection.
     */
    private boolean outOfRange = false;
    /**
     * Written by the tap handler: true when the tap tried to select a tile rather than deselect
     * one.
     */
    private boolean addGear = false;
    // Addresses of group members already preselected once, so a later deselection is kept on rebind.
    private final Set<String> seededAddresses = new HashSet<>();
    private UpdateAdapter.ClickListener Click_listener;

    public void setOnClickListener(UpdateAdapter.ClickListener clickListener) {
        Click_listener = clickListener;
    }
    private View rootView;
    private int ColorCode []= new int[]{R.color.hint_text,R.color.lightText};
    // Adapter constructor
    public DeviceAdapterGroup(List<AxisGearDevice> devices, List<AxisGearDevice> groupDevice, DeviceSelectListener listener, Context
            context) {
        mDevices = devices;
        gDevices = groupDevice;
        mListener = listener;
        mContext = context;

        // Prepare selection
        selectedDevices.clear();
        outOfRange = false;
        // Every member of the group starts selected, so deviceCount equals the group's size before
        // any tile is bound.
        for (AxisGearDevice device : gDevices) {
            selectedDevices.add(device);
            deviceCount++;
        }
    }

    public DeviceAdapterGroup(List<AxisGearDevice> devices, DeviceSelectListener listener, Context context, boolean
            OutOfRange) {
        mDevices = devices;
        // gDevices stays null with this constructor, and changeGroupSelection clears and refills
        // gDevices, so that method needs an adapter built with the group list.
        gDevices = null;
        mListener = listener;
        mContext = context;
        selectedDevices.clear();
        deviceCount = 0;
        outOfRange = OutOfRange;
    }

    /**
     * Replaces the selection with every device in mDevices whose group ID equals selectedindex,
     * refills gDevices with the same devices, then reports the new count to the listener with
     * position 0. For example, if three shown devices carry group ID 2, calling with 2 leaves
     * three selected and sends a count of 3. The tiles are not redrawn here.
     */
    public void changeGroupSelection(int selectedindex) {
        selectedDevices.clear();
        gDevices.clear();
        deviceCount = 0;
        for (AxisGearDevice device : mDevices) {
            if (device.getGroupID() == selectedindex) {
                gDevices.add(device);
                selectedDevices.add(device);
                deviceCount++;
            }
        }
        mListener.onItemClick(0, deviceCount);
        Log.d("selection grp sel scan", "sel dev:" + selectedDevices.size() + "dev cnt:" + deviceCount);

    }

    public void setDevices(List<AxisGearDevice> devices) {
        // The old list object is emptied before the new one is swapped in, so any other holder of
        // that old list sees it empty too; no tiles are redrawn.
        mDevices.clear();
        mDevices = devices;
    }

    public void setParentTag(String tag) {
        Tag = tag;
    }

    public void setMasterGroup(AxisGearGroup group) {
        selectedGroup = group;
    }

    /**
     * Nothing here clears the flag again. While it is set, group members are not seeded into the
     * selection and every tile shows the unselected marker.
     */
    public void setEmptySelection() {
        emptySelection = true;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_gear_gridview, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder currentholder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        AxisGearDevice device = mDevices.get(position);

        // Set device name
        currentholder.nameText.setText(device.getName());
        // Set blind icon
        // Retrieve blind type from gear
        currentholder.blindIcon.setImageResource(blindTypeGridRes[device.getBlindType()]);
        // Width and height are each half the screen width, giving square tiles two of which fit
        // across the screen.
        currentholder.grid_tile_layout.getLayoutParams().height= Constants.getScreenWidth() / 2;
        currentholder.grid_tile_layout.getLayoutParams().width= Constants.getScreenWidth() / 2;


        // If device is out of range, disable it to remove it from selection
        if (outOfRange) {
            currentholder.itemView.setAlpha((float) 0.5);
            currentholder.itemView.setEnabled(false);

            if (selectedGroup != null) {
                if (device.getGroupID() == selectedGroup.getGroupID()) {
                    // remove reports whether the device was in the list, so the count only drops
                    // when something was actually removed, even when the same tile is bound again
                    // later.
                    if (selectedDevices.remove(device)) deviceCount--;
                }
            }
        }

        // Hide the group marker when called from GearListFragment, otherwise show it for grouped devices
        if (Tag.equalsIgnoreCase("GearListFragment")) {
            currentholder.groupImg.setVisibility(View.GONE);
        } else {
            if (device.getGroupID() != -1) {
                currentholder.groupImg.setVisibility(View.VISIBLE);
            } else {
                currentholder.groupImg.setVisibility(View.GONE);
            }
        }
        // Update selection if group is selected only
        if (selectedGroup != null) {
            if (device.getGroupID() == selectedGroup.getGroupID()) {
                // Evaluation order matters: seededAddresses.add runs first on every bind, so an
                // address is recorded the first time its tile is shown even when out of range or
                // emptySelection blocks the add. Later binds get false, so a member the user has
                // deselected is not picked again when it scrolls back into view.
                boolean add = seededAddresses.add(device.getBtAddress()) && !outOfRange && !emptySelection;
                Log.d("group adapter", "select device" + device.getName());
                if (selectedDevices != null) {
                    // Matching is by Bluetooth address, so a device already in the list from the
                    // constructor is neither added nor counted twice.
                    for (AxisGearDevice selected : selectedDevices) {
                        if ((selected.getBtAddress().equals(device.getBtAddress()))) {
                            add = false;
                        }
                    }
                }
                if (add) {
                    selectedDevices.add(device);
                    deviceCount++;
                }
            }
        }
        // Show the tile as it stands in the selection: selected ones with a check mark, the
        // inactive icon and grey text.
        currentholder.selected = isSelected(device);
        currentholder.SelectedImg.setImageResource(currentholder.selected ? R.drawable.ic_selectedcheck : R
                .drawable.group_unselected);
        currentholder.blindIcon.setImageResource(currentholder.selected ? blindTypeGridResInactive[device
                .getBlindType()] : blindTypeGridRes[device.getBlindType()]);
        currentholder.nameText.setTextColor(currentholder.selected ? Color.parseColor("#a6a6a6") : Color
                .parseColor("#000000"));
        // Only the check mark is overridden; the selected flag, icon and text colour still follow
        // selectedDevices.
        if (emptySelection) {
            Log.d("updating scanned", "2");
            currentholder.SelectedImg.setImageResource(R.drawable.group_unselected);
        }
        // Set listener to handle selection
        currentholder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Update selected status
                addGear = false;
                // Tapping toggles the holder's selected flag, which each bind sets from
                // selectedDevices.
                if (currentholder.selected) {
                    currentholder.selected = false;
                    selectedDevices.remove(device);
                    deviceCount--;
                    Log.d("selected devices remove", "devices" + selectedDevices.size() + " dc:" + deviceCount);
                    addGear = false;
                } else {
                    addGear = true;
                    Log.d("selected devices1", "devices" + selectedDevices.size() + "devicecount" + deviceCount);

                    // The cap: with three selected, a tap adds a fourth and the count becomes 4; a
                    // tap on another unselected tile then changes nothing and shows the toast.
                    if(deviceCount!=4) {
                        currentholder.selected = true;
                        selectedDevices.add(device);
                        deviceCount++;
                        Log.d("selected devices add", "devices" + selectedDevices.size() + "devicecount" + deviceCount);
                    }
                    else{
                        Toast.makeText(mContext, "Group can not contain more than four gears.", Toast.LENGTH_LONG).show();
                    }
                }
                // After a refused add deviceCount is still 4, so this block still runs, redrawing
                // the unchanged tile and notifying the listener with the same count.
                if(addGear==false||deviceCount<=4) {
                    // Change item color by selection state
                    if (mContext != null) {
                    currentholder.nameText.setTextColor(currentholder.selected ? Color.parseColor("#a6a6a6") : Color
                                .parseColor
                                        ("#000000"));
                    }

                    // Update UI
                    currentholder.blindIcon.setImageResource(currentholder.selected ? blindTypeGridResInactive[device
                            .getBlindType()] : blindTypeGridRes[device.getBlindType()]);
                    currentholder.SelectedImg.setImageResource(currentholder.selected ? R.drawable.ic_selectedcheck : R
                            .drawable
                            .group_unselected);

                    // Start listener
                    Log.d("selected devices click", "devices" + selectedDevices.size() + "devicecount" + deviceCount);
                    if (currentholder.selected) {
                        Log.d("selected device select", "devices" + selectedDevices.size() + "devicecount" +
                                deviceCount);
                        // Both branches make the same call with the position captured at this
                        // bind, so the listener can tell a select from a deselect only by the
                        // count.
                        mListener.onItemClick(position, deviceCount);
                    } else {
                        Log.d("selected dev unselect", "devices" + selectedDevices.size() + "devicecount" +
                                deviceCount);
                        mListener.onItemClick(position, deviceCount);
                    }
                }
            }
        });

        // Tag item view with its position
        currentholder.itemView.setTag("pos" + position);

    }

    /**
     * Compares by Bluetooth address rather than object identity, so a different AxisGearDevice
     * object with a listed address still counts as selected.
     */
    private boolean isSelected(AxisGearDevice device) {
        for (AxisGearDevice selected : selectedDevices) {
            if (selected.getBtAddress().equals(device.getBtAddress())) {
                return true;
            }
        }
        return false;
    }

    public List<AxisGearDevice> getSelectedDevices() {
        Log.d("selected devices", "devices" + selectedDevices.size());
        return selectedDevices;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public long getItemId(int position) {
        // IDs are just positions, so an ID does not follow its device if the list order changes.
        return position;
    }

    public void refreshParameters() {
    }

    public interface DeviceSelectListener {
        void onItemClick(int position, int deviceCount);
    }

    public interface ClickListener {
        public void onSelect(int position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView blindIcon;
        public ImageView SelectedImg;
        public ImageView groupImg;
        public RelativeLayout grid_tile_layout;
        /**
         * Reset from selectedDevices on each bind and toggled by the tap handler.
         */
        public boolean selected = false;
        public View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_deviceName);
            blindIcon = itemView.findViewById(R.id.image_blindIcon);
            SelectedImg = itemView.findViewById(R.id.SelectedImg);
            groupImg = itemView.findViewById(R.id.groupImg);
            grid_tile_layout = itemView.findViewById(R.id.grid_tile_layout);
            this.itemView = itemView;
        }
    }
}
