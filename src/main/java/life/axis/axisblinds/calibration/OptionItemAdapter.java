/*
 * Feeds OptionItem rows to a list view. Each row shows the item's label resource and a check icon
 * that is visible only for selected items. Items come either from an array of resource ids or from
 * a list the caller supplies.
 */
package life.axis.axisblinds.calibration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import life.axis.axisblinds.R;

public class OptionItemAdapter extends ArrayAdapter<OptionItem> {

    public OptionItemAdapter(@NonNull Context context, int resource, int[] optionResIds) {
        super(context, resource);
        // Each id becomes a new unselected OptionItem, added in array order, so position i shows
        // optionResIds[i].
        for(int id : optionResIds) {
            super.add(new OptionItem(id));
        }
    }

    public OptionItemAdapter(@NonNull Context context, int resource, @NonNull List<OptionItem> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Inflates list_item only when no recycled row is passed in. A recycled row is rebound
        // below, so its text and icon are set again for each position.
        if(convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        OptionItem optionItem = super.getItem(position);
        if(optionItem == null) {
            convertView.setTag("pos" + position);
            return convertView;
        }

        TextView text = convertView.findViewById(R.id.text_item);
        ImageView icon = convertView.findViewById(R.id.icon_check);

        if(text != null) {
            int stringId = optionItem.getOptionRes();
            // An id of 0 is not a usable resource, so the row falls back to the unknown string.
            if (stringId != 0) {
                text.setText(stringId);
            } else {
                text.setText(R.string.unknown);
            }
        }

        if(icon != null) {
            if(optionItem.isSelected()) {
                icon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout
                // whether they are checked or not.
                icon.setVisibility(View.INVISIBLE);
            }
        }
        convertView.setTag("pos" + position);
        return convertView;
    }
}
