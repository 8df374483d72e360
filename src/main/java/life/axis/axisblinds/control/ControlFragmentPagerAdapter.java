/*
 * Supplies the pages of the control screen from a list built once in the constructor: control and
 * settings, plus an about page only when not in group mode, so the count is 3 or 2.
 */
package life.axis.axisblinds.control;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

//this is the pager adapter that controls which fragment is being called
public class ControlFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
     boolean grpMode;

    public ControlFragmentPagerAdapter(FragmentManager fm, boolean groupMode) {
        super(fm);
        grpMode = groupMode;
        fragments.add(new ControlFragment());
        fragments.add(new SettingsFragment());
        if (!groupMode) fragments.add(new AboutGearFragment());

    }

    /**
     * Returning POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }


    static  String parentpage = null;


    public static void setParentPage (String pagename)
    {
        parentpage = pagename;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
