package life.axis.axisblinds.onBoarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding pages in order: main user, secondary user, schedule.
 */
public class onBoardingPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public onBoardingPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(new fragment_master());
        fragments.add(new fragment_secondary());
        fragments.add(new onboarding_schedule());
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
