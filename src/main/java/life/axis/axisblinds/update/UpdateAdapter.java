/*
 * Fills an Android list with one row per device for an update screen, pairing each device with an
 * UpdateState that decides what its row shows. Devices live in their own list, while states live
 * both in the base adapter and in update_States, and getView reads devices and base-adapter states
 * by the same position, so those lists must stay the same length and order. Callers change the
 * state objects and redraw; getView turns their flags and progress into the button label, status
 * text, progress bar and done marker. The row's button reports its position through ClickListener.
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

public class UpdateAdapter extends ArrayAdapter<UpdateState>{

    // Icons indexed by the device's blind type
    private static final int[] blindTypeRes = {
            R.drawable.ic_rollershades_grid_active,
            R.drawable.ic_verticalblinds_grid_active,
            R.drawable.ic_curtains_grid_active,
            R.drawable.ic_romanshades_grid_active
    };

    private List<AxisGearDevice> devices;
    private List<UpdateState> update_States;
    /**
     * Chooses the button label in getView; the constructors that take a connection type replace
     * this default with the passed value.
     */
    private int connectionType = OTAConstants.update_connection;

    public interface ClickListener{
        void onSelect(int pos);
    }

    private ClickListener Click_listener;
    /**
     * Holds the row view most recently built by getView.
     */
    View v;

    public UpdateAdapter(Context context, int resource) {
        super(context, resource);
        devices = new ArrayList<>();
        update_States = new ArrayList<>();
        this.connectionType = OTAConstants.update_connection;
    }

    /**
     * Creates one fresh UpdateState per device, so each row starts with the defaults: not updated,
     * progress 0 and the update button shown.
     */
    public UpdateAdapter(Context context, int resource, List<AxisGearDevice> devices, int connection_type){
        super(context, resource);
        this.connectionType = OTAConstants.update_connection;
        this.devices = devices;
        this.connectionType = connection_type;
        update_States = new ArrayList<>();
        for(AxisGearDevice d : devices){
            UpdateState s = new UpdateState();
            super.add(s);
            update_States.add(s);
        }
    }

    /**
     * Uses the given states in order instead of new ones; the caller must pass as many states as
     * devices, since getView indexes both lists by the same position.
     */
    public UpdateAdapter(Context context, int resource, List<AxisGearDevice> devices,
                         List<UpdateState> states, int connection_type){
        super(context, resource);
        this.connectionType = OTAConstants.update_connection;
        this.devices = devices;
        this.connectionType = connection_type;
        update_States = new ArrayList<>();
        for(UpdateState s : states)
        {
            super.add(s);
            update_States.add(s);
        }
    }

    /**
     * Appends to all three lists together so a device and its state keep the same index.
     */
    public void add(AxisGearDevice device, UpdateState s){
        devices.add(device);
        super.add(s);
        update_States.add(s);
    }

    /**
     * Returns the adapter's own list, not a copy; its elements are the same objects the rows are
     * drawn from.
     */
    public List<UpdateState> getUpdateStates(){
        if (update_States != null)
            return update_States;
        return null;
    }

    public void setOnClickListener(ClickListener c){
        Click_listener = c;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.update_list_item, parent, false);
        }

        UpdateState updateState = super.getItem(position);
        AxisGearDevice device = devices.get(position);

        ImageView blindTypeImage = v.findViewById(R.id.image_blindIcon);
        TextView stateText = v.findViewById(R.id.text_gearState);
        TextView deviceName = v.findViewById(R.id.text_deviceName);
        TextView statusText2 = v.findViewById(R.id.update_completed);
        ProgressBar progress = v.findViewById(R.id.progress_gear);
        TextView statusText = v.findViewById(R.id.statustxt);
        // Reset on every call because row views are reused; later steps make the status text
        // visible only in the cases that need it.
        statusText.setVisibility(View.INVISIBLE);
        TextView ota = v.findViewById(R.id.updatebtn);

        if (connectionType == OTAConstants.retry_connection)
            ota.setText("RETRY");
        else
            ota.setText("UPDATE");

        // Not updated and cancelled, the default, shows the button; not updated and not cancelled
        // means an update is under way, so the button hides and the text reads CONNECTING..., or
        // RECONNECTING(2)... when the connection state is 2.
        if (!updateState.isUpdated()){
            if (updateState.getCancelUpdate()){
                ota.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.INVISIBLE);
            }else{

                ota.setVisibility(View.INVISIBLE);

                statusText.setText("CONNECTING...");
                statusText.setVisibility(View.VISIBLE);

                if ( updateState.getProgress() > 0)
                    progress.setVisibility(View.VISIBLE);
                else progress.setVisibility(View.INVISIBLE);

                if (updateState.getConnectionState() > 0)
                    statusText.setText("RECONNECTING("+ updateState.getConnectionState()+")...");
            }

        } else
            ota.setVisibility(View.INVISIBLE);
        // Checked after the branch above so it overrides the button and text that branch set.
        if (updateState.getUpdateNotPossible()){
            ota.setVisibility(View.INVISIBLE);
            statusText.setText("UP TO DATE");
            statusText.setVisibility(View.VISIBLE);
        }

        ota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the row's position, which indexes both the device list and the states.
                Click_listener.onSelect(position);
            }
        });

        // Does nothing; a tap on the status text has no effect.
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if (blindTypeImage != null) {
            // getBlindType must return 0 to 3; any other value throws
            // ArrayIndexOutOfBoundsException.
            blindTypeImage.setImageResource(blindTypeRes[device.getBlindType()]);
        }
        if (stateText != null && updateState.getState() != null) {
            stateText.setText(updateState.getState());
            stateText.setVisibility(View.VISIBLE);
        }else if (stateText != null)
            stateText.setVisibility(View.GONE);
        if (deviceName != null) {
            deviceName.setText(device.getName());
        }
        // The done marker shows only when the device is updated and the update was possible; the
        // status text is then removed with GONE so the marker takes its place.
        if (statusText2 != null){
            if (updateState.isUpdated()) {
                if (!updateState.getUpdateNotPossible()){
                    if (statusText != null)
                        statusText.setVisibility(View.GONE);
                    statusText2.setVisibility(View.VISIBLE);
                }
                else
                    statusText2.setVisibility(View.GONE);
            }
            else
                statusText2.setVisibility(View.GONE);
        }

        if (progress != null && statusText != null){
            progress.setProgress(updateState.getProgress());
            // Runs last, so any progress above 0 overwrites the earlier status text: 45 gives
            // UPDATING(45%) and exactly 99 gives FINALIZING(99%); the text is seen only if an
            // earlier step made it visible.
            if ( updateState.getProgress() > 0 )
                statusText.setText("UPDATING("+ updateState.getProgress() + "%)");
            if ( updateState.getProgress() == 99)
                statusText.setText("FINALIZING("+ updateState.getProgress() + "%)");
            if (updateState.getCancelUpdate())
                progress.setVisibility(View.INVISIBLE);
        }
        // Tags the row view, for example pos3 for position 3.
        v.setTag("pos"+position);

        return v;
    }

}
