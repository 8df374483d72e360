/*
 * Supplies a grid of twelve schedule colour swatches, where each item is an index from 0 to 11
 * into SCHEDULE_COLORS. getView paints each cell's background with the colour at that index, and
 * getColor hands back the colour resource id at a position rather than an ARGB value.
 */
package life.axis.axisblinds.scheduling;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import life.axis.axisblinds.R;

public class ColorAdapter extends ArrayAdapter<Integer> {
    
    /**
     * Item i of the adapter refers to entry i here, so changing this order changes which colour
     * every position shows.
     */
    private static final int[] SCHEDULE_COLORS = {
            R.color.schedule_1,
            R.color.schedule_2,
            R.color.schedule_3,
            R.color.schedule_4,
            R.color.schedule_5,
            R.color.schedule_6,
            R.color.schedule_7,
            R.color.schedule_8,
            R.color.schedule_9,
            R.color.schedule_10,
            R.color.schedule_11,
            R.color.schedule_12
    };

    Resources res;

    public ColorAdapter(Context context, int resource ){

        super(context, resource);

        res = context.getResources();
        // Adds indexes, not resource ids; for example, position 3 holds 3, which maps to
        // R.color.schedule_4.
        for (int i = 0; i < SCHEDULE_COLORS.length; i++)
            super.add(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.color, parent, false);
        }

        Integer colorValue = getItem(position);

        if (v != null)
                v.setBackgroundColor(res.getColor(SCHEDULE_COLORS[colorValue]));

        return v;
    }

    /**
     * Returns the resource id, so callers must resolve it themselves, and a position outside 0 to
     * 11 throws ArrayIndexOutOfBoundsException.
     */
    public int getColor(int itemNumber) {
        return SCHEDULE_COLORS[itemNumber];
    }


}
