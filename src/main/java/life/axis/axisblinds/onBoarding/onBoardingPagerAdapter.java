/*
 * Builds the four onboarding pages once, in the constructor, and serves them from one list.
 * getCount and getItem both read that list, so the page count and the pages stay in step.
 */
package life.axis.axisblinds.onBoarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;

/**
 * Onboarding pages in order: welcome (no GIF), main user ("pos1"), secondary user ("pos2"),
 * schedule ("pos3"), one for each of the activity's four step indicators.
 */
public class onBoardingPagerAdapter extends FragmentPagerAdapter {

    /**
     * Filled only in the constructor, so getItem returns the same fragment instance for a given
     * position each time it is called.
     */
    private List<Fragment> fragments = new ArrayList<>();

    public onBoardingPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments.add(new fragment_welcome());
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
        // Valid positions are 0 to 3. Any other value makes List.get throw
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    /**
     * Static with the default constructor, so the fragment manager can recreate it. It only
     * inflates its layout.
     */
    public static class fragment_welcome extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.onboarding_fragment_welcome, container, false);
        }
    }
}
