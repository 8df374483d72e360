/*
 * Lists the gear devices held by the host SelectGearsActivity in a two-column grid, or shows an
 * empty layout whose add button asks the activity to start pairing. A tap stores the chosen device
 * on the activity at once, and then after 100 ms it clears the grid highlight and asks the
 * activity to move to the next page. The fragment casts getActivity to SelectGearsActivity, so it
 * only works inside that activity.
 */
package life.axis.axisblinds.scheduling;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.control.DeviceAdapterGroup;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.mainActivity.Device.GridSpacingDecoration;

public class GearListFragment extends Fragment implements View.OnClickListener, DeviceAdapterGroup.DeviceSelectListener {

    LayoutInflater minflater;
    ViewGroup mContainer;
    private ArrayList<AxisGearDevice> gearDevices;
    public String tag = "GearListFragment";
    /**
     * This list, not gearDevices, is the one the adapter displays and that onItemClick indexes.
     */
    List<AxisGearDevice> masterDevices = new ArrayList<>();
    private RecyclerView recyclerView;
    public DeviceAdapterGroup adapterGroup;
    View rootView;
    private int mode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list comes from the host activity on every onCreateView, and a null list would throw
        // at isEmpty.
        gearDevices = ((SelectGearsActivity) getActivity()).getGearDevices();
        minflater = inflater;
        mContainer = container;
        TextView noDeviceText;
        if (gearDevices.isEmpty()) {
            rootView = inflater.inflate(R.layout.empty_device_fragment, container, false);
            noDeviceText = rootView.findViewById(R.id.noDevice_text);
            noDeviceText.setText(R.string.no_master_device);
            initializeEmptyViewVariables(rootView);
        } else {
            rootView = inflater.inflate(R.layout.group_items_fragment, container, false);
            // masterDevices is a field, so it is emptied before each onCreateView fills it again.
            masterDevices.clear();
            // Every device is copied with no filter, so masterDevices ends up in the same order as
            // the activity's list.
            for (AxisGearDevice device : gearDevices) {
                    masterDevices.add(device);
            }
            if (masterDevices.size()>0) {
                Log.d(tag ,"size"+masterDevices.size());
                initializeRootVariables(rootView);
            } else {
                rootView = minflater.inflate(R.layout.empty_device_fragment, mContainer, false);
                noDeviceText = rootView.findViewById(R.id.noDevice_text);
                noDeviceText.setText(R.string.no_master_device);
                initializeEmptyViewVariables(rootView);
            }

        }
        // Asks for dark status-bar icons on whichever layout was inflated.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Both layouts get the tag pos0, so a lookup by that tag finds the page whether or not it
        // has devices.
        rootView.setTag("pos0");
        return rootView;
    }

    /**
     * Only the empty layout has button_addGear, and its clicks go to onClick.
     */
    private void initializeEmptyViewVariables(View rootView) {
        View addDevice = rootView.findViewById(R.id.button_addGear);
        addDevice.setOnClickListener(this);
    }

    private void initializeRootVariables(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView_knownDevices);
        // The adapter receives masterDevices itself, so the positions it reports line up with
        // masterDevices.get in onItemClick.
        adapterGroup = new DeviceAdapterGroup(masterDevices, this, getContext(), false);
        adapterGroup.setParentTag(tag);
        recyclerView.setAdapter(adapterGroup);
        // The grid has two columns, with spacing taken from the gridView_spacing2 dimension.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.gridView_spacing2)));
    }

    @Override
    public void onItemClick(int position, int mode) {
        // The mode argument is not used; only the position decides which device is chosen.
        AxisGearDevice device = masterDevices.get(position);
        ((SelectGearsActivity) getActivity()).SelectedDevice = device;
        // A Handler with no arguments posts to the looper of the calling thread, which is the one
        // that delivered the click.
        final Handler handler = new Handler();
        final Runnable SwipeNext = new Runnable() {
            @Override
            public void run() {
                adapterGroup.setEmptySelection();
                adapterGroup.notifyDataSetChanged();
                // By the time this runs the fragment may be detached, and without this check the
                // cast call would fail on a null activity.
                if (getActivity() != null)
                    ((SelectGearsActivity) getActivity()).SwipetoNext();
            }
        };
        // The selection is already stored on the activity; only the highlight reset and the page
        // change wait the 100 ms.
        handler.postDelayed(SwipeNext, 100);
    }

    @Override
    public void onClick(View v) {
        // Only the empty layout's add button is handled here, and any other view is ignored.
        if (v.getId() == R.id.button_addGear) {
            ((SelectGearsActivity) getActivity()).startPairingActivity();
        }
    }
}
