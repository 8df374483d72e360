/*
 * Lets the user edit one blind's weekly schedule as a list of rows, each a start time counted in
 * 15-minute blocks plus a blind position and a slow-mode flag, together with a set of enabled
 * weekdays. Rows are seeded from the stored schedules of an existing group, from template entries
 * passed in the intent, or from saved instance state, and ListComparator keeps them sorted by
 * block. The time picker adds a row or retimes one, depending on the state field set just before
 * it opens, and checkNewEntry turns away a time that is already used. Saving first merges rows
 * with equal times, then returns Schedule objects and the group as the activity result; the same
 * rows can instead be stored as a named template. Tapping the fade overlay checks Bluetooth and
 * location and prompts the user to turn on whichever is off.
 */
package life.axis.axisblinds.scheduling;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.common.EditTextDialog;
import life.axis.axisblinds.common.connectionDialog;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.database.TemplateDBOperation;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.scheduling.UI.ScheduleView;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;
import life.axis.axisblinds.scheduling.scheduleClasses.TemplateManager;

/**
 * Activity that will create new schedule based on customized settings.
 */
public class ScheduleListActivity extends BaseActivity implements
        View.OnClickListener,
        ScheduleCreationAdapter.ScheduleCreationListener,
        EditTextDialog.EditTextDialogListener,
        TimePickerDialog.TimePickerDialogListener  {
    final private static String DIALOG_TAG = "templateDialog";
    final private static String TIME_DIALOG_TAG = "timePickerDialog";
    final private static String GEAR_KEY = "AxisGearDevice";
    /**
     * Indexed with Sunday at 0, matching dayEnabled, setWeek and the order of the
     * AxisScheduleGroup and AxisTemplate day setters used in this class.
     */
    final private static int[] WEEK_DAYS_ABB = new int[]{R.string.sun_abb, R.string.mon_abb, R.string.tue_abb,
            R.string.wed_abb, R.string.thu_abb, R.string.fri_abb, R.string.sat_abb};
    final private static int[] WEEK_DAYS_SHORT = new int[]{R.string.sun_short, R.string.mon_short, R.string.tue_short,
            R.string.wed_short, R.string.thu_short, R.string.fri_short, R.string.sat_short};

    /**
     * Static, so it outlives this instance. onCreate resets it to null on a fresh launch before
     * reading it from the intent, and SaveSchedule creates it when still null.
     */
    public static AxisScheduleGroup axisScheduleGroup = null;
    /**
     * Set only when an existing group is saved, so it still holds the previous value (or -1) after
     * saving a new group.
     */
    public static int SelectedGroupID = -1;
    /**
     * Set to true when Bluetooth must be requested, so that after the user enables Bluetooth
     * onActivityResult goes on to the location prompt.
     */
    private static boolean locationStatus = false;
    private static int popupCount = 0;

    String tag = "ScheduleListCreateFrag";
    private LinearLayout layoutweeks;
    private View rootView;
    private FrameLayout fadeScreen;

    private AxisGearDevice gear;
    private ArrayList<Schedule> Schedulelist;

    List<AxisTemplateEntry> Entries;
    LayoutInflater layoutinflater;
    /**
     * Position in this list is the weekday index, which onClick recovers with indexOf for a tapped
     * day button.
     */
    private ArrayList<ViewGroup> dayButtons = new ArrayList<>(); // stores all the day buttons.
    private ArrayList<ScheduleView.ScheduleEntryTemp> list = new ArrayList<>();
    /**
     * One flag per weekday, Sunday first. InitializeWeekTab fills it and day taps toggle it; it
     * decides the saved group's days and the template's days.
     */
    private boolean[] dayEnabled = new boolean[7];
    /**
     * Preset patterns compared against dayEnabled by getDayEnabledString to show a single word
     * instead of a list of days.
     */
    boolean[] Weekend = new boolean[]{true, false, false, false, false, false, true};
    boolean[] Weekday = new boolean[]{false, true, true, true, true, true, false};
    boolean[] Everyday = new boolean[]{true, true, true, true, true, true, true};

    private ModePagerAdapter modeAdapter;
    private ViewPager modeViewPager;
    private TimePickerDialog pDialog;
    private EditTextDialog editTextDialog;
    private AddFloatingActionButton fab;
    private ListView listView;

    private DuplicateEntryDialog dEDialog;

    int index = 0;
    List<Schedule> schedule_entry_list;
    AxisTemplate template;
    Bundle bundle;

    // request code for enabling bluetooth.
    private static final int REQUEST_ENABLE_BT = 1;

    DisplayMetrics metrics = new DisplayMetrics();
    private TemplateManager templateManager;
    private ScheduleManager scheduleManager;
    Handler handler;
    /**
     * 0 means the next time picked adds a new row (set by the add button); 1 means it retimes the
     * row at selectedPosition (set by setOnTimeClickListener).
     */
    private int state = 0;
    private int selectedPosition = 0;
    connectionDialog loadingDialog;

    /**
     * The rows shown in the list and handed to ScheduleCreationAdapter; every change must be
     * followed by notifyDataSetChanged, and order is kept by sorting with ListComparator.
     */
    ArrayList<ScheduleListActivity.ListScheduleEntry> listviewData = new ArrayList<>();
    ScheduleCreationAdapter adapter;


    /**
     * Guards enableLocationPopup so only one location dialog is open at a time; the dialog's
     * dismiss listener clears it.
     */
    private boolean isShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutinflater = getLayoutInflater();
        setContentView(R.layout.schedule_listmenu);
        // Both managers get their own ScheduleDBSQLiteHelper on this activity's context; the
        // schedule list loaded here is only used to seed rows when an existing group is being
        // edited.
        scheduleManager = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(this)));
        templateManager = new TemplateManager(new TemplateDBOperation(new ScheduleDBSQLiteHelper(this)), this);
        Schedulelist = scheduleManager.getAschedules();

        listviewData = new ArrayList<ListScheduleEntry>();

        if (handler == null) {
            handler = new Handler();
        }

        fadeScreen = findViewById(R.id.fade_screen_inside);
        // Tapping the overlay re-runs the Bluetooth and location check, which may show it again
        // and open prompts.
        fadeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnection();
            }
        });

        // A fresh launch takes everything from the intent. When there is no template, the group is
        // read from the intent and every stored schedule with its ID becomes a row. Example: a
        // schedule at 07:30 gives block 7 * 4 + 30 / 15 = 30, and minutes are truncated to the
        // block, so 07:44 also gives 30.
        if (savedInstanceState == null) {
            Log.d(tag, "InstanceState Not NULL");
            Intent intent = getIntent();
            gear = intent.getParcelableExtra("life.axis.gearDevices");
            bundle = intent.getExtras();
            template = bundle.getParcelable("life.axis.template");
            Entries = bundle.getParcelableArrayList("life.axis.templateEntries");
            axisScheduleGroup = null;
            if (template == null) {
                axisScheduleGroup = bundle.getParcelable("life.axis.scheduleGroup");
                Log.d(tag, String.valueOf(axisScheduleGroup.getScheduleGroupID()));
                for (Schedule s : Schedulelist) {

                    if (s.getScheduleGroupID() == axisScheduleGroup.getScheduleGroupID()) {
                        ListScheduleEntry listentry = new ListScheduleEntry();
                        listentry.firstBlockIndex = s.getStartHours() * 4 + s.getStartMinutes() / 15;
                        listentry.percentage = s.getBlindPosition();
                        listentry.slowMode = s.getSlowMode() == 1 ? true : false;
                        listviewData.add(listentry);
                    }
                }
            }

        } else {
            // After recreation the gear and rows are read back. Template and template entries
            // come from the intent only on a fresh launch.
            gear = savedInstanceState.getParcelable(GEAR_KEY);
            // Rows are restored from the three parallel arrays written by onSaveInstanceState; if
            // any array is missing, no rows are restored.
            int[] blocks = savedInstanceState.getIntArray("life.axis.rowBlocks");
            int[] percentages = savedInstanceState.getIntArray("life.axis.rowPercentages");
            boolean[] slowModes = savedInstanceState.getBooleanArray("life.axis.rowSlowModes");
            if (blocks != null && percentages != null && slowModes != null) {
                for (int i = 0; i < blocks.length; i++) {
                    ListScheduleEntry listentry = new ListScheduleEntry();
                    listentry.firstBlockIndex = blocks[i];
                    listentry.percentage = percentages[i];
                    listentry.slowMode = slowModes[i];
                    listviewData.add(listentry);
                }
            }
        }

        // Initialize stuff
        fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(this);
        // The toolbar title depends on gear, so this runs after gear has been read from the intent
        // or from the saved state.
        initializeToolbar();
        initializeTimePickerDialog();
        // initializeWeek reads axisScheduleGroup and template, which the branch above has already
        // set.
        initializeWeek();

        listView = findViewById(R.id.createListView);
        // set up the list adapter and its listener.
        InitalizeListView();
    }

    /**
     * Rows are stored as three parallel arrays of equal length, one slot per row. lastBlockIndex
     * is not stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(GEAR_KEY, gear);
        int[] blocks = new int[listviewData.size()];
        int[] percentages = new int[listviewData.size()];
        boolean[] slowModes = new boolean[listviewData.size()];
        for (int i = 0; i < listviewData.size(); i++) {
            blocks[i] = listviewData.get(i).firstBlockIndex;
            percentages[i] = listviewData.get(i).percentage;
            slowModes[i] = listviewData.get(i).slowMode;
        }
        outState.putIntArray("life.axis.rowBlocks", blocks);
        outState.putIntArray("life.axis.rowPercentages", percentages);
        outState.putBooleanArray("life.axis.rowSlowModes", slowModes);
    }

    /**
     * Day source priority: the existing group's days, then the template's days unless it is named
     * "New" in any case, then Monday to Friday.
     */
    private void initializeWeek() {
        // If this schedule is existing, there will be a schedule group created already. So load that instead.
        if (axisScheduleGroup != null) {
            setDayEnabled(new int[]{axisScheduleGroup.getSunday(), axisScheduleGroup.getMonday(),
                    axisScheduleGroup.getTuesday(), axisScheduleGroup.getWednesday(),
                    axisScheduleGroup.getThursday(), axisScheduleGroup.getFriday(), axisScheduleGroup.getSaturday()});
        } else {
            if (template != null && !template.getTemplateName().equalsIgnoreCase("New")) {
                setDayEnabled(new int[]{template.getSunday(), template.getMonday(),
                        template.getTuesday(), template.getWednesday(),
                        template.getThursday(), template.getFriday(), template.getSaturday()});
            } else
                setDayEnabled(new int[]{0, 1, 1, 1, 1, 1, 0});
        }
    }

    /**
     * Clicking the template row opens the name dialog. The dialogs are reused and get this
     * activity as their listener. A duplicate-entry dialog left from before a recreation is found
     * by its tag and dismissed, and the fresh instance is used from then on.
     */
    private void initializeTimePickerDialog() {
        findViewById(R.id.template_layout).setOnClickListener(this);
        if (pDialog == null) pDialog = new TimePickerDialog();
        pDialog.setmListener(this);

        if (editTextDialog == null) editTextDialog = new EditTextDialog();
        editTextDialog.setEditTextDialogListener(this);

        dEDialog = (DuplicateEntryDialog) getFragmentManager().findFragmentByTag("DuplicateEntryDialog");
        if (dEDialog == null) {
            dEDialog = new DuplicateEntryDialog();
        } else {
            dEDialog.dismiss();
        }
    }

    private void initializeToolbar() {
        Window window = getWindow();
        // White status bar with the light-status-bar flag so its icons draw dark; the translucent
        // flag is cleared so the bar colour takes effect.
        window.setStatusBarColor(Color.WHITE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar mActionbar = getSupportActionBar();
        mActionbar.setHomeAsUpIndicator(R.drawable.ic_backarrow);
        mActionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        mActionbar.setDisplayShowHomeEnabled(true);
        mActionbar.setDisplayHomeAsUpEnabled(true);
        mActionbar.setElevation(0);
        mActionbar.setHomeButtonEnabled(true);
        mActionbar.setDisplayShowCustomEnabled(true);

        if (gear != null) {
            mActionbar.setTitle(gear.getName());
        } else {
            mActionbar.setTitle("UNKNOWN?!");
        }

        // The title is set once as plain text and then reapplied wrapped in a black colour span
        // covering its whole length.
        Spannable text = new SpannableString(getSupportActionBar().getTitle());
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mActionbar.setTitle(text);

        TextView textview = findViewById(R.id.save_schedule_btn);
        textview.setOnClickListener(this);
        textview.setVisibility(View.VISIBLE);

        textview.setOnClickListener(this);
        textview.setBackground(null);

        ImageButton buttonColor = findViewById(R.id.button_color);
        // The colour button is hidden but keeps a click listener; onClick has no case for it.
        buttonColor.setVisibility(View.GONE);

        buttonColor.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation returns RESULT_CANCELED with extras saying no schedule was made and
        // Bluetooth did not drop, then finishes.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("Empty", 1);
            intent.putExtra("life.axis.bluetoothDropped", false);
            setResult(RESULT_CANCELED, intent);
            CloseActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns "Weekday", "Weekend" or "Everyday" for the exact preset patterns. Otherwise it joins
     * the short names of the enabled days with " , " before every name except the first, so Monday
     * and Wednesday give the two short strings around one separator, and no days gives an empty
     * string.
     */
    public String getDayEnabledString() {

        if (compareArrays(Weekday, dayEnabled))
            return "Weekday";
        if (compareArrays(Weekend, dayEnabled))
            return "Weekend";
        if (compareArrays(Everyday, dayEnabled))
            return "Everyday";

        List<String> daysList = new ArrayList<>();
        String daysString = "";
        for (int index = 0; index < 7; index++) {
            if (dayEnabled[index]) {
                daysList.add(getString(WEEK_DAYS_SHORT[index]));
            }
        }
        int counter = 0;
        for (int i = 0; i < daysList.size(); i++) {
            // Inside the loop counter always equals i, so this adds a separator before every entry
            // except the first.
            if (counter > 0 && counter < daysList.size() )
                daysString += " , ";
            daysString += daysList.get(i);
            counter++;
        }
        return daysString;

    }

    int[] setWeek;

    /**
     * An all-zero week is replaced by Monday to Friday, so the screen never starts with no days
     * selected. Any other array is used as given and must have at least seven entries, each 1 for
     * enabled.
     */
    public void setDayEnabled(int[] setWeek) {
        if (Arrays.equals(setWeek, new int[]{0, 0, 0, 0, 0, 0, 0})) {
            this.setWeek = new int[]{0, 1, 1, 1, 1, 1, 0};
        } else
            this.setWeek = setWeek;
        InitializeWeekTab();
    }

    /**
     * Inflates seven day buttons into the week layout, sets each one's enabled flag from setWeek
     * (only the value 1 counts as enabled) and styles it dark and pressed or light and normal to
     * match. It adds views on every call, and it is only called once, from onCreate.
     */
    private void InitializeWeekTab() {

        layoutweeks = findViewById(R.id.layout_week);
        for (int index = 0; index < 7; index++) {
            ViewGroup button = (ViewGroup) layoutinflater.inflate(R.layout.button_day, layoutweeks, false);
            button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ((TextView) button.findViewById(R.id.text_day)).setText(WEEK_DAYS_ABB[index]);
            layoutweeks.addView(button);
            // Inserting at index keeps the list order equal to the weekday order that onClick
            // relies on.
            dayButtons.add(index, button);
            button.setOnClickListener(this);

            // Initialize day enabled.
            if (setWeek[index] == 1) {
                dayEnabled[index] = true;
            } else {
                dayEnabled[index] = false;
            }
            ((TextView) button.findViewById(R.id.text_day))
                    .setTextColor(getResources().getColor(dayEnabled[index] ?
                            R.color.darkText : R.color.lightText));
            ((TextView) button.findViewById(R.id.text_day))
                    .setBackgroundDrawable(getResources().getDrawable(dayEnabled[index] ?
                            R.drawable.round_button_pressed : R.drawable.round_button_normal));
        }
        ((TextView) findViewById(R.id.text_mode)).setText(getDayEnabledString());
    }

    /**
     * Returns the live array, not a copy, so callers see later toggles.
     */
    public boolean[] getDayEnabled() {
        return dayEnabled;
    }

    public boolean allDayEmpty() {
        for (boolean b : dayEnabled) {
            if (b) return false;
        }
        return true;
    }

    public int getNumberOfDaysEnabled() {
        int count = 0;
        for (boolean b : dayEnabled) {
            if (b) count++;
        }
        return count;
    }

    /**
     * Compares only the first seven entries of both arrays.
     */
    private boolean compareArrays(boolean[] weekday, boolean[] daysEnabled) {
        for (int i = 0; i < 7; i++) {
            if (weekday[i] != daysEnabled[i]) return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int i;
        switch (v.getId()) {
            case R.id.fab_add:
                // State 0 makes OnTimeSet add a new row. The isAdded check stops a second tap from
                // showing the same fragment twice.
                state = 0;
                if (!pDialog.isAdded()) {
                    pDialog.show(getFragmentManager(), TIME_DIALOG_TAG);
                }
                break;
            case R.id.layout_day:
                // Toggles the tapped day, restyles just that button and refreshes the summary
                // text.
                i = dayButtons.indexOf(v);
                dayEnabled[i] = !dayEnabled[i];
                ((TextView) v.findViewById(R.id.text_day)).setTextColor(getResources().getColor(dayEnabled[i] ?
                        R.color.darkText : R.color.lightText));
                ((TextView) v.findViewById(R.id.text_day)).setBackgroundDrawable(getResources().getDrawable(dayEnabled[i] ?
                        R.drawable.round_button_pressed : R.drawable.round_button_normal));
                ((TextView) findViewById(R.id.text_mode)).setText(getDayEnabledString());
                break;
            case R.id.save_schedule_btn:

                // Saving needs at least one row and one enabled day, and rows times enabled days
                // must not exceed 25. Example: 5 rows on 5 weekdays give 25 and save, while 6 rows
                // on 5 days give 30 and are refused.
                if (listviewData.size() == 0 || allDayEmpty()) {
                    Toast.makeText(this, R.string.empty_schedule_message
                            , Toast.LENGTH_LONG).show();
                } else if ((listviewData.size() * getNumberOfDaysEnabled()) <= 25) {
                    Log.d(tag, "list view data " + listviewData.size());
                    // Rows with equal times are merged before they are converted, so a group never
                    // gets two schedules at the same block.
                    RepopulateCustomUI();
                    SaveSchedule();
                } else {
                    Log.d(tag, "list view data " + listviewData.size());
                    Toast.makeText(this, R.string.maximum_schedule_message
                            , Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.template_layout:
                // Both branches refuse to name a template when there are no rows; the second one
                // also refuses when no day is enabled.
                if (listviewData.size() == 0) {
                    Toast.makeText(this, "Please make sure there's schedules arent empty", Toast.LENGTH_SHORT).show();
                } else if (listviewData.isEmpty() || allDayEmpty()) {
                    Toast.makeText(this, "Schedules entries cant be empty", Toast.LENGTH_SHORT).show();
                } else {
                    editTextDialog.show(getFragmentManager(), DIALOG_TAG);
                    editTextDialog.simulateTap();
                }
                break;
        }
    }

    /**
     * Builds the result instead of writing the new schedules itself: any stored schedules of an
     * edited group are deleted, the group gets state 1, the device name and address, and 0/1 day
     * flags, and each row becomes a Schedule whose start and end are both the row's block time.
     * The group and the list go back to the caller with RESULT_OK.
     */
    public void SaveSchedule() {
        // Reloaded so the deletion loop sees current database contents rather than the list read
        // in onCreate.
        Schedulelist = scheduleManager.getAschedules();
        schedule_entry_list = new ArrayList<Schedule>();
        Schedule s;

        dayEnabled = getDayEnabled();
        Iterator<Schedule> iterator = Schedulelist.iterator();

        if (axisScheduleGroup != null) {
            axisScheduleGroup.setState(1);
            SelectedGroupID = axisScheduleGroup.getScheduleGroupID();
            while (iterator.hasNext()) {
                s = iterator.next();
                if (s.getScheduleGroupID() == axisScheduleGroup.getScheduleGroupID()) {
                    // Deletion is by group ID, so it is requested once for each matching schedule
                    // with the same ID.
                    scheduleManager.deteleSchedule(s.getScheduleGroupID());
                }
            }

        } else {
            // If schedule group is created by creating new schedule. (DID NOT COME FROM EDITING PAGE)
            axisScheduleGroup = new AxisScheduleGroup(0);
            axisScheduleGroup.setState(1);
        }

        if (gear != null) {
            axisScheduleGroup.setScheduleName(gear.getName());
            axisScheduleGroup.setDeviceGearAddress(gear.getBtAddress());
        }
        axisScheduleGroup.setSunday(dayEnabled[0] ? 1 : 0);
        axisScheduleGroup.setMonday(dayEnabled[1] ? 1 : 0);
        axisScheduleGroup.setTuesday(dayEnabled[2] ? 1 : 0);
        axisScheduleGroup.setWednesday(dayEnabled[3] ? 1 : 0);
        axisScheduleGroup.setThursday(dayEnabled[4] ? 1 : 0);
        axisScheduleGroup.setFriday(dayEnabled[5] ? 1 : 0);
        axisScheduleGroup.setSaturday(dayEnabled[6] ? 1 : 0);

        for (ListScheduleEntry entry : listviewData) {
            s = new Schedule(0);
            s.setBlindPosition(entry.percentage);

            // Start and end get the same value, so each schedule is a single moment at which the
            // blind moves. Example: block 30 gives 7 hours and 30 minutes for both.
            s.setMinutes(convertMin(entry.firstBlockIndex), convertMin(entry.firstBlockIndex));
            s.setHours(convertHour(entry.firstBlockIndex), convertHour(entry.firstBlockIndex));
            Log.d("Debug Purpose", String.valueOf("" + convertHour(entry.firstBlockIndex) + String.valueOf(convertMin(entry.firstBlockIndex))
                    + String.valueOf(convertHour(entry.lastBlockIndex)) + String.valueOf(convertMin(entry.lastBlockIndex))));

            s.setSlowMode(entry.slowMode ? 1 : 0);

            schedule_entry_list.add(s);
        }

        Intent intent = new Intent();
        intent.putExtra("life.axis.empty", false);
        Log.d(tag, "The AXIS SCHEDULE GROUP ID" + String.valueOf(axisScheduleGroup.getScheduleGroupID()) + "address" + axisScheduleGroup.getDeviceGearAddress());
        intent.putExtra("life.axis.scheduleGroup", axisScheduleGroup);
        intent.putParcelableArrayListExtra("life.axis.schedule.list", (ArrayList<? extends Parcelable>) schedule_entry_list);
        setResult(Activity.RESULT_OK, intent);

        if (handler != null) {
            // Drops a pending loading-dialog dismissal posted by onDialogOkClick so it cannot run
            // after finish.
            handler.removeCallbacksAndMessages(null);
        }
        finish();
    }

    /**
     * Minutes are the remainder within the hour times 15. Example: block 30 gives 30 % 4 = 2, so
     * 30 minutes.
     */
    private int convertMin(int firstBlockIndex) {
        // block index is 15 mins. by right if first block starts at 0
        // then min will be 0.
        // calculate the extra index
        return (firstBlockIndex % 4) * 15;
    }

    /**
     * Four blocks per hour, so integer division gives the hour. Example: block 30 gives hour 7.
     */
    private int convertHour(int firstBlockIndex) {
        return firstBlockIndex / 4;
    }

    /**
     * Adds rows from template entries on top of any rows already loaded. Each entry gives a row at
     * its start block and, when the end block differs, a second row at the end block with the same
     * position, both with slow mode off. Example: 08:00 to 09:30 gives blocks 32 and 38. Then it
     * attaches the adapter and sorts.
     */
    private void InitalizeListView() {
        if (Entries != null) {
            if (Entries.size() > 0) {
                for (AxisTemplateEntry entry : Entries) {
                    int firstBlock = entry.getStartHours() * 4 + entry.getStartMinutes() / 15;
                    int secBlock = entry.getEndHours() * 4 + entry.getEndMinutes() / 15;

                    // first entry
                    ListScheduleEntry listscheduleentry = new ListScheduleEntry();
                    listscheduleentry.firstBlockIndex = firstBlock;
                    listscheduleentry.slowMode = false;
                    listscheduleentry.percentage = entry.getBlindPosition();
                    listviewData.add(listscheduleentry);

                    // second entry
                    if (firstBlock != secBlock) {
                        listscheduleentry = new ListScheduleEntry();
                        listscheduleentry.firstBlockIndex = secBlock;
                        listscheduleentry.slowMode = false;
                        listscheduleentry.percentage = entry.getBlindPosition();
                        listviewData.add(listscheduleentry);
                    }
                }
            }
        }

        adapter = new ScheduleCreationAdapter(ScheduleListActivity.this,
                R.layout.schedule_listmenu_rowitem, listviewData);
        adapter.setListener(this);
        listView.setAdapter(adapter);

        ListComparator c = new ScheduleListActivity.ListComparator();
        // Sorting happens after setAdapter on the same list object the adapter holds, so the
        // notify call below is what shows the new order.
        Collections.sort(listviewData, c);

        adapter.notifyDataSetChanged();

    }

    @Override
    public void setOnLongClickListener(final int position) {
        ShowDeleteDialog(position);
    }

    @Override
    public void setOnSeekBarChangeListener(int percentage, int position) {
    }

    @Override
    public void setOnTimeClickListener(int position) {
        // State 1 and the stored position make the next OnTimeSet retime this row. The picker is
        // preloaded with the row's current block.
        state = 1;
        selectedPosition = position;
        pDialog.firstblockIndex = listviewData.get(position).firstBlockIndex;
        if (!pDialog.isAdded()) {
            pDialog.show(getFragmentManager(), TIME_DIALOG_TAG);
        }
    }

    @Override
    public void OnTimeSet(int hours, int minutes) {
        int currentblockindex;
        // Converts the picked time to a block, truncating minutes to the quarter hour. Example:
        // 18:50 gives 72 + 3 = 75.
        currentblockindex = hours * 4 + minutes / 15;
        // Any row already at that block, including the row being retimed, triggers the duplicate
        // dialog and nothing changes.
        if (checkNewEntry(currentblockindex)) {
            Bundle args = new Bundle();
            if (!dEDialog.isAdded()) {
                args.putString("", "duplicate");
                dEDialog.setArguments(args);
                dEDialog.show(getFragmentManager(), "DuplicateEntryDialog");
            }
        } else {
            if (state == 0) {
                ListScheduleEntry listscheduleentry = new ListScheduleEntry();
                listscheduleentry.firstBlockIndex = currentblockindex;
                listscheduleentry.slowMode = false;
                listscheduleentry.percentage = 50;
                listviewData.add(listscheduleentry);
            } else {
                // Retiming changes the row in place, so the sort below may move it away from
                // selectedPosition.
                listviewData.get(selectedPosition).firstBlockIndex = currentblockindex;
            }
            // resort
            ListComparator c = new ScheduleListActivity.ListComparator();
            Collections.sort(listviewData, c);
            adapter.notifyDataSetChanged();

        }
    }

    public void ShowDeleteDialog(final int Position) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this, R.style.CustomDialog);
        AlertDialog alert = adBuilder.create();
        alert.setCanceledOnTouchOutside(false);

        String message = getResources().getString(R.string.delete_schedule_message);
        adBuilder.setTitle(R.string.delete_schedule_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Position is the list index from the long click; after removal the
                        // remaining rows stay in order, so no re-sort is needed.
                        listviewData.remove(Position);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing, just close
                    }
                });
        // The dialog that is shown is this second one, created after the title, message and
        // buttons were set.
        AlertDialog alertDialog = adBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }



    @Override
    public void onDialogOkClick(String inputText) {
        // The template is written first; the loading dialog then shows for two seconds and is
        // dismissed by a callback posted on the handler, which SaveSchedule cancels if the
        // activity finishes first.
        editTextDialog.dismiss();
        SaveTemplate(inputText);
        showLoadingDialog();
        Runnable mLongPressed = new Runnable() {
            public void run() {
                if (loadingDialog != null) {
                    // dismissAllowingStateLoss lets the delayed dismissal run even if the state
                    // has already been saved.
                    loadingDialog.dismissAllowingStateLoss();
                }
            }
        };
        handler.postDelayed(mLongPressed, 2000);

    }

    public void showLoadingDialog() {
        loadingDialog = new connectionDialog();

        Bundle b = new Bundle();
        // The connection dialog reads its text from this argument, set here to the template-saved
        // string.
        b.putString("Looking for Gear...", getString(R.string.template_saved));
        loadingDialog.setArguments(b);
        loadingDialog.setCancelable(false);
        loadingDialog.show(getFragmentManager(), "popupDialog");
    }

    /**
     * Builds a custom toast view: a centred, rounded text box with a fixed message, shown for the
     * long duration in the middle of the screen.
     */
    private void showTemplateSavedMessage() {
        Toast toast = new Toast(this);
        LinearLayout toastLayout = new LinearLayout(this);
        TextView toastTextView = new TextView(this);
        toastTextView.setBackground(getResources().getDrawable(R.drawable.rounded_textbox));
        toastTextView.setTextColor(getResources().getColor(R.color.toastBackground));
        toastTextView.setGravity(Gravity.CENTER);
        toastTextView.setTextAppearance(this, R.style.roboto_light_small);
        toastTextView.setText("✓ Template saved!");
        toastLayout.addView(toastTextView);
        toast.setView(toastLayout);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onDialogCancelClick() {
        editTextDialog.dismiss();
    }

    /**
     * Stores a template with the enabled days and a fixed description. The rows are merged first
     * so no two entries share a time. Entries are written only when the returned ID is positive,
     * and each one's start and end are the row's block time.
     */
    private void SaveTemplate(String name) {
        AxisTemplate template;
        template = new AxisTemplate();
        template.setTemplateName(name);
        template.setSunday(getDayEnabled()[0] ? 1 : 0);
        template.setMonday(getDayEnabled()[1] ? 1 : 0);
        template.setTuesday(getDayEnabled()[2] ? 1 : 0);
        template.setWednesday(getDayEnabled()[3] ? 1 : 0);
        template.setThursday(getDayEnabled()[4] ? 1 : 0);
        template.setFriday(getDayEnabled()[5] ? 1 : 0);
        template.setSaturday(getDayEnabled()[6] ? 1 : 0);

        template.setTemplateDescription("Custom Template");
        RepopulateCustomUI();
        // The ID comes back as a long and is cast to int; the check below treats zero or negative
        // as not stored.
        int templateID = (int) templateManager.addAxisTemplate(template);

        if (templateID > 0) {

            for (ListScheduleEntry entry : listviewData) {
                AxisTemplateEntry templateentry = new AxisTemplateEntry();
                templateentry.setTemplateID(templateID);
                templateentry.setSlowMode(entry.slowMode ? 1 : 0);
                // Same block arithmetic as convertHour and convertMin, written inline.
                templateentry.setHours(entry.firstBlockIndex / 4, entry.firstBlockIndex / 4);
                templateentry.setMinutes(entry.firstBlockIndex % 4 * 15, entry.firstBlockIndex % 4 * 15);
                templateentry.setBlindPosition(entry.percentage);
                templateManager.addAxisTemplateEntry(templateentry);
            }
        }

    }

    /**
     * Returns how many blocks lie between the end of the first entry and the start of the second;
     * a negative value means they overlap.
     */
    private int CompareScheduleEntry(ScheduleView.ScheduleEntryTemp s1,
                                     ScheduleView.ScheduleEntryTemp s2) {
        return s2.firstBlockIndex - s1.lastBlockIndex;
    }


    /**
     * Returns true if any row starts at the given block. It scans the whole list without stopping
     * early, and an empty list gives false.
     */
    public boolean checkNewEntry(int startingblockindex) {
        Iterator<ListScheduleEntry> listiterator = listviewData.iterator();
        boolean found = false;
        while (listiterator.hasNext()) {
            ListScheduleEntry entry = listiterator.next();
            Log.d(tag, String.valueOf(listiterator.hasNext()));
            if (startingblockindex == entry.firstBlockIndex) {

                found = true;
            }
        }
        return found;
    }


    /**
     * Removes each row whose block equals the last kept row's block, then refreshes the list. This
     * only catches duplicates that sit next to each other, so the list must be sorted first.
     * Example: blocks 4, 4, 8 become 4, 8, while an unsorted 4, 8, 4 would keep all three.
     */
    public void RepopulateCustomUI() {
        Iterator<ListScheduleEntry> listiterator = listviewData.iterator();
        ListScheduleEntry s = new ListScheduleEntry();
        int listsize = 0;
        while (listiterator.hasNext()) {
            ListScheduleEntry entry = listiterator.next();
            Log.d(tag, String.valueOf(listiterator.hasNext()));
            if (listsize == 0) {
                s = entry;
                listsize += 1;
            } else {

                if (s.firstBlockIndex == entry.firstBlockIndex) {
                    // Removing through the iterator is what allows deleting while iterating
                    // without a ConcurrentModificationException.
                    listiterator.remove();
                } else if (s.firstBlockIndex != entry.firstBlockIndex && listiterator.hasNext()) {
                    s = entry;
                }
            }
            Log.d(tag, String.valueOf(entry.firstBlockIndex / 4));

        }
        adapter.notifyDataSetChanged();
        // Setting the adapter again after notifying forces the ListView to rebind all of its rows.
        listView.setAdapter(adapter);
    }


    /**
     * Returns 0 when both rows share a time, otherwise 1 when they share a blind position,
     * otherwise 2; time is checked first, so equal time and position give 0.
     */
    public int classifyPair(ListScheduleEntry entry1, ListScheduleEntry entry2) {
        int relation = 0;
        if (entry1.firstBlockIndex == entry2.firstBlockIndex) {
            Log.d(tag, "found same time");
            relation = 0;
        } else if (entry1.percentage == entry2.percentage) {
            Log.d(tag, "found same position");
            relation = 1;
        } else {
            relation = 2;
        }
        return relation;
    }


    /**
     * Orders rows by ascending start block. Collections.sort is stable, so rows with equal blocks
     * keep their relative order, which RepopulateCustomUI relies on when it keeps the first of
     * them.
     */
    public class ListComparator implements Comparator<ScheduleListActivity.ListScheduleEntry> {
        @Override
        public int compare(ListScheduleEntry entry1,
                           ListScheduleEntry entry2) {
            // order by starting block
            return entry1.firstBlockIndex - entry2.firstBlockIndex;
        }
    }


    /**
     * One list row: firstBlockIndex is the start time in 15-minute blocks (hours * 4 + minutes /
     * 15) and percentage is the blind position. lastBlockIndex is not set anywhere in this class,
     * so it stays 0.
     */
    static class ListScheduleEntry {
        public int firstBlockIndex;
        public int lastBlockIndex;
        public int percentage = 0;
        /**
         * A boxed Boolean that starts at false; code here reads and writes it as a plain boolean.
         */
        public Boolean slowMode = false;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Uses the default adapter, so the result depends on the device having Bluetooth.
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Either the GPS or the network provider being on counts as location enabled.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }

    /**
     * When either service is off, it shows the overlay. If only location is off, it opens the
     * location dialog. If Bluetooth is off, whatever the location state, it asks the system to
     * enable Bluetooth and sets locationStatus so location is checked after that result.
     */
    public void checkConnection() {
        if (!isBluetoothEnabled() || !isLocationEnabled()) {
            locationStatus = false;
            final boolean bluetooth = isBluetoothEnabled();
            final boolean location = isLocationEnabled();
            fadeScreen.setVisibility(View.VISIBLE);
            fadeScreen.bringToFront();
            fadeScreen.invalidate();
            if (bluetooth && !location) {
                if (!isShown) enableLocationPopup();
            }
            // The condition reduces to Bluetooth being off, since the first clause already needs
            // it.
            if (!bluetooth && !location || !bluetooth) {
                locationStatus = true;
                popupCount = 1;
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * Shows at most one dialog, and only while location is still off. Whenever it is dismissed it
     * clears the guard and hides the overlay, and it opens the location settings screen if the
     * allowed-providers setting is null or empty.
     */
    private void enableLocationPopup() {
        if (!isShown) {
            if (!isLocationEnabled()) {
                isShown = true;

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ScheduleListActivity.this);
                builder.setTitle("This app needs location access");
                builder.setMessage("Enable either GPS or any other location service to find current location. Click OK to go to location services settings to let you do so.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // LOCATION_PROVIDERS_ALLOWED is a deprecated secure setting; a null or
                        // empty value is what counts here as no provider allowed.
                        String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                        isShown = false;
                        fadeScreen.setVisibility(View.GONE);
                        if (provider == null || provider.equals("")) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }


                });
                builder.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After Bluetooth is enabled the overlay is hidden and, if requested, the location prompt
        // follows; enableLocationPopup shows nothing when location is already on. A refusal keeps
        // the overlay on top, so tapping it asks again.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                fadeScreen.setVisibility(View.GONE);
                if (locationStatus) {
                    popupCount = 2;
                    enableLocationPopup();
                }
            } else if (resultCode == RESULT_CANCELED) {
                fadeScreen.setVisibility(View.VISIBLE);
                fadeScreen.bringToFront();
            }
        }
    }


    @Override
    public void disconnectConnections() {
        Log.d(tag, "disconnect from control");
    }

    private void CloseActivity() {
        finish();
    }
}
