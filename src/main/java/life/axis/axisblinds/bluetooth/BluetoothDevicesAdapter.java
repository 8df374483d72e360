/*
 * Shows BluetoothDevice items in a list, one row per item, by inflating bluetooth_device_item and
 * filling its device_name text. A row shows text and gets a position tag only when the device
 * reports a non-null name.
 */
package life.axis.axisblinds.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import life.axis.axisblinds.R;

/*
    Handles the listview of related devices lists, using adapter to display the devices
 */

public class BluetoothDevicesAdapter extends ArrayAdapter<BluetoothDevice> {

    /**
     * textViewResourceId goes to ArrayAdapter, but getView inflates its own row layout.
     */
    public BluetoothDevicesAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        final BluetoothDevice device  = super.getItem(pos);
        // A recycled row is reused as is; a new one is inflated without a parent.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.bluetooth_device_item, null);

        }
        if(device != null) {
            TextView desc = v.findViewById(R.id.device_name);
            if (desc != null) {
                // Clear the text and tag first, so a recycled row never shows a previous device's
                // label.
                desc.setText("");
                v.setTag(null);
                try {
                    // The label is built from the MAC address; the name itself is only checked for
                    // null.
                    if (device.getName() != null) {
                        desc.setText("GEAR UP! " + device.getAddress());
                        v.setTag("pos" + pos);
                    }
                }catch (SecurityException e){}
            }
        }

        return v;
    }

}
