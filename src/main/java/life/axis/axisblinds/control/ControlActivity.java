/*
 * Drives the screen that controls one blind gear or a group of gears, paging between a control
 * page (index 0), a settings page (1) and further pages (2 and 3) in a ScrollableViewPager.
 * onCreate takes the gear and Bluetooth device from the launch intent or from saved state, builds
 * the pager adapter according to whether the gear is a group, and shows a non-cancelable
 * connecting dialog that stays until enableControl(true) dismisses it. A seek bar drag stores a
 * percentage in valueToSet, which onStopTrackingTouch snaps to 0, 25, 50, 75 or 100 when within 5
 * and hands to sendPositionToGear. That method writes the position and TO_UPDATE_STATE into the
 * gear and tells the registered BlindPositionListener. The page index fragmentPosition is the
 * shared state: the settings, about, update and home actions set it before moving the pager, and
 * onPageSelected and UpdateActionBar read it to drive the stepper dots, the allowed swipe
 * directions and the title bar.
 */
package life.axis.axisblinds.control;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.IntentRequest;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.FirebaseAnalyzerClient;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.common.CompatibleDevicesDialog;
import life.axis.axisblinds.common.connectionDialog;
import life.axis.axisblinds.control.UI.ShadeControlView;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;

/**
 * Acts as the listener for its own settings button, the control seek bar, page changes and the
 * connection dialog, so all of these callbacks share the fields below.
 */
public class ControlActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, ShadeControlView.onChangeListener, ViewPager.OnPageChangeListener ,connectionDialog.connectionDialogListener {

    private static final String tag = "ControlActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in the restore branch of onCreate.
     */
    private static final String AXIS_GEAR_KEY = "axisGear";
    private static final String HIDE_BUBBLE_KEY = "showBubble";
    private static final String FRAGMENT_POSITION_KEY = "fragmentPosition";
    private static final String BLUETOOTH_DEVICE_KEY = "bluetoothDevice";
    /**
     * Static reference to the live instance; onDestroy clears it only if it still points at that
     * instance, so a newer instance created first keeps its own reference.
     */
    public static Context mContext;
    FirebaseAnalyzerClient firebaseAnalyzerClient;
    /**
     * A value within this distance of an entry of SNAP_POSITIONS is replaced by that entry, e.g.
     * 47 becomes 50 (distance 3) but 44 stays 44 (distance 6); entries are 25 apart, so at most
     * one entry can match.
     */
    private static final int DIFFERENCE_TO_SNAP = 5;
    private static final int SNAP_POSITIONS[] = {0, 25, 50, 75, 100};
    private BluetoothDevice btDevice;
    BlindPositionListener blindPositionListener;
    public connectionDialog loadingDialog;

    /**
     * Set to true by every enableControl call, whatever its argument.
     */
    public boolean available_state=false;

    /**
     * Index of the page currently shown in the view pager.
     */
    public int fragmentPosition =0;
    /**
     * Set in onCreate to "Group" for an AxisGearGroup and "Gear" otherwise.
     */
    private String fragmentTag="";

    /**
     * Handler bound to the UI thread.
     */
    final Handler handler = new Handler();


    /**
     * The currently selected axis gear.
     */
    private AxisGear gear;

    /**
     * The axis gear manager for accessing gear storage in the database.
     */
    private AxisGearManager gearManager;

    /**
     * ViewPager used for changing between different fragments in the Control Activity.
     */
    private ScrollableViewPager viewPager;

    /**
     * The adapter for changing which fragment is shown in the ViewPager.
     */
    private ControlFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * The value to set as the new target position of the gear. -1 if no new position is to be sent.
     */
    private int valueToSet;

    /**
     * Dot views for the pages, kept in steppers in the same order as steppersId, so a dot's list
     * index equals its page index.
     */
    LinearLayout stepLayout;
    private List<ImageView> steppers = new ArrayList<>();
    private int currentStep = 0;
    private final int[] steppersId = new int[]{
            R.id.step1, R.id.step2, R.id.step3, R.id.step4
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order below matters: gear must be read before initializeFragment picks the adapter type,
        // and the adapter must exist before any page change reaches setStepperPosition, which
        // reads its page count.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_fragment);
        mContext = this;
        firebaseAnalyzerClient = new FirebaseAnalyzerClient(getApplicationContext());
        firebaseAnalyzerClient.setEventTitle(FirebaseAnalyzerClient.EventTitles.ControlEvents);
        firebaseAnalyzerClient.setTitle(FirebaseAnalyzerClient.SectionTitle.Control);

        // A fresh launch takes the device and gear from the intent extras; a recreation restores
        // them, plus the page index, from the keys saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            btDevice =  intent.getParcelableExtra("life.axis.bluetoothDevice");
            gear = intent.getParcelableExtra("life.axis.gear");
        } else
        {
            btDevice=savedInstanceState.getParcelable(BLUETOOTH_DEVICE_KEY);
            gear = savedInstanceState.getParcelable(AXIS_GEAR_KEY);
            this.fragmentPosition =savedInstanceState.getInt(FRAGMENT_POSITION_KEY, 0);
        }

        gearManager = new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(this)));


        initializeCoverBar();
        viewPager = findViewById(R.id.viewpager_control);

        // Setup the controlling fragments in the view pager
        initializeFragment();
        // Add onClick listeners
        findViewById(R.id.button_settings).setOnClickListener(this);
        // Initialize steppers
        initializeSteppers();
        // Dismisses any dialog already registered under the "popupDialog" tag before a new one is
        // shown under the same tag, so only one connecting dialog is left up.
        connectionDialog restoredDialog = (connectionDialog) getFragmentManager().findFragmentByTag("popupDialog");
        if (restoredDialog != null) {
            restoredDialog.dismissAllowingStateLoss();
        }
        loadingDialog = new connectionDialog();
        final Bundle connect = new Bundle();
        // The literal text is used as the bundle key, and the localized connecting string is its
        // value.
        String arg = "Looking for Gear...";
        connect.putString(arg, getString(R.string.connecting_gear));
        loadingDialog.setArguments(connect);
        // Not cancelable, so the user cannot close it; it stays until enableControl(true) or a
        // focus loss with Bluetooth off dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show(getFragmentManager(), "popupDialog");
        loadingDialog.setListener(this);

        if (gear instanceof AxisGearGroup) {
            fragmentTag = "Group";
        } else {
            fragmentTag = "Gear";
        }

        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
        // setStatusBarColor take effect; the light status bar flag asks for dark status bar icons.
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.main_fragment_background));
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


        initializeGeneralHelper();

    }
    /**
     * Disconnects a device from a connection and stops broadcasting.
     *
     */
    @Override
    public void disconnectConnections() {
        Log.d(tag, "disconnect from control");
        disconnectHelper();
    }


    private void initializeGeneralHelper() {
        // Fetches the shared helper for this activity; onResume and onPause check helper for null
        // before using it.
        helper= BluetoothGeneralHelper.getInstance((BaseActivity) this);
    }

    BluetoothGeneralHelper helper;
    public BluetoothGeneralHelper getGeneralHelper(){
        return helper;
    }

    /**
     * Clears every dot up to the adapter's page count, so that count must not exceed the four
     * entries in steppers. The checks read fragmentPosition, which the button handlers set to the
     * target page before moving the pager, while a swipe leaves it at the previous page until
     * onPageSelected assigns it after this call. When it is 2 or more the whole dot row is removed
     * with GONE; otherwise the dot at position is marked selected.
     */
    private void setStepperPosition(int position) {

        if (fragmentPosition !=-1) {
            for (int i = 0; i < fragmentPagerAdapter.getCount(); i++)
                steppers.get(i).setImageResource(R.drawable.step_unselected);
        }
        if (fragmentPosition >=2)
        {
            stepLayout.setVisibility(View.GONE);

        } else
        {
            stepLayout.setVisibility(View.VISIBLE);

            steppers.get(position).setImageResource(R.drawable.step_selected);
        }
    }

    /**
     * Initializes the steppers and the step layout.
     */
    private void initializeSteppers() {
        stepLayout = findViewById(R.id.stepper_layout1);
        for(int i = 0; i < steppersId.length; ++i)
            steppers.add(findViewById(steppersId[i]));
        // The restored page index picks the selected dot, so it must lie between 0 and 3; steps 3
        // and 4 are hidden, leaving only two dots shown.
        steppers.get(fragmentPosition).setImageResource(R.drawable.step_selected);
        findViewById(R.id.step3).setVisibility(View.GONE);
        findViewById(R.id.step4).setVisibility(View.GONE);
    }


    /**
     * Uses INVISIBLE, which keeps the row's space in the layout, unlike the GONE used in
     * setStepperPosition; the layout is looked up again so this works even before
     * initializeSteppers ran.
     */
    public void hideStepLayout(boolean hide)
    {
        stepLayout = findViewById(R.id.stepper_layout1);

        if (hide == true) {
            stepLayout.setVisibility(View.INVISIBLE);
        }

        else
        {
            stepLayout.setVisibility(View.VISIBLE);

        }

    }


        /**
         * Layouts shown on the control page and hidden on the settings page when the gear is a
         * group; see onPageSelected.
         */
        RelativeLayout open,close;

    /**
     * Initializes screen elements in the toolbar fragment.
     */
    private void initializeCoverBar() {
        // open and close are assigned before the action bar check, so they are set even when that
        // check returns early.
        open = findViewById(R.id.openlayout);

        close = findViewById(R.id.betalayout);



        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden because the title text lives in the custom text_title view,
        // which UpdateActionBar and UpdateTitleBar fill.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0.0f);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }




    /**
     * Initializes the fragment for controlling the gear/group.
     */
    private void initializeFragment() {
        // The boolean passed to the adapter tells it whether the controlled item is a group.
        if (gear instanceof AxisGearGroup)
            fragmentPagerAdapter = new ControlFragmentPagerAdapter(getSupportFragmentManager(), true);
        else
            fragmentPagerAdapter =  new ControlFragmentPagerAdapter(getSupportFragmentManager(), false);


        viewPager.setAdapter(fragmentPagerAdapter);

       viewPager.setCurrentItem(0);

        Log.d(tag,"no of views"+ viewPager.getChildCount()+"adapter"+fragmentPagerAdapter.getCount());
        // Registers this activity as the pager's single page change listener, replacing any
        // listener set earlier through this call.
        viewPager.setOnPageChangeListener(this);



    }

    protected void enableControl(boolean enable)
    {

        // Work is posted to the UI thread so this can be called from any thread. Enabling also
        // dismisses the loading dialog and drops the reference, so later calls skip the dismiss
        // through the null check.
        available_state=true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setEnabled(enable);
                if (enable)
                {

                    if (loadingDialog != null) {
                        loadingDialog.dismissAllowingStateLoss();
                    }

                    loadingDialog = null;

                }
                final String control_tag = getFragmentControlByTag();
                ControlFragment controlFragment = (ControlFragment) getSupportFragmentManager()
                        .findFragmentByTag(control_tag);

            }
        });
    }

    /**
     * Updates the position of the gear/group, snapping it to a nearby snap position.
     *
     * @param position the new position of the gear or group.
     */
    protected void updateGearPosition(int position)
    {
        // Only a value within DIFFERENCE_TO_SNAP of a snap entry updates the control fragment's
        // view, e.g. 72 snaps to 75 and the view is told 75, while 60 matches nothing and the view
        // is left alone. The fragment is looked up on the calling thread, and any exception from
        // updateView, including one from a missing fragment, is caught and dropped.
        for (int positionToSet: SNAP_POSITIONS)
        {
            if (Math.abs(positionToSet - position) <= DIFFERENCE_TO_SNAP) {
                position = positionToSet;
                final int finalPosition = positionToSet;
                final ControlFragment controlFragment = (ControlFragment) getSupportFragmentManager().findFragmentByTag(getFragmentControlByTag());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            controlFragment.updateView(finalPosition);
                        } catch (Exception e)
                        {

                        }


                    }
                });

                break;
            }
        }
        valueToSet = position;
        // Values outside 0 to 100 are not written, e.g. 130 leaves the gear unchanged. Unlike
        // sendPositionToGear, this path logs no analytics event and does not notify
        // blindPositionListener.
        if(position <= 100 && position >= 0) {
            gear.setBlindPosition(position);
            gear.setState(AxisGear.TO_UPDATE_STATE);
        }
        valueToSet = -1;
    }


    /**
     * Updates the network access state shown in the settings fragment.
     *
     * @param networkAvailable the new network access state
     */
    protected void updateNetworkAccessState(boolean networkAvailable) {
        // The settings fragment must already be attached under the page 1 tag, since the lookup
        // result is used without a null check.
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(getFragmentSettingsByTag());
        settingsFragment.changeNetworkAccessState(networkAvailable);
    }

    @Override
    public void setWindowLostFocus(boolean hasFocus) {
        // On losing focus while Bluetooth is off, the loading dialog is dismissed, but the
        // reference is kept.
        if(!hasFocus && getGeneralHelper().isBluetoothDisabled())
        {
            if (loadingDialog != null){
                loadingDialog.dismissAllowingStateLoss();}
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (helper != null){
            // Re-initializes the shared helper on every resume; onPause pauses it again.
            helper.reinitialize();
        }

    }

    /**
     * Gets the tag for the control fragment for the given gear or group.
     *
     * @return a tag unique to the control fragment.
     */
    public String getFragmentControlByTag() {
        // Builds the lookup tag from the pager's view id and page index 0;
        // getFragmentSettingsByTag uses index 1 the same way.
        return "android:switcher:" + viewPager.getId() + ":" + 0;
    }

    /**
     * Gets the tag for the settings fragment for the given gear or group.
     *
     * @return a tag unique to the settings fragment.
     */
    public String getFragmentSettingsByTag() {
        return "android:switcher:" + viewPager.getId() + ":" + 1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_settings) {
            onSettingsClick();
        }



    }


    /**
     * Handles change of fragment when the settings button is pressed.
     */

    public void onSettingsClick() {

        // Toggles between control and settings; any page other than 0, including 2 and 3, goes
        // back to control. The swipe codes match those that onPageSelected sets for each page, and
        // the title is refreshed first because UpdateActionBar reads fragmentPosition.
        if (fragmentPosition == 0) {
            fragmentPosition = 1;
            viewPager.setAllowedSwipeDirection(3);
        }
        else {
            fragmentPosition = 0;
            viewPager.setAllowedSwipeDirection(2);
        }
        UpdateActionBar();


        viewPager.setCurrentItem(fragmentPosition);

    }

    /**
     * Stores the seek bar's progress as a percentage in
     * {@link ControlActivity#valueToSet} when the change comes from the user.
     *
     * @param seekBar  the seek bar being changed.
     * @param progress the current progress of the seek bar.
     * @param fromUser if the change was from a user's touch (true) or a function call (false).
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as the setProgress call in onStopTrackingTouch, are ignored,
        // so only a real drag updates valueToSet.
        if (!fromUser)
            return;

        // Scales progress to a 0 to 100 percentage and truncates it, e.g. progress 101 with a max
        // of 200 gives 50.5, stored as 50.
        int percentage = (int)(((float)progress / seekBar.getMax()) * 100);

            valueToSet = percentage;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // The control fragment must be attached under the page 0 tag; if its view is hidden, it is
        // made visible on the UI thread when a drag starts.
        final ControlFragment controlFragment = (ControlFragment) getSupportFragmentManager().findFragmentByTag(getFragmentControlByTag());
        if (!controlFragment.returnViewVisibility()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controlFragment.setViewVisible();
                }
            });
        }
    }

    /**
     * Snaps the seek bar to a nearby snap position and sends the gear's position when the seek bar
     * finishes being touched.
     *
     * @param seekBar the seek bar being changed.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing is sent while the helper is missing; the attempt is only logged.
        if (helper == null){
            AxisLogger.addEntry(ControlActivity.this, tag, "Trying to send a command, but no device is connected");
            return;
        }
        // Snaps the dragged value and moves the bar to match, e.g. 23 becomes 25 and the bar is
        // set to 25, while 40 is sent as is. valueToSet is then reset to the -1 sentinel.
        for (int position: SNAP_POSITIONS)
        {
            if (Math.abs(position - valueToSet) <= DIFFERENCE_TO_SNAP) {
                valueToSet = position;
                seekBar.setProgress(position);
                break;
            }
        }
        sendPositionToGear(valueToSet);
        valueToSet = -1;
    }


    public void sendPositionToGear(int blindPosition){

        // Values outside 0 to 100 are ignored; otherwise an analytics event is logged, the gear
        // gets the new position and TO_UPDATE_STATE, and the listener, if one is set, receives the
        // same value.
        if(blindPosition <= 100 && blindPosition >= 0) {

            firebaseAnalyzerClient.saveLogEvent();
            gear.setBlindPosition(blindPosition);
            gear.setState(AxisGear.TO_UPDATE_STATE);
            if (blindPositionListener != null) {
                blindPositionListener.setBlind(blindPosition);
            }

        }
    }

    public void refreshSetting(){
        // The settings fragment must be attached under the page 1 tag, since the result is used
        // without a null check.
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(getFragmentSettingsByTag());
        settingsFragment.refreshLayout();

    }

    /**
     * Receives each in-range position passed to sendPositionToGear; only one listener is held.
     */
    public interface BlindPositionListener{
        void setBlind(int position);
    }

    public void setBlindPositionListener( BlindPositionListener listener){
        // Replaces any earlier listener; null is allowed, since sendPositionToGear checks for it.
        blindPositionListener=listener;
    }






    /**
     * Only writes a log entry; disconnectConnections and onPause on finishing reach the link
     * through this method.
     */
    public void disconnectHelper(){
        Log.d(tag, "disconnect");
    }

    public void connectHelper(){
        Log.d(tag, "disconnect");
    }



    /**
     * Gets the gear manager for interacting with gear storage in the database.
     *
     * @return the gear manager.
     */
    protected AxisGearManager getGearManager() {
        return gearManager;
    }

    /**
     * Gets the gear or group being controlled.
     *
     * @return the gear or group being controlled.
     */
    protected AxisGear getAxisGear() {
        return gear;
    }

    protected BluetoothDevice getBluetoothDevice() {
        return btDevice;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up from settings returns to control, re-enables scrolling and calls enableControl(true),
        // which also dismisses any loading dialog; up from page 2 or 3 returns to settings. On the
        // control page nothing is done here, and the item always goes on to the superclass.
        if (id == android.R.id.home) {

            if ( fragmentPosition == 1 )
            {
                 fragmentPosition = 0;
                viewPager.setCanScroll(true);
                viewPager.setAllowedSwipeDirection(2);
                viewPager.setCurrentItem( fragmentPosition);
                UpdateActionBar();
                enableControl(true);
            } else if ( fragmentPosition  >=2)
            {
                 fragmentPosition = 1;
                viewPager.setCanScroll(true);
                viewPager.setAllowedSwipeDirection(3);
                viewPager.setCurrentItem( fragmentPosition);
                UpdateActionBar();
            }


        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Gets the view page
     *@return viewpager
     */
    protected ScrollableViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Activity result for request code 8. If it was not OK or carries no data, the activity
     * finishes. Otherwise, enable the control buttons.
     *
     * @param requestCode the code passed in for the return value.
     * @param resultCode  the code being returned.
     * @param data        the data being passed back from a previous activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A failed or empty recalibration result closes the screen. On success a returned gear
        // device replaces the current gear before control is enabled.
        if (requestCode == IntentRequest.REQUEST_RECALIBRATION) {
            // Exit if the result was not OK.
            if (resultCode != Activity.RESULT_OK || data == null) {
                finish();
            } else {
                AxisGearDevice gearDevice = data.getParcelableExtra("life.axis.gearDevice");
                // Use the returned gear device if one was passed back.
                if (gearDevice != null) {
                    gear = gearDevice;
                }

                enableControl(true);
            }
        }
    }
    public void onAboutGearClickActivity() {
        // Opens the about page from settings, locking scrolling and hiding the third dot; called
        // from any other page it goes back to settings instead.
        if (fragmentPosition == 1) {
            fragmentPosition = 2;
            viewPager.setCanScroll(false);
            findViewById( R.id.step3).setVisibility(View.GONE);

        }
            else
                fragmentPosition = 1;

        viewPager.setCurrentItem(fragmentPosition);

    }

    public void onConnectionResume() {
        // Scrolling is locked only while on settings; the pager is then reset to the current page
        // and the adapter's observers are told its data changed.
        if ( fragmentPosition  == 1) {
            fragmentPosition  = 1;
            viewPager.setCanScroll(false);
        }

        viewPager.setCurrentItem(fragmentPosition);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void onGearUpdateClickActivity() {
        // Opens the update page from settings, locking scrolling and hiding the fourth dot; called
        // from any other page it goes back to settings instead.
        if (fragmentPosition == 1) {
             fragmentPosition = 3;
            viewPager.setCanScroll(false);
            findViewById( R.id.step4).setVisibility(View.GONE);


        }else
            fragmentPosition = 1;

        viewPager.setCurrentItem(fragmentPosition);

    }

    public void showCompDevicesDialog() {
        //Show the compatible devices fragment
        CompatibleDevicesDialog compatibleDevicesDialog = new CompatibleDevicesDialog();
        compatibleDevicesDialog.show(getFragmentManager(), "CompDevicesDialog");
        compatibleDevicesDialog.setCancelable(false);
    }
    public void showConnectingDialog() {
        // Replaces the loadingDialog reference without dismissing any dialog it held, and shows
        // the new one under the same "popupDialog" tag that onCreate checks.
        loadingDialog = new connectionDialog();
        final Bundle connect = new Bundle();
        String arg = "Looking for Gear...";
        connect.putString(arg, getString(R.string.connecting_gear));
        loadingDialog.setArguments(connect);
        loadingDialog.setCancelable(false);
        loadingDialog.setListener(this);

        loadingDialog.show(getFragmentManager(), "popupDialog");

    }

    public void showLoadingDialog()
    {
        loadingDialog = new connectionDialog();
        final Bundle connect = new Bundle();
        String arg = "Looking for Gear...";
        // Same setup as showConnectingDialog, but with the deleting text as the value, and it also
        // replaces loadingDialog.
        connect.putString(arg, getString(R.string.deleting_gear));
        loadingDialog.setArguments(connect);
        loadingDialog.setCancelable(false);
        loadingDialog.setListener(this);

        loadingDialog.show(getFragmentManager(), "popupDialog");
    }





    /**
     * Saves the gear, the fragment position and the Bluetooth device.
     *
     * @param outState the bundle to pass between activity states.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // These three values are what onCreate restores when savedInstanceState is not null.
        outState.putParcelable(AXIS_GEAR_KEY, gear);

        outState.putInt(FRAGMENT_POSITION_KEY, fragmentPosition);
        outState.putParcelable(BLUETOOTH_DEVICE_KEY, btDevice);
    }

    @Override
    protected void onPause() {
        // Released here rather than in onDestroy, so the next screen's listener is not cleared.
        if (isFinishing()) {
            // Pending handler work, the disconnect and the helper's listener are cleared only when
            // the activity is finishing; the helper is paused on every pause.
            handler.removeCallbacksAndMessages(null);
            disconnectHelper();
            getGeneralHelper().setListener(null);
        }
        super.onPause();
        Log.d(tag,"pausing");

        if (helper != null)
        {
            helper.pauseall();
        }




    }



    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this instance.
        if (mContext == this) {
            mContext = null;
        }
        super.onDestroy();
    }

    public void UpdateTitleBar(final String text)
    {
        // The title view is looked up on the calling thread and its text set on the UI thread, so
        // this can be called from a background thread.
        final TextView actionBarTitle = findViewById(R.id.text_title);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBarTitle.setText(text);
            }
        });

    }

    private void UpdateActionBar()
    {
        final TextView actionBarTitle = findViewById(R.id.text_title);

        // Sets the title for the page in fragmentPosition and needs a non-null gear. Page 1 shows
        // the group name alone, or "<name> Setting" with subheading and icon for a single gear;
        // page 2 shows "About <name>"; page 3 shows "Gear Update: <name>". Any other value shows
        // the plain name, and only that case shows the settings button.
        if (fragmentPosition == 1 )
        {
            if (gear instanceof AxisGearGroup)
            {
                Log.d("ControlActivity","group name");
                actionBarTitle.setText(gear.getName());
                findViewById(R.id.text_subheading).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_gearIcon).setVisibility(View.INVISIBLE);

            } else {
                actionBarTitle.setText(gear.getName() + " Setting");
                findViewById(R.id.text_subheading).setVisibility(View.VISIBLE);
                findViewById(R.id.image_gearIcon).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.button_settings).setVisibility(View.INVISIBLE);

        } else if (fragmentPosition == 2 )
        {
            actionBarTitle.setText("About " + gear.getName());

            findViewById(R.id.text_subheading).setVisibility(View.INVISIBLE);
            findViewById(R.id.image_gearIcon).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_settings).setVisibility(View.INVISIBLE);

        } else if ( fragmentPosition == 3)
        {
            actionBarTitle.setText("Gear Update: " + gear.getName());
            findViewById(R.id.text_subheading).setVisibility(View.INVISIBLE);
            findViewById(R.id.image_gearIcon).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_settings).setVisibility(View.INVISIBLE);

        }
        else
        {
            if (gear instanceof AxisGearGroup)
            {
                findViewById(R.id.text_subheading).setVisibility(View.INVISIBLE);
                findViewById(R.id.image_gearIcon).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.text_subheading).setVisibility(View.VISIBLE);
                findViewById(R.id.image_gearIcon).setVisibility(View.VISIBLE);
            }
            actionBarTitle.setText(gear.getName());
            findViewById(R.id.button_settings).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void ShadePositionChange(float position) {

    }

    @Override
    public void StateChange(int state) {

    }

    @Override
    public void onPageSelected(int position) {

        // The dots are updated before fragmentPosition takes the new page, so setStepperPosition
        // still sees the value the caller left there.
        setStepperPosition(position);

        fragmentPosition =position;
        // The control page shows the open and close layouts and allows scrolling; settings hides
        // them only for groups and leaves them as they were for a single gear; pages 2 and up lock
        // scrolling. The title is updated last because it reads the new fragmentPosition.
        if (position == 0 )
        {
            open.setVisibility(View.VISIBLE);
            close.setVisibility(View.VISIBLE);

            viewPager.setCanScroll(true);
            viewPager.setAllowedSwipeDirection(2);
        } else if ( position == 1)
        {
            if (gear instanceof AxisGearGroup)
            {
                open.setVisibility(View.INVISIBLE);
                close.setVisibility(View.INVISIBLE);
            }


            viewPager.setCanScroll(true);
            viewPager.setAllowedSwipeDirection(3);
        } else
        {
            viewPager.setCanScroll(false);
            viewPager.setAllowedSwipeDirection(1);

        }
        UpdateActionBar();

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
}
