/*
 * Wizard page where the user picks a blind type from a grid of four images. A tap marks that item
 * selected, stores its position as the blind type on the host's gear and, after a short delay,
 * asks the host to move to the next page. The selection survives recreation through saved state.
 * Because a tap is how this page moves on, it hides both Next and Done.
 */
package life.axis.axisblinds.calibration;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.common.ImageWithCaptionAdapter;

public class SetupBlindType extends Fragment implements SetupFragment, AdapterView.OnItemClickListener {
    private static final String tag = "SetupBlindType";
    /**
     * Both arrays are read with the same index, so position i pairs an image with its caption and
     * is also the value passed to setBlindType.
     */
    private final int[] imagesResourceIdSelected = new int[] {
            R.drawable.ic_rollershades_setup_selected,
            R.drawable.ic_verticalblinds_setup_selected,
            R.drawable.ic_curtains_setup_selected,
            R.drawable.ic_romanshades_setup_selected
    };
    private final int[] imagesCaption = new int[] {
            R.string.roller_shade,
            R.string.vertical_blinds,
            R.string.curtains_drapes,
            R.string.romand_shades
    };

    private final static String SELECTION_KEY = "currentSelection";
    private ImageWithCaptionAdapter adapter;
    /**
     * Set on the first tap and cleared only when the page becomes visible again, so extra taps
     * during the delay cannot select twice or swipe more than once.
     */
    private boolean swiping = false;
    private static final int SWIPE_DELAY = 500;
    /**
     * -1 means that nothing is selected yet.
     */
    private int currentSelection = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View setupView = inflater.inflate(R.layout.setup_grid, container, false);

        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getInt(SELECTION_KEY, -1);
        }

        TextView title = setupView.findViewById(R.id.text_setupTop);
        title.setText(R.string.setup_blind_type);

        initializeGridView(setupView);

        setupView.setTag("pos1");

        return setupView;
    }

    private void initializeGridView(View parent) {
        GridView gridView = parent.findViewById(R.id.gridview_setup);
        adapter = new ImageWithCaptionAdapter(getContext(), R.layout.image_caption_item, imagesResourceIdSelected, imagesCaption);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);

        // With no saved selection the grid is left as the adapter built it; otherwise the restored
        // item is marked before the grid is shown.
        if(currentSelection == -1) {
        return;
        }
        adapter.getItem(currentSelection).setSelected(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (swiping) {
            return;
        }
        swiping = true;

        // Clears the previous mark first so that only one item stays selected. For example,
        // tapping curtains (position 2) after roller shade (position 0) unselects 0 and passes 2
        // to setBlindType.
        if (currentSelection != -1) {
            adapter.getItem(currentSelection).setSelected(false);
        }

        adapter.getItem(position).setSelected(true);

        adapter.notifyDataSetChanged();

        currentSelection = position;

        ((SetupActivity) getActivity()).getDeviceToSetup().setBlindType(position);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SetupActivity activity = (SetupActivity) getActivity();
                // The activity is read again after the delay and checked for null, because the
                // fragment may have been detached in the meantime.
                if (activity != null) {
                    activity.swipeToNext();
                }
            }
        }, SWIPE_DELAY);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            swiping = false;
        }
    }

    @Override
    public void disableButtons() {

    }

    @Override
    public boolean showDoneButton() {
        return false;
    }

    @Override
    public boolean showNextButton() {
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTION_KEY, currentSelection);
    }
}
