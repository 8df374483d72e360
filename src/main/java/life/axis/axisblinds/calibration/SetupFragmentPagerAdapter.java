/*
 * Builds the ordered list of setup pages for a ViewPager from the mode given at construction.
 * Initial mode chains the four naming pages with the open and close calibration pages.
 * Initial-calibrated shows only a no-calibration page, calibration-only shows the two calibration
 * pages, and on-device-calibrated shows just the naming pages. An unrecognised mode leaves the
 * list empty, so getCount returns zero. setMode changes the stored value but does not rebuild the
 * list.
 */
package life.axis.axisblinds.calibration;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SetupFragmentPagerAdapter extends FragmentStatePagerAdapter {
    public static final int INITIAL_MODE = 0;
    public static final int INITIAL_CALIBRATED_MODE = 1;
    public static final int CALIBRATION_ONLY_MODE = 2;
    public static final int ONDEVICE_CALIBRATED_MODE = 3;
    private List<Fragment> fragments;
    private int mode;

    public SetupFragmentPagerAdapter(FragmentManager fm, int mode) {
        super(fm);

        this.fragments = new ArrayList<>();
        this.mode = mode;
        fragments.clear();
        switch (mode) {
            case INITIAL_CALIBRATED_MODE:
                addNoCalibrationFragments();
                break;
            case CALIBRATION_ONLY_MODE:
                addCalibrationFragments();
                break;
            case ONDEVICE_CALIBRATED_MODE:
                addNamingFragments();
                break;
            case INITIAL_MODE:
                addNamingFragments();
                addCalibrationFragments();
        }
    }

    /**
     * Insertion order sets each page's position; SetupLocation comes first, matching its "pos0"
     * tag.
     */
    private void addNamingFragments() {
        fragments.add(new SetupLocation());
        fragments.add(new SetupBlindType());
        fragments.add(new SetupMount());
        fragments.add(new SetupPower());
    }

    public void addCalibrationFragments() {

        fragments.add(new SetupOpenPos());
        fragments.add(new SetupClosePos());
    }

    public void addNoCalibrationFragments() {
        fragments.add(new SetupNoCalibration());
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Returns no saved state, so this adapter hands the ViewPager nothing to restore page states
     * from.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Returns the instance created in the constructor; pages are never rebuilt here.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager drop and recreate every page whenever
        // notifyDataSetChanged is called.
        return PagerAdapter.POSITION_NONE;
    }

    public int getMode(){
        return this.mode;
    }

    public void setMode(int mode){
         this.mode= mode;
    }

}
