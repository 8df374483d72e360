/*
 * Shows one list row per gear device during an update, with an icon, name, status text, progress
 * bar and an update or retry button. The adapter items are UpdateState objects, and the separate
 * devices list holds the matching AxisGearDevice at the same index, so both must keep the same
 * length and order. The same UpdateState objects also sit in update_States, which getUpdateStates
 * returns, so a change made to a state is drawn the next time getView runs. A tap on a row's
 * button reports that row's position to the ClickListener given to setOnClickListener.
 */
package life.axis.axisblinds.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;

public class NewOTAUpdateAdapter extends ArrayAdapter<UpdateState> {

    private List<AxisGearDevice> devices;
    private List<UpdateState> update_States;
    /**
     * getView compares this with OTAConstants.retry_connection to pick the button label. Each
     * constructor assigns it again.
     */
    private int connectionType = OTAConstants.update_connection;
    View rowView;
    /**
     * Index i is the icon drawn for blind type i, so the order of these entries fixes that
     * mapping.
     */
    private static final int[] blindTypeRes = {
            R.drawable.ic_rollershades_grid_active,
            R.drawable.ic_verticalblinds_grid_active,
            R.drawable.ic_curtains_grid_active,
            R.drawable.ic_romanshades_grid_active
    };



    private ClickListener Click_listener;



    public interface ClickListener {
        void onSelect(int pos);
    }

    public NewOTAUpdateAdapter(Context context, int resourceId) {
        super(context, resourceId);
        connectionType = OTAConstants.update_connection;
        devices = new ArrayList<AxisGearDevice>();
        update_States = new ArrayList<UpdateState>();
    }

    public NewOTAUpdateAdapter(Context context, int resourceId, List<AxisGearDevice> deviceList,int conntype) {
        super(context, resourceId);
        connectionType = OTAConstants.update_connection;
        // Keeps the caller's list object itself, so a later add appends to that same list.
        devices = deviceList;
        // conntype replaces the default assigned two lines above. Passing
        // OTAConstants.retry_connection labels every button RETRY.
        connectionType = conntype;
        update_States = new ArrayList<UpdateState>();
        // The adapter items and update_States share one new UpdateState object per device, so a
        // change to an entry in one list is seen in the other.
        for (AxisGearDevice device : deviceList) {
            UpdateState updateState = new UpdateState();
            super.add(updateState);
            update_States.add(updateState);
        }
    }

    /**
     * Expects updateStates to line up index by index with deviceList. The state objects are reused
     * rather than copied, so the caller keeps a live handle on each row's state.
     */
    public NewOTAUpdateAdapter(Context context, int resourceId, List<AxisGearDevice> deviceList, List<UpdateState> updateStates, int conntype) {
        super(context, resourceId);
        connectionType = OTAConstants.update_connection;
        devices = deviceList;
        connectionType = conntype;
        update_States = new ArrayList<UpdateState>();
        for (UpdateState updateState : updateStates) {
            super.add(updateState);
            update_States.add(updateState);
        }
    }

    /**
     * Appends to devices, the adapter items and update_States.
     */
    public void add(AxisGearDevice device, UpdateState updateState) {
        devices.add(device);
        super.add(updateState);
        update_States.add(updateState);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<UpdateState> getUpdateStates() {
        if (update_States != null) {
            return update_States;
        } else {
            return null;
        }
    }

    public void setOnClickListener(ClickListener clickListener)
    {
        Click_listener = clickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.new_update_list_item, parent, false);
        }

        UpdateState updateState = super.getItem(position);
        AxisGearDevice device = devices.get(position);
        ImageView imageBlindIcon = rowView.findViewById(R.id.image_blindIcon);
        TextView textGearState = rowView.findViewById(R.id.text_gearState);
        TextView textDeviceName = rowView.findViewById(R.id.text_deviceName);
        TextView update_completed = rowView.findViewById(R.id.update_completed);
        ProgressBar progressGear = rowView.findViewById(R.id.progress_gear);
        TextView statustxt = rowView.findViewById(R.id.statustxt);
        // Hidden first because a recycled row may still show the status text from another
        // position. The branches below turn it back on where needed.
        statustxt.setVisibility(View.INVISIBLE);

        TextView update = rowView.findViewById(R.id.updatebtn);
        if(connectionType == OTAConstants.retry_connection)
        {
            update.setText("RETRY");
        }
        else
        {
            update.setText("UPDATE");
        }
        // Later blocks overwrite the text and visibility set here, so order matters. A row that is
        // neither updated nor cancelled starts as CONNECTING..., and a reconnect count such as 2
        // turns it into RECONNECTING(2)....
        if(!updateState.isUpdated()) {
            if(updateState.getCancelUpdate()) {
                update.setVisibility(View.VISIBLE);
                statustxt.setVisibility(View.INVISIBLE);
            }
            else
            {
                update.setVisibility(View.INVISIBLE);
                statustxt.setText("CONNECTING...");
                statustxt.setVisibility(View.VISIBLE);
                if(updateState.getProgress() > 0) {
                    progressGear.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressGear.setVisibility(View.INVISIBLE);

                }

                if(updateState.getConnectionState() > 0 ){
                    statustxt.setText("RECONNECTING("+updateState.getConnectionState()+")...");
                }
            }
        }
        else
        {
            update.setVisibility(View.INVISIBLE);
        }

        // Overrides the button and status chosen above for a device that needs no update. The text
        // can still be replaced further down if progress is above zero.
        if(updateState.getUpdateNotPossible())
        {
            update.setVisibility(View.INVISIBLE);
            statustxt.setText("UP TO DATE");
            statustxt.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on every bind, so the captured position matches the row's
        // current position even after the view is recycled.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Click_listener.onSelect(position);
            }
        });
        statustxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        if (imageBlindIcon != null) {
            // getBlindType() must be between 0 and 3, as setup stores it.
            imageBlindIcon.setImageResource(blindTypeRes[device.getBlindType()]);
        }
        if (textGearState != null && updateState.getState() != null) {
            textGearState.setText(updateState.getState());
            textGearState.setVisibility(View.VISIBLE);
        }
        else if (textGearState != null) {
            textGearState.setVisibility(View.GONE);
        }
        if (textDeviceName != null) {
            textDeviceName.setText(device.getName());
        }
        // The completed mark shows only when the state is updated and an update was possible. In
        // that case the status text is also removed from the layout.
        if (update_completed != null) {
            if(updateState.isUpdated()) {
                if(!updateState.getUpdateNotPossible()) {
                    if (statustxt != null) {
                        statustxt.setVisibility(View.GONE);
                    }

                    update_completed.setVisibility(View.VISIBLE);
                }
                else
                {
                    update_completed.setVisibility(View.GONE);
                }
            }
            else
            {
                update_completed.setVisibility(View.GONE);
            }
        }

        // Runs last, so its text wins over CONNECTING, RECONNECTING and UP TO DATE. For example,
        // progress 40 with a reconnect count of 2 ends as UPDATING(40%).
        if (progressGear != null && statustxt != null) {
            progressGear.setProgress(updateState.getProgress());
            // show FINALIZING instead of 99%
            if(updateState.getProgress() > 0) {
                statustxt.setText("UPDATING("+updateState.getProgress()+"%)");
            }
            if(updateState.getProgress() == 99)
            {
                statustxt.setText("FINALIZING("+updateState.getProgress()+"%)");
            }
            // Hides the bar for a cancelled row whatever its progress. This also clears any
            // visibility left over from a recycled view.
            if(updateState.getCancelUpdate())
            {
                progressGear.setVisibility(View.INVISIBLE);

            }

        }

        // Tags the row with its position, for example pos3 for position 3, and renews the tag on
        // every bind.
        rowView.setTag("pos" + position);
        return rowView;
    }
}
