/*
 * A setup page offering two power-source choices, each shown with a check image. A tap marks the
 * choice and stores its zero-based index as the device's power source. When this is page 3 of the
 * initial setup mode, the tap also has SetupActivity send the calibrate-mode command, and the page
 * moves on after half a second. Repeat taps are ignored until the page becomes visible again, and
 * the chosen index survives recreation via the saved-instance bundle.
 */
package life.axis.axisblinds.calibration;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class SetupPower extends Fragment implements SetupFragment, View.OnClickListener {

    private static final String tag = "SetupPower";

    private static final String SELECTION_KEY = "currentSelection";
    private static final int SWIPE_DELAY = 500;

    /**
     * Indexes 0 and 1 match the values onClick passes, so a selection indexes straight into this
     * array.
     */
    private ImageView[] checks; // inside, outside
    /**
     * Blocks further taps from the first accepted one until setUserVisibleHint reports the page
     * visible again.
     */
    private boolean swiping = false;
    private int currentSelection = -1;
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
        View root = i.inflate(R.layout.setup_power, container, false);

        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getInt(SELECTION_KEY, -1);
        }

        initializeView(root);
        // The tag ends in 3, the same position that triggers the calibrate-mode command below.
        root.setTag(getString(R.string.calib_frame_position)+"3");

        return root;
    }

    private void initializeView(View root) {
        checks = new ImageView[]{
                root.findViewById(R.id.check_inside),
                root.findViewById(R.id.check_outside),
        };

        root.findViewById(R.id.inside_mount).setOnClickListener(this);
        root.findViewById(R.id.outside_mount).setOnClickListener(this);

        if (currentSelection != -1)
            checks[currentSelection].setVisibility(View.VISIBLE);
    }

    private void registerChoiceAndSwipe(final int powerSelected) {
        if (swiping)
            return;
        swiping = true;

        // revert the current selected choice
        if (currentSelection != -1)
            checks[currentSelection].setVisibility(View.INVISIBLE);

        checks[powerSelected].setVisibility(View.VISIBLE);
        this.currentSelection = powerSelected;

        // save the result
        SetupActivity act = (SetupActivity) getActivity();
        // Stored zero-based, unlike the mount choice: outside is saved as 1.
        act.getDeviceToSetup().setPowerSource(powerSelected);
        int currentPosition = ((SetupActivity) getActivity()).getCurrentPosition();
        int setupMode = ((SetupActivity) getActivity()).getSetupMode();
        // The command is sent only from position 3 in INITIAL_MODE; in any other case the choice
        // is just stored.
        if(currentPosition == 3 && setupMode == SetupFragmentPagerAdapter.INITIAL_MODE){
            ((SetupActivity) getActivity()).sendCalibrateModeCommand();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached before the delay ends.
                if((SetupActivity) getActivity()!=null)
                    ((SetupActivity) getActivity()).swipeToNext();
            }
        }, SWIPE_DELAY);
    }

    @Override
    public boolean showDoneButton() {
        return false;
    }

    @Override
    public void disableButtons() {
        return;
    }

    @Override
    public boolean showNextButton() {
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.inside_mount:
                registerChoiceAndSwipe(0);
                break;
            case R.id.outside_mount:
                registerChoiceAndSwipe(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // reenable swiping once the page is visible again
        if (isVisibleToUser)
            swiping = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 when nothing was chosen, which onCreateView treats as no restored check.
        outState.putInt(SELECTION_KEY, currentSelection);
    }


}
