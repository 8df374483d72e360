/*
 * Lets the user edit one daily blind schedule for a gear and hands the result back to the calling
 * activity. Inputs arrive as intent extras: a gear, and then either a template with its entries or
 * an existing schedule group. Each entry is turned into a range of 15-minute block indexes, four
 * per hour, and drawn in EditableScheduleView. A sliding ScheduleListCreateFragment panel picks
 * the days, and three zoom levels resize the timeline. When Done passes its checks, SaveSchedule
 * turns the blocks and days into an AxisScheduleGroup and a list of Schedule objects, sets them as
 * the result, and the activity finishes after a short delay.
 */
package life.axis.axisblinds.scheduling;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.common.tooltipDialog;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.database.TemplateDBOperation;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.scheduling.UI.CustomZoomControl;
import life.axis.axisblinds.scheduling.UI.EditableScheduleView;
import life.axis.axisblinds.scheduling.UI.ScheduleView;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;
import life.axis.axisblinds.scheduling.scheduleClasses.TemplateManager;

/**
 * Acts as the listener for its own buttons, the color picker, the tooltip, block selection and
 * dragging in the schedule view, and the zoom control, so all UI callbacks are handled here.
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener,
        ColorPickerDialog.ColorPickerListener, android.app.TimePickerDialog.OnTimeSetListener, tooltipDialog.tooltipListener, EditableScheduleView.ScheduleViewListener, CustomZoomControl.onZoomListner {
    /**
     * Short weekday labels ordered Sunday first, the same order as the dayEnabled indexes.
     */
    private static final int[] WEEK_DAYS_SHORT = new int[]{
        R.string.sun_short,
        R.string.mon_short,
        R.string.tue_short,
        R.string.wed_short,
        R.string.thu_short,
        R.string.fri_short,
        R.string.sat_short
    };
    /**
     * The timeline labels run 1 to 11 AM and then 12 to 11 PM, which gives 23 labels that
     * initializeHours formats with the am and pm strings.
     */
    private static final int[] AM_HOURS = new int[]{
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };
    private static final int[] PM_HOURS = new int[]{
        12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };
    private static final String tag = "ScheduleActivity";
    /**
     * Bundle keys for onSaveInstanceState, read back in onCreate when the activity is recreated.
     */
    private static final String GEAR_KEY = "AxisGearDevice";
    private static final String BLUETOOTH_DEVICE_KEY = "bluetoothDevice";
    private static final String GROUP_KEY = "axisScheduleGroup";
    private Handler handler;

    public EditableScheduleView getmScheduleView() {
        return mScheduleView;
    }

    private EditableScheduleView mScheduleView;
    ScheduleListCreateFragment createFragment;
    tooltipDialog tooltipFragment;
    CustomZoomControl zoomControl;
    List<AxisTemplateEntry> Entries;
    public static final int maxPackageSize = 32;
    private static final String COLOR_DIALOG_TAG = "colorPickerDialog";
    private LinearLayout layouthours;
    private ScanManager scanManager;
    private AxisGearDevice gear;
    private BluetoothDevice btDevice;
    private ColorPickerDialog mDialog;
    private View rootView;
    private View progress;
    private Toolbar toolbar;
    private ImageView iconArrow;
    private TextView modeTitle;
    /**
     * Static, so it outlives this instance; onCreate resets it to null, and SaveSchedule fills it
     * or creates it before putting it in the result intent.
     */
    public static AxisScheduleGroup axisScheduleGroup;
    private RelativeLayout layoutmodes;
    View customview;
    private boolean modesShown = false;
    public static final int NONE_MODE = 0;
    public static final int CUSTOM_MODE = 1;
    private ModePagerAdapter modeAdapter;
    Bundle bundle;
    private ArrayList<ScheduleView.ScheduleEntryTemp> mSchedules;
    private ArrayList<Schedule> Schedulelist;
    private ScheduleManager scheduleManager;
    private TemplateManager templateManager;
    private int mode = 0;
    /**
     * Static; -1 until SaveSchedule edits an existing group, then it holds that group's ID.
     */
    public static int SelectedGroupID = -1;

    private int dayAvailable = 0;

    private ViewPager modeViewPager;
    private int packagesize;
    private ArrayList<ViewGroup> dayButtons = new ArrayList<ViewGroup>();
    private boolean[] dayEnabled = new boolean[7];    // Used to compile the selected modes (indexes 0 to 6 for sun-sat)
    private boolean tf = true;
    /**
     * Color resource id from the picker; 0 means no color was picked, and SaveSchedule then keeps
     * the group's current color.
     */
    private int ColorCode;
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Zoom level from 1 (narrowest) to 3 (widest); it starts at 3, and ZoomIn and ZoomOut keep it
     * within that range.
     */
    private int Zoom = 3;
    /**
     * These layout params are captured once in initializeSchedule; RefreshScheduleView then
     * changes their widths in place for each zoom level.
     */
    ViewGroup.LayoutParams customview_param;
    ViewGroup.LayoutParams layouthours_param;
    ViewGroup.LayoutParams layoutmodes_param;
    ViewGroup.LayoutParams mScheduleView_param;
    List<Schedule> schedule_entry_list;
    private int mState = 0; // SingleBlock select = 0; Dragging block = 1;

    AxisTemplate template;

    /**
     * The order of the init calls matters. initializeWeek sets createFragment, which
     * InitializeMode reads. initializeSchedule captures the layout params and views that
     * initializeHours and RefreshScheduleView change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule);
        progress = findViewById(R.id.indeterminate_progress);
        customview = findViewById(R.id.customview);
        //Initialize managers
        scheduleManager = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(this)));
        templateManager = new TemplateManager(new TemplateDBOperation(new ScheduleDBSQLiteHelper(this)),this);
        // Clearing the static group stops a group left by an earlier screen from being treated as
        // the one being edited.
        axisScheduleGroup =null;
        // Get the passed in gear
        if (savedInstanceState ==null) {
            Log.d(tag, "InstanceState Not NULL");
            Intent intent = getIntent();
            gear = intent.getParcelableExtra("life.axis.gearDevices");
            bundle = intent.getExtras();
            // A template takes priority: the schedule group extra is read only when no template
            // was passed.
            template = bundle.getParcelable("life.axis.template");
            Entries = bundle.getParcelableArrayList("life.axis.templateEntries");
            if (template ==null) {
                axisScheduleGroup = bundle.getParcelable("life.axis.scheduleGroup");
            }
        } else {
            // After recreation, the framework restores the color dialog under its tag, so that
            // instance is reused and initializeColorPickerDialog reattaches the listener.
            mDialog = (ColorPickerDialog) getFragmentManager().findFragmentByTag(COLOR_DIALOG_TAG);
            gear = savedInstanceState.getParcelable(GEAR_KEY);
            axisScheduleGroup = savedInstanceState.getParcelable(GROUP_KEY);
        }

        //Initialize other views
        initializeToolbar();
        initializeWeek();
        initializeSchedule();
        initializeHours();
        initializeColorPickerDialog();
        InitializeMode();
        progress.setVisibility(View.GONE);
        // Applies the starting zoom of 3 to the freshly built views.
        RefreshScheduleView();
        mScheduleView.invalidate();
    }

    /**
     * Reads the day summary from createFragment, so it has to run after initializeWeek.
     */
    private void InitializeMode() {

        iconArrow = findViewById(R.id.collapse_btn);
        modeTitle = findViewById(R.id.text_mode);
        modeTitle.setText(createFragment.getDayEnabledString());
    }

    public TemplateManager getTemplateManager(){
        return templateManager;
    }
    /**
     * INVISIBLE rather than GONE keeps the panel and timeline in the layout, so hiding them does
     * not reflow the screen.
     */
    private void showEditscheduleView(boolean show) {
        LinearLayout fragmentlayout = findViewById(R.id.layout_collapse);

        if (show) {
            fragmentlayout.setVisibility(View.VISIBLE);
            customview.setVisibility(View.VISIBLE);
        } else {
            fragmentlayout.setVisibility(View.INVISIBLE);

            customview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The progress change goes through runOnUiThread, so this method can be called from a non-UI
     * thread such as a scan callback.
     */
    private void stopBluetoothScan() {
        if (scanManager != null && scanManager.isScanning()) {
            scanManager.stopScanning();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Only the second dialog built from the builder is shown; its OK button just dismisses it.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this, R.style.CustomDialog);
        AlertDialog connectionFailedDialog = builder.create();
        connectionFailedDialog.setCanceledOnTouchOutside(false);
        String message = getResources().getString(R.string.connection_failed_message);
        builder.setTitle(R.string.connection_failed_title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Initialize the top toolbar
     */
    private void initializeToolbar() {
        // Set the color of the status bar
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);  // needed for status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // For making the symbols in the status bar dark

        // Add a toolbar
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        if (gear != null) {
            actionBar.setTitle(gear.getName());  // set the top title
        }
        else {
            actionBar.setTitle("Connecting");
        }
        // The title, either the gear name or "Connecting", is rebuilt as a span so that it shows
        // in black on the white bar.
        final Spannable text = new SpannableString(this.getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);

        // The Done button starts validation and saving through onClick.
        ImageButton btnDone = findViewById(R.id.button_done);
        btnDone.setOnClickListener(this);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setOnClickListener(this);
        btnDone.setBackground(null);

        // The color button is hidden, so the color picker case in onClick runs only if the button
        // is made visible again.
        ImageButton btnColor = findViewById(R.id.button_color);
        btnColor.setVisibility(View.GONE);
        btnColor.setOnClickListener(this);
    }

    /**
     * Initialize the day-selection fragment and the tooltip
     */

    private void initializeWeek() {
        // Screen metrics are kept in a field because slideToBottom uses the same height to park
        // the day panel.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LayoutInflater inflater = getLayoutInflater();
        // Look up createFragment during init
        createFragment = (ScheduleListCreateFragment) getSupportFragmentManager().findFragmentById(R.id.createFragment);
        tooltipFragment = (tooltipDialog) getSupportFragmentManager().findFragmentById(R.id.tooltipFragment);
        tooltipFragment.setListener((tooltipDialog.tooltipListener) this);
        View fragmentView = findViewById(R.id.createFragment);
        // Day source in priority order: an existing group, then any template not named "New"
        // (compared ignoring case), then the weekday default. Every array is indexed Sunday to
        // Saturday as 1 or 0.
        if(axisScheduleGroup !=null) {
            int[] daysSelected = {axisScheduleGroup.getSunday(),axisScheduleGroup.getMonday(),axisScheduleGroup.getTuesday(),axisScheduleGroup.getWednesday(),
                    axisScheduleGroup.getThursday(),axisScheduleGroup.getFriday(),axisScheduleGroup.getSaturday()};
            createFragment.setDayEnabled(daysSelected);
        } else if (template != null && !template.getTemplateName().equalsIgnoreCase("New")) {
            int[] daysSelected = {template.getSunday(), template.getMonday(), template.getTuesday(), template.getWednesday(), template.getThursday(), template.getFriday(), template.getSaturday()};
            createFragment.setDayEnabled(daysSelected);
        } else{
            // Default is Monday to Friday, with index 0 as Sunday. The mode title set in
            // InitializeMode is built from the selected days.
            int[] daysSelected = {0, 1, 1, 1, 1, 1, 0};
            createFragment.setDayEnabled(daysSelected);
        }
        // With a duration of 0 the panel jumps straight to its parked spot, screen height minus
        // the margin, leaving only a strip showing until toggleModeMenu slides it up.
        fragmentView.animate().translationY(metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.createfragment_margin)).setDuration(0);
    }

    /**
     * Initialize the schedule
     */
    private void initializeSchedule() {
        mScheduleView = findViewById(R.id.schedule);
        // Passes the launch extras to the schedule view.
        mScheduleView.setData(bundle);

        customview.setHorizontalScrollBarEnabled(false);
        zoomControl = findViewById(R.id.customZoomControls);
        zoomControl.setListener(this);
        layoutmodes = findViewById(R.id.layout_mode);
        layouthours = findViewById(R.id.layout_hours);
        customview_param = customview.getLayoutParams();
        layouthours_param = layouthours.getLayoutParams();
        layoutmodes_param = layoutmodes.getLayoutParams();
        mScheduleView_param = mScheduleView.getLayoutParams();

        if (Entries != null && Entries.size() > 0) {
            for (AxisTemplateEntry entry : Entries) {
                // Each hour has four 15-minute blocks, and integer division drops leftover
                // minutes. For example, 7:30 gives 7*4 + 30/15 = 30, and 8:44 gives 32 + 2 = 34.
                int firstBlockIndex = (entry.getStartHours() * 4) + (entry.getStartMinutes() / 15);
                int lastBlockIndex = (entry.getEndHours() * 4) + (entry.getEndMinutes() / 15);
                // Every template entry gets the same fixed color plus the entry's blind position.
                mScheduleView.addScheduleEntry(firstBlockIndex, lastBlockIndex, getColor(R.color.schedule_3), entry.getBlindPosition(),false);
            }
        }
        // After all entries are added, the view recomputes block positions in one pass.
        mScheduleView.requestPositionRecompute();
    }

    /**
     * Initialize UI hours
     */
    private void initializeHours() {
        // removeAllViews lets this method run again on every zoom refresh without stacking
        // duplicate hour labels.
        LayoutInflater inflater = getLayoutInflater();
        layouthours = findViewById(R.id.layout_hours);
        layouthours.removeAllViews();
        for (int hour : AM_HOURS) {
            TextView hour_text = (TextView) inflater.inflate(R.layout.hour, layouthours, false);
            // A new Formatter is created for each label and fills the hour into the localized AM
            // pattern.
            hour_text.setText(new Formatter().format(getResources().getString(R.string.am), hour).toString());
            layouthours.addView(hour_text);
        }
        for (int hour : PM_HOURS) {
            TextView hour_text = (TextView) inflater.inflate(R.layout.hour, layouthours, false);
            hour_text.setText(new Formatter().format(getResources().getString(R.string.pm), hour).toString());
            layouthours.addView(hour_text);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Initialize the color picker dialog.
     */
    private void initializeColorPickerDialog() {
        // A dialog restored in onCreate is kept; a new one is made only when none exists.
        if (mDialog == null) {
            mDialog = new ColorPickerDialog();
        }
        mDialog.setListener(this);
    }

    /**
     * Lets other classes trigger the same validation and save path as tapping Done.
     */
    public void performClick() {
        findViewById(R.id.button_done).performClick();
    }

    @Override
    public void onClick(View view) {
        // The handler is created on the UI thread, so the delayed close also runs there.
        handler = new Handler();
        switch (view.getId()) {
            case R.id.button_color:
                mDialog.show(getFragmentManager(), COLOR_DIALOG_TAG);
                break;
            case R.id.button_done:
                // The empty-schedule check runs before the no-day check, so only one toast shows
                // per tap.
                if (mScheduleView.getmScheduleList().size() == 0) {
                    Toast.makeText(this, "Please make sure there's schedules arent empty", Toast.LENGTH_SHORT).show();
                } else if (createFragment.allDayEmpty()) {
                    Toast.makeText(this, "Please select at least a day", Toast.LENGTH_SHORT).show();
                } else {
                    // SaveSchedule sets the result straight away; finishing 500 ms later returns
                    // that result to the caller.
                    SaveSchedule();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeScheduleActivity();
                        }
                    }, 500);

                }
                break;
            case R.id.collapse_btn:
                toggleModeMenu();
                break;
        }
    }

    public void closeScheduleActivity() {
        finish();
    }

    /**
     * Gathers the blocks from the view, the stored schedules and the selected days. When an
     * existing group is being edited, it marks the group with state 1, records its ID in
     * SelectedGroupID and deletes its stored schedules by group ID. Otherwise it creates a group
     * with ID 0. It then fills in name, color, address and days, builds one Schedule per block
     * range and puts everything in the result intent.
     */
    public void SaveSchedule() {

        mSchedules = mScheduleView.getmScheduleList();
        Schedulelist = scheduleManager.getAschedules();
        schedule_entry_list = new ArrayList<Schedule>();
        dayEnabled = createFragment.getDayEnabled();

        Iterator<Schedule> itr = Schedulelist.iterator();
        if (axisScheduleGroup != null) {
            axisScheduleGroup.setState(1);

            SelectedGroupID = axisScheduleGroup.getScheduleGroupID();

            while (itr.hasNext()) {
                Schedule schedule = itr.next();
                if (schedule.getScheduleGroupID() == axisScheduleGroup.getScheduleGroupID()) {
                    // The delete uses the group ID, so all of the group's rows are cleared before
                    // the new entries replace them.
                    scheduleManager.deteleSchedule(schedule.getScheduleGroupID());  // Clear this group's existing schedules from the database

                }
            }
        }
        else {
            axisScheduleGroup = new AxisScheduleGroup(0);
            axisScheduleGroup.setState(1);
        }
        if (gear != null) {
            axisScheduleGroup.setScheduleName(gear.getName());
        }
        // A ColorCode of 0 means no color was picked, so the group's existing color resource is
        // written back unchanged.
        if (ColorCode != 0) {
            axisScheduleGroup.setColorResources(ColorCode);
        } else {
            axisScheduleGroup.setColorResources(axisScheduleGroup.getColorResources());
        }

        if (gear != null) {
            axisScheduleGroup.setDeviceGearAddress(gear.getBtAddress());
        }
        // dayEnabled runs Sunday at index 0 to Saturday at index 6 and is stored as 1 or 0 flags.
        axisScheduleGroup.setSunday(dayEnabled[0]?1:0);
        axisScheduleGroup.setMonday(dayEnabled[1] ?1:0);
        axisScheduleGroup.setTuesday(dayEnabled[2] ?1:0);
        axisScheduleGroup.setWednesday(dayEnabled[3] ?1:0);
        axisScheduleGroup.setThursday(dayEnabled[4] ?1:0);
        axisScheduleGroup.setFriday(dayEnabled[5] ?1:0);
        axisScheduleGroup.setSaturday(dayEnabled[6] ?1:0);


        // Each block range becomes a Schedule with ID 0. For example, blocks 30 to 34 give a start
        // of 7:30 and an end of 8:30; the slow flag is the one toggled by the turtle button.
        for (ScheduleView.ScheduleEntryTemp mSchedule : mSchedules) {
            Schedule schedule = new Schedule(0);
            schedule.setBlindPosition(mSchedule.percentage);
            schedule.setMinutes(convertMin(mSchedule.firstBlockIndex), convertMin(mSchedule.lastBlockIndex));
            schedule.setHours(convertHour(mSchedule.firstBlockIndex), convertHour(mSchedule.lastBlockIndex));
            Log.d("Debug Purpose", String.valueOf(convertHour(mSchedule.firstBlockIndex) + String.valueOf(convertMin(mSchedule.firstBlockIndex)) + String.valueOf(convertHour(mSchedule.lastBlockIndex)) + String.valueOf(convertMin(mSchedule.lastBlockIndex))));
            schedule.setSlowMode(mSchedule.slowMode?1:0);
            schedule_entry_list.add(schedule);
        }
        // The caller gets "life.axis.empty" set to false, the group, and the schedule list under
        // fixed keys.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("life.axis.empty", false);
        returnIntent.putExtra("life.axis.scheduleGroup",axisScheduleGroup);
        returnIntent.putParcelableArrayListExtra("life.axis.schedule.list", (ArrayList<Schedule>) schedule_entry_list);
        setResult(RESULT_OK, returnIntent);

    }

    /**
     * Minute part of a block index: the block's position within its hour times 15. For example, 30
     * % 4 = 2 gives 30 minutes.
     */
    private int convertMin(int blockIndex) {
        return (blockIndex % 4) * 15;
    }

    /**
     * Hour part of a block index, found by integer division by four blocks per hour. For example,
     * 30 / 4 = 7.
     */
    private int convertHour(int blockIndex) {
        return blockIndex / 4;
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    }

    /**
     * Called when a color has been selected.
     */
    @Override
    public void onColorClick(int color) {
        ColorCode = color;
        Log.d(tag, "Color picked!");
        mScheduleView.setShadeColor(getResources().getColor(color));
        mDialog.dismiss();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow sets RESULT_CANCELED with "Empty" set to 1 before finishing.
        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Empty", 1);
            setResult(RESULT_CANCELED, returnIntent);
            CloseActivity();
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without setting a result here, and the key event still goes on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CloseActivity();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDialogOkClick() {
        // Dismissing the tooltip removes its view from the layout.
        findViewById(R.id.tooltipFragment).setVisibility(View.GONE);
    }

    private void CloseActivity() {
        this.finish();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Only the gear and the schedule group are saved, which is why recreation restores nothing else.
        outState.putParcelable(GEAR_KEY, gear);
        outState.putParcelable(GROUP_KEY, axisScheduleGroup);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    protected AxisGear getAxisGear() {
        return gear;
    }

    protected BluetoothDevice getBluetoothDevice() {
        return btDevice;
    }

    /**
     * Returns the view's own list, the same one SaveSchedule reads.
     */
    public ArrayList<ScheduleView.ScheduleEntryTemp> getmSchedules() {
        return mScheduleView.getmScheduleList();
    }

    /**
     * Maps Zoom to one width dimension and gives it to the timeline container, the hour labels,
     * the mode row and the schedule view alike, so labels and blocks stay lined up. A value
     * outside 1 to 3 leaves the widths as they are. The hour labels are then rebuilt, and the view
     * gets the new zoom and redraws its list.
     */
    public void RefreshScheduleView() {
        switch (Zoom) {
            case 1:
                customview_param.width = getResources().getDimensionPixelSize(R.dimen.min_zoom);
                layouthours_param.width = getResources().getDimensionPixelSize(R.dimen.min_zoom);
                layoutmodes_param.width = getResources().getDimensionPixelSize(R.dimen.min_zoom);
                mScheduleView_param.width = getResources().getDimensionPixelSize(R.dimen.min_zoom);
                layouthours.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.min_zoom_pad), 0, getResources().getDimensionPixelSize(R.dimen.min_zoom_pad), 0);
                break;
            case 2:
                customview_param.width = getResources().getDimensionPixelSize(R.dimen.med_zoom);
                layouthours_param.width = getResources().getDimensionPixelSize(R.dimen.med_zoom);
                layoutmodes_param.width = getResources().getDimensionPixelSize(R.dimen.med_zoom);
                mScheduleView_param.width = getResources().getDimensionPixelSize(R.dimen.med_zoom);
                layouthours.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.med_zoom_pad), 0, getResources().getDimensionPixelSize(R.dimen.med_zoom_pad), 0);
                break;
            case 3:
                customview_param.width = getResources().getDimensionPixelSize(R.dimen.max_zoom);
                layouthours_param.width = getResources().getDimensionPixelSize(R.dimen.max_zoom);
                layoutmodes_param.width = getResources().getDimensionPixelSize(R.dimen.max_zoom);
                mScheduleView_param.width = getResources().getDimensionPixelSize(R.dimen.max_zoom);
                layouthours.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.max_zoom_pad), 0, getResources().getDimensionPixelSize(R.dimen.max_zoom_pad), 0);
                break;
        }
        initializeHours();
        customview.invalidate();
        layoutmodes.invalidate();
        // The view is told the zoom level before refreshing, so its block positions match the new
        // width.
        mScheduleView.Zoom(Zoom);
        mScheduleView = findViewById(R.id.schedule);
        mScheduleView.RefreshList();
        mScheduleView.invalidate();
    }

    /**
     * Opens or closes the day-selection panel. Opening hides the action bar, zoom control and
     * timeline, slides the panel to the top and loads its data. Closing has the fragment rebuild
     * its custom UI, refreshes the timeline, slides the panel back down and updates the day title
     * from the new selection.
     */
    public void toggleModeMenu() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        View fragmentView = findViewById(R.id.createFragment);
        // The tooltip is hidden on every toggle, whichever way the panel moves.
        findViewById(R.id.tooltipFragment).setVisibility(View.GONE);
        if (modesShown) {
            modesShown = false;
            ShowZoomControl(true);         ///bring up zoombutton
            createFragment.RepopulateCustomUI();
            RefreshScheduleView();
            slideToBottom(fragmentView);
            modeTitle.setText(createFragment.getDayEnabledString());
            mScheduleView.setVisibility(View.VISIBLE);
            iconArrow.setImageResource(R.drawable.ic_collapse);
            actionBar.show();

        } else {
            modesShown = true;
            actionBar.hide();
            ShowZoomControl(false);        //hide zoombutton
            slideToTop(fragmentView);
            mScheduleView.setVisibility(View.INVISIBLE);
            iconArrow.setImageResource(R.drawable.ic_expand_more);
            createFragment.setData();
        }
    }

    /**
     * Translation 0 brings the panel back to its layout position over 300 ms.
     */
    public void slideToTop(View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(0).setDuration(300);
    }

    /**
     * Uses the same parked offset as initializeWeek, but animates it over 500 ms.
     */
    public void slideToBottom(View view) {
        view.setVisibility(View.VISIBLE);
        view.animate().translationY(metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.createfragment_margin)).setDuration(500);
    }

    /**
     * INVISIBLE keeps the zoom control's space in the layout while the panel is open.
     */
    public void ShowZoomControl(boolean b) {
        if (b)     (zoomControl).setVisibility(View.VISIBLE);       //show zoom control
        else       (zoomControl).setVisibility(View.INVISIBLE);      //hide zoom control
    }

    /**
     * Centers the turtle button over the selected block by subtracting half the icon's bitmap
     * width from the block's xCenter. The button then toggles slowMode on that entry directly,
     * which SaveSchedule later stores.
     */
    private void UpdateModeVisual(final ScheduleView.ScheduleEntryTemp mSchedule) {

        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_turtle_bar_disabled);
        final ImageButton button = findViewById(R.id.turtle_btn);
        button.setX(mSchedule.xCenter - image.getWidth() / 2);
        button.setImageResource(mSchedule.slowMode ? R.drawable.ic_turtle_bar_enabled : R.drawable.ic_turtle_bar_disabled);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSchedule.slowMode) {
                    mSchedule.slowMode = true;
                } else {
                    mSchedule.slowMode = false;
                }
                button.setImageResource(mSchedule.slowMode ? R.drawable.ic_turtle_bar_enabled : R.drawable.ic_turtle_bar_disabled);
            }
        });

    }

    /**
     * Same positioning and toggle as UpdateModeVisual, but the button's visibility is left as it
     * is while a block is dragged.
     */
    private void DragViualUpdate(final ScheduleView.ScheduleEntryTemp mSchedule) {

        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_turtle_bar_disabled);
        final ImageButton button = findViewById(R.id.turtle_btn);
        button.setX(mSchedule.xCenter - image.getWidth() / 2);
        button.setImageResource(mSchedule.slowMode ? R.drawable.ic_turtle_bar_enabled : R.drawable.ic_turtle_bar_disabled);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSchedule.slowMode) {
                    mSchedule.slowMode = true;
                } else {
                    mSchedule.slowMode = false;
                }
                button.setImageResource(mSchedule.slowMode ? R.drawable.ic_turtle_bar_enabled : R.drawable.ic_turtle_bar_disabled);
            }
        });

    }

    @Override
    public void onIndexSelectionChange(final ScheduleView.ScheduleEntryTemp mSchedule) {
        UpdateModeVisual(mSchedule);
        // mState 0 marks a single block selection; onDraggingChange sets 1.
        mState = 0;
    }

    @Override
    public void onDraggingChange(final ScheduleView.ScheduleEntryTemp mSchedule) {
        DragViualUpdate(mSchedule);
        mState = 1;
    }

    @Override
    public void ZoomIn() {
        // The level goes up by one and stops at 3. For example, 2 becomes 3, and at 3 it stays 3
        // but still redraws.
        if (Zoom <= 2) Zoom = Zoom + 1;
        RefreshScheduleView();
    }

    @Override
    public void ZoomOut() {
        // The level goes down by one and stops at 1, so 2 becomes 1 and 1 stays 1.
        if (Zoom >= 2) Zoom = Zoom - 1;
        RefreshScheduleView();
    }

}
