package life.axis.axisblinds.control.GroupSetup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Group setup pages: name, then gear selection. An existing group keeps its name, so it gets only
 * the selection page, at position 0.
 */
public class GroupPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public GroupPagerAdapter(FragmentManager fm, boolean existingGroup) {
        super(fm);
        if (!existingGroup) fragments.add(new GroupNameFragment());
        fragments.add(new GroupSelectGearFragment());
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
