package life.axis.axisblinds.hamburgermenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * Gear list rows: the gear icon and the gear name.
 */
public class simpleDeviceAdapter extends ArrayAdapter<AxisGearDevice> {

    private int layoutResId;

    public simpleDeviceAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.device_name)).setText(getItem(position).getName());
        ((ImageView) convertView.findViewById(R.id.icon_type)).setImageResource(R.drawable.ic_gear);
        return convertView;
    }
}
