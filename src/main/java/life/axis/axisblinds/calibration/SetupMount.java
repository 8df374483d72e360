/*
 * A setup page offering three mount choices, matching the inside, outside and mullion checks. A
 * tap marks the chosen check, stores the choice on the device held by SetupActivity and, half a
 * second later, asks the activity to move to the next page. The swiping flag makes the page ignore
 * further taps until it is made visible again. The chosen index survives recreation through the
 * saved-instance bundle.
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

public class SetupMount extends Fragment implements SetupFragment, View.OnClickListener {

    private static final String tag = "SetupMount";

    private static final String SELECTION_KEY = "currentSelection";
    /**
     * Milliseconds the new check stays on screen before the page moves on.
     */
    private static final int SWIPE_DELAY = 500;

    private ImageView[] checks; // inside, outside, mullion
    /**
     * Set by the first accepted tap and cleared only when setUserVisibleHint reports the page
     * visible, so repeated taps during the delay cannot queue more swipes.
     */
    private boolean swiping = false;
    /**
     * -1 means nothing is chosen; otherwise it is an index into checks.
     */
    private int currentSelection = -1;
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
        View root = i.inflate(R.layout.setup_mount, container, false);

        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getInt(SELECTION_KEY, -1);
        }

        // Runs after the restore above so the saved check is shown again.
        initializeView(root);
        root.setTag("pos2");

        return root;
    }

    private void initializeView(View root) {
        checks = new ImageView[]{
                root.findViewById(R.id.check_inside),
                root.findViewById(R.id.check_outside),
                root.findViewById(R.id.check_mullion),
        };

        root.findViewById(R.id.inside_mount).setOnClickListener(this);
        root.findViewById(R.id.outside_mount).setOnClickListener(this);
        root.findViewById(R.id.mullion_mount).setOnClickListener(this);

        // Only the restored choice is made visible here; the others keep their layout visibility.
        if (currentSelection != -1)
            checks[currentSelection].setVisibility(View.VISIBLE);
    }

    private void registerChoiceAndSwipe(final int mountSelected) {
        if (swiping)
            return;
        swiping = true;

        // revert the current selected choice
        if (currentSelection != -1)
            checks[currentSelection].setVisibility(View.INVISIBLE);

        checks[mountSelected].setVisibility(View.VISIBLE);
        this.currentSelection = mountSelected;

        // save the result
        SetupActivity act = (SetupActivity) getActivity();
        // The stored value is one-based: outside, index 1, is saved as 2.
        act.getDeviceToSetup().setMountingPlace(mountSelected + 1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay, leaving no activity to
                // swipe.
                if ((SetupActivity) getActivity() != null)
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
            case R.id.mullion_mount:
                registerChoiceAndSwipe(2);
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
        outState.putInt(SELECTION_KEY, currentSelection);
    }
}
