/*
 * Shows a choice among stored gear devices whose master value is non-zero, laid out as two
 * two-column grids. onCreateView loads devices from the SQLite-backed manager. It then picks
 * either the grid layout or an empty layout with an add-gear button. The host GroupCreateActivity
 * later pushes new lists in through refreshViews or updateAdapter. Each item click comes back
 * through onItemClick, which sets the host's completepage[1] flag and shows or hides its next
 * button. Every host call casts getActivity() to GroupCreateActivity, so the fragment only works
 * inside that activity.
 */
package life.axis.axisblinds.control.GroupSetup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.control.ConfirmDialog;
import life.axis.axisblinds.control.DeviceAdapterGroup;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.Device.GridSpacingDecoration;

public class GroupSelectGearFragment extends Fragment implements View.OnClickListener, DeviceAdapterGroup.DeviceSelectListener {

    /**
     * Used as the log tag and also passed to every adapter as its parent tag.
     */
    private String tag = "GroupSelectGearFragment";
    private ArrayList<AxisGearDevice> gearDevices;
    /**
     * adapterGroup feeds the known-devices grid and outOfRangeGroup the second grid; refreshViews
     * and InitializeGrid replace these objects rather than reusing them.
     */
    public DeviceAdapterGroup adapterGroup, outOfRangeGroup;
    private AxisGearManager axisGearManager;
    private ConfirmDialog confirmDialog;
    private RecyclerView recyclerView,unknownView;
    private View rootView;
    TextView knownDevices, unknownDevices;
    /**
     * The container and inflater are kept so refreshViews can reach the grids through the
     * container and onCreateView can inflate the no-master layout.
     */
    ViewGroup mContainer;
    LayoutInflater minflater;
    private int viewType = 0;
    /**
     * masterDevices is filled only in onCreateView; scanDevices holds the last list given to
     * updateAdapter.
     */
    List<AxisGearDevice> masterDevices = new ArrayList<>();
    List<AxisGearDevice> scanDevices = new ArrayList<>();
    List<AxisGearDevice> outDevices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.minflater = inflater;
        mContainer= container;
        // The manager is rebuilt on each view creation, so the lists reflect the database at that
        // moment.
        axisGearManager = new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(getContext())));
        if (axisGearManager.isEmpty()) {
            rootView = inflater.inflate(R.layout.empty_device_fragment, container, false);
            initializeEmptyViewVariables(rootView);
        } else {
            gearDevices = axisGearManager.getDevices();
            rootView = inflater.inflate(R.layout.group_items_fragment_new, container, false);
            // The field outlives a single view, so without clearing it a recreated view would list
            // every master device twice.
            masterDevices.clear();
            for (AxisGearDevice gear : axisGearManager.getDevices()){
                // For devices with master values 0, 2 and 0, only the one with 2 is kept.
                if (gear.getMaster() != 0){
                    masterDevices.add(gear);
                }
            }
            if (masterDevices.size() > 0) {
                initializeRootVariables(rootView);
            } else {
                // Inflate empty view
                rootView = this.minflater.inflate(R.layout.empty_device_fragment, this.mContainer, false);
                TextView text = rootView.findViewById(R.id.noDevice_text);
                text.setText(R.string.no_master_device);
                initializeEmptyViewVariables(rootView);
            }

        }

        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // "pos" + 1 concatenates to the fixed tag string "pos1".
        rootView.setTag("pos" + 1);
        return rootView;
    }

    private void initializeEmptyViewVariables(View rootView){
        rootView.findViewById(R.id.button_addGear).setOnClickListener(this);
    }

    private void initializeRootVariables(View rootView){
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
        knownDevices = rootView.findViewById(R.id.text_deviceName);
        unknownDevices = rootView.findViewById(R.id.text_deviceName_unknown);
        knownDevices.setVisibility(View.VISIBLE);
        unknownDevices.setVisibility(View.VISIBLE);
        recyclerView = rootView.findViewById(R.id.recyclerView_knownDevices_new);
        adapterGroup = new DeviceAdapterGroup(masterDevices, this, getContext(), false);
        adapterGroup.setParentTag(tag);
        // Both adapters start from the same master list and differ only in the final constructor
        // flag; other lists arrive later through refreshViews or updateAdapter.
        outOfRangeGroup = new DeviceAdapterGroup(masterDevices,this, getContext(), true);
        outOfRangeGroup.setParentTag(tag);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.gridView_spacing2)));
        recyclerView.setAdapter(adapterGroup);

        unknownView = rootView.findViewById(R.id.recyclerView_unknownDevices);
        unknownView.setHasFixedSize(false);
        unknownView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        unknownView.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.gridView_spacing2)));
        unknownView.setAdapter(outOfRangeGroup);

    }

    /**
     * Builds fresh adapters around the given lists and attaches them, finding the grids through
     * the root view of the container's child at index 1 instead of the stored rootView. That child
     * must exist when this is called.
     */
    public void refreshViews(List<AxisGearDevice> devices, List<AxisGearDevice> outdevice){
        recyclerView = mContainer.getChildAt(1).getRootView().findViewById(R.id.recyclerView_knownDevices_new);
        adapterGroup = new DeviceAdapterGroup(devices, this, getContext(), false);
        adapterGroup.setParentTag(tag);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.gridView_spacing2)));
        if (recyclerView != null) {
            recyclerView.setAdapter(adapterGroup);
        }
        unknownView = mContainer.getChildAt(1).getRootView().findViewById(R.id.recyclerView_unknownDevices);
        outOfRangeGroup = new DeviceAdapterGroup(outdevice,this, getContext(), true);
        outOfRangeGroup.setParentTag(tag);
        unknownView.setHasFixedSize(false);
        unknownView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        unknownView.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.gridView_spacing2)));
        if (unknownView != null) {
            unknownView.setAdapter(outOfRangeGroup);
        }
    }

    /**
     * Keeps the current adapters and only swaps their lists, so both adapters must already be
     * built; they are null after an empty layout was shown.
     */
    public void updateAdapter(List<AxisGearDevice> devices, List<AxisGearDevice> outdevice){
        this.scanDevices = devices;
        adapterGroup.setDevices(devices);
        adapterGroup.notifyDataSetChanged();
        outOfRangeGroup.setDevices(outdevice);
        outOfRangeGroup.notifyDataSetChanged();
    }

    /**
     * Replaces the known-devices adapter with one built from the stored masterDevices plus the
     * given outDevices and linked to masterGroup. The grid is set up only when recyclerView
     * exists, which happens once the grid layout has been initialized.
     */
    public void InitializeGrid(List<AxisGearDevice> devices, List<AxisGearDevice> outDevices, AxisGearGroup masterGroup){
        adapterGroup = new DeviceAdapterGroup(masterDevices, outDevices, this, getContext());
        adapterGroup.setParentTag(tag);
        adapterGroup.setParentTag(tag);
        adapterGroup.setMasterGroup(masterGroup);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapterGroup);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            recyclerView.addItemDecoration(new GridSpacingDecoration(
                    getResources().getDimensionPixelSize(R.dimen.gridView_spacing2)));
        }
    }

    /**
     * Passes the position to the known-devices adapter, which changes its group selection.
     */
    public void updateGroupSelection(int pos){
        adapterGroup.changeGroupSelection(pos);
    }

    @Override
    public void onClick(View v) {
        // Only the add-gear button is handled, and that button exists only on the empty layouts.
        switch (v.getId()) {
            case R.id.button_addGear: // Open list of Axis devices available for pairing
                ((GroupCreateActivity)getActivity()).startPairingActivity();
                break;

        }
    }

    /**
     * Returns the selection of the known-devices adapter alone.
     */
    public List<AxisGearDevice> SelectedDevices(){
        return adapterGroup.getSelectedDevices();
    }

    /**
     * A non-empty selection sets completepage[1] to true and shows the next button; an empty one
     * sets it to false and hides the button, keeping flag and button in step.
     */
    private void HideButton(){
        if (adapterGroup.getSelectedDevices().isEmpty()){
            ((GroupCreateActivity)getActivity()).completepage[1] = false;
            ((GroupCreateActivity)getActivity()).hideNextButton();
        }
        else{
            ((GroupCreateActivity)getActivity()).completepage[1] = true;
            ((GroupCreateActivity)getActivity()).showNextButton();
        }
    }

    /**
     * Resets both adapters and marks the page unfinished; the next button is left as it was.
     */
    public void refresh(){
        adapterGroup.refreshParameters();
        outOfRangeGroup.refreshParameters();
        ((GroupCreateActivity)getActivity()).completepage[1] = false;
    }

    @Override
    public void onItemClick(int devicetype, int pos) {
        Log.d(tag, "group select");
        ((GroupCreateActivity)getActivity()).changeActionBar(pos);
        HideButton();
    }
}
