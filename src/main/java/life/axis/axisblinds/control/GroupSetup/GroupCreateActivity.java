/*
 * Lets the user create a new gear group or edit an existing one across the two ViewPager pages
 * handled here, then returns the result to the calling activity through setResult and finish.
 * Reaching page 1 starts a five-second Bluetooth scan, then sorts the stored devices into found
 * and out-of-range lists for the GroupSelectGearFragment on that page. On page 1 the done button
 * checks the selected devices for membership in another group and asks for confirmation before
 * returning the group and its devices. group_flag, read from the launching intent, chooses between
 * editing the group passed in and building a new group with a random two-byte node. ConnectNewGear
 * and onGroupNodeSet walk the selected devices one at a time, each with a ten-second scan timeout.
 */
package life.axis.axisblinds.control.GroupSetup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothControlHelper;
import life.axis.axisblinds.bluetooth.BluetoothScanManager;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.common.connectionDialog;
import life.axis.axisblinds.control.ConfirmDialog;
import life.axis.axisblinds.control.DeviceAdapterGroup;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;

public class GroupCreateActivity extends BaseActivity implements
        DeviceAdapterGroup.DeviceSelectListener,
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        ScanManager.DeviceScanListener,
        ConfirmDialog.ConfirmDialogListener,
        BluetoothControlHelper.ControlSetListener {

    /**
     * Log tag; it also labels the entries sent to AxisLogger.
     */
    private static final String tag = "Group Create Activity";
    private static final String DEVICES_KEY = "AxisGearDevices";

    //Page indicators
    private int group_state = 1;
    /**
     * Whether each page may go forward, read by showNextButton and hideNextButton with CurrentView
     * as the index, so CurrentView must stay 0 or 1 when they run.
     */
    public boolean[] completepage = {false,false};

    //Dialogs
    private ProgressDialog progressDialog;
    private ConfirmDialog confirmDialog;

    //AlertViews
    AlertDialog.Builder builder;

    //UI components 
    private ActionBar actionBar;
    /**
     * Filled from the manager by InitializeListDevices; only devices whose getMaster() is non-zero
     * are copied into MastergearDevices.
     */
    protected ArrayList<AxisGearDevice> gearDevices;
    private ArrayList<AxisGearDevice> MastergearDevices = new ArrayList<>();
    /**
     * Devices whose group ID matches the edited group's ID, used to seed the selection grid and
     * the title counter.
     */
    private ArrayList<AxisGearDevice> groupDevices = new ArrayList<>();
    private TextView doneBtn;
    private ViewPager mViewPager;
    /**
     * Built in onCreate before the pager is set up, because page setup and scan callbacks read
     * devices from it.
     */
    private AxisGearManager axisGearManager;

    /**
     * Makes the page-1 setup triggered from onPageScrolled run only once.
     */
    boolean first = true;
    /**
     * Index of the page being shown; it decides what the back key, home button and done button do.
     */
    private int CurrentView = 0;

    //Group Devices 
    private AxisGearGroup Group;
    /**
     * Existing group taken from the intent when group_flag is true; null otherwise, so code that
     * reads it must check group_flag first.
     */
    private AxisGearGroup group;
    private BluetoothScanManager scanManager;

    //Groups related  
    ArrayList<String> deviceAddresses = new ArrayList<>();
    private GroupPagerAdapter GroupPageradapter;

    List<AxisGearDevice> scannedDevices = new ArrayList<>();
    /**
     * Status codes for CheckState; StatusCode starts at Success and is reset on each check.
     */
    private static int Conflict = 1;
    private static int Success = 0;
    private int StatusCode = Success;
    /**
     * True when editing an existing group; the intent extra defaults to true when absent.
     */
    private Boolean group_flag = true;

    connectionDialog loadingDialog;
    //For Creating New Group
    List<AxisGearDevice> devices;
    Fragment selectedFragment;
    List<AxisGearDevice> my_devices;
    List<String> conn_devices;

    //Runnable to change the message in the progress dialog
    private Runnable changeMessage = new Runnable() {
        @Override
        public void run() {
            String message = String.format("Replacing or adding Gear:  %1$s/ %2$s",
                    selectedgearPosition + 1,
                    ((GroupSelectGearFragment) selectedFragment).SelectedDevices().size());

            progressDialog.setMessage(message);
        }
    };
    //Handler for Background Operations
    Handler handler = new Handler();
    /**
     * Index into the selected-device list of the gear being connected; ConnectNewGear increments
     * it before it is used.
     */
    int selectedgearPosition = 0;
    List<AxisGearDevice> out_of_range;
    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        axisGearManager = new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(this)));
        builder = new AlertDialog.Builder(this);
        group_flag = getIntent().getBooleanExtra("life.axis.existingGroupFlag", true);
        group_state = getIntent().getIntExtra("life.axis.groupState", 1);

        if(group_flag)
            group = getIntent().getParcelableExtra("life.axis.gearGroup");

        initializeToolbar();
        initializeFragments();
        initializeDialogs();

    }

    @Override
    public void onBackPressed() {
        // Only page 1 returns the existing group with result code 0; the finish runs before the
        // default handling, which also completes the back press.
        if(CurrentView == 1){
            if(group_flag){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("life.axis.empty", false);
                returnIntent.putExtra("life.axis.gearGroup", this.group);
                returnIntent.putExtra("life.axis.groupState", this.group_state);//returning previous state
                setResult(0, returnIntent);
            }
            finish();
        }
        super.onBackPressed();
    }
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK){
            Log.d(tag, "back press");
            // A back key on page 1 goes through onBackPressed and is consumed, so the default key
            // handling never sees it there.
            if(CurrentView == 1){
                onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(key, event);
    }

    /**
     * Needs a non-null group, so it is only called when group_flag is true. Both lists are cleared
     * first so repeated page visits do not build up duplicates.
     */
    private void InitializeListDevices(){

        gearDevices = getGearDevices();
        MastergearDevices.clear();
        groupDevices.clear();
        for (AxisGearDevice device : gearDevices) {
            if (device.getMaster() != 0) {
                MastergearDevices.add(device);
            }
        }

        // Reads the device list from the manager again instead of reusing gearDevices.
        for (AxisGearDevice device : getGearDevices()) {
            if (device.getGroupID() == group.getGroupID()) {
                groupDevices.add(device);
            }
        }
    }
    /**
     * Reuses the dialogs on repeated calls and registers this activity for the confirm dialog's
     * button callback.
     */
    private void initializeDialogs(){
        if(this.confirmDialog == null)
            confirmDialog = new ConfirmDialog();
        confirmDialog.setDialogListener(this);
        if(progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public AxisGearManager getAxisGearManager() {
        return axisGearManager;
    }

    public ArrayList<AxisGearDevice> getGearDevices() {
        return axisGearManager.getDevices();
    }


    /**
     * The done button starts disabled; showNextButton enables it later from completepage.
     */
    private void initializeToolbar() {
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.add_group_title);
        doneBtn = findViewById(R.id.button_done);
        doneBtn.setOnClickListener(this);
        doneBtn.setEnabled(false);

    }

    /**
     * The adapter gets group_flag so it can build pages for the edit or create case.
     */
    private void initializeFragments() {
        GroupPageradapter = new GroupPagerAdapter(getSupportFragmentManager(), group_flag);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(GroupPageradapter);
        mViewPager.addOnPageChangeListener(this);


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // When editing, the first scroll callback reported at rest (zero offset) runs the page-1
        // setup once, since the pager does not report its first page through onPageSelected.
        if (group_flag && first && positionOffset == 0f && positionOffsetPixels == 0) {
            onPageSelected(1);
            first = false;
        }
    }

    /**
     * Moves forward one page; the bound check compares against the adapter's page count, so from
     * page 0 CurrentView becomes 1 and the pager shows page 1.
     */
    public void SwipeNext() {
        if (CurrentView <= GroupPageradapter.getCount())
            CurrentView++;
        mViewPager.setCurrentItem(CurrentView);
    }

    @Override
    public void onPageSelected(int position) {

        // CurrentView is updated before the switch because showNextButton indexes completepage
        // with it.
        CurrentView = position;
        switch (position) {
            case 0:
                actionBar.setHomeAsUpIndicator(R.drawable.ic_cancel);
                actionBar.setTitle(getString(R.string.group_add_gear));
                showNextButton();
                break;
            case 1:
                // Hides the soft keyboard left open from page 0.
                InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(getCurrentFocus()!= null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
                // Counter starts at zero and is updated again once the group list and the scan
                // result are known.
                changeActionBar(0);
                showNextButton();
                if (getAxisGearManager().isEmpty()) {
                    doneBtn.setVisibility(View.GONE);
                }
                // Finds the selection fragment by a tag built from the container ID and the
                // current pager item; the scan callback below uses the same instance.
                String Selectfragtag = "android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem();
                final GroupSelectGearFragment selectFragment = (GroupSelectGearFragment) getSupportFragmentManager().findFragmentByTag(Selectfragtag);

                my_devices = axisGearManager.getDevices();
                BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                // Addresses of devices already connected to this phone's GATT server; these may
                // not show up in a scan, so they count as found later.
                List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT_SERVER);
                conn_devices = new ArrayList<>();
                for(BluetoothDevice bd:connectedDevices){
                    Log.d("Tag", "Found connected device: " + bd.getAddress());
                    conn_devices.add(bd.getAddress());
                }

                if (group_flag) {
                    InitializeListDevices();


                    Log.d(tag, "select grp dev create" + groupDevices.size());
                    selectFragment.InitializeGrid(MastergearDevices, groupDevices, group);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
                    changeActionBar(groupDevices.size());
                    doneBtn.setVisibility(View.VISIBLE);
                    doneBtn.setEnabled(true);
                    doneBtn.setTextColor(getColor(R.color.colorButtonOld));
                }

                // A fresh scan manager is made on every visit to page 1; onDeviceFound fills
                // scannedDevices while the scan runs.
                scanManager = new BluetoothScanManager(this, false);
                scanManager.setOnNewDeviceFoundListener(this);
                scanManager.startScanning();
                showLoadingDialog();
                scannedDevices.clear();
                deviceAddresses.clear();
                out_of_range = new ArrayList<>();
                Handler h = new Handler();
                // Runs after five seconds on a separate Handler, so SwipetoPrevious, which clears
                // the handler field, does not cancel it.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy nulls scanManager; a destroyed screen has nothing left to update.
                        if (scanManager == null)
                            return;
                        scanManager.stopScanning();
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                        }

                        List<AxisGearDevice> newList = new ArrayList<>();
                        // alreadyAdded refers to the same list as scannedDevices, so devices added
                        // in the loop below are also seen by its contains check.
                        List<AxisGearDevice> alreadyAdded = scannedDevices;
                        //Put the ones that are connected but not in range
                        for (AxisGearDevice device : my_devices) {
                            if(!alreadyAdded.contains(device) && conn_devices.contains(device.getBtAddress())){
                                scannedDevices.add(device);
                            }
                        }
                        //Second add the ones that are out of range
                        for (AxisGearDevice device : my_devices) {
                            if (!scannedDevices.contains(device)) {
                                out_of_range.add(device);
                            }
                        }
                        Log.d(tag, "scanned count" + scannedDevices.size());

                        if (scannedDevices != null && selectFragment != null) {
                            // In edit mode the counter shows the number of devices found and the
                            // fragment marks those already in this group.
                            selectFragment.updateAdapter(scannedDevices, out_of_range);
                            if (group_flag) {
                                changeActionBar(scannedDevices.size());
                                selectFragment.updateGroupSelection(group.getGroupID());
                            }
                        } else
                            Log.d(tag, "its null");
                    }
                }, 5000);
                break;
            default:
                break;
        }
    }

    /**
     * Non-cancelable, so the user cannot dismiss it; the five-second scan callback dismisses it.
     */
    public void showLoadingDialog()
    {
        loadingDialog = new connectionDialog();

        Bundle args = new Bundle();
        // The argument key is a literal string that connectionDialog must read back under the same
        // key.
        args.putString("Looking for Gear...", getString(R.string.loading_gear));

        loadingDialog.setArguments(args);
        loadingDialog.setCancelable(false);

        loadingDialog.show(getFragmentManager(), "popupDialog");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (CurrentView == 0) {
                finish();
            } else {
                if (group_flag) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("life.axis.empty", false);
                    returnIntent.putExtra("life.axis.gearGroup", this.group);
                    returnIntent.putExtra("life.axis.groupState", this.group_state);//returning previous state
                    setResult(1, returnIntent);
                }
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing the shared handler cancels a pending ten-second connection timeout, then the
     * fragment is refreshed before the pager returns to page 0.
     */
    public void SwipetoPrevious() {
        handler.removeCallbacksAndMessages(null);
        if (CurrentView == 1) {
            String Selectfragtag = "android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem();
            GroupSelectGearFragment selectFragment = (GroupSelectGearFragment) getSupportFragmentManager().findFragmentByTag(Selectfragtag);
            if (selectFragment != null)
                selectFragment.refresh();
        }
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onClick(View view) {
        // Each tap replaces scanManager with a new instance before deciding what to do.
        if (view.getId() == R.id.button_done) {
            scanManager = new BluetoothScanManager(this, false);
            if (CurrentView == 0) {
                Log.d(tag, "inside button click");
                SwipeNext();

            } else {


                Log.d(tag, "inside button click - check state");
                // CheckState stores the selection in devices and sets StatusCode; an empty
                // selection passes the check but is rejected here with a toast.
                CheckState();
                if (StatusCode == Success) {
                    Log.d(tag, "inside button click - create new group");
                    if (devices.size() > 0) {
                        CreateNewGroup();
                    } else {
                        Toast.makeText(this, "Group cannot be empty", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Log.d(tag, "inside button click - showconflictdialog");
                    ShowConflictDialog();
                }


            }

        }
    }

    // Two random bytes for the group node; a value of 0 or 255 is drawn again once
    private byte[] AssignGroupNode(){
        byte[] groupId = new byte[2];
        Random ran = new Random();
        int x=0;
        for(int i=0;i<2;i++){
            x = ran.nextInt(255) + 1;
            if(x==0 || x==255){
                x = ran.nextInt(255) + 1;
            }
            groupId[i] = (byte)(x);
        }
        return groupId;

    }

    /**
     * Marks a conflict when any selected device already belongs to a group, where -1 means no
     * group. When editing group 7, a device in group 7 or -1 passes and one in group 3 conflicts.
     * The fragment must exist under the current pager tag.
     */
    private void CheckState() {
        String Selectfragtag = "android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem();
        GroupSelectGearFragment frag = (GroupSelectGearFragment) getSupportFragmentManager().findFragmentByTag(Selectfragtag);
        devices = frag.SelectedDevices();
        StatusCode = Success;
        if(!group_flag){
            for (AxisGearDevice device: devices) {
                if(device.getGroupID() != -1){
                    StatusCode = Conflict;
                    break;

                }
            }
        }else{
            for (AxisGearDevice device: devices) {
                if(device.getGroupID() != -1 && device.getGroupID() != group.getGroupID()){
                    StatusCode = Conflict;
                    break;
                }
            }
        }

    }

    /**
     * For a new group, the name comes from the nametxt field and a random node from
     * AssignGroupNode. The selected devices are read from the fragment again, and the cast
     * requires SelectedDevices to return an ArrayList. The result carries the edited group or the
     * new one, the state, and the devices.
     */
    public void CreateNewGroup() {
        if (!group_flag) {
            EditText grpnametxt = findViewById(R.id.nametxt);
            String grpname = grpnametxt.getText().toString();
            Group = new AxisGearGroup(grpname, AssignGroupNode());
            Group.setBackgroundResource(R.drawable.img_group_1);
            Group.setIconResource(R.drawable.ic_group_dark);

        }

        String Selectfragtag = "android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem();
        selectedFragment = (GroupSelectGearFragment) getSupportFragmentManager().findFragmentByTag(Selectfragtag);
        List<AxisGearDevice> devices = ((GroupSelectGearFragment) selectedFragment).SelectedDevices();

        if(devices != null)
            Log.d(tag, "selected devices" + devices.size());

        Intent returnIntent = new Intent();
        returnIntent.putExtra("life.axis.empty", false);
        returnIntent.putExtra("life.axis.gearGroup", group_flag ? this.group : this.Group);
        returnIntent.putExtra("life.axis.groupState", this.group_state);//returning previous state
        returnIntent.putParcelableArrayListExtra("life.axis.gearDevices", (ArrayList<? extends Parcelable>) devices);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }
    /**
     * Drops pending handler work such as the connection timeout before showing the dialog. The
     * builder field is reused, and both buttons only close the dialog.
     */
    public void ShowFailureDialog() {
        handler.removeCallbacksAndMessages(null);
        String title = getResources().getString(R.string.group_dialog_replace_failed_title);
        builder.setTitle(R.string.group_dialog_replace_failed_message).setMessage(title)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setCancelable(false);
        AlertDialog dialog= builder.create();
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Shown only for a conflict; the confirm dialog's answer comes back through
     * onConfirmDialogClick.
     */
    public void ShowConflictDialog() {
        if (StatusCode == Conflict) {
            confirmDialog.setDialogTitle(R.string.confirm_group_dialog_replace_title);
            confirmDialog.setDialogContent(R.string.confirm_group_dialog_replace_message);
            confirmDialog.show(getFragmentManager(), "REPLACE TAG");
        }
    }

    /**
     * Enables and colours the done button from completepage for the current page; both branches do
     * the same thing.
     */
    public void hideNextButton() {
        if(CurrentView == 0){
            doneBtn.setEnabled(completepage[CurrentView]);
            doneBtn.setTextColor(completepage[CurrentView] ? getColor(R.color.colorButtonOld) : getColor(R.color.colorButtonHide));
        }else{
            doneBtn.setEnabled(completepage[CurrentView]);
            doneBtn.setTextColor(completepage[CurrentView] ? getColor(R.color.colorButtonOld) : getColor(R.color.colorButtonHide));
        }

    }

    public void showNextButton() {
        if(CurrentView == 0){
            doneBtn.setEnabled(completepage[CurrentView]);
            doneBtn.setTextColor(completepage[CurrentView] ? getColor(R.color.colorButtonOld) : getColor(R.color.colorButtonHide));
        }else{
            // Page 1 changes the label to the done text; page 0 keeps whatever text the button
            // already has.
            doneBtn.setText(getString(R.string.group_done));
            doneBtn.setEnabled(completepage[CurrentView]);
            doneBtn.setTextColor(completepage[CurrentView] ? getColor(R.color.colorButtonOld) : getColor(R.color.colorButtonHide));
        }

    }

    /**
     * Advances only from page 0, so calls on page 1 do nothing.
     */
    public void getNextScreen() {
        if (CurrentView == 0) {
            SwipeNext();
        }
    }

    /**
     * Builds a title like "Add Gears (2/4)" for count 2, with the bracketed counter in orange; the
     * "/4" part is fixed text.
     */
    public void changeActionBar(int count) {
        Log.d(tag, "changing action bar" + count);
        SpannableStringBuilder snackbarTitle = new SpannableStringBuilder();
        SpannableString lblStr = new SpannableString("Add Gears ");
        snackbarTitle.append(lblStr);

        SpannableString counterStr = new SpannableString("(" + count + "/4)");
        counterStr.setSpan(new ForegroundColorSpan(getColor(R.color.orange_dark_new)), 0, counterStr.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        snackbarTitle.append(counterStr);

        actionBar.setTitle(snackbarTitle);
    }

    /**
     * Puts the icon between the two texts on a two-space span, scaled to a scaleSize square.
     * ("Tap", "to start", 40) gives "Tap " + icon + " to start", with a 40-pixel icon aligned to
     * the text baseline.
     */
    public SpannableStringBuilder getSpannableString(String textBefore, String textAfter, int scaleSize){
        //Adding the Axis icon between the two texts
        SpannableStringBuilder txtMessage = new SpannableStringBuilder();

        SpannableString txtStr1 = new SpannableString(textBefore + " ");
        txtMessage.append(txtStr1);

        SpannableString imgSpanStr = new SpannableString("  ");
        Drawable imgSpanDrawable = getResources().getDrawable(R.drawable.ic_axisx);
        imgSpanDrawable.setBounds(0, 0, scaleSize, scaleSize);
        final ImageSpan imageSpanAxis = new ImageSpan(imgSpanDrawable, ImageSpan.ALIGN_BASELINE);
        imgSpanStr.setSpan(imageSpanAxis, 0, imgSpanStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        txtMessage.append(imgSpanStr);

        SpannableString txtStr2 = new SpannableString(" " + textAfter);
        txtMessage.append(txtStr2);

        return txtMessage;

    }
    //Start Pairing the new gear

    public void startPairingActivity() {
        // empty=true with RESULT_OK signals the caller that pairing should start instead of
        // returning a group.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("life.axis.empty", true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onDeviceScanError() {
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        Log.d(tag, "group create:" + device.getName());
        // Keeps only addresses the manager already stores, and each address only once, so unknown
        // Bluetooth devices never reach scannedDevices.
        if(!deviceAddresses.contains(device.getAddress()) && axisGearManager.getAddressHashSet().contains(device.getAddress())) {
            deviceAddresses.add(device.getAddress());
            scannedDevices.add(axisGearManager.getDeviceByBt(device.getAddress()));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfirmDialogClick(boolean positive) {
        // A positive answer forces Success and creates the group, skipping both the conflict check
        // and the empty-selection check in onClick.
        if (positive) {
            StatusCode = Success;
            confirmDialog.dismiss();
            CreateNewGroup();

        } else {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(int position, int deviceid) {

    }

    @Override
    public void onGroupNodeSet() {
        // While devices remain after the current position, the next one is connected. Otherwise
        // scanning stops, the listener is detached, and the new Group with the selected devices is
        // returned.
        if (selectedgearPosition < ((GroupSelectGearFragment) selectedFragment).SelectedDevices().size() - 1)
            ConnectNewGear();
        else {
            progressDialog.dismiss();
            scanManager.stopScanning();
            scanManager.setOnNewDeviceFoundListener(null);
            AxisLogger.addEntry(this, tag, "Scanned all gears, quitting context");

            handler.removeCallbacksAndMessages(null);
            // Captured before the post so the runnable returns the same list it saw here.
            final List<AxisGearDevice> devices = ((GroupSelectGearFragment) selectedFragment).SelectedDevices();
            // The zero delay posts the finish to run after the current callback returns.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("life.axis.empty", false);
                    returnIntent.putExtra("life.axis.gearGroup", Group);
                    returnIntent.putParcelableArrayListExtra("life.axis.gearDevices", (ArrayList<? extends Parcelable>) devices);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }, 0);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // When the screen stops in state 0 during an edit, the existing group is returned with
        // result code 0. The screen always finishes on stop, so leaving it ends the flow.
        if(group_state == 0 && group_flag){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("life.axis.empty", false);
            returnIntent.putExtra("life.axis.gearGroup", this.group);
            returnIntent.putExtra("life.axis.groupState", this.group_state);//returning previous state
            setResult(0, returnIntent);
        }
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan and drops the listener so no callbacks reach a destroyed activity;
        // setting it to null also tells the pending five-second callback to do nothing.
        if(scanManager != null) {
            scanManager.stopScanning();
            scanManager.setOnNewDeviceFoundListener(null);
            scanManager = null;
        }
    }
    /**
     * Moves to the next selected device and rescans for it. With three selected and position 0,
     * the position becomes 1, which is below 3, so a scan starts. If no one cancels the shared
     * handler within ten seconds, the scan stops and the failure dialog appears.
     */
    public void ConnectNewGear() {
        selectedgearPosition++;
        if (selectedgearPosition < ((GroupSelectGearFragment) selectedFragment).SelectedDevices().size()) {

            AxisLogger.addEntry(this, tag, "Selected Gear:" + String.valueOf(selectedgearPosition + 1) + " and size:" + String.valueOf(((GroupSelectGearFragment) selectedFragment).SelectedDevices().size()));
            scanManager.startScanning();
            scanManager.setOnNewDeviceFoundListener(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stop the scan immediately
                    stopBluetoothScan();
                    // Display a failure dialog that the Gear you selected could not be found
                    ShowFailureDialog();
                }
            }, 10000);
        }
    }

    /**
     * Stop the current active scan and clean up progress dialogs
     * For when a new Gear could not be found within a reasonable amount of time
     */
    private void stopBluetoothScan() {
        // The isScanning check avoids stopping a scan that is not running; the progress dialog is
        // dismissed on the UI thread because the timeout can call this from a posted runnable.
        if (scanManager != null && scanManager.isScanning())
            scanManager.stopScanning();

        GroupCreateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }


}
