/*
 * Adapts a list of styled strings to list rows inflated from simple_centre_text, placing the
 * string at each position into the row's menutxt text view.
 */
package life.axis.axisblinds.mainActivity;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import life.axis.axisblinds.R;

public class simpleMenuAdapter extends ArrayAdapter<SpannableString> {
    private List<SpannableString> menuitems;
    private MenuItemClickListener mListener;

    public interface MenuItemClickListener {
        public void onMenuItemClick(int pos);
    }
    public simpleMenuAdapter(Context context, int resource)
    {
        super(context, resource);
    }
    public simpleMenuAdapter(Context context, int textViewResourceId, List<SpannableString> menus) {
        super(context, textViewResourceId, menus);
        menuitems=menus;
    }
    public void setListener(MenuItemClickListener Listener) {
        this.mListener = Listener;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        View simpleView = convertView;
        // A recycled row is reused as is; a new row is inflated only when convertView is null.
        if (simpleView == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            simpleView = inflater.inflate(R.layout.simple_centre_text, parent, false);
        }
        // A row without a menutxt view is returned without any text set.
        if(simpleView.findViewById(R.id.menutxt)!=null) {
            TextView num_view = simpleView.findViewById(R.id.menutxt);
            num_view.setText(menuitems.get(position));
        }
        // Tags the row with its position, so the fourth item gets "pos3". A recycled row's old tag
        // is overwritten.
        simpleView.setTag("pos" + position);
        return simpleView;
    }
}
