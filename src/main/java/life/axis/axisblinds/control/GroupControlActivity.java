package life.axis.axisblinds.control;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothControlHelper;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.control.GroupSetup.GroupRecreateActivity;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;

/**
 * Controls every gear of a group at once through the shared BluetoothGeneralHelper. The gears
 * that answer are listed as connected, the others as disconnected. The result carries the group
 * (life.axis.gearGroup) and life.axis.groupExitState: 0 closed (changes saved), 1 removed (already
 * deleted), 2 members edited (GroupRecreateActivity's result, life.axis.gearDevices, still to be
 * applied like a GroupCreateActivity result).
 */
public class GroupControlActivity extends ControlActivity implements ControlActivity.BlindPositionListener,
        BluetoothGeneralHelper.BluetoothGeneralHelperListener, ConnectionFailDialog.ConnectionFailDialogListener {

    private static final String tag = "GroupControlActivity";
    private static final int GEAR_TIMEOUT = 5000;
    private final ArrayList<AxisGearDevice> connected_devices = new ArrayList<>();
    private final ArrayList<AxisGearDevice> disConnected_devices = new ArrayList<>();
    private ConnectionFailDialog connectionFailDialog;
    private final ArrayList<AxisGearDevice> pending = new ArrayList<>();
    /** Address of the gear being connected, null once every gear was tried. */
    private String connecting;
    private final Runnable connectTimeout = this::connectNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBlindPositionListener(this);
        initializeCoverBar();
        connectHelper();
    }

    public AxisGearGroup getGroup() {
        return (AxisGearGroup) getAxisGear();
    }

    public void initializeCoverBar() {
        UpdateTitleBar(getGroup().getName());
    }

    public ArrayList<AxisGearDevice> getConnected_devices() {
        return connected_devices;
    }

    public ArrayList<AxisGearDevice> getDisConnected_devices() {
        return disConnected_devices;
    }

    public void setName(String name) {
        getGroup().setName(name);
        getGroup().setState(AxisGear.TO_UPDATE_STATE);
        UpdateTitleBar(name);
    }

    /**
     * Tells each connected gear it has no group, deletes the group and ungroups its gears, then
     * closes once the writes (350 ms apart) are out. Lost gears no longer matter then.
     */
    public void removeGroup() {
        getGeneralHelper().setListener(null);
        for (AxisGearDevice device : connected_devices)
            getGeneralHelper().setEmptyGroupCommand(device.getBtAddress());
        getGearManager().deleteDeviceGroup(getGroup());
        for (AxisGearDevice device : getGearManager().getDevices()) {
            if (device.getGroupID() == getGroup().getGroupID()) {
                device.setGroupID(-1);
                getGearManager().updateDevice(device);
            }
        }
        handler.postDelayed(() -> finishControl(1, new Intent()), 350L * connected_devices.size() + 500);
    }

    public void StartGroupRecreateActivity() {
        Intent intent = new Intent(this, GroupRecreateActivity.class);
        intent.putExtra("life.axis.gearGroup", getGroup());
        intent.putParcelableArrayListExtra("life.axis.connectedDevices", connected_devices);
        intent.putParcelableArrayListExtra("life.axis.disconnectedDevices", disConnected_devices);
        startActivityForResult(intent, IntentRequest.REQUEST_ADD_GROUP);
    }

    @Override
    public void setBlind(int position) {
        getGeneralHelper().setGroupBlindTo(position, BluetoothControlHelper.GroupControl);
    }

    /**
     * Connects the gears of the group one after another, each addressed by its own node address:
     * the next one when the previous answered or after GEAR_TIMEOUT. One at a time, because the
     * helper's first service discovery cancels the discovery retries of the others.
     */
    @Override
    public void connectHelper() {
        Log.d(tag, "connect");
        connected_devices.clear();
        disConnected_devices.clear();
        for (AxisGearDevice device : getGearManager().getDevices()) {
            if (device.getGroupID() == getGroup().getGroupID()) disConnected_devices.add(device);
        }
        pending.clear();
        pending.addAll(disConnected_devices);
        BluetoothGeneralHelper helper = getGeneralHelper();
        helper.setListener(this);
        helper.setGroupMode(false);
        helper.setOperationType(AWSCloudWatchLog.LogStatusAction.Group);
        helper.setFlowStatus(1);
        connectNext();
    }

    private void connectNext() {
        handler.removeCallbacks(connectTimeout);
        if (pending.isEmpty()) {
            connecting = null;
            connectionFinished();
            return;
        }
        AxisGearDevice device = pending.remove(0);
        connecting = device.getBtAddress();
        getGeneralHelper().setGear(device);
        getGeneralHelper().generateNodeHash(device.getNodeAddress(), device.getBtAddress());
        handler.postDelayed(connectTimeout, GEAR_TIMEOUT);
        getGeneralHelper().ConnectToDevice(device.getBtAddress());
    }

    @Override
    public void disconnectHelper() {
        Log.d(tag, "disconnect");
        for (AxisGearDevice device : connected_devices) {
            getGeneralHelper().removeGatt(device.getBtAddress());
            getGeneralHelper().removeNode(device.getBtAddress());
        }
        for (AxisGearDevice device : disConnected_devices) {
            getGeneralHelper().removeGatt(device.getBtAddress());
            getGeneralHelper().removeNode(device.getBtAddress());
        }
    }

    @Override
    public void connectConnections() {
        showConnectingDialog();
        connectHelper();
    }

    @Override
    public void DeviceDiscovered(String address) {
        handler.post(() -> {
            if (!moveDevice(address, disConnected_devices, connected_devices)) return;
            // A late answer, after every gear was tried, only refreshes the lists.
            if (connecting == null) connectionFinished();
            else if (address.equalsIgnoreCase(connecting)) connectNext();
        });
    }

    @Override
    public void DeviceDisconnected(String address, String message) {
        onGearLost(address);
    }

    @Override
    public void DeviceTimedOut(String address, String message) {
        onGearLost(address);
    }

    @Override
    public void dataWrite(BleUtil.dataType type) {
    }

    @Override
    public void dataRead(BleUtil.dataType type, String data) {
    }

    @Override
    public void onConnectionFailDialogClick(boolean positiveClick) {
        // ConnectionFailDialog passes false for Yes (try again) and true for No.
        connectionFailDialog.dismissAllowingStateLoss();
        if (positiveClick) {
            finishControl(0, new Intent());
        } else {
            showConnectingDialog();
            connectHelper();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the edit screen returns only the group; a done edit also returns the gears.
        if (requestCode == IntentRequest.REQUEST_ADD_GROUP && resultCode == RESULT_OK
                && data.hasExtra("life.axis.gearDevices")) {
            finishControl(2, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getGeneralHelper().setListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && fragmentPosition == 0) {
            finishControl(0, new Intent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (fragmentPosition == 0) finishControl(0, new Intent());
        else onSettingsClick();
    }

    /**
     * Called once every gear was tried: with at least one connected, control starts and the pages
     * are rebuilt with the connected and disconnected lists.
     */
    private void connectionFinished() {
        if (connected_devices.isEmpty()) {
            if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
            connectionFailDialog = new ConnectionFailDialog();
            connectionFailDialog.setDialogTitle(R.string.connection_failed_title);
            connectionFailDialog.setDialogContent(R.string.connection_failed_message);
            connectionFailDialog.setDialogListener(this);
            connectionFailDialog.show(getFragmentManager(), "connectionFailDialog");
        } else {
            enableControl(true);
            getViewPager().getAdapter().notifyDataSetChanged();
        }
    }

    private void onGearLost(String address) {
        handler.post(() -> {
            if (moveDevice(address, connected_devices, disConnected_devices) && connected_devices.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.control_gear_disconnected, Toast.LENGTH_LONG).show();
                finishControl(0, new Intent());
            }
        });
    }

    private boolean moveDevice(String address, ArrayList<AxisGearDevice> from, ArrayList<AxisGearDevice> to) {
        for (AxisGearDevice device : from) {
            if (device.getBtAddress().equalsIgnoreCase(address)) {
                from.remove(device);
                to.add(device);
                return true;
            }
        }
        return false;
    }

    private void finishControl(int exitState, Intent intent) {
        if (exitState == 0) getGearManager().updateDeviceGroup(getGroup());
        if (exitState != 2) intent.putExtra("life.axis.gearGroup", getGroup());
        intent.putExtra("life.axis.groupExitState", exitState);
        setResult(RESULT_OK, intent);
        finish();
    }
}
