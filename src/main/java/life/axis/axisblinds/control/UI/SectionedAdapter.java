/*
 * Adapts a mixed list for an Android list view and picks one of five row layouts from each item's
 * class: ListItem, SettingItem, CustomDividerItem and CustomSettingItem, with anything else shown
 * as a section header. getItemViewType drives both isEnabled and getView. getView inflates a
 * layout only when no recycled view is passed, then binds the item into it, and restores several
 * colours and visibilities that a previous item may have changed.
 */
package life.axis.axisblinds.control.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import life.axis.axisblinds.R;

public class SectionedAdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater mInflater;
	private List<?> items;
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_LIST_ITEM = 1;
	private static final int TYPE_SETTING = 2;
	private static final int TYPE_DIVIDER = 3;
	private static final int TYPE_CUSTOM_SETTING = 4;
    /**
     * Indexed by ListItem.getType(), so that type must be 0 to 3; types 2 and 3 also get their own
     * text colour in getView.
     */
    private static final int[] icontype = new int[]{
			R.drawable.ic_group_gearsetting, R.drawable.ic_gear, R.drawable.ic_gear_torquise, R.drawable.ic_gear_grey
	};

	public SectionedAdapter(Context context, List<?> list) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = list;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The checks run in this order and the first match wins; any other item becomes a section
		// header, and getView casts it to String, so headers must be Strings.
		if (getItem(position) instanceof ListItem)
			return TYPE_LIST_ITEM;
		else if (getItem(position) instanceof SettingItem)
			return TYPE_SETTING;
		else if (getItem(position) instanceof CustomDividerItem)
			return TYPE_DIVIDER;
		else if (getItem(position) instanceof CustomSettingItem)
			return TYPE_CUSTOM_SETTING;
		else
			return TYPE_SECTION;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the TYPE constants 0 to 4, because the list keeps recycled views in one pool
		// per type and every type id must be below this count.
		return 5;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only setting rows respond to clicks; headers, list rows and dividers do not.
		return getItemViewType(position) == TYPE_SETTING || getItemViewType(position) == TYPE_CUSTOM_SETTING;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int itemtype = getItemViewType(position);
		// A recycled view comes from the pool of the same type, so inflation is needed only for a
		// new row. Settings and custom settings share list_item but keep separate type ids, so
		// they never receive each other's views.
		if (convertView == null) {
			switch (itemtype) {
			case TYPE_SECTION:

				convertView = mInflater.inflate(R.layout.header_view, parent,
						false);
				break;
			case TYPE_LIST_ITEM:
				convertView = mInflater.inflate(R.layout.listgear_row, parent,
						false);
				break;
			case TYPE_SETTING:
				convertView = mInflater.inflate(R.layout.list_item, parent,
						false);
				break;
			case TYPE_DIVIDER:
				convertView = mInflater.inflate(R.layout.divider_list_item, parent,
						false);
				break;
			case TYPE_CUSTOM_SETTING:
				convertView = mInflater.inflate(R.layout.list_item, parent,
						false);
				break;
			}
		}
		switch (itemtype) {
		case TYPE_SECTION:
			((TextView) convertView.findViewById(R.id.section_header))
					.setText((String) getItem(position));
			break;
		case TYPE_LIST_ITEM:
			ListItem iteminfo = (ListItem) getItem(position);
			TextView displayname = convertView.findViewById(R.id.device_name);
			// Text color is set only for types 2 and 3; other types use the layout's own color.
			if (displayname.getTag() == null) displayname.setTag(displayname.getTextColors());
			// The first bind keeps the layout's colours in the view's tag, and every later bind
			// restores them before applying a type colour, so a reused row does not keep black or
			// grey from an earlier item.
			displayname.setTextColor((ColorStateList) displayname.getTag());
			if(iteminfo.getType()==2){
				displayname.setTextColor(Color.parseColor("#000000"));
			}
			if(iteminfo.getType()==3){
				displayname.setTextColor(Color.parseColor("#8a8a8a"));
			}

			displayname.setText(iteminfo.getName());

			((ImageView) convertView.findViewById(R.id.icon_type))
					.setImageResource(icontype[iteminfo.getType()]);

			break;
		case TYPE_SETTING:
			SettingItem set_iteminfo = (SettingItem) getItem(position);
			TextView settingname = convertView.findViewById(R.id.text_item);
			settingname.setText(set_iteminfo.getName());

            ImageView change_image = convertView.findViewById(R.id.icon_check);
            TextView change_str= convertView.findViewById(R.id.icon_check1);
            change_image.setImageResource(set_iteminfo.getImageId());
			change_image.setVisibility(set_iteminfo.geteditenable() ? View.VISIBLE : View.INVISIBLE);
			Boolean changeColorValue =set_iteminfo.getChangeColorValue();
			// Greys the name and shows the extra divider; both are reset to the layout's own
			// values first when the row is reused.
			if (settingname.getTag() == null) settingname.setTag(settingname.getTextColors());
			settingname.setTextColor((ColorStateList) settingname.getTag());
			TextView divider1 = convertView.findViewById(R.id.divider1);
			if (divider1.getTag() == null) divider1.setTag(divider1.getVisibility());
			divider1.setVisibility((Integer) divider1.getTag());
			if(changeColorValue == true){
				settingname.setTextColor(Color.parseColor("#8a8a8a"));
				divider1.setVisibility(View.VISIBLE);
			}

			String iconnamechange = set_iteminfo.getIconName();
			// A non-empty icon name replaces the image with a text label plus a trailing space,
			// and the image is removed with GONE. An empty name, the SettingItem default, hides
			// the label instead.
			if(iconnamechange.length()>=1){
				change_str.setTextColor(Color.parseColor("#000000"));
				change_image.setVisibility(View.GONE);
				change_str.setVisibility(View.VISIBLE);
				change_str.setText(iconnamechange+" ");
			}else{
				change_str.setVisibility(View.GONE);
			}

			break;
		case TYPE_DIVIDER:
			CustomDividerItem divider_iteminfo = (CustomDividerItem) getItem(position);
			TextView dividerbar = convertView.findViewById(R.id.divider);
			dividerbar.setBackgroundColor(divider_iteminfo.getColor());
			dividerbar.setHeight(divider_iteminfo.getHeight());

			break;
		case TYPE_CUSTOM_SETTING:
			CustomSettingItem customitems = (CustomSettingItem) getItem(position);
			TextView settingnames = convertView.findViewById(R.id.text_item);
			settingnames.setText(customitems.getName(), TextView.BufferType.SPANNABLE);

			// Rows whose name contains this exact text show the progress bar, visible when
			// geteditenable is true; all other rows hide the text label and show the item's image.
			if(customitems.getName().toString().contains("Checking for Update...")){
				ProgressBar progress = convertView.findViewById(R.id.OTAProcessing_pbar1);
				progress.setVisibility(customitems.geteditenable() ? View.VISIBLE : View.INVISIBLE);
			}else {
				ImageView imgchange = convertView.findViewById(R.id.icon_check);
				TextView strchange = convertView.findViewById(R.id.icon_check1);
				strchange.setVisibility(View.GONE);
				imgchange.setImageResource(customitems.getImageId());
				imgchange.setVisibility(customitems.geteditenable() ? View.VISIBLE : View.INVISIBLE);
			}

			break;

		}
		// Marks the row with its position, for example "pos3"; the colour tags above belong to
		// child views, so this does not overwrite them.
		convertView.setTag("pos" + position);
		return convertView;
	}

}
