/*
 * Shows the blind groups held by the AxisGearManager that MainActivity owns, or one of two empty
 * layouts when there are no devices or no groups, and opens GroupControlActivity for a tapped
 * group. onCreateView picks the layout each time the view is created. refreshView reloads groups
 * and devices, deletes groups that no device belongs to, saves devices marked TO_UPDATE_STATE
 * through the manager, then detaches and reattaches the fragment so that onCreateView picks the
 * layout again. A long press asks before deleting a group, clearing its devices' group id and its
 * SQLite rows. The fragment is a manager listener from onCreateView until onDestroy.
 */
package life.axis.axisblinds.mainActivity.Group;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;

import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothScanManager;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.control.GroupControlActivity;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.MainActivity;

public class GroupFragment extends Fragment implements AxisGearManager.AxisGearManagerListener, GroupsAdapter.OnItemClickListener {

    private static final String tag = "GroupFragment";
    private Handler handler;
    private ViewGroup mContainer;
    private View getRootView;
    private FrameLayout fadeScreen;
    private AxisGearManager axisGearManager;

    private ScanManager scanManager;
    private AxisGearGroup allGroup;
    private View rootView;
    private ProgressDialog progressDialog;
    GroupsAdapter mAdapter;
    private RecyclerView recyclerView;
    private AxisGearGroup selectedGroup;

    /**
     * Cached copies taken from the manager; onItemClick indexes groupList by adapter position, so
     * its order must match the list the adapter shows.
     */
    ArrayList<AxisGearDevice> devicesList = new ArrayList<>();
    ArrayList<AxisGearGroup> groupList = new ArrayList<>();

    /**
     * Set to this in onCreateView; LoadGroupsTask hands it to the adapters it builds.
     */
    private GroupsAdapter.OnItemClickListener mListener;
    private Snackbar snackbar;
    private LayoutInflater mInflator;

    private static final int CONNECTION_DELAY = 5000;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity; requireNonNull throws when the fragment has no activity.
        axisGearManager = ((MainActivity) Objects.requireNonNull(getActivity())).getAxisGearManager();
        axisGearManager.addManagerListener(this);
        scanManager = new BluetoothScanManager(getActivity(), false);

        progressDialog = new ProgressDialog(getContext());
        mInflator = inflater;
        mContainer = container;
        // rootView is assigned only below, so this holds the view from the previous creation, or
        // null the first time.
        getRootView = rootView;

        // Three cases: no devices gives the custom empty layout with no add button; devices but no
        // groups gives the TBA text and an add-group button; otherwise the group list is shown.
        if (axisGearManager.isEmpty()) {
            rootView = mInflator.inflate(R.layout.empty_group_fragment, mContainer, false);
            LinearLayout layout = rootView.findViewById(R.id.layout_custom_empty);
            layout.setVisibility(View.VISIBLE);
            TextView textView = rootView.findViewById(R.id.noDevice_text);
            textView.setVisibility(View.GONE);
            TextView button = rootView.findViewById(R.id.button_addGroup);
            button.setVisibility(View.GONE);
            initializeEmptyVariables(rootView);
        } else{
            if (axisGearManager.isEmptyGroup()){
                rootView =
                        mInflator.inflate(R.layout.empty_group_fragment, mContainer, false);
                LinearLayout layout = rootView.findViewById(R.id.layout_custom_empty);
                layout.setVisibility(View.GONE);
                TextView textView = rootView.findViewById(R.id.noDevice_text);
                textView.setText(R.string.TBA);
                textView.setVisibility(View.VISIBLE);
                TextView button = rootView.findViewById(R.id.button_addGroup);
                button.setVisibility(View.VISIBLE);
                initializeEmptyVariables(rootView);
            } else {
                rootView =
                        mInflator.inflate(R.layout.group_items_fragment, mContainer, false);
                initializeRootVariables(rootView);
            }
        }
        mListener = this;

        rootView.setTag("pos1");
        return rootView;
    }

    /**
     * Reads groups and devices on a background thread and sets the adapter on the UI thread.
     * doInBackground also reassigns the groupList and devicesList fields, and returns null when
     * there is no manager, so onPostExecute leaves the adapter unchanged. onPostExecute needs
     * recyclerView, which only the list layout sets.
     */
    private class LoadGroupsTask extends AsyncTask<Object, Object, List<AxisGearGroup>> {

        @Override
        protected List<AxisGearGroup> doInBackground(Object... arg0) {
            if (axisGearManager != null) {

                groupList = axisGearManager.getDevicesGroup();
                devicesList =  axisGearManager.getDevices();
                List<AxisGearGroup> list =  axisGearManager.getDevicesGroup();
                return list;
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<AxisGearGroup> list) {
            if (list!=null) {

                mAdapter = new GroupsAdapter(list, devicesList, mListener);
                recyclerView.setAdapter(mAdapter);
            }
        }

    }

    private void initializeEmptyVariables(View rootView){
        TextView button =  rootView.findViewById(R.id.button_addGroup);
        MainActivity activity = (MainActivity) getActivity();
        // MainActivity handles the add-group click itself.
        button.setOnClickListener(activity);
    }

    private void initializeRootVariables(View rootView) {

        groupList = axisGearManager.getDevicesGroup();
        devicesList =  axisGearManager.getDevices();
        // This fragment receives both short and long clicks on the items.
        mAdapter = new GroupsAdapter(groupList, devicesList, this);

        recyclerView = rootView.findViewById(R.id.recyclerView_knownDevices);

        recyclerView.setAdapter(mAdapter);
        recyclerView.setBackgroundTintMode(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.gridView_spacing2);
        recyclerView.addItemDecoration(new ListSpacingDecoration(spacingInPixels));
    }

    @Override
    public boolean onItemLongClick(View view) {

        int position = recyclerView.getChildAdapterPosition(view);
        // The group is fetched from the manager by the adapter position, which assumes the
        // manager's group order matches the adapter's list.
        final AxisGearGroup groupTodelete = axisGearManager.getGearDeviceGroup(position);
        showDeleteDialog(groupTodelete);

        return true;
    }

    private void showDeleteDialog(final AxisGearGroup groupTodelete){

        Log.d(tag, "group to delete" + groupTodelete);

        // The resource string is a format pattern that is filled in with the group's name.
        String message = new Formatter().format(getResources().getString(R.string.delete_message_group),
               groupTodelete.getName()).toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_title_group)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // The manager is fetched again because this callback runs later, when the
                    // button is pressed.
                    axisGearManager = ((MainActivity) Objects.requireNonNull(getActivity())).getAxisGearManager();

                    axisGearManager.deleteDeviceGroup(groupTodelete);

                    // Devices of the deleted group become ungrouped. For example, after deleting
                    // group 3, each device with group id 3 gets -1 and is marked TO_UPDATE_STATE,
                    // so refreshView saves it through updateDevice.
                    for(AxisGearDevice device : axisGearManager.getDevices()){

                        if(device.getGroupID()==groupTodelete.getGroupID()){

                            device.setGroupID(-1);
                            device.setState(AxisGear.TO_UPDATE_STATE);
                        }
                    }

                    ((MainActivity) Objects.requireNonNull(getActivity())).deleteGroupDataInSQLiteTable(groupTodelete.getGroupID());
                    // Saves the changed devices and rebuilds the layout, which becomes the
                    // no-groups layout if this was the last group.
                    refreshView();

                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    // The no button was clicked do nothing

                });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void refreshView(){

        Log.d(tag, "refreshing view");


        axisGearManager = ((MainActivity) Objects.requireNonNull(getActivity())).getAxisGearManager();
        groupList = axisGearManager.getDevicesGroup();
        devicesList =  axisGearManager.getDevices();

        try{
            ArrayList<AxisGearGroup> listGroupWithoutDevices;

            Log.d(tag, "group list");

            boolean noDevices;
            listGroupWithoutDevices =new ArrayList<>();
            // A group is kept only if at least one device carries its id. With groups 1 and 2 and
            // devices in groups 1, 1 and -1, the loop stops at the first match for group 1 and
            // deletes group 2.
            for(AxisGearGroup group: groupList){
                noDevices =true;


                for(AxisGearDevice device: devicesList){
                    Log.d(tag, "group devices");

                    if(device.getGroupID() ==group.getGroupID()){
                        Log.d(tag, "group devices inside");
                        noDevices = false;
                        break;
                    }
                }

                //if the group are empty, delete it
                if(noDevices){
                    Log.d(tag, "group devices del");
                    // Any ConcurrentModificationException raised in these loops is caught below
                    // and skips the remaining steps, including the device updates.
                    axisGearManager.deleteDeviceGroup(group);

                }
            }

            // Re-read so that the adapter below no longer shows the deleted groups.
            groupList = axisGearManager.getDevicesGroup();

            // Devices are collected first and updated afterwards, so updateDevice is not called
            // while devicesList is being iterated.
            List<AxisGearDevice> devicesToFix = new ArrayList<>();
            for (AxisGearDevice device : devicesList){
                if(device.getState()==AxisGear.TO_UPDATE_STATE){
                    devicesToFix.add(device);
                }

            }

            if(devicesToFix.size()>0){
                for(AxisGearDevice device : devicesToFix){
                    axisGearManager.updateDevice(device);

                }
            }

        } catch (ConcurrentModificationException ce ){

        }


        // The RecyclerView is searched from the root view of the container's second child, when
        // both exist. Otherwise, and in the empty layouts, none is found, and only the re-attach
        // below updates the screen.
        View view = mContainer != null ? mContainer.getChildAt(1) : null;
        View root = view != null ? view.getRootView() : null;
        recyclerView = root != null ? root.findViewById(R.id.recyclerView_knownDevices) : null;

        // The adapter is rebuilt even when no RecyclerView was found, and the reattach below
        // updates the screen either way.
        mAdapter = new GroupsAdapter(groupList, devicesList, this);
        if (recyclerView != null) {
            recyclerView.setAdapter(mAdapter);
            recyclerView.invalidate();
        }

        refreshGroupView();
    }

    public void refreshGroupView() {

        if (!isDetached()) {
            // Detaching and attaching destroys and recreates the view, so onCreateView chooses the
            // layout again from the manager's current state. commitAllowingStateLoss does not
            // throw after the activity state is saved, though the change may then be lost on
            // restore.
            getFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onItemClick(View view) {

        // Items exist only in the list layout, where recyclerView is set.
        int position = recyclerView.getChildAdapterPosition(view);
        // selectedGroup comes from the cached list, while the group passed to the control activity
        // is taken from the manager at the same position.
        selectedGroup = groupList.get(position);
        AxisGearGroup gearGroup = axisGearManager.getGearDeviceGroup(position);

        startControlActivity(gearGroup, true, 1);

        AxisLogger.addEntry(getActivity(), tag, "Start bluetooth scan. Group");

    }

    /**
     * An indefinite snackbar stays until dismissed; setUserVisibleHint dismisses it when the page
     * is hidden. getResources throws IllegalStateException when the fragment is not attached, and
     * a null rootView leads to the NullPointerException case.
     */
    private void showSnackBar(int message){

        try {

            snackbar = Snackbar.make(rootView, getResources().getString(message), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

        } catch (IllegalStateException e) {
            // Snackbar cannot be displayed
            Log.e(tag, "Error showing the snackbar.");
        } catch (NullPointerException e) {
            Log.e(tag, "Error showing the snackbar.");
        }

    }

    /**
     * The extras carry the group, a flag saying it already exists, and a state number; the
     * activity starts the request, so the result goes to the activity's onActivityResult rather
     * than this fragment's.
     */
    public void startControlActivity(AxisGearGroup group, boolean existingGroup, int groupState) {

        final Intent controlIntent = new Intent(getContext(), GroupControlActivity.class);
        controlIntent.putExtra("life.axis.gear", group);
        controlIntent.putExtra("life.axis.existingGroupFlag", existingGroup);
        controlIntent.putExtra("life.axis.groupState", groupState);
        Objects.requireNonNull(getActivity()).startActivityForResult(controlIntent, IntentRequest.REQUEST_GROUP_CONTROL);
    }


    @Override
    public void onGearsModified() {
        // The posted runnable is empty, so manager changes do not update this fragment; it is
        // refreshed by setUserVisibleHint and the delete dialog.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * When the page is hidden, pending handler work is removed and any snackbar is dismissed; when
     * it becomes visible, refreshView reloads data and rebuilds the view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if ( snackbar != null && snackbar.isShown()){
                snackbar.dismiss();
            }

        } else {

            refreshView();

        }
    }


    @Override
    public void onPause() {

        super.onPause();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs before super.onDestroy.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Clean up ScanManager stuff
        if (scanManager != null) {
            // Clears the callback so the scan manager holds no reference to this fragment.
            scanManager.setOnNewDeviceFoundListener(null);
        }
        scanManager = null;
        // Remove manager listener
        if (axisGearManager != null) {
            // Unregisters the listener added in onCreateView, so the manager no longer calls this
            // fragment after it is destroyed.
            axisGearManager.removeManagerListener(this);
        }
        axisGearManager = null;

        super.onDestroy();
    }
}
