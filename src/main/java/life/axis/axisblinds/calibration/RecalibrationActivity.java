/*
 * Runs the calibration-only setup wizard for one gear: a ViewPager of SetupFragment pages, a row
 * of step indicator images, and Next/Done buttons that each page controls through the
 * SetupActivity methods. The gear and Bluetooth device come from intent extras or from saved
 * state. Before connecting to the gear, a BluetoothGeneralHelper obtained through getInstance is
 * given this activity as its listener. Helper callbacks report discovery, disconnection and
 * timeouts: discovery starts recalibration, while the disconnect and timeout callbacks end the
 * activity. Navigation goes through changePage, which keeps the pager, indicators, buttons and
 * currentStep in line. Finishing clears the helper's listener and either marks the gear calibrated
 * or sends an abort.
 */
package life.axis.axisblinds.calibration;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSCloudWatchLog;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.DeviceHelperListener;
import life.axis.axisblinds.gears.AxisGearDevice;

public class RecalibrationActivity extends BaseActivity implements DeviceHelperListener, SetupActivity, BluetoothGeneralHelper.BluetoothGeneralHelperListener {
    private final static String GEAR_KEY = "gearDevice";
    private final static String BLUETOOTH_DEVICE_KEY = "bluetoothDevice";
    private final static String CURRENT_STEP_KEY = "currentStep";
    private static final String tag = "RecalibrationActivity";

    private SetupFragmentPagerAdapter fragmentPagerAdapter;
    private ViewPager viewPager;
    /**
     * Last position passed to changePage. It is written only there and then handed to
     * EnableButton.
     */
    private int changeStep;
    /**
     * One flag for each step index from 0 to 2, set by pages through setCalibrationPoints. When
     * changePage enters a later step whose flag is false, it hides that step's buttons.
     */
    private boolean[] CalibrateTapped = {false,false,false};

    private BluetoothGeneralHelper calibrationHelper;
    private AxisGearDevice deviceToCalibrate;
    private BluetoothDevice btDevice;
    /**
     * Index of the page on screen. It is saved in onSaveInstanceState, and it is also the old
     * position that setStepperPosition unselects before changePage updates it.
     */
    private int currentStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_main);

        // A restored instance takes its step and devices from the bundle written by
        // onSaveInstanceState. A fresh start reads the intent extras and begins at step 0.
        if (savedInstanceState != null) {
            currentStep = savedInstanceState.getInt(CURRENT_STEP_KEY, 0);
            deviceToCalibrate = savedInstanceState.getParcelable(GEAR_KEY);
            btDevice = savedInstanceState.getParcelable(BLUETOOTH_DEVICE_KEY);
        } else {
            currentStep = 0;
            deviceToCalibrate = getIntent().getParcelableExtra("life.axis.gearDevice");
            btDevice = getIntent().getParcelableExtra("life.axis.bluetoothDevice");
        }

        // Marks the gear uncalibrated for the whole run. Only finishActivity sets it back to
        // calibrated, so the abort path leaves it false.
        deviceToCalibrate.setCalibrated(false);

        initializeToolbar();
        // setupFragments reads currentStep, so it must run after the step is restored above.
        setupFragments();

        // The helper comes from getInstance, so the listener, group mode, operation type and gear
        // are set on every creation before ConnectToDevice. Its results then arrive through this
        // activity's callbacks.
        calibrationHelper = BluetoothGeneralHelper.getInstance(this);
        calibrationHelper.setListener(this);
        calibrationHelper.setGroupMode(false);
        calibrationHelper.setOperationType(AWSCloudWatchLog.LogStatusAction.Calibration);
        calibrationHelper.setGear(deviceToCalibrate);
        calibrationHelper.ConnectToDevice(deviceToCalibrate.getBtAddress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with pauseall in onPause, so the helper is reinitialized each time the activity
        // comes back to the foreground.
        calibrationHelper.reinitialize();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar == null) return;
        actionbar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setElevation(0);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setTitle(R.string.gear_setup);

        final int color = Color.BLACK;
        // The title is rewrapped as a span so that it renders in black.
        Spannable spannable = new SpannableString(getSupportActionBar().getTitle());
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionbar.setTitle(spannable);
    }

    private void setupFragments() {
        viewPager = findViewById(R.id.viewPager_setup);
        // CALIBRATION_ONLY_MODE chooses the set of pages; getSetupMode reports the same mode to
        // the pages.
        fragmentPagerAdapter = new SetupFragmentPagerAdapter(getSupportFragmentManager(), SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE);
        viewPager.setAdapter(fragmentPagerAdapter);
        viewPager.setCurrentItem(currentStep);
        initializeSteppers();

        setButtonsVisibility(currentStep);
    }

    private final int[] steppersId = new int[] {
            R.id.step1,
            R.id.step2,
            R.id.step3,
            R.id.step4,
            R.id.step5,
            R.id.step6,
            R.id.step7,
            R.id.step8
    };

    private List<ImageView> steppers = new ArrayList<>();
    private void initializeSteppers() {
        // steppers holds eight indicators, so the page positions used to index it run from 0 to 7.
        for(int id : steppersId) {
            steppers.add(findViewById(id));
        }

        // Shows one indicator per page and hides the rest. With three pages, step1 to step3 are
        // visible and step4 to step8 are gone.
        int stepperSetup = fragmentPagerAdapter.getCount();
        for (ImageView imageView : steppers) {
            if (stepperSetup > 0) {
                imageView.setVisibility(View.VISIBLE);
                stepperSetup--;
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        // Marks the starting or restored step; later moves go through setStepperPosition.
        steppers.get(currentStep).setImageResource(R.drawable.step_selected);
    }

    private void setButtonsVisibility(int position) {
        // Every page must implement SetupFragment, because its answers decide whether Done and
        // Next appear.
        boolean showDoneButton = ((SetupFragment) fragmentPagerAdapter.getItem(position)).showDoneButton();
        boolean showNextButton = ((SetupFragment) fragmentPagerAdapter.getItem(position)).showNextButton();

        View doneButton = findViewById(R.id.button_done);
        View nextButton = findViewById(R.id.button_next);

        doneButton.setVisibility(showDoneButton ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(showNextButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public AxisGearDevice getDeviceToSetup() {
        return deviceToCalibrate;
    }

    @Override
    public BluetoothGeneralHelper getCalibrationHelper() {
        return calibrationHelper;
    }

    @Override
    public void EnableButton(int index, boolean enable, int position) {
        boolean showDoneButton = ((SetupFragment) fragmentPagerAdapter.getItem(position)).showDoneButton();
        boolean showNextButton = ((SetupFragment) fragmentPagerAdapter.getItem(position)).showNextButton();

        // A button is shown only if the page at position allows it and enable is true; otherwise
        // it is gone. For example, when showNextButton is true and enable is false, Next stays
        // hidden until a page enables it.
        if(showNextButton){findViewById(R.id.button_next).setVisibility(enable ? View.VISIBLE : View.GONE);} else {findViewById(R.id.button_next).setVisibility(View.GONE);}
        if(showDoneButton){findViewById(R.id.button_done).setVisibility(enable ? View.VISIBLE : View.GONE);} else {findViewById(R.id.button_done).setVisibility(View.GONE);}
    }

    @Override
    public void setOnNextClickListener(View.OnClickListener listener) {
        View nextButton = findViewById(R.id.button_next);
        nextButton.setOnClickListener(listener);
    }

    @Override
    public void setOnDoneClickListener(View.OnClickListener listener) {
        View doneButton = findViewById(R.id.button_done);
        doneButton.setOnClickListener(listener);
    }

    private boolean lost_connection = false;

    @Override
    public void onConnectionStateChanged(boolean success) {
        // A failed connection state ends the activity through finishActivity, which marks the gear
        // calibrated with blind position 100.
        if(!success) { //Unexpected disconnection
            // lost_connection only chooses the toast text; both branches finish.
            if (lost_connection) {
                Toast.makeText(this, "Gear has disconnected unexpectedly.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_SHORT).show();
            }
            finishActivity();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow steps back one page. On the first page swipeToPrevious returns
        // false, so the quit dialog is shown instead.
        if (item.getItemId() == android.R.id.home) {
            finishOnBackPressed = true;
            if (!swipeToPrevious()) {
                showConfirmDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }
    public void showConfirmDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecalibrationActivity.this);
        // The dialog cannot be cancelled, so it closes only through Proceed, which aborts
        // calibration and finishes, or through Cancel, which leaves the wizard as it was.
        builder.setCancelable(false);
        String message = getResources().getString(R.string.recalibrate_quit);
        builder.setTitle("Warning")
                .setMessage(message)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finishAbortActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        if(!builder.create().isShowing()){builder.create().show();}
    }

    private boolean finishOnBackPressed = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves to the previous page when there is one and consumes the key. On the first
            // page the key falls through to the default handling.
            if (swipeToPrevious()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean swipeToNext() {
        return changePage(currentStep+1);
    }

    @Override
    public boolean swipeToPrevious() {
        return changePage(currentStep-1);
    }

    private boolean changePage(int newPosition) {
        // An out-of-range target changes nothing and returns false. From step 0, swipeToPrevious
        // asks for -1 and gets false, which is how callers recognise the first page.
        if (fragmentPagerAdapter == null || newPosition >= fragmentPagerAdapter.getCount() || newPosition < 0) {
            return false;
        }

        viewPager.setCurrentItem(newPosition);
        // This must run before currentStep is updated below, because setStepperPosition unselects
        // the indicator at the old currentStep.
        setStepperPosition(newPosition);
        setButtonsVisibility(newPosition);

        changeStep = newPosition;

        // The first page always gets its buttons enabled. A later page keeps them hidden unless
        // setCalibrationPoints already marked its step; a marked step keeps the visibility that
        // setButtonsVisibility gave it.
        if (newPosition == 0) {
            EnableButton(0,true, changeStep);
        } else if (!CalibrateTapped[newPosition]){
            EnableButton(newPosition,false, changeStep);
        }
        currentStep = newPosition;

        return true;
    }

    private void setStepperPosition(final int stepperNumber) {
        if (currentStep != -1) {
            steppers.get(currentStep).setImageResource(R.drawable.step_unselected);
        }
        steppers.get(stepperNumber).setImageResource(R.drawable.step_selected);
    }
    private boolean finishSetup = false;

    @Override
    public void sendCalibrateModeCommand(){
        calibrationHelper.deviceCalibration(getDeviceToSetup().getBtAddress(), 11);
    }

    @Override
    public void saveDeviceAndDisconnect(){
        finishSetup = true;
        // The gear goes back to the caller with RESULT_OK, under the same extra key that onCreate
        // reads it from.
        Intent retDevice = new Intent();
        retDevice.putExtra("life.axis.gearDevice", deviceToCalibrate);
        setResult(RESULT_OK, retDevice);
        finishActivity();
    }
    private void finishActivity() {
        // Both the successful ending and the connection-loss endings pass through here. The gear
        // is marked calibrated with blind position 100, and the listener is cleared so the helper
        // no longer calls back into a finishing activity.
        deviceToCalibrate.setCalibrated(true);
        deviceToCalibrate.setBlindPosition(100);
        calibrationHelper.setInitialSetupState(false);
        calibrationHelper.setListener(null);
        finish();
    }
    private void finishAbortActivity() {
        // Unlike finishActivity, this sends calibration_abort to the gear and leaves the
        // calibrated flag false.
        calibrationHelper.calibration_abort(deviceToCalibrate.getBtAddress(), false);
        calibrationHelper.setInitialSetupState(false);
        calibrationHelper.setListener(null);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreate, so a recreated activity returns to the same
        // step and gear.
        outState.putInt(CURRENT_STEP_KEY, currentStep);
        outState.putParcelable(GEAR_KEY, deviceToCalibrate);
        outState.putParcelable(BLUETOOTH_DEVICE_KEY, btDevice);
    }

    @Override
    protected void onPause() {
        if(calibrationHelper != null) {
            calibrationHelper.pauseall();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        fragmentPagerAdapter = null;
        viewPager = null;
        deviceToCalibrate = null;
        // Detaches this activity from the helper even when neither finish method ran, for example
        // when the system destroys the activity.
        calibrationHelper.setListener(null);
        super.onDestroy();
    }


    @Override
    public void setCalibrationPoints(boolean status){
        // Records the flag for the page currently shown, and changePage reads it when that step is
        // entered again. currentStep must be below three, the array's length.
        CalibrateTapped[currentStep] = status;
    }
    @Override
    public int getCurrentPosition(){
        return currentStep;
    }
    @Override
    public void dataWrite(BleUtil.dataType type){
        switch (type) {
            default:
        }
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void dataRead(BleUtil.dataType type, String data){

    }

    @Override
    public void DeviceDiscovered(String address) {
        // A discovered device starts recalibration through the helper, using the gear's node
        // address.
        calibrationHelper.recalibrate(address, deviceToCalibrate.getNodeAddress());
    }

    @Override
    public void onInitializationError() {

    }

    @Override
    public void disconnectConnections(){
        // Drops the gear's GATT connection, then finishes the same way as finishActivity.
        getCalibrationHelper().removeGatt(deviceToCalibrate.getBtAddress());
        getCalibrationHelper().setListener(null);
        Toast.makeText(getApplicationContext(), "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();
        finishActivity();
    }

    @Override
    public void DeviceTimedOut(String address, String action) {
        // Acts only on a plain GATT disconnect whose reported address is contained in the gear's
        // address; other actions and other devices are ignored.
        if(action.equals("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED") && deviceToCalibrate.getBtAddress().contains(address)) {
            // The toast goes through runOnUiThread so that it is shown on the main thread,
            // whichever thread delivered the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Unexpected bluetooth disconnection or Gear has timed out.", Toast.LENGTH_LONG).show();
                }
            });
            Log.d(tag, "device control finishing");
            getCalibrationHelper().removeGatt(address);
            getCalibrationHelper().setListener(null);
            finishActivity();
        }
    }

    @Override
    public void DeviceDisconnected(String address, String action) {
        // Handles only the error disconnect action. The address match runs the other way from
        // DeviceTimedOut: the reported address must contain the gear's address.
        if(action.equals("life.axis.axisblinds.bluetooth.ACTION_GATT_DISCONNECTED_ERROR") && address.contains(deviceToCalibrate.getBtAddress()))
        {
            getCalibrationHelper().removeGatt(address);
            getCalibrationHelper().setListener(null);
            finishActivity();
            // The toast is posted after finish is requested, and it uses the application context
            // so it is not tied to the closing activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(lost_connection){
                        Toast.makeText(getApplicationContext(), "Gear has disconnected unexpectedly.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Unexpected disconnection or Gear has timed out.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public int getSetupMode(){
        // This is the same mode the pager adapter was built with, so pages can tell they are in a
        // calibration-only flow.
        return SetupFragmentPagerAdapter.CALIBRATION_ONLY_MODE;
    }
}
