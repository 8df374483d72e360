/*
 * Lets the user change which master gears belong to an existing group and returns the outcome to
 * the calling activity. onCreate reads the group from the intent, loads every stored device and
 * shows the master devices in a two-column grid, passing the group's current members to the
 * adapter. The Done button runs CheckState on the adapter's selection. A conflict-free selection
 * is applied by updateCurrentGroup, an empty one gets a toast, and a conflict waits on a
 * ConfirmDialog. A Bluetooth sequence steps selectedgearPosition through the selection with a
 * ten-second scan timeout per gear, sharing one Handler that onDestroy clears.
 */
package life.axis.axisblinds.control.GroupSetup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothControlHelper;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.BluetoothScanManager;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.control.ConfirmDialog;
import life.axis.axisblinds.control.DeviceAdapterGroup;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.Device.GridSpacingDecoration;

public class GroupRecreateActivity extends BaseActivity implements DeviceAdapterGroup.DeviceSelectListener, View.OnClickListener, ScanManager.DeviceScanListener, BluetoothControlHelper.ControlHelperListener,
        ConfirmDialog.ConfirmDialogListener, BluetoothControlHelper.ControlSetListener, BluetoothGeneralHelper.BluetoothGeneralHelperListener {
    private static final String tag = "GroupRecreateActivity";
    private RecyclerView recyclerView;
    public DeviceAdapterGroup adapterGroup;
    private BluetoothGeneralHelper controlHelper;
    /**
     * StatusCode holds one of these two codes; CheckState resets it to Success before each pass
     * over the selection.
     */
    private static int Success=0,Conflict=1;
    private ActionBar actionBar;
    private AxisGearManager axisGearManager;
    private ProgressDialog progressDialog;
    /**
     * Index into the adapter's selected devices for the Bluetooth sequence; ConnectNewGear
     * advances it before use and the Retry button steps it back.
     */
    private int selectedgearPosition=0;
    private ImageButton doneBtn;
    private int viewType=0;
    private ArrayList<AxisGearDevice> gearDevices;
    private HashMap<AxisGearDevice,Integer> devicestate;
    private ArrayList<AxisGearDevice> MastergearDevices= new ArrayList<>();
    private ArrayList<AxisGearDevice> groupDevices = new ArrayList<>();
    private List<AxisGearDevice> CacheSelectedDevices= new ArrayList<>();
    private List<AxisGearDevice> NewSelectedDevices=new ArrayList<>();
    private AxisGearGroup group;
    private int StatusCode = Success;
    private ConfirmDialog confirmDialog;
    private BluetoothScanManager scanManager;
    /**
     * Shared by the scan timeout and the final result post, so removing its callbacks cancels
     * whichever is pending.
     */
    Handler handler = new Handler();
    ArrayList<AxisGearDevice> conn_devices;
    ArrayList<AxisGearDevice> disconn_devices;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group must arrive under this key, because InitializeListDevices and later steps call
        // its getters without a null check.
        group = getIntent().getParcelableExtra("life.axis.gearGroup");
        conn_devices = getIntent().getParcelableArrayListExtra("life.axis.connectedDevices");
        disconn_devices =getIntent().getParcelableArrayListExtra("life.axis.disconnectedDevices");
        // Devices are read once here from the SQLite store, so the grid reflects the database as
        // it was when the activity opened.
        axisGearManager =new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(this)));
        gearDevices = axisGearManager.getDevices();
        setContentView(R.layout.activity_group_items);
        confirmDialog = new ConfirmDialog();
        progressDialog = new ProgressDialog(this);
        initializeToolbar();
        InitializeListDevices();
        InitializeGrid();



    }


    /**
     * Makes the same decision as the Done button but without the empty-selection check, so an
     * empty selection with no conflict is still applied.
     */
    public void checkForState(){

        CheckState();
        if (StatusCode == Success){
            //SUCCESS - CREATE GROUP
            Log.d(tag,"inside button click - create new group");
            updateCurrentGroup();

        } else {
            //CONFLICT SHOW DIALOG
            Log.d(tag,"inside button click - showconflictdialog");
            ShowConflictDialog();

        }
    }

    /**
     * Makes two passes. The first keeps devices whose getMaster() is non-zero, and the second
     * keeps those whose group ID equals this group's. A device with getMaster()==0 is never shown,
     * even if it carries this group's ID.
     */
    private      void InitializeListDevices(){

                for(AxisGearDevice device : gearDevices){
                    if (device.getMaster()!=0) {
                        MastergearDevices.add(device);
                    }

                }



                for (AxisGearDevice masterDevice: MastergearDevices){
                    if (masterDevice.getGroupID()==group.getGroupID()){
                        groupDevices.add(masterDevice);
                    }
                }

            }
    private void InitializeGrid(){
        recyclerView = findViewById(R.id.recyclerView_knownDevices);
        // The adapter gets both the full master list and the current members, and
        // getSelectedDevices is read back from it on every check.
        adapterGroup = new DeviceAdapterGroup(MastergearDevices,groupDevices,this,this);
        adapterGroup.setParentTag("GroupRecreateActivity");
        adapterGroup.setParentTag(tag);
        adapterGroup.setMasterGroup(group);
        recyclerView.setAdapter(adapterGroup);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int dp6 = getResources().getDimensionPixelSize(R.dimen.gridView_spacing2);
        recyclerView.addItemDecoration(new GridSpacingDecoration(dp6));

    }

    private void initializeToolbar() {
        //initialize toolbar
        Window window = this.getWindow();
        // Clearing translucent status and enabling system bar backgrounds are both needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // Home shows a cancel icon; pressing it goes through CloseActivity, which returns the
        // group untouched.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.edit_group_title);

        doneBtn = findViewById(R.id.button_done);
        doneBtn.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CloseActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        CloseActivity();
        super.onBackPressed();
    }

    /**
     * Returns RESULT_OK with the group as received, so on this path the caller gets no device list
     * and no new node address.
     */
    private void CloseActivity() {

        Intent intent = new Intent();
        intent.putExtra("life.axis.gearGroup", group);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(int position, int type) {

    }

    /**
     * A group ID of -1 counts as unassigned. For example, if this group is 5 and the selection
     * holds IDs 5, -1 and 7, the 7 sets Conflict and the loop stops.
     */
    private void CheckState(){
        NewSelectedDevices = adapterGroup.getSelectedDevices();
        Log.d(tag,"size"+NewSelectedDevices.size());
        StatusCode = Success;

        // check if any of selected devices have a different group
        for(AxisGearDevice device: NewSelectedDevices) {
            if(device.getGroupID() != -1 && device.getGroupID() != group.getGroupID()) {
                StatusCode=Conflict;
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.button_done){
            Log.d(tag,"inside done check");
            CheckState();
            if (StatusCode == Success){
                //Create new group or add new devices
                if (NewSelectedDevices.size()>0){
                    Log.d(tag,"inside done check 1");
                    updateCurrentGroup();
                }else {
                    Log.d(tag,"inside done check 2");
                    Toast toast = Toast.makeText(this,"Group cannot be empty",Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                //Show conflict dialog
                Log.d(tag,"inside done check 3");
                ShowConflictDialog();
            }

        }

    }
    /**
     * Marks the group for update and gives it a fresh two-byte node address each time it is
     * applied. Only selected devices that already carry this group's ID are marked TO_UPDATE here.
     * The others, including ones confirmed over a conflict, are returned with their group IDs
     * unchanged.
     */
    private void updateCurrentGroup(){
        group.setState(AxisGear.TO_UPDATE_STATE);
        group.setNodeAddress(AssignGroupNode());
        for (AxisGearDevice device : NewSelectedDevices) {
            if (device.getGroupID()==group.getGroupID()) {
                device.setGroupID(group.getGroupID());
                device.setState(AxisGear.TO_UPDATE_STATE);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("life.axis.gearGroup", group);
        // The cast needs getSelectedDevices to return an ArrayList at runtime; any other List type
        // would throw ClassCastException.
        intent.putParcelableArrayListExtra("life.axis.gearDevices", (ArrayList<? extends Parcelable>) NewSelectedDevices);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void ShowFailureDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String MsgTitle = getResources().getString(R.string.group_dialog_replace_failed_title);
        builder.setTitle(R.string.group_dialog_replace_failed_message)
                .setMessage(MsgTitle)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Steps the index back because ConnectNewGear advances it first, so the
                        // retry targets the same gear again.
                        selectedgearPosition--;
                        ConnectNewGear();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only resets the group's state to OK; the activity stays open.
                        group.setState(AxisGear.OK_STATE);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Each byte is drawn from 1..255, since nextInt(0xff) yields 0..254 before the +1. So 0 cannot
     * occur, and a draw of 255 is redrawn once from the same range. For example, draws of 255 and
     * then 40 give 40 for that byte.
     */
    private byte[] AssignGroupNode() {
        byte[] NodeAdd = new byte[2];
        Random r = new Random();
        for (int i = 0; i < 2; i++) {
            int num = r.nextInt(0xff) + 1;
            if(num==0 || num==255) {
                num = r.nextInt(0xff) + 1; //redo if not within range
            }
            NodeAdd[i] =(byte) num;
        }
        return NodeAdd;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (controlHelper != null) controlHelper.reinitialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (controlHelper != null) controlHelper.destroyall();
        controlHelper = null;

        if(progressDialog!=null) progressDialog.dismiss();

        // Clears the scan timeout and any pending result post, so neither runs after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        if(scanManager!=null){
            scanManager.setOnNewDeviceFoundListener(null);
            scanManager=null;
        }
    }
    public void ShowConflictDialog(){
        // Only the Conflict code opens the dialog. Its listener is this activity, whose
        // onConfirmDialogClick either applies or drops the change.
        if (StatusCode !=Success) {
            if (StatusCode == Conflict) {
                confirmDialog.setDialogListener(this);
                confirmDialog.setDialogTitle(R.string.confirm_group_dialog_replace_title);
                confirmDialog.setDialogContent(R.string.confirm_group_dialog_replace_message);
                confirmDialog.show(getFragmentManager(),"REPLACE TAG");
            }
        }else{
            Log.d("conflict","do nothing");
        }
    }

    @Override
    public void onConfirmDialogClick(boolean confirm) {
        if (confirm){
            // Confirming overrides the conflict and applies the selection as it stands.
            StatusCode = Success;
            confirmDialog.dismiss();
            updateCurrentGroup();
        }else{
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onError() {

    }

    @Override
    public void onBatteryLevelReceived(int level) {

    }

    @Override
    public void onAvailableStateChanged(boolean available) {
        if (available) {

            // Updates the progress text through runOnUiThread, so the dialog is touched on the UI
            // thread whatever thread delivers this callback.
            runOnUiThread(changeMessage);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);

        }
    }

    @Override
    public void onNodeAddressReceived(byte[] address) {

    }

    @Override
    public void onGroupNodeSet() {
        // Runs after a gear takes the group node. While more selected gears remain, the pending
        // timeout is cancelled and the next gear is scanned. After the last one, the scan stops
        // and the result is returned.
        if (selectedgearPosition < NewSelectedDevices.size()-1) {
            handler.removeCallbacksAndMessages(null);
            ConnectNewGear();

        }
        else{
            progressDialog.dismiss();
            // scanManager must be non-null here, which holds once ConnectNewGear has started a
            // scan.
            scanManager.stopScanning();
            scanManager.setOnNewDeviceFoundListener(null);
            AxisLogger.addEntry(this, "GroupRecreateActivity", "Scanned all gears, quitting context");

            handler.removeCallbacksAndMessages(null);

            final List<AxisGearDevice> devices = NewSelectedDevices;
            // Posting with no delay runs the result after the current callback returns, on the
            // handler's thread; the list reference is captured first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("life.axis.empty", false);
                    intent.putExtra("life.axis.gearGroup", group);
                    intent.putParcelableArrayListExtra("life.axis.gearDevices", (ArrayList<? extends Parcelable>) devices);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 0);
        }
    }
    public void ConnectNewGear(){

        // For example, with three selected gears and the index at 0, this moves to 1 and scans.
        // With the index at 2, a further call moves it to 3 and starts nothing.
        selectedgearPosition++;
        if (selectedgearPosition < adapterGroup.getSelectedDevices().size()) {

            AxisLogger.addEntry(this, "GroupRecreateActivity", "Selected Gear:" + String.valueOf(selectedgearPosition + 1) + " and size:" + String.valueOf(adapterGroup.getSelectedDevices().size()));
            // A new scan manager is made for each gear, with this activity registered to receive
            // its onDeviceFound calls.
            scanManager = new BluetoothScanManager(this,false);
            scanManager.startScanning();
            scanManager.setOnNewDeviceFoundListener(this);
            // If no gear completes within ten seconds, the scan stops and the failure dialog
            // offers a retry. onGroupNodeSet removes this callback when a gear succeeds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopBluetoothScan();
                    ShowFailureDialog();
                }
            }, 10 * 1000);
        }
    }

    private void stopBluetoothScan(){
        if (scanManager!=null){
            if (scanManager.isScanning()) scanManager.stopScanning();
        }

        // Dismissal goes through runOnUiThread because this method is reached from the handler
        // timeout as well as other callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog!=null) progressDialog.dismiss();
            }
        });
    }

    @Override
    public void DeviceDiscovered(String address) {
        if (controlHelper!=null){
            // The node hash is built from the current selected gear's node address and the
            // discovered address before GATT reading starts on that address. Nothing happens while
            // controlHelper is null.
            controlHelper.generateNodeHash(adapterGroup.getSelectedDevices().get(selectedgearPosition).getNodeAddress(), address);
            controlHelper.initializeGattReading(address);
        }
    }

    @Override
    public void DeviceDisconnected(String address, String name) {

    }

    @Override
    public void DeviceTimedOut(String address, String name) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // Addresses are compared ignoring case, and a match only stops scanning.
        if(device.getAddress().equalsIgnoreCase(adapterGroup.getSelectedDevices().get(selectedgearPosition).getBtAddress())) {
            scanManager.stopScanning();
        }

    }

    private Runnable changeMessage = new Runnable() {
        @Override
        public void run() {
            // Shows the index and the selection size; with the index at 1 of three gears this
            // reads "Updating Gear:  1/ 3".
            String message = String.format("Updating Gear: " + " %1$s/ %2$s", selectedgearPosition, adapterGroup.getSelectedDevices().size());
            progressDialog.setMessage(message);
        }
    };

    @Override
    public void dataWrite(BleUtil.dataType dataType) {
        switch (dataType){
            case control_sh_bootloader:
                break;
        }

    }

    @Override
    public void onDeviceScanError() {

    }

    @Override
    public void dataRead(BleUtil.dataType dataType, String string) {
        switch (dataType){
            case shfeedback:
                break;
        }

    }
}
