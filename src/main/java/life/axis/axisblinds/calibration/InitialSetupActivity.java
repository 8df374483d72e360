/*
 * Runs the first-time setup of a gear over Bluetooth, starting on an instruction page whose begin
 * button stays disabled until the gear has been read. onCreate registers the activity as listener
 * on the shared BluetoothGeneralHelper, queues the device and arms a connection timeout. Helper
 * callbacks then drive a chain: mesh address, node address, feedback, model and firmware, with the
 * node-address result choosing setupMode. Pressing begin swaps in a ViewPager of setup pages, and
 * those pages move forward and back and toggle Next and Done through the SetupActivity methods.
 * Every exit path detaches the listener before finish(), and a normal end returns the gear and its
 * status through setResult.
 */
package life.axis.axisblinds.calibration;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.DeviceHelperListener;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;

/**
 * One instance acts as the click handler, the SetupActivity host for the pages, the dialog
 * listener and the helper listener, so all Bluetooth callbacks for this setup land here.
 */
public class InitialSetupActivity extends BaseActivity implements View.OnClickListener,DeviceHelperListener, SetupActivity, SetupDialog.SetupDialogListener, BluetoothGeneralHelper.BluetoothGeneralHelperListener {
    private static final String tag = "InitialSetupActivity";

    private static final String SETUP_MODE_KEY = "setupMode";
    private static final String CURRENT_STEP_KEY = "currentStep";
    private static final String GEAR_KEY = "gearDevice";
    private static final String BLUETOOTH_DEVICE_KEY = "bluetoothDevice";
    private static final int SWIPE_DELAY = 600;
    private AxisGearDevice deviceToSetup;

    private BluetoothDevice btDevice;

    /**
     * setupMode picks which pages SetupFragmentPagerAdapter builds; on a fresh start it is set by
     * gearIsCalibrated and gearIsNamed from the node-address read, so it must be settled before
     * begin is pressed.
     */
    private int setupMode,changeStep;

    private TextView messageText;

    private SetupDialog setupDialog;

    /**
     * begin_setup turns true when begin is pressed and lost_connection turns true once the window
     * gains focus; the disconnect handlers combine the two to choose between finishing quietly and
     * returning a result, and which message to show.
     */
    private boolean begin_setup = false;
    private boolean lost_connection = false;
    /**
     * Guards DeviceDisconnected so an error disconnect is handled only once per activity.
     */
    boolean disconnected = false;
    boolean initial_setup_complete = false;
    /**
     * Shared by the connection timeout, the factory-reset dialog timer and the delayed Bluetooth
     * steps; every removeCallbacksAndMessages(null) on it cancels all of them at once.
     */
    Handler handler = new Handler();
    /**
     * Both delays are 20 * 1000 = 20,000 ms: the first is the window to reach the gear after
     * onCreate, the second the time after discovery before the factory-reset dialog appears.
     */
    private int TimeOutConnectionDelay = 20 * 1000;
    private int SettingConnectionDelay = 20 * 1000;
    boolean firsttimeConnection;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(life.axis.axisblinds.R.layout.setup_start);

        if(savedInstanceState != null){
            // -1 means begin was never pressed, which sends the restore back to the instruction
            // page instead of the pager.
            currentStep = savedInstanceState.getInt(CURRENT_STEP_KEY, -1);
            deviceToSetup = savedInstanceState.getParcelable(GEAR_KEY);
            btDevice = savedInstanceState.getParcelable(BLUETOOTH_DEVICE_KEY);
            setupMode = savedInstanceState.getInt(SETUP_MODE_KEY, SetupFragmentPagerAdapter.INITIAL_CALIBRATED_MODE);
        }
        else {
            // The caller must supply both extras under these keys; finishActivity hands the gear
            // back under the same gear key.
            deviceToSetup = getIntent().getParcelableExtra("life.axis.gearDevice");
            btDevice = getIntent().getParcelableExtra("life.axis.bluetoothDevice");
        }
        // After recreation the dialog fragment may still be attached, so it is looked up by tag
        // and reused instead of a second one being created.
        setupDialog = (SetupDialog)getFragmentManager().findFragmentByTag("SetupDialog");



        messageText = findViewById(life.axis.axisblinds.R.id.statustxt);



        // finish() only schedules the close, so the rest of onCreate still runs; the later null
        // check keeps the helper from being handed a missing device.
        if(deviceToSetup == null || btDevice == null)
        {
            AxisLogger.addEntry(this, tag,"No device to setup..");
            finish();
        }

        if(currentStep == -1){
            initializeInstructionPage();
        }
        else{
            setupFragments();
        }

        disconnected = false;
        // The helper is a shared instance, so setting this activity as listener takes over its
        // callbacks until one of the exit paths sets the listener back to null.
        helper = BluetoothGeneralHelper.getInstance(this);
        helper.setListener(this);

        if(btDevice != null && deviceToSetup != null) {
            helper.setGroupMode(false);
            helper.setOperationType(AWSCloudWatchLog.LogStatusAction.Calibration);
            helper.setGear(deviceToSetup);

            helper.addQueueList(btDevice);

        }
        else {
            Log.d(tag, "unable to find device");
        }

        initializeToolbar();

        firsttimeConnection = savedInstanceState != null ? false : true;
        // Runs on both fresh and restored creation, so a new 20-second timeout is armed each time
        // the activity is built.
        InitializeConnection();

    }

    
    /**
     * Styles the status bar, makes or reuses the factory-reset dialog, then arms the connection
     * timeout, which drops the GATT link, detaches the listener and closes the screen. The timeout
     * is cancelled when DeviceDiscovered, onServicesDiscovered or SetupCompleted clears the
     * handler.
     */
    private void InitializeConnection() {
        InitializeWindows();
        if(setupDialog == null) {
            setupDialog = new SetupDialog().newInstance("Factory Reset Your Gear",
                    "Connection has failed during your setup. You will need to factory reset before trying again. (Press and hold SET+PAIR+GROUP)",
                    "GOT IT",
                    "TRY AGAIN LATER"
            );
        }
        else
            setupDialog.dismissAllowingStateLoss();
        // Set on both new and reused dialogs so their buttons call this activity.
        setupDialog.setSetupDialogListener(this);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(helper != null) {
                    helper.removeGatt(btDevice.getAddress());
                    helper.setListener(null);
                }
                AxisLogger.addEntry(getApplicationContext(),tag,"Unable to connect to the gear");
                Toast.makeText(getApplicationContext(),"Unable to connect to the gear, try again later",Toast.LENGTH_SHORT).show();
                finish();
            }
        }, TimeOutConnectionDelay);
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take effect, and the
     * light-status-bar flag gives dark icons on the white bar.
     */
    private void InitializeWindows() {
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if(helper != null)
            helper.reinitialize();

    }


    /**
     * Called from the node-address branches of dataRead; true selects INITIAL_CALIBRATED_MODE and
     * false selects INITIAL_MODE.
     */
    public void gearIsCalibrated(boolean isCalibrated) {
        AxisLogger.addEntry(this, tag,"Gear is calibrated: "+isCalibrated);
        setupMode = isCalibrated ? SetupFragmentPagerAdapter.INITIAL_CALIBRATED_MODE : SetupFragmentPagerAdapter.INITIAL_MODE ;
    }

    /**
     * Called only after gearIsCalibrated, so its mode replaces the one just chosen: true gives
     * CALIBRATION_ONLY_MODE, false gives ONDEVICE_CALIBRATED_MODE.
     */
    public void gearIsNamed(boolean isNamed) {
        AxisLogger.addEntry(this, tag,"Gear is named: "+isNamed);
        setupMode = isNamed ? SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE : SetupFragmentPagerAdapter.ONDEVICE_CALIBRATED_MODE ;
    }

    /**
     * Reached when the firmware version is read, the last step of the connection chain; it enables
     * begin and clears every pending handler task, including the connection timeout and the
     * factory-reset dialog timer.
     */
    public void SetupCompleted() {
        enableBeginButton();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    private void enableBeginButton() {
        // Posted to the UI thread so it works when reached from a helper callback running on
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guarded because findViewById returns null when the view is not in the current
                // layout, and setVisibility on null would throw.
                try {
                    findViewById(R.id.text_connecting).setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                messageText.setEnabled(true);
                messageText.setText(R.string.begin);
                messageText.setTextColor(getResources().getColor(R.color.white));
                messageText.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Never reset to false, so after the window first gains focus every later disconnect
            // is treated as a lost connection.
            lost_connection = true;
        }
    }


    private void initializeInstructionPage() {
        messageText.setOnClickListener(this);
        // Begin stays disabled until enableBeginButton runs after the firmware read.
        messageText.setEnabled(false);
    }

    /**
     * Shows the setup steps; used when the user presses begin
     * or when a step is restored.
     */
    private void setupFragments(){
        // Replacing the content view discards the instruction layout, so the toolbar has to be
        // bound again and the step views looked up afresh.
        setContentView(R.layout.setup_main);
        initializeToolbar();
        stepLayout = findViewById(life.axis.axisblinds.R.id.stepper_layout);
        viewPager = findViewById(life.axis.axisblinds.R.id.viewPager_setup);

        // The adapter fixes its page set from setupMode at this moment; a mode change afterwards
        // does not alter the pages.
        fragmentPagerAdapter = new SetupFragmentPagerAdapter(getSupportFragmentManager(), setupMode);

        viewPager.setAdapter(fragmentPagerAdapter);
        // currentStep is 0 after begin or the saved step after a restore.
        viewPager.setCurrentItem(currentStep);

        initializeSteppers();
        setButtonsVisibility(currentStep);
    }

    private void initializeToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

       ActionBar actionBar = getSupportActionBar();
        if(actionBar == null)
            return;


        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));

        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.gear_setup);

        // The title is wrapped in a span so it is drawn black on the white bar.
        Spannable spannable = new SpannableString(getSupportActionBar().getTitle());
        spannable.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                0,
                spannable.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
        actionBar.setTitle(spannable);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private LinearLayout stepLayout;
    private int currentStep = -1;
    private ViewPager viewPager;
    private SetupFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Eight indicator dots; setStepperPosition indexes the list by page, so the adapter must have
     * no more than eight pages.
     */
    private final int[] steppersId = { life.axis.axisblinds.R.id.step1
            , life.axis.axisblinds.R.id.step2
            , life.axis.axisblinds.R.id.step3
            , life.axis.axisblinds.R.id.step4
            , life.axis.axisblinds.R.id.step5
            , life.axis.axisblinds.R.id.step6
            , life.axis.axisblinds.R.id.step7
            , life.axis.axisblinds.R.id.step8
    };
    private List<ImageView> steppers = new ArrayList<>();

    private void initializeSteppers(){
        // The fully calibrated flow shows no step indicator, so the dots are hidden and the list
        // stays empty.
        if(setupMode == SetupFragmentPagerAdapter.INITIAL_CALIBRATED_MODE){
            stepLayout.setVisibility(View.GONE);
            return;
        }

        for(int id: steppersId){
            steppers.add(findViewById(id));
        }

        // Shows one dot per page and hides the rest; with 5 pages, dots 1-5 are visible and 6-8
        // are gone.
        int stepperCount = fragmentPagerAdapter.getCount();
        for (ImageView step: steppers) {
            if(stepperCount > 0) {
                step.setVisibility(View.VISIBLE);
                stepperCount--;
            }else {
                step.setVisibility(View.GONE);
            }
        }

        steppers.get(currentStep).setImageResource(life.axis.axisblinds.R.drawable.step_selected);
    }

    private void setStepperPosition(int position){
        // Runs before changePage updates currentStep, so this clears the old dot before the new
        // one is lit.
        if(currentStep != -1){
            steppers.get(currentStep).setImageResource(life.axis.axisblinds.R.drawable.step_unselected);
        }
        steppers.get(position).setImageResource(life.axis.axisblinds.R.drawable.step_selected);
    }

    @Override
    public AxisGearDevice getDeviceToSetup() {
        return this.deviceToSetup;
    }

    @Override
    public BluetoothGeneralHelper getCalibrationHelper() {
        return helper;
    }

    @Override
    public int getCurrentPosition() {
        return currentStep;
    }

    @Override
    public int getSetupMode() {
        return setupMode;
    }

    @Override
    public void EnableButton(int direction, boolean completed,int position) {

        // Only position is used: Next and Done are each shown only when the page allows that
        // button and completed is true, otherwise hidden.
        boolean showDone = ((SetupFragment)fragmentPagerAdapter.getItem(position)).showDoneButton(); // get the current position and update the button
        boolean showNext = ((SetupFragment)fragmentPagerAdapter.getItem(position)).showNextButton();
        if(showNext)
            findViewById(R.id.button_next).setVisibility(completed ? View.VISIBLE : View.GONE);
        else
            findViewById(R.id.button_next).setVisibility(View.GONE);
        if(showDone)
            findViewById(R.id.button_done).setVisibility(completed ? View.VISIBLE : View.GONE);
        else
            findViewById(R.id.button_done).setVisibility(View.GONE);
    }

    @Override
    public boolean swipeToNext() {
        // In ONDEVICE_CALIBRATED_MODE step 2 is the last step, so moving past it saves and closes
        // instead of paging.
        if(currentStep == 2 && setupMode == SetupFragmentPagerAdapter.ONDEVICE_CALIBRATED_MODE)
        {
            saveDeviceAndDisconnect();
            return true;
        }
        // The step-3 page's buttons are disabled before it is left.
        if(currentStep == 3) { // disable existing fragment
            ((SetupFragment) fragmentPagerAdapter.getItem(currentStep)).disableButtons();
        }
        // changePage returns false past the last page; the fully calibrated flow treats that as
        // the end and saves, while other modes pass false back to the caller.
        boolean changePage = changePage(currentStep + 1);
        if(!changePage && setupMode == SetupFragmentPagerAdapter.INITIAL_CALIBRATED_MODE){
            saveDeviceAndDisconnect();
            return true;
        }

        if(currentStep == 3){
            initial_setup_complete = true;
        }

        return changePage;
    }

    @Override
    public void sendCalibrateModeCommand() {

        helper.deviceCalibration(deviceToSetup.getBtAddress(), 11);
    }

    @Override
    public boolean swipeToPrevious() {
        // Leaving step 3 backwards aborts the calibration in progress and marks it unsuccessful in
        // the helper.
        if(currentStep == 3)
        {
            helper.calibration_abort(deviceToSetup.getBtAddress(), false);
            helper.calibrationSuccess(false);
        }
        // Backing out of the first page or the instruction page drops the GATT connection;
        // changePage then returns false so the caller closes the screen.
        if(currentStep <= 0)
        {
            helper.removeGatt(btDevice.getAddress());
            helper.setListener(null);
        }
        // From step 0 this asks for page -1 and from the instruction page for -2, both rejected,
        // so the caller closes the screen.
        return changePage(currentStep-1);
    }

    private boolean changePage(int position){
        // Rejects any page outside 0..count-1, and also any paging before the pager exists.
        if(fragmentPagerAdapter == null || position >= fragmentPagerAdapter.getCount() || position < 0){
            return false;
        }

        viewPager.setCurrentItem(position);


        setStepperPosition(position);
        // Shows the page's buttons first; the two checks below may hide them again.
        setButtonsVisibility(position);//set next button to be invisible unless tapped
        // In INITIAL_MODE pages after 2 keep Next and Done hidden until that page's calibration
        // has been tapped; CalibrateTapped has six entries, so these modes must have at most six
        // pages.
        if(setupMode == SetupFragmentPagerAdapter.INITIAL_MODE && position > 2){
            if(!CalibrateTapped[position]) {
                changeStep = position;
                EnableButton(position, false, position);// set just before position , so that can enable and disable per page
            }
        }
        // CALIBRATION_ONLY_MODE applies the same tap rule from the first page onward.
        if (setupMode == SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE && position >= 0) {
            if (!CalibrateTapped[position]) {
                changeStep = position;
                EnableButton(position, false, position);// set just before position , so that can enable and disable per page
            }
        }
         // Updated last because setStepperPosition above still needs the old step to clear its
         // dot.
         currentStep = position;
        return true;
    }

    @Override
    public void setOnNextClickListener(View.OnClickListener listener) {
        // The buttons are shared by all pages, so each call replaces the handler set by the page
        // before.
        findViewById(R.id.button_next).setOnClickListener(listener);
    }

    @Override
    public void setOnDoneClickListener(View.OnClickListener listener) {
        findViewById(R.id.button_done).setOnClickListener(listener);
    }

    private void setButtonsVisibility(int position) {
        // Visibility comes only from the page's own flags; changePage may then hide the buttons
        // until the calibration is tapped.
        boolean showDone = ((SetupFragment)fragmentPagerAdapter.getItem(position)).showDoneButton(); // get the current position and update the button
        boolean showNext = ((SetupFragment)fragmentPagerAdapter.getItem(position)).showNextButton();

        findViewById(R.id.button_done).setVisibility(showDone ? View.VISIBLE : View.GONE);
        findViewById(life.axis.axisblinds.R.id.button_next).setVisibility(showNext ? View.VISIBLE : View.GONE);
        Log.d(tag,"next direction"+showNext+"current step "+currentStep);
    }



    @Override
    public void onClick(View v) {
        // Begin was pressed: the flow starts at step 0 and later disconnects count as mid-setup.
        if(v.getId() == life.axis.axisblinds.R.id.statustxt) {
            currentStep = 0;
            begin_setup = true;
            // In CALIBRATION_ONLY_MODE the calibrate command is sent first and the pages appear
            // 600 ms later; other modes show them at once.
            if (setupMode == SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE) {
                sendCalibrateModeCommand();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupFragments();
                    }
                }, 600);
            }
            else {
                setupFragments();
            }
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // These four values are what onCreate reads back; currentStep -1 brings back the
        // instruction page.
        outState.putInt(CURRENT_STEP_KEY, currentStep);
        outState.putParcelable(GEAR_KEY, deviceToSetup);
        outState.putParcelable(BLUETOOTH_DEVICE_KEY, btDevice);
        outState.putInt(SETUP_MODE_KEY, setupMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar arrow steps back through pages and closes the screen when there is no
            // earlier page.
            if(!swipeToPrevious())
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At step 0 the device caches are refreshed and the listener dropped; swipeToPrevious
            // then removes the GATT link and returns false, so super closes the screen.
            if(currentStep == 0)
            {
                helper.refreshDeviceCaches(btDevice.getAddress());
                helper.setListener(null);
            }
            // Returning true consumes Back whenever an earlier page was shown.
            if(swipeToPrevious()){
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void saveDeviceAndDisconnect() {
        // The listener is detached first so no helper callback reaches the activity while it
        // closes; the GATT link is left alone here.
        if(helper != null){
            helper.setListener(null);
        }

        finishActivity();
    }

    private void finishActivity() {
        // Every listed mode marks the gear calibrated; an unlisted value leaves it unchanged.
        switch (this.setupMode) {
            case SetupFragmentPagerAdapter.INITIAL_CALIBRATED_MODE:
                deviceToSetup.setCalibrated(true);
                break;
            case SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE:
            case SetupFragmentPagerAdapter.ONDEVICE_CALIBRATED_MODE:
                deviceToSetup.setCalibrated(true);
                break;
            case SetupFragmentPagerAdapter.INITIAL_MODE:
                deviceToSetup.setCalibrated(true);
                break;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("life.axis.gearDevice", deviceToSetup);
        // Calibration status is true only for INITIAL_CALIBRATED_MODE and CALIBRATION_ONLY_MODE,
        // false for the other modes.
        if(setupMode == SetupFragmentPagerAdapter.INITIAL_CALIBRATED_MODE || setupMode == SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE)
            resultIntent.putExtra("life.axis.calibrationStatus", true);
        else
            resultIntent.putExtra("life.axis.calibrationStatus", false);


        resultIntent.putExtra("life.axis.customNameStatus",helper.getCustomNameStatus());
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    @Override
    public void onConnectionStateChanged(boolean connected) {
        // Acts only after begin was pressed: with lost_connection set the screen just closes with
        // no result, otherwise finishActivity returns the gear with RESULT_OK.
        if (!connected) {
            if (begin_setup && lost_connection) { //if lost connection
                Toast.makeText(InitialSetupActivity.this, "Gear has disconnected unexpectedly", Toast.LENGTH_LONG).show();
                finish();
            } else if (begin_setup) {
                finishActivity();
                Toast.makeText(InitialSetupActivity.this, "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();

            }
        }
    }

    @Override
    public void onServicesDiscovered() {
        messageText.setText(R.string.setup_stage2_message);
        // Cancels the connection timeout and starts the 20-second timer that shows the
        // factory-reset dialog unless SetupCompleted clears it first.
        handler.removeCallbacksAndMessages(null);
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The isAdded check keeps the dialog from being added a second time.
                    if(!setupDialog.isAdded()) {
                        setupDialog.show(getFragmentManager(), "SetupDialog");
                    }
                }
            }, SettingConnectionDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        if(helper!=null)
            helper.pauseall();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        fragmentPagerAdapter = null;
        viewPager = null;
        // The listener is cleared before the handler is nulled so helper callbacks that post to
        // the handler stop arriving.
        if(helper != null)
            helper.setListener(null);
        deviceToSetup = null;

        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onDialogSetupClick() {
        setupDialog.dismissAllowingStateLoss();


        Intent resultIntent = new Intent();
        resultIntent.putExtra("life.axis.gearDevice", deviceToSetup);
        // 0 is Activity.RESULT_CANCELED, so the caller receives the gear without a successful
        // setup.
        setResult(0, resultIntent);
        if(helper != null && btDevice != null) {
            helper.removeGatt(btDevice.getAddress());
            helper.setListener(null);
        }
        finish();
    }

    @Override
    public void onDialogCancelClick() {
        setupDialog.dismissAllowingStateLoss();
        if(helper != null && btDevice != null) {
            helper.removeGatt(btDevice.getAddress());
            helper.setListener(null);
        }
        finish();
    }

    /**
     * One flag per page index, written by setCalibrationPoints at currentStep and read in
     * changePage; indexes beyond 5 would throw.
     */
    boolean []CalibrateTapped = {false,false,false,false,false,false};
    private BluetoothGeneralHelper helper;

    @Override
    public void setCalibrationPoints(boolean tapped) {
        Log.d(tag,"calibration tapped"+currentStep);
        // currentStep must be 0..5 here, so this is only valid once the pager is showing.
        CalibrateTapped[currentStep] = tapped;
    }



    @Override
    public void onInitializationError() {

    }

    /**
     * The first battery reading is stored as the AA level and every later one as the LiPo level,
     * so the order the helper delivers them matters.
     */
    private int Readingstate = AABateryReading;
    private static final int AABateryReading = 0;
    private static final int LipoBatteryReading = 1;


    @Override
    public void DeviceDiscovered(String mesh) {
        // Asks the helper to read the mesh address; the result comes back later through dataRead
        // as a node-address read.
        helper.calibrationReadMeshAddress(mesh);
        this.runOnUiThread(new Runnable() {
            public void run() {
                // update UI
                messageText.setText(R.string.setup_stage2_message);

                if(handler != null){
                    // Clears the connection timeout before the dialog timer below replaces it.
                    handler.removeCallbacksAndMessages(null);
                }
                try {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!setupDialog.isAdded()) {
                                setupDialog.show(getFragmentManager(), "SetupDialog");
                            }
                        }
                    }, SettingConnectionDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    public void dataWrite(BleUtil.dataType type) {
        switch (type)
        {
            // Once the feedback characteristic is written, the calibration reading starts 400 ms
            // later.
            case feedback:
                Log.d(tag,"feedback characteristic written");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        helper.initCalibrationReading(deviceToSetup.getBtAddress());
                    }
                }, 400);
                break;
            case nodeaddress:
                Log.d(tag,"control characteristic written");
                break;
        }
    }


    @Override
    public void disconnectConnections() {
        disconnected = true;
        // Resets the helper's calibration state to 0 before the link is dropped and the screen
        // closes.
        helper.setCalibrationState(0);
        Toast.makeText(getBaseContext(), "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();
        helper.removeGatt(deviceToSetup.getBtAddress());
        helper.setListener(null);
        finish();
    }

    @Override
    public void DeviceTimedOut(String getmac, String action) {
        // Acts only on a plain disconnect for this gear; the match is a substring test of the
        // address.
        if (action.equals("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED"))
        {
            if (btDevice.getAddress().contains(getmac)) { //dont send back to main activity
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // update UI
                        Toast.makeText(getApplicationContext(), "Unexpected bluetooth disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();
                    }
                });
                Log.d(tag, "device control finishing");
                helper.removeGatt(getmac);
                helper.setListener(null);
                finish();
            }
        }
    }

    @Override
    public void DeviceDisconnected(String address, String action) {

        Log.d(tag,"Device disconnected in initial setup");
        if(deviceToSetup == null) {
            Log.d(tag, "Device disconnected in initial setup, devicetosetup null");
        }
        if(btDevice == null) {
            Log.d(tag, "Device disconnected in initial setup btdevice null");
        }
        // Acts only on an error disconnect for this gear, once; the three branches differ only in
        // the message shown before the link is dropped and the screen closes.
        if(action.equals("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR") && !disconnected) {
            if (btDevice.getAddress().contains(address)) { //dont send back to main activity
                disconnected = true;
                Log.d(tag,"Device disconnected in initial setup");
                helper.setCalibrationState(0);
                if (begin_setup && lost_connection) {
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            // update UI
                            Toast.makeText(getBaseContext(), "Gear has disconnected unexpectedly", Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (begin_setup) {
                    Log.d(tag,"Device disconnected in initial setup 1");
                    this.runOnUiThread(new Runnable() {
                        public void run() {

                            Toast.makeText(getBaseContext(), "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else {
                    this.runOnUiThread(new Runnable() {
                        public void run() {
                            // update UI
                            Toast.makeText(getBaseContext(), "Gear has disconnected unexpectedly", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                helper.removeGatt(address);
                helper.setListener(null);
                finish();
            }
        }
    }

    @Override
    public void dataRead(BleUtil.dataType type, String data) {
        // Goes through the converter below, so any "FF" pair arrives as 100.
        byte[] values = hexStringToByteArray(data);

        switch (type)
        {
            case nodeaddress:
                AxisLogger.addEntry(this, tag, "Node address ");

                if (Arrays.equals(values, new byte[]{0x00, 0x00}) || data.equalsIgnoreCase("FFFF")) { // needs calibration (FF is read as 100, so the raw text is compared)
                    AxisLogger.addEntry(this, tag, "Node address not valid. Setting it.");
                    helper.calibrationSetRandomMeshAddress(deviceToSetup.getBtAddress());
                    deviceToSetup.setNodeAddress(new byte[]{0x11, 0x11});
                    deviceToSetup.setCalibrated(false);
                    gearIsCalibrated(false);
                } else if (Arrays.equals(values, new byte[]{0x11, 0x11})) {
                    AxisLogger.addEntry(this, tag, "Node address not valid. Setting it again." + values);
                    helper.calibrationSetRandomMeshAddress(deviceToSetup.getBtAddress());
                    deviceToSetup.setNodeAddress(new byte[]{0x11, 0x11});
                    deviceToSetup.setCalibrated(false);
                    gearIsCalibrated(false);
                    if(!deviceToSetup.getName().contains("GEAR UP!")){
                        gearIsNamed(true);
                    }

                } else if (!Arrays.equals(values, deviceToSetup.getNodeAddress())) {
                    AxisLogger.addEntry(this, tag, "Node address not valid - device is calibrated. Setting node address.");
                    helper.calibrationSetMeshAddress(deviceToSetup.getBtAddress());
                    deviceToSetup.setNodeAddress(AxisGearDevice.getNodeAddress(deviceToSetup.getBtAddress()));
                    deviceToSetup.setCalibrated(true);
                    gearIsCalibrated(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            helper.calibrationReadFeedback(deviceToSetup.getBtAddress());
                        }
                    }, 500);
                } else {
                    AxisLogger.addEntry(this, tag, "Node address valid." + String.valueOf(values[0]));
                    deviceToSetup.setCalibrated(true);
                    gearIsCalibrated(true);
                    helper.setNodeAddress(deviceToSetup.getNodeAddress());
                    helper.calibrationReadFeedback(deviceToSetup.getBtAddress());

                }
                break;
            // The firmware read ends the connection chain: the gear is marked for update, the
            // added command is sent and begin is enabled.
            case firmwareVersion:
                    AxisLogger.addEntry(this, tag, "Firmware version read: "+data);
                    deviceToSetup.setFirmwareVersion(data);

                    deviceToSetup.setState(AxisGear.TO_UPDATE_STATE);
                    helper.sendAddedCommand(deviceToSetup.getBtAddress());
                    SetupCompleted();


                break;
            case modelVersion:

                    AxisLogger.addEntry(this, tag, "Model version read: "+data);
                    deviceToSetup.setHardwareVersion(data);
                    deviceToSetup.setState(AxisGear.TO_UPDATE_STATE);

                break;
            case calibfeedback:
                // A feedback of 00 makes this phone the master and clears the group to -1; any
                // other value keeps master and restarts the calibration reading.
                if (Arrays.equals(hexStringToByteArray(data), new byte[]{0x00}))
                {
                    AxisLogger.addEntry(this, tag, "Assigning Master User");
                    helper.calibrationSetMaster(deviceToSetup.getBtAddress());
                    deviceToSetup.setGroupID(-1);
                    deviceToSetup.setMaster(1);
                }
                else {
                    AxisLogger.addEntry(this, tag, "Assigning Master User");
                    deviceToSetup.setMaster(1);
                    helper.initCalibrationReading(deviceToSetup.getBtAddress());
                }
                break;
            case batterydata:
                AxisLogger.addEntry(this, tag, "Battery read: ");
                if(Readingstate == AABateryReading) {
                    // Parsed from the raw text, not the converter, so "64" gives 100 and "FF"
                    // gives 255; a non-hex string throws NumberFormatException.
                    int l = Integer.parseInt(data, 16);
                    deviceToSetup.setBatteryLevel(l);
                    Readingstate = LipoBatteryReading;
                }
                else if(Readingstate == LipoBatteryReading){
                    int l = Integer.parseInt(data, 16);
                    deviceToSetup.setLipoLevel(l);
                }
                break;
        }
    }

    /**
     * Turns each pair of hex characters into one byte: "0A11" gives {0x0A, 0x11} and "FF01" gives
     * {100, 1}, since uppercase "FF" is mapped to 100. Lowercase "ff" is decoded normally to 0xFF,
     * an odd trailing character is dropped ("ABC" gives one byte), and an empty string gives an
     * empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        char chars[] = s.toCharArray();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            if (String.format("%s%s", chars[i], chars[i + 1]).equals("FF")) //translate FF to 100
            data[i / 2] = (byte) 100;
            else
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


}
