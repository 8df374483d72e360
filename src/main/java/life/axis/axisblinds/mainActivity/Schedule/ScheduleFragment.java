/*
 * Shows the schedule groups saved for the user's gears and sends each gear its combined weekly
 * schedule over Bluetooth. When a group is edited, toggled or deleted, the fragment changes the
 * group's stored state. It then gathers every active entry for that gear, sorts the entries and
 * checks them for collisions. It encodes them into a string of 10-character entries and rotates it
 * to start at the next upcoming entry. SendSchedule passes the gear's address to MainActivity and
 * starts scanning, StartSendingPackage hands the package to the Bluetooth helper and arms a
 * 15-second timeout, and SendComplete or that timeout settles the stored state. Most of this is
 * coordinated through shared fields (state, actionMode, SelectPosition, schedulePackage,
 * ScheduleCount, scheduleState), so the order in which they are set before each step matters.
 */
package life.axis.axisblinds.mainActivity.Schedule;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.ScanManager;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.scheduling.ScheduleListActivity;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisSchedule;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;

/**
 * Acts as the listener for list item clicks and long clicks, the adapter's switch and error
 * callbacks, and schedule manager changes, so every user action on the list lands in this one
 * class. The state and actionMode codes reuse small numbers across meanings: SCHEDULE_CONFLICT,
 * READING and the literal 0 share 0, DELETE_SCHEDULE and TOGGLING share 1, FOUND_DUPLICATES and
 * CREATING share 2, and NONE is -1 for both fields.
 */
public class ScheduleFragment extends Fragment implements View.OnClickListener, ScheduleManager.ScheduleListener, ScheduleAdapter.SwitchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ScheduleAdapter.ErrorClickListener {
    private View rootView;
    private ListView listView;
    private ScheduleManager axisScheduleManager;
    private AxisGearManager axisGearManager;
    private FrameLayout fadeScreen;
    private RelativeLayout rLayout;
    private ScanManager scanManager;
    private Snackbar snackbar;
    private BluetoothGeneralHelper helper;

    private int mode = NONE_MODE;
    private static final String tag = "ScheduleFragment";
    private List<AxisScheduleGroup> mScheduleGroup;
    private static final int fragmentPosition = 2;
    public static final int CUSTOM_MODE = 1;
    public static final int NONE_MODE = 0;

    /**
     * Which operation the current send belongs to: 0 for an edit, TOGGLING, CREATING, DELETING or
     * NONE. The timeout in StartSendingPackage picks its failure dialog from this value, and NONE
     * leads to no dialog at all.
     */
    public int actionMode = NONE;
    /**
     * Set by ScheduleSortNew when the gear's package holds more than 25 entries, and cleared at
     * the start of every ScheduleSortNew. While it is true, SendSchedule shows the
     * maximum-schedule dialog instead of connecting.
     */
    private boolean ReachMax = false;
    /**
     * Seconds since midnight when the last package send began; the timeout runnable compares
     * against it. Because it is static, every instance of the fragment shares it.
     */
    static int currentTime;
    public static final int DELETE_SCHEDULE = 1;
    /**
     * Group state captured around a send; SendComplete and changeScheduleOnLostFocus write it back
     * into selectedScheduleGroup. SendSchedule overwrites it with the group's state at that
     * moment, so a completed send restores whatever state the group had when SendSchedule ran. It
     * is static, like currentTime.
     */
    private static int scheduleState;
    private Handler handler;
    /**
     * In milliseconds. StartSendingPackage delays the timeout check by this amount and also
     * compares the elapsed seconds against this value divided by 1000, that is 15 seconds.
     */
    private static final int CONNECTION_DELAY = 15000;
    private static final int DIRECT_CONNECTION_DELAY = 5000;
    private AxisScheduleGroup selectedScheduleGroup;
    public AxisGearDevice device;
    /**
     * Values taken by state. Group records also store some of them: a group whose stored state is
     * READ_SCHEDULE (3) or CONNECTION_FAILED_ON_DELETE (7) is one whose last send failed, and
     * onSelect reopens the matching retry dialog for it. Otherwise groups store 0 for off and 1
     * for on.
     */
    public static final int SCHEDULE_CONFLICT = 0;
    public static final int FOUND_DUPLICATES = 2;
    public static final int TOGGLING = 1;
    public static final int READ_SCHEDULE = 3;
    public static final int READING = 0;
    public static final int DELETING = 3;
    public static final int CREATING = 2;
    public static final int NONE = -1;
    public static final int CONNECTION_FAILED = 4;
    public static final int CONNECTION_FAILED_TOGGLE = 5;
    public static final int CREATE_FAILED = 6;
    public static final int CONNECTION_FAILED_ON_DELETE = 7;


    AlertDialog alertDialog;
    /**
     * Progress spinner in the list layout. It stays null when the empty-gear layout is shown, so
     * every use checks for null first.
     */
    private View selectedProgress = null;

    /**
     * Chooses which dialog showDialog builds and whether SendComplete deletes. ScheduleSortNew
     * treats a state of SCHEDULE_CONFLICT (0) or FOUND_DUPLICATES (2) as a fresh finding, so
     * callers set it to NONE or DELETE_SCHEDULE before rebuilding a package. A leftover 0 or 2
     * would otherwise block the send.
     */
    public int state = NONE;

    private final int NOCONFLICT = 0;
    private final int DUPLICATE = 1;
    private final int CONFLICT = 2;
    private boolean upcomingEntryFound = false;
    /**
     * True while a delete is being sent. The timeout and showErrorDialog then mark the group
     * CONNECTION_FAILED_ON_DELETE instead of READ_SCHEDULE, and the retry dialogs take their
     * delete branch.
     */
    private boolean stateDelete = false;
    /**
     * True when the package is the fixed one-entry package, sent because no active entries remain
     * for the gear. StartSendingPackage then uses the DeletePackage stage instead of
     * SendingPackage.
     */
    private boolean changeStatetoDelete = false;
    /**
     * While this is true, OnScheduleModified skips its refresh. InitializeList clears it every
     * time the list is rebuilt.
     */
    boolean state_delete = false;
    /**
     * Read by the delayed timeout check in StartSendingPackage. Setting it true cancels a pending
     * timeout even after onCreateView has replaced the Handler that holds it.
     */
    public boolean StopRunnable = false;
    private BluetoothDevice connectedBtDevice = null;
    /**
     * Index in Gschedules of the group being acted on. The retry dialogs and the timeout look the
     * group up again through this index, so it must still point at the same group after the lists
     * are reloaded.
     */
    private int SelectPosition = -1;
    /**
     * Schedule entries and groups as last read from the database. ScheduleSortNew and the dialogs
     * work on these in-memory objects, so a setState on a group already affects the next package
     * build, whether or not the database has been updated.
     */
    List<Schedule> schedules;
    List<AxisScheduleGroup> Gschedules;
    /**
     * Number of 10-character entries in schedulePackage; it is passed to the Bluetooth helper
     * together with the package.
     */
    private int ScheduleCount = 0;
    /**
     * Counts toggles since the list was last built. onSwitchToggleListener sends only when the
     * count is exactly 1 and resets it to 0 after sending; InitializeList resets it as well.
     */
    private int togglecount = 0;
    /**
     * Group IDs that ConflictCheck found colliding with other entries on the gear. The conflict
     * dialog turns these groups off.
     */
    List<Integer> ConflictSchedules;
    /**
     * Encoded package for the gear, or one of the markers "FOUND CONFLICT" and "FOUND DUPLICATE"
     * returned by ScheduleSortNew. Callers compare against the markers before sending.
     */
    public String schedulePackage = "";
    private boolean tf = true;
    /**
     * Index of the group just edited, found by RefreshList. After the delayed send it is set to
     * -1, so the next refresh skips the send unless the group is matched again.
     */
    private int editPosition = 0;
    /**
     * The rotated package as produced by FinalSort, or the fixed one-entry package when a toggle
     * leaves nothing to send.
     */
    public String firstScheduleEntry;
    /**
     * Kind of send that StartSendingPackage requests: SendingPackage normally, DeletePackage when
     * changeStatetoDelete is set.
     */
    public int stage = -1;
    public final int ResetPackage = 0;
    public final int SendingPackage = 1;
    public final int DeletePackage = 2;
    String[] old_firmware_version = {"03.28.17", "04.04.17"};
    /**
     * Number of completed sends since SendSchedule last reset it.
     */
    public int sendcount = 0;
    /**
     * Group IDs turned off by the last accepted conflict; the Cancel button of the toggle-failure
     * dialog turns them back on. After the conflict dialog it refers to the same list object as
     * ConflictSchedules did at that time.
     */
    private List<Integer> temp = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The managers are built fresh on every view creation, including each detach and attach
        // done by refreshScheduleView, so everything shown is read from the database at that
        // moment.
        axisScheduleManager = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(getContext())));
        axisGearManager = new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(getContext())));
        // With no gears saved, only the empty-state layout is shown. listView, handler, fadeScreen
        // and both schedule lists keep their earlier values (null on first creation), so the code
        // that uses them assumes gears exist.
        if (axisGearManager.isEmpty()) {
            rootView = inflater.inflate(R.layout.schedule_fragment, container, false);
            ViewGroup div1 = (LinearLayout) rootView.findViewById(R.id.layout_custom_empty);
            div1.setVisibility(View.VISIBLE);
            ViewGroup div2 = (RelativeLayout) rootView.findViewById(R.id.rel_layout);
            div2.setVisibility(View.GONE);
        } else {
            rootView = inflater.inflate(R.layout.schedule_fragment, container, false);
            ViewGroup div1 = (LinearLayout) rootView.findViewById(R.id.layout_custom_empty);
            div1.setVisibility(View.GONE);
            ViewGroup div2 = (RelativeLayout) rootView.findViewById(R.id.rel_layout);
            div2.setVisibility(View.VISIBLE);
            listView = rootView.findViewById(R.id.schedule_list);
            selectedProgress = rootView.findViewById(R.id.circular_progress);
            if (selectedProgress != null) {
                selectedProgress.setVisibility(View.GONE);
            }
            listView.setVisibility(View.VISIBLE);
            fadeScreen = rootView.findViewById(R.id.fade_screen);
            rLayout = rootView.findViewById(R.id.rel_layout);
            // The empty click listener makes the fade overlay consume taps, so the list underneath
            // cannot be touched while the overlay is visible.
            fadeScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // Both lists are loaded here only when gears exist; RefreshList and every detach and
            // attach reload them.
            schedules = axisScheduleManager.getScheduleFromDatabase();
            Gschedules = axisScheduleManager.getScheduleGroupFromDatabase();
            // A new Handler is created on each view creation, and
            // handler.removeCallbacksAndMessages no longer reaches callbacks posted on an older
            // one. The StopRunnable check inside the timeout is what stops those.
            handler = new Handler();

            InitializeList();
        }

        // The tag "pos2" identifies this page's root view by its position, fragmentPosition.
        rootView.setTag("pos" + fragmentPosition);

        return rootView;
    }

    /**
     * Debug helper that logs each schedule's start time and blind position.
     */
    public void displayallentry() {
        for (Schedule schedule : schedules) {
            Log.d(tag, schedule.getStartHours() + ":" + schedule.getStartMinutes() + " " + schedule.getBlindPosition());
        }

    }

    /**
     * Binds both lists to a new ScheduleAdapter and registers this fragment for the adapter's
     * switch and error callbacks. togglecount and state_delete are reset first, so the first
     * toggle after a rebuild sends again and OnScheduleModified refreshes again.
     */
    private void InitializeList() {

        Log.d(tag, "refresh");
        togglecount = 0;
        state_delete = false;
        final ScheduleAdapter adapter = new ScheduleAdapter(getContext(), R.layout.listview_item_row, Gschedules, schedules);

        adapter.setOnCheckListener(this);
        adapter.setOnClickListener(this);

        listView = rootView.findViewById(R.id.schedule_list);

        listView.setAdapter(adapter);

        View emptyView = rootView.findViewById(R.id.schedule_empty);

        // The adapter's count decides between the empty placeholder and the list. INVISIBLE keeps
        // each view's layout space.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
        }

        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Called with the group that was just saved or changed. It reloads both lists, redraws the
     * view, finds the group's new index and rebuilds the gear's package. One second later it
     * either shows the conflict or duplicate dialog or sends the package. A group ID of -1 means
     * there is nothing to send, so only the spinner is hidden; with Bluetooth off it only asks
     * MainActivity to check the connection.
     */
    public void RefreshList(AxisScheduleGroup groupIDUpdated) {
        Log.d(tag, "refresh list");
        if (((MainActivity) getActivity()).isBluetoothEnabled()) {

            // Cancels any pending timeout or delayed send from an earlier action before a new one
            // starts.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            StopRunnable = true;

            schedules = axisScheduleManager.getScheduleFromDatabase();

            Gschedules = axisScheduleManager.getScheduleGroupFromDatabase();

            int SizeAfter = Gschedules.size();
            for (AxisSchedule schedule : schedules) {
                Log.d(tag, "schedule description from database" + schedule.getScheduleGroupID() + " " + schedule.toString());
            }
            for (AxisScheduleGroup schedule : Gschedules) {
                Log.d(tag, "schedule description from database" + schedule.getScheduleGroupID());
            }

            for (AxisSchedule schedule : schedules) {
                for (AxisScheduleGroup group : Gschedules) {
                    int diff = schedule.getScheduleGroupID() != group.getScheduleGroupID() ? 1 : 0;
                    if (diff == SizeAfter) {
                        axisScheduleManager.deteleSchedule(schedule.getScheduleGroupID());
                    }
                }
            }

            // Both lists are read again because the loop above may have deleted schedules, and the
            // later steps need the database as it now is.
            schedules = axisScheduleManager.getScheduleFromDatabase();
            Gschedules = axisScheduleManager.getScheduleGroupFromDatabase();
            for (AxisSchedule schedule : schedules) {
                Log.d(tag, "schedule description from database" + schedule.getScheduleGroupID() + " " + schedule.toString());
            }

            for (AxisScheduleGroup schedule : Gschedules) {
                Log.d(tag, "schedule description from database" + schedule.getScheduleGroupID());
            }

            Log.d(tag, "refresh list");
            refreshView();


            // Sets editPosition to the updated group's index in the freshly read list; if no group
            // matches, editPosition keeps its previous value.
            for (final AxisScheduleGroup group : Gschedules) {
                if (group.getScheduleGroupID() == groupIDUpdated.getScheduleGroupID()) {
                    editPosition = Gschedules.indexOf(group);
                }
            }

            if (groupIDUpdated.getScheduleGroupID() != -1) {
                int bit = 0;
                for (AxisScheduleGroup group1 : Gschedules) {

                    // Only the first group on the same gear whose state is not 3 triggers a
                    // rebuild, counted by bit. The build is done for editPosition, the updated
                    // group, and covers every active group on that gear.
                    if (group1.getDeviceGearAddress().equalsIgnoreCase(groupIDUpdated.getDeviceGearAddress()) && group1.getSchedulestate() != 3 && bit == 0) {

                        Log.d(tag, "Same gear with multiple schedule found" + String.valueOf(editPosition));

                        schedulePackage = ScheduleSortNew(editPosition);
                        bit++;
                    }
                }

                // Delays the action by one second. Gschedules and editPosition are read when the
                // runnable runs, not at posting time.
                if (editPosition != -1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Either marker means ConflictCheck left state at SCHEDULE_CONFLICT or
                            // FOUND_DUPLICATES, which showDialog uses to choose the dialog.
                            if (schedulePackage.equalsIgnoreCase("FOUND DUPLICATE") || schedulePackage.equalsIgnoreCase("FOUND CONFLICT")) {
                                Log.d(tag, "show dialog refresh list");
                                SelectPosition = editPosition;
                                showDialog(Gschedules.get(editPosition));
                            } else {
                                // actionMode 0 makes a timeout on this send show the edit retry
                                // dialog (CONNECTION_FAILED).
                                actionMode = 0;
                                SelectPosition = editPosition;
                                SendSchedule(Gschedules.get(editPosition), 2);
                                editPosition = -1;

                            }
                        }
                    }, 1000);
                }
            } else {
                stopProgressDialog("On Resume");
            }

        } else {
            ((MainActivity) getActivity()).CheckConnection();
        }
    }

    /**
     * ThreadUtils.runOnUiThread lets callbacks arriving on other threads trigger the redraw.
     */
    private void refreshView() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshScheduleView();
            }
        });
    }


    /**
     * Detaching and reattaching the fragment destroys and recreates its view, so onCreateView runs
     * again and reads everything from the database. commitAllowingStateLoss lets this happen after
     * the state has been saved without throwing.
     */
    public void refreshScheduleView() {
        if (!isDetached()) {
            getFragmentManager()
                    .beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Starts a send for one group: records it as selectedScheduleGroup, captures its state in
     * scheduleState, looks up its gear and passes the gear's address to MainActivity to scan for,
     * with the loading dialog set up for a delete or a save. schedulePackage and ScheduleCount
     * must already be built, because StartSendingPackage sends them later.
     */
    public void SendSchedule(AxisScheduleGroup GroupscheduleSelected, int i) {
        Log.d(tag, "inside send schedule");

        // ReachMax comes from the most recent ScheduleSortNew. Over the limit, nothing is sent,
        // and the dialog's OK turns the group off instead.
        if (!ReachMax) {

            selectedScheduleGroup = GroupscheduleSelected;
            scheduleState = GroupscheduleSelected.getSchedulestate();
            sendcount = 0;
            // getDeviceByBt must find the gear, since device.getBtAddress is called right after.
            device = axisGearManager.getDeviceByBt(GroupscheduleSelected.getDeviceGearAddress());
            // Logs the package about to be sent.
            AxisLogger.addEntry(getContext(), tag, schedulePackage);
            ((MainActivity) getActivity()).setDeviceAddressToConnect(device.getBtAddress());
            ((MainActivity) getActivity()).setConnectionType(3);
            ((MainActivity) getActivity()).initializeHelperListener();
            if (state == DELETE_SCHEDULE) {
                ((MainActivity) getActivity()).setLoadingDialogParameterForDelete(true, GroupscheduleSelected);
            } else {
                ((MainActivity) getActivity()).setLoadingDialogParameterForDelete(false, GroupscheduleSelected);
            }
            ((MainActivity) getActivity()).StartScanningIfnotScanning();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.maximum_schedule_title)
                    .setMessage(R.string.maximum_schedule_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // OK turns the selected group off and saves it, so the over-limit
                            // entries are not kept active. It also clears alertDialog, so the next
                            // over-limit dialog can be shown.
                            scheduleState = selectedScheduleGroup.getSchedulestate();
                            selectedScheduleGroup.setState(0);
                            axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
                            state = NONE;
                            Log.d(tag, "max schedule title");
                            refreshView();
                            ScheduleCount = 0;
                            alertDialog = null;
                        }
                    });
            builder.setCancelable(false);
            // Only one over-limit dialog is built while alertDialog is set.
            if (alertDialog == null) {
                alertDialog = builder.create();
                if (!alertDialog.isShowing())
                    builder.create().show();
            }
        }
    }

    /**
     * Seconds since local midnight; for example 13:05:20 gives 13*3600 + 5*60 + 20 = 47120.
     */
    private int getTime() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }



    /**
     * One schedule entry on one day. Days runs from 1 for Sunday to 7 for Saturday, the same
     * numbering as Calendar.DAY_OF_WEEK and returnActualDay. A 07:35 start gives Hours 30 and
     * StartMinutes 35, and the package writes the hour back as 30/4 = 7. GroupID is the owning
     * group; ScheduleSortNew sets EndHours and EndMinutes to 0.
     */
    public class ScheduleData {
        public int Days;
        public int EndHours;
        public int Hours;
        public int StartMinutes;
        public int percentage;
        public int EndMinutes;
        public int SlowMode;
        public int GroupID;
    }

    /**
     * True when currentSchedule is on (state 1) and on the same gear, with addresses compared
     * ignoring case. The selected group therefore contributes entries only if it is on itself.
     */
    public boolean ToggledOn(AxisScheduleGroup currentSchedule, AxisScheduleGroup SelectedScheduleGroup) {
        return (currentSchedule.getDeviceGearAddress().equalsIgnoreCase(SelectedScheduleGroup.getDeviceGearAddress()) && currentSchedule.getSchedulestate() == 1);
    }

    /**
     * Builds the package for the gear of Gschedules[gearSelected]. Each active group on that gear
     * expands to one ScheduleData per schedule per enabled weekday. The list is then sorted and
     * checked by ConflictCheck, and the method either returns a marker string or rotates the
     * package with FinalSort and counts its entries into ScheduleCount. It also sets
     * selectedScheduleGroup and resets ReachMax. It returns "" when the gear has no active entries
     * and state is neither 0 nor 2.
     */
    private String ScheduleSortNew(int gearSelected) {
        String packageReturn = "";
        Log.d(tag, "Sorting Schedule");

        List<ScheduleData> TotalCount = new ArrayList<ScheduleData>();
        ScheduleComparatorHours scheduleComparatorHours = new ScheduleComparatorHours();
        ScheduleComparatorDays scheduleComparatorDays = new ScheduleComparatorDays();
        ScheduleComparatorMinutes scheduleComparatorMinutes = new ScheduleComparatorMinutes();
        ScheduleCount = 0;
        ReachMax = false;
        try {

            AxisScheduleGroup SelectedScheduleGroup = Gschedules.get(gearSelected);
            selectedScheduleGroup = SelectedScheduleGroup;


            for (AxisScheduleGroup currentSchedule : Gschedules) {

                if (ToggledOn(currentSchedule, SelectedScheduleGroup)) {

                    int ArrayTemp[] = {currentSchedule.getSunday(), currentSchedule.getMonday(), currentSchedule.getTuesday(),
                            currentSchedule.getWednesday(), currentSchedule.getThursday(), currentSchedule.getFriday(), currentSchedule.getSaturday()};

                    for (Schedule schedule : schedules) {
                        // dayCount runs from 1 to 7 alongside i, so Sunday is day 1 and Saturday
                        // day 7; a group set for Monday and Friday gives Days 2 and 6.
                        int dayCount = 1;
                        if (schedule.getScheduleGroupID() == currentSchedule.getScheduleGroupID()) {
                            for (int i = 0; i < ArrayTemp.length; i++) {
                                if (ArrayTemp[i] == 1) {
                                    ScheduleData TempScheduleData = new ScheduleData();
                                    TempScheduleData.Days = dayCount;
                                    // Hours holds the quarter-hour index of the day
                                    TempScheduleData.Hours = schedule.getStartHours() * 4 + schedule.getStartMinutes() / 15;
                                    TempScheduleData.EndHours = 0;
                                    TempScheduleData.StartMinutes = schedule.getStartMinutes();
                                    TempScheduleData.EndMinutes = 0;
                                    TempScheduleData.percentage = schedule.getBlindPosition();
                                    TempScheduleData.SlowMode = schedule.getSlowMode();
                                    TempScheduleData.GroupID = currentSchedule.getScheduleGroupID();
                                    TotalCount.add(TempScheduleData);
                                }
                                dayCount++;
                            }
                        }
                    }
                }
            }

            // Sorts in three passes: by day, then by quarter within a day, then by minute within a
            // quarter. Collections.sort is stable, so each pass keeps the existing order of
            // entries it compares as equal.
            Collections.sort(TotalCount, scheduleComparatorDays);
            Collections.sort(TotalCount, scheduleComparatorHours);
            Collections.sort(TotalCount, scheduleComparatorMinutes);

            Log.d("DEBUG PURPOSE", "DISPLAYING SORTED ENTRY BY HOUR");
            for (ScheduleData entry : TotalCount) {
                Log.d("DEBUG PURPOSE", " " + entry.Hours + ":" + entry.StartMinutes);
            }

            Log.d(tag, TotalCount.toString());
            Log.d(tag, "");

            // The package is built only when ConflictCheck passes. Otherwise packageReturn stays
            // "" and a marker is returned below.
            if (ConflictCheck(gearSelected, TotalCount)) {
                Log.d("DEBUG PURPOSE", "inside conflict check");
                // each entry is 10 characters: minutes, hour, day, position (hex), slow mode
                for (final ScheduleData entry : TotalCount) {
                    // A percentage below 100 is written as two hex digits (50 becomes "32"), and
                    // 100 or more as "FF". For example, Monday 07:35 at 50 percent with slow mode
                    // 0 gives "3507023200".
                    packageReturn += String.format("%02d", entry.StartMinutes) + String.format("%02d", entry.Hours / 4) + String.format("%02d", entry.Days) + ((entry.percentage < 100) ? String.format("%02x", entry.percentage) : "FF") + String.format("%02d", entry.SlowMode);
                }
            }
            Log.d(tag, "total package" + packageReturn);
            // These checks read the state field that ConflictCheck has just set.
            if (state == SCHEDULE_CONFLICT) {
                return "FOUND CONFLICT";
            } else {
                if (state == FOUND_DUPLICATES) {
                    return "FOUND DUPLICATE";
                } else {
                    packageReturn = FinalSort(packageReturn);
                    firstScheduleEntry = packageReturn;
                    // MaxScheduleCountCheck gives the starting value, and the loop adds one for
                    // each remaining 10-character entry, so ScheduleCount ends equal to the number
                    // of entries. For example, 3 entries with a start of 2 run the loop once and
                    // give 3. Once the count passes 25, ReachMax is set and the over-limit dialog
                    // is prepared.
                    ScheduleCount = MaxScheduleCountCheck(gearSelected, TotalCount);
                    for (int i = ScheduleCount * 10; i < packageReturn.length(); i += 10) {
                        ScheduleCount++;
                        if (ScheduleCount > 25) {
                            Log.d(tag, "MAXIMUM REACH" + ScheduleCount);
                            ReachMax = true;
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.maximum_schedule_title)
                                    .setMessage(R.string.maximum_schedule_message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            scheduleState = selectedScheduleGroup.getSchedulestate();
                                            selectedScheduleGroup.setState(0);
                                            axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
                                            state = NONE;
                                            Log.d(tag, "max reach");
                                            refreshView();
                                            ScheduleCount = 0;
                                            stopProgressDialog("NONE");
                                            alertDialog = null;
                                        }
                                    });
                            builder.setCancelable(false);
                            if (alertDialog == null) {
                                alertDialog = builder.create();
                                if (!alertDialog.isShowing())
                                    builder.create().show();
                            }
                        }
                    }
                    AxisLogger.addEntry(getContext(), tag, "Schedule Package: " + packageReturn);
                }
            }


        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return packageReturn;
    }

    /**
     * Maps a two-digit day field of the package to its short name, from "01" for Sunday to "07"
     * for Saturday; any other value gives "".
     */
    private String returnActualDay(String n) {
        String day = "";
        switch (n) {
            case "01":
                day = "Sun";
                break;
            case "02":
                day = "Mon";
                break;
            case "03":
                day = "Tue";
                break;
            case "04":
                day = "Wed";
                break;
            case "05":
                day = "Thu";
                break;
            case "06":
                day = "Fri";
                break;
            case "07":
                day = "Sat";
                break;
        }
        return day;
    }

    // Rotates the package so that the first entry lying ahead of the current time comes first
    private String FinalSort(String finalSchedule) {

        String sortedString = "";
        upcomingEntryFound = false;
        int convertedMinutes = 0;
        int loopCount = 0;
        // Each entry is turned into a minute of the week: minutes + hour*60 + day*1440. For
        // example, minutes 35, hour 07 and day 02 give 35 + 420 + 2880 = 3335. Day 1 is Sunday,
        // the same scale isAheadOfNow uses.
        for (int i = 0; i < finalSchedule.length(); i += 10) {
            int convertedHours = 0;
            int convertedDays = 0;
            convertedMinutes = Integer.parseInt(finalSchedule.substring(i, i + 2));
            convertedHours = Integer.parseInt(finalSchedule.substring(i + 2, i + 4)) * 60;
            convertedDays = Integer.parseInt(finalSchedule.substring(i + 4, i + 6)) * 24 * 60;
            convertedMinutes = convertedMinutes + convertedHours + convertedDays;
            if (loopCount == finalSchedule.length() / 10) {
                break;
            }
            // Only the first entry that isAheadOfNow accepts decides the rotation. Once
            // upcomingEntryFound is true, later entries are ignored.
            if (!upcomingEntryFound) {
                upcomingEntryFound = isAheadOfNow(convertedMinutes);
                // For example, entries A, B, C with B the first one ahead of now become B C A.
                // When the first entry is already ahead, or no entry is, the package is returned
                // unchanged; an empty input returns "".
                if (upcomingEntryFound && loopCount >= 1) {
                    String temp = finalSchedule.substring(0, i);
                    sortedString = finalSchedule.substring(i, finalSchedule.length()) + temp;
                } else {
                    sortedString = finalSchedule;
                }

            }
            loopCount++;
        }
        return sortedString;

    }

    /**
     * True when minuteOfWeek lies more than 3 minutes after now, on the same Sunday-based week
     * scale. On Monday at 07:30, now is 30 + 7*60 + 2*1440 = 3330; an entry at 3335 is 5 minutes
     * ahead and counts, while one at 3333 does not. The scale does not wrap around the end of the
     * week.
     */
    public boolean isAheadOfNow(int minuteOfWeek) {
        Calendar cal = Calendar.getInstance();
        int currentDay = 0;
        int nowMinuteOfWeek = 0;
        Log.d(tag, "compare Minutes" + minuteOfWeek);
        currentDay = cal.get(Calendar.DAY_OF_WEEK);
        nowMinuteOfWeek = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) + currentDay * 24 * 60;
        if (minuteOfWeek - nowMinuteOfWeek > 3) {
            return true;
        }
        return false;
    }

    /**
     * Looks for entries of the gear's active groups that start on the same day, quarter and
     * minute. The pair scan starts once a second active group is found on the gear and runs again
     * for each further one, so an ID can be listed more than once. It sets state to
     * SCHEDULE_CONFLICT or FOUND_DUPLICATES and returns false when either is set. state is not
     * reset here, so a 0 or 2 left from earlier also gives false.
     */
    private boolean ConflictCheck(int gearSelected, List<ScheduleData> totalCount) {
        Log.d(tag, "Conflict Check");
        int count = 0;
        List<Integer> Ids = new ArrayList<Integer>();
        ConflictSchedules = new ArrayList<>();
        Ids.clear();
        ScheduleListComparator checktoggle = new ScheduleListComparator();
        for (AxisScheduleGroup group : Gschedules) {
            if (group.getDeviceGearAddress().equalsIgnoreCase(Gschedules.get(gearSelected).getDeviceGearAddress())) {
                if (group.getSchedulestate() == 1) {
                    count++;
                    Ids.add(group.getScheduleGroupID());
                    if (count > 1) {
                        // Only neighbouring entries are compared, so a collision is found only
                        // when equal start times end up next to each other after the sort.
                        for (int i = 0; i < totalCount.size() - 1; i++) {
                            int check = checktoggle.compare(totalCount.get(i), totalCount.get(i + 1));
                            // For example, with selected group A and group B both on Monday 07:30,
                            // B's ID is recorded whichever of the two comes first. The conflict
                            // dialog then turns B off rather than A.
                            if (totalCount.get(i).GroupID != Gschedules.get(gearSelected).getScheduleGroupID() && check == 2) {
                                if (!ConflictSchedules.contains(group)) {
                                    state = SCHEDULE_CONFLICT;
                                }
                                ConflictSchedules.add(totalCount.get(i).GroupID);
                            } else if (totalCount.get(i).GroupID == Gschedules.get(gearSelected).getScheduleGroupID() && check == 2) {
                                if (!ConflictSchedules.contains(group)) {
                                    state = SCHEDULE_CONFLICT;
                                }

                                ConflictSchedules.add(totalCount.get(i + 1).GroupID);
                            } else if (totalCount.get(i).GroupID != Gschedules.get(gearSelected).getScheduleGroupID() && check == 1) {
                                state = FOUND_DUPLICATES;
                            } else if (totalCount.get(i).GroupID == Gschedules.get(gearSelected).getScheduleGroupID() && check == 1) {
                                if (!ConflictSchedules.contains(group)) {
                                    state = FOUND_DUPLICATES;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int conflict : ConflictSchedules) {
            Log.d(tag, "conflict schedules" + conflict);
        }
        if (state == SCHEDULE_CONFLICT || state == FOUND_DUPLICATES) {
            Log.d(tag, "Conflict  or Duplication Happened");
            return false;
        }
        Log.d(tag, "Conflict Passed");
        return true;
    }

    /**
     * Counts the entries of the gear's active groups, looking at every entry of totalCount except
     * the last. The result is the starting value for ScheduleCount in ScheduleSortNew, so it never
     * exceeds the number of entries.
     */
    private int MaxScheduleCountCheck(int gearSelected, List<ScheduleData> totalCount) {
        int TotalAmount = 0;
        int count = 0;
        for (AxisScheduleGroup group : Gschedules) {
            if (group.getDeviceGearAddress().equalsIgnoreCase(Gschedules.get(gearSelected).getDeviceGearAddress())) {
                if (group.getSchedulestate() == 1) {
                    count++;
                    if (count >= 1) {
                        for (int i = 0; i < totalCount.size() - 1; i++) {
                            if (totalCount.get(i).GroupID == group.getScheduleGroupID()) {
                                TotalAmount++;
                            }
                        }
                    }
                }
            }
        }
        return TotalAmount;
    }


    /**
     * Closes MainActivity's loading dialog, cancels pending callbacks and shows the dialog that
     * state selects for the given group. Its buttons change group states and then either rebuild
     * the package with ScheduleSortNew(SelectPosition) and call SendSchedule, or delete or reopen
     * the group. SelectPosition must index this group in Gschedules for the retry buttons to act
     * on the right one.
     */
    public void showDialog(final AxisScheduleGroup GroupscheduleSelected) {
        try {
            if (((MainActivity) getActivity()).loadingDialog != null) {
                ((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        StopRunnable = true;
        selectedScheduleGroup = GroupscheduleSelected;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(false);

        switch (state) {
            case SCHEDULE_CONFLICT:
                Log.d(tag, "Schedule conflict exist");
                String SchedConflictMessage = getResources().getString(R.string.scheduling_conflict_message);

                builder.setTitle(R.string.scheduling_conflict_title)
                        .setMessage(SchedConflictMessage)
                        .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (int idConfilct : ConflictSchedules) {
                                    Log.d(tag, "schedule_conflict" + idConfilct);
                                }
                                // Proceed turns off every group in ConflictSchedules and saves it,
                                // so the next package build leaves them out. temp keeps the same
                                // list for the toggle-failure Cancel button.
                                if (ConflictSchedules != null) {
                                    temp.clear();
                                    temp = ConflictSchedules;
                                    for (AxisScheduleGroup grp : Gschedules) {
                                        for (Integer conflictID : ConflictSchedules) {
                                            if (grp.getScheduleGroupID() == conflictID) {
                                                scheduleState = grp.getSchedulestate();
                                                grp.setState(0);
                                                Log.d(tag, "Schedule conflict exist" + Gschedules.indexOf(grp));
                                                axisScheduleManager.UpdateScheduleGroup(grp);
                                            }
                                        }
                                    }
                                    // state goes back to NONE first, so the rebuild is not
                                    // reported as another conflict.
                                    state = NONE;
                                    schedulePackage = ScheduleSortNew(SelectPosition);
                                    if (!schedulePackage.isEmpty() && !schedulePackage.equalsIgnoreCase("FOUND DUPLICATE") && !schedulePackage.equalsIgnoreCase("FOUND CONFLICT")) {
                                        actionMode = 0;
                                        SendSchedule(Gschedules.get(SelectPosition), 2);
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel turns off the group that caused the conflict instead.
                        scheduleState = GroupscheduleSelected.getSchedulestate();
                        GroupscheduleSelected.setState(0);
                        axisScheduleManager.UpdateScheduleGroup(GroupscheduleSelected);
                        state = NONE;
                        Log.d(tag, "show dialog");
                        refreshView();
                    }
                });


                break;
            case FOUND_DUPLICATES:
                Log.d(tag, "Duplication found");
                String message = getResources().getString(R.string.schedule_duplicate_message);

                builder.setTitle(R.string.schedule_duplicate_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.goback, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Go back reopens the editor for the duplicated group; Discard
                                // deletes the group and its schedules from the database.
                                startScheduleActivity(GroupscheduleSelected);
                                ((MainActivity) getActivity()).initializeNotifications();
                            }
                        }).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        axisScheduleManager.deteleScheduleGroup(GroupscheduleSelected);
                        axisScheduleManager.deteleSchedule(GroupscheduleSelected.getScheduleGroupID());
                        ((MainActivity) getActivity()).initializeNotifications();
                        Log.d(tag, "show dialog");
                        refreshView();
                    }
                });


                break;
            case DELETE_SCHEDULE:
                Log.d(tag, "Deleting schedule");

                String toggleMessage = getResources().getString(R.string.delete_schedule_message);

                builder.setTitle(R.string.delete_schedule_title)
                        .setMessage(toggleMessage)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A group that is off (state 0) is not part of the gear's package,
                                // so it is deleted locally without contacting the gear.
                                if (GroupscheduleSelected.getSchedulestate() == 0) {
                                    axisScheduleManager.deteleScheduleGroup(GroupscheduleSelected);
                                    axisScheduleManager.deteleSchedule(GroupscheduleSelected.getScheduleGroupID());
                                    Log.d(tag, "show dialog ");
                                    refreshView();
                                    state = NONE;
                                    actionMode = NONE;
                                } else {

                                    // An active group is set to 0 and saved so the rebuilt package
                                    // leaves it out; the gear receives the remaining entries. The
                                    // database rows are deleted only in SendComplete, which checks
                                    // that state is still DELETE_SCHEDULE.
                                    state = DELETE_SCHEDULE;
                                    actionMode = DELETING;
                                    stateDelete = true;
                                    state_delete = true;
                                    scheduleState = GroupscheduleSelected.getSchedulestate();
                                    GroupscheduleSelected.setState(0);
                                    axisScheduleManager.UpdateScheduleGroup(GroupscheduleSelected);
                                    schedulePackage = ScheduleSortNew(SelectPosition);
                                    // When nothing remains, the fixed one-entry package is sent
                                    // with ScheduleCount 1 and changeStatetoDelete set, which
                                    // StartSendingPackage turns into the DeletePackage stage.
                                    if (schedulePackage.isEmpty()) {
                                        changeStatetoDelete = true;
                                        schedulePackage = "0000FF0000";
                                        ScheduleCount = 1;

                                    }
                                    SendSchedule(GroupscheduleSelected, 4);
                                }
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


                break;
            case READ_SCHEDULE:
                Log.d(tag, "Reading schedule with error");

                String message_read = getResources().getString(R.string.read_schedule_message);

                builder.setTitle(R.string.read_schedule_title)
                        .setMessage(message_read)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                // Retry turns the group back on and rebuilds the package. If the
                                // package comes out empty, the previous state is restored and the
                                // editor opens instead.
                                scheduleState = selectedScheduleGroup.getSchedulestate();
                                selectedScheduleGroup.setState(1);
                                Log.d(tag, "inside read_schedule");
                                schedulePackage = ScheduleSortNew(SelectPosition);
                                Log.d(tag, "select position" + SelectPosition);
                                Log.d(tag, schedulePackage);
                                if (!schedulePackage.isEmpty()) {
                                    Log.d(tag, "inside read_schedule not empty");
                                    SendSchedule(selectedScheduleGroup, 2);
                                    axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
                                    actionMode = CREATING;
                                } else {
                                    Log.d(tag, "inside read_schedule empty");
                                    selectedScheduleGroup.setState(scheduleState);
                                    if (handler != null) {
                                        handler.removeCallbacks(null);
                                    }
                                    startScheduleActivity(selectedScheduleGroup);
                                    Toast.makeText(getContext(), "Please make sure the schedules aren't empty", Toast.LENGTH_SHORT).show();
                                }
                                Log.d(tag, "show dialog");
                                refreshView();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                break;
            case CONNECTION_FAILED:
                AxisLogger.addEntry(getContext(), tag, "connection failed because gear is out of range when trying to edit existing schedule");
                String message_connection = getResources().getString(R.string.connection_failed_message_edit);

                builder.setTitle(R.string.connection_failed_title)
                        .setMessage(message_connection)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                // stateDelete tells whether the failed send was a delete. A delete
                                // retry turns the group off again; otherwise the group is turned
                                // on and resent as an edit.
                                if (stateDelete) {
                                    Log.d(tag, "inside schedule deletion connection failed");
                                    scheduleState = Gschedules.get(SelectPosition).getSchedulestate();
                                    Gschedules.get(SelectPosition).setState(0);
                                    axisScheduleManager.UpdateScheduleGroup(Gschedules.get(SelectPosition));
                                    schedulePackage = ScheduleSortNew(SelectPosition);
                                    if (schedulePackage.isEmpty()) {
                                        changeStatetoDelete = true;
                                        schedulePackage = "0000FF0000";
                                        ScheduleCount = 1;

                                    }
                                    SendSchedule(Gschedules.get(SelectPosition), 4);
                                } else {
                                    actionMode = 0;
                                    scheduleState = Gschedules.get(SelectPosition).getSchedulestate();
                                    Gschedules.get(SelectPosition).setState(1);
                                    schedulePackage = ScheduleSortNew(SelectPosition);
                                    Log.d(tag, "select position" + SelectPosition);
                                    SendSchedule(Gschedules.get(SelectPosition), 2);
                                    axisScheduleManager.UpdateScheduleGroup(Gschedules.get(SelectPosition));
                                }
                                refreshView();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                break;
            case CONNECTION_FAILED_TOGGLE:
                Log.d(tag, " connection failed because gear is out of range when trying to toggle schedule");
                String message_toggle = getResources().getString(R.string.connection_failed_message_toggle);

                builder.setTitle(R.string.connection_failed_title)
                        .setMessage(message_toggle)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                if (stateDelete) {
                                    Log.d(tag, "inside schedule deletion connection failed");
                                    scheduleState = Gschedules.get(SelectPosition).getSchedulestate();
                                    Gschedules.get(SelectPosition).setState(0);
                                    axisScheduleManager.UpdateScheduleGroup(Gschedules.get(SelectPosition));
                                    schedulePackage = ScheduleSortNew(SelectPosition);
                                    if (schedulePackage.isEmpty()) {
                                        changeStatetoDelete = true;
                                        schedulePackage = "0000FF0000";
                                        ScheduleCount = 1;

                                    }
                                    SendSchedule(Gschedules.get(SelectPosition), 4);
                                } else {
                                    actionMode = 0;
                                    scheduleState = Gschedules.get(SelectPosition).getSchedulestate();
                                    Gschedules.get(SelectPosition).setState(1);
                                    schedulePackage = ScheduleSortNew(SelectPosition);
                                    Log.d(tag, "select position" + SelectPosition);
                                    // Same as the edit retry, but the send goes out as a toggle.
                                    SendSchedule(Gschedules.get(SelectPosition), 3);
                                    axisScheduleManager.UpdateScheduleGroup(Gschedules.get(SelectPosition));
                                }
                                refreshView();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel turns back on the groups in temp, the ones an earlier conflict
                        // Proceed turned off.
                        if (ConflictSchedules != null) {

                            for (AxisScheduleGroup grp : Gschedules) {
                                for (Integer conflictID : temp) {
                                    if (grp.getScheduleGroupID() == conflictID) {
                                        scheduleState = grp.getSchedulestate();
                                        grp.setState(1);
                                        axisScheduleManager.UpdateScheduleGroup(grp);
                                    }
                                }
                            }
                        }
                        scheduleState = GroupscheduleSelected.getSchedulestate();
                        refreshView();

                    }
                });

                break;
            case CREATE_FAILED:
                Log.d(tag, "Create schedule fail because gear is out of range");
                String message_create = getResources().getString(R.string.create_failed_message);

                builder.setTitle(R.string.create_failed_title)
                        .setMessage(message_create)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry turns the group on and sends only if the rebuilt package
                                // is not empty. actionMode CREATING makes another timeout lead
                                // back to this dialog.
                                scheduleState = GroupscheduleSelected.getSchedulestate();
                                GroupscheduleSelected.setState(1);
                                schedulePackage = ScheduleSortNew(SelectPosition);
                                if (!schedulePackage.isEmpty()) {
                                    SendSchedule(GroupscheduleSelected, 2);
                                }
                                axisScheduleManager.UpdateScheduleGroup(GroupscheduleSelected);
                                actionMode = CREATING;
                                refreshView();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel stores state 3, the same value a timed-out send leaves, so
                        // onSelect later offers the read retry dialog for this group.
                        scheduleState = GroupscheduleSelected.getSchedulestate();
                        GroupscheduleSelected.setState(3);
                        axisScheduleManager.UpdateScheduleGroup(GroupscheduleSelected);
                        refreshView();
                    }
                });

                break;

            case CONNECTION_FAILED_ON_DELETE:
                AxisLogger.addEntry(getContext(), tag, "connection failed because gear is out of range when trying to delete existing schedule");
                String message_connection2 = getResources().getString(R.string.connection_failed_message_delete);

                builder.setTitle(R.string.delete_failed_title)
                        .setMessage(message_connection2)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                // Setting stateDelete means a further timeout marks the group
                                // CONNECTION_FAILED_ON_DELETE again.
                                stateDelete = true;
                                Log.d(tag, "inside schedule deletion connection failed");
                                scheduleState = GroupscheduleSelected.getSchedulestate();
                                GroupscheduleSelected.setState(0);
                                axisScheduleManager.UpdateScheduleGroup(GroupscheduleSelected);
                                schedulePackage = ScheduleSortNew(SelectPosition);
                                if (schedulePackage.isEmpty()) {
                                    changeStatetoDelete = true;
                                    schedulePackage = "0000FF0000";
                                    ScheduleCount = 1;

                                }
                                SendSchedule(GroupscheduleSelected, 4);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                break;
        }


        if (!builder.create().isShowing()) {
            builder.create().show();
        }


    }


    /**
     * Opens ScheduleListActivity through MainActivity, passing the group and its gear as
     * Parcelable extras under the keys below.
     */
    private void startScheduleActivity(AxisScheduleGroup scheduleGroup) {
        AxisGearDevice gearDevice = axisGearManager.getDeviceByBt(scheduleGroup.getDeviceGearAddress());
        Intent intent = new Intent(getContext(), ScheduleListActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("life.axis.scheduleGroup", scheduleGroup);
        extras.putParcelable("life.axis.gearDevices", gearDevice);
        intent.putExtras(extras);
        ((MainActivity) getActivity()).startSchedulingIntent(intent);
    }

    /**
     * Hides the spinner, shows the list again and re-enables the navigation drawer; the argument
     * is only written to the log.
     */
    private void stopProgressDialog(String error) {
        Log.d(tag, " Progress Dialog Is Stopped" + error);
        if (handler != null) {
            handler.removeCallbacks(null);
        }

        if (selectedProgress != null) {
            selectedProgress.setVisibility(View.INVISIBLE);
        }

        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        ((MainActivity) getActivity()).EnableDrawerLayout(true);
    }

    /**
     * When called with false, closes the loading dialog, writes the captured scheduleState back
     * into the group and shows the edit retry dialog (CONNECTION_FAILED). selectedScheduleGroup
     * must already have been set by an earlier send or package build.
     */
    public void changeScheduleOnLostFocus(boolean focus) {

        if (!focus) {
            try {
                if (((MainActivity) getActivity()).loadingDialog != null) {
                    ((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectedScheduleGroup.setState(scheduleState);
            axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
            state = CONNECTION_FAILED;
            actionMode = NONE;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            StopRunnable = true;
            Log.d(tag, "show dialog lost focus");
            showDialog(selectedScheduleGroup);
            Log.d(tag, "show dialog lost focus");
            refreshView();
        }
    }

    /**
     * Stops a running scan, then drops its listener and the reference to it.
     */
    private void stopBluetoothScan() {
        if (scanManager != null) {
            scanManager.stopScanning();
            scanManager.setOnNewDeviceFoundListener(null);
            scanManager = null;
        }
        getActivity();
    }

    /**
     * When the page leaves view, it stops scanning, cancels pending callbacks (including a pending
     * send timeout) and hides the snackbar.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            stopBluetoothScan();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }

    }


    /**
     * Sets StopRunnable and clears listeners, callbacks and references, so nothing posted earlier
     * acts on the destroyed fragment.
     */
    @Override
    public void onDestroy() {
        StopRunnable = true;
        if (axisScheduleManager != null) {
            axisScheduleManager.removeManagerListener(null);
        }
        axisScheduleManager = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (scanManager != null) {
            scanManager.setOnNewDeviceFoundListener(null);
        }
        scanManager = null;
        super.onDestroy();
    }


    /**
     * Handles the end of a send; nothing happens when completed is false. On success, the group's
     * captured state is saved and the loading dialog is replaced for one second by a delete or
     * save dialog. A delete (state DELETE_SCHEDULE or CONNECTION_FAILED_ON_DELETE) then removes
     * the group and its schedules from the database, and all modes go back to NONE.
     */
    public void SendComplete(boolean completed, final boolean deleteState) {
        if (completed) {
            Log.d(tag, "inside schedule deletion send complete");
            // StopRunnable and the cleared callbacks keep the 15-second timeout from firing after
            // a successful send.
            StopRunnable = true;
            selectedScheduleGroup.setState(scheduleState);
            axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
            sendcount++;

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            if (!schedulePackage.isEmpty()) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (((MainActivity) getActivity()).loadingDialog != null) {
                                ((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (deleteState) {
                            AxisLogger.addEntry(getContext(), "delete state --", deleteState + "");
                            ((MainActivity) getActivity()).showLoadingDialog(4);
                        } else {
                            AxisLogger.addEntry(getContext(), "save state --", deleteState + "");
                            ((MainActivity) getActivity()).showLoadingDialog(6);
                        }
                        // handler is read when this runs on the UI thread; the runnable closes the
                        // dialog again one second later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (((MainActivity) getActivity()).loadingDialog != null) {
                                        ((MainActivity) getActivity()).loadingDialog.dismissAllowingStateLoss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);

                    }
                });
            }

            if (state == DELETE_SCHEDULE || state == CONNECTION_FAILED_ON_DELETE) {
                Log.d(tag, "inside schedule deletion send complete");
                axisScheduleManager.deteleScheduleGroup(selectedScheduleGroup);
                axisScheduleManager.deteleSchedule(selectedScheduleGroup.getScheduleGroupID());
                Log.d(tag, "send complete");
                refreshView();
                stateDelete = false;
                changeStatetoDelete = false;
            }
            actionMode = NONE;
            state = NONE;
            changeStatetoDelete = false;
            // Clears the static group selection shared with ScheduleListActivity.
            ScheduleListActivity.SelectedGroupID = -1;
            Log.d(tag, "send complete");
            refreshView();
            Log.d(tag, "Action mode" + actionMode);
        }
    }


    /**
     * Refreshes on every manager change except while state_delete is set, which lasts from a
     * confirmed delete until InitializeList runs again.
     */
    @Override
    public void OnScheduleModified() {
        if (!state_delete) {
            Log.d(tag, " modified refresh");
            refreshView();
        }
    }


    /**
     * Reacts to a tap on a group marked by a failed send. A stored state of READ_SCHEDULE (3)
     * opens the read retry dialog and CONNECTION_FAILED_ON_DELETE (7) opens the delete retry
     * dialog; any other state only resets the flags.
     */
    @Override
    public void onSelect(int pos) {
        SelectPosition = pos;
        actionMode = 0;
        stateDelete = false;
        changeStatetoDelete = false;
        StopRunnable = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        AxisScheduleGroup selectedSchedule = Gschedules.get(pos);
        Log.d(tag, "show dialog onclick");
        if (selectedSchedule.getSchedulestate() == READ_SCHEDULE) {
            state = READ_SCHEDULE;
            showDialog(selectedSchedule);
        } else if (selectedSchedule.getSchedulestate() == CONNECTION_FAILED_ON_DELETE) {
            state = CONNECTION_FAILED_ON_DELETE;
            showDialog(selectedSchedule);
        }
    }

    /**
     * Turns a group on or off and sends the gear's new package. The state is set and saved before
     * ScheduleSortNew, which includes only groups that are on.
     */
    @Override
    public void onSwitchToggleListener(int pos, boolean checked) {
        if (((MainActivity) getActivity()).isBluetoothEnabled()) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            listView = rootView.findViewById(R.id.schedule_list);
            togglecount++;
            actionMode = TOGGLING;
            state = NONE;
            SelectPosition = pos;
            StopRunnable = true;
            scheduleState = Gschedules.get(pos).getSchedulestate();
            if (checked) {

                Gschedules.get(pos).setState(1);
                Toast.makeText(getContext(), "selected schedule has turned on", Toast.LENGTH_SHORT).show();
            } else {
                Gschedules.get(pos).setState(0);
                Toast.makeText(getContext(), "selected schedule has turned off", Toast.LENGTH_SHORT).show();
            }
            axisScheduleManager.UpdateScheduleGroup(Gschedules.get(pos));
            schedulePackage = ScheduleSortNew(pos);
            // A conflict opens the conflict dialog instead of sending.
            if (state != SCHEDULE_CONFLICT) {
                if (!schedulePackage.isEmpty() && togglecount == 1) {
                    SendSchedule(Gschedules.get(pos), 3);
                    togglecount = 0;
                } else if (schedulePackage.isEmpty() && togglecount == 1) {
                    changeStatetoDelete = true;
                    schedulePackage = "0000FF0000";
                    firstScheduleEntry = "0000FF0000";
                    ScheduleCount = 1;
                    SendSchedule(Gschedules.get(pos), 3);
                    togglecount = 0;
                }
            } else {
                Log.d(tag, "show dialog switch toggle");
                showDialog(Gschedules.get(pos));
            }
        }
    }

    /**
     * A long press opens the delete confirmation. Returning true consumes the event, so the item
     * click does not also fire; with Bluetooth off the press is consumed and nothing else happens.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!((MainActivity) getActivity()).isBluetoothEnabled()) {
            return true;
        } else {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            SelectPosition = position;
            StopRunnable = true;
            state = DELETE_SCHEDULE;
            stateDelete = false;
            changeStatetoDelete = false;
            Log.d(tag, "show dialog long click");
            showDialog(Gschedules.get(position));
        }
        return true;
    }

    /**
     * Tapping a group opens its editor; with Bluetooth off nothing happens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (((MainActivity) getActivity()).isBluetoothEnabled()) {
            SelectPosition = position;
            actionMode = 0;
            stateDelete = false;
            changeStatetoDelete = false;
            StopRunnable = true;
            AxisScheduleGroup group = Gschedules.get(position);
            Log.d(tag, "show dialog onclick");
            if (selectedProgress != null) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            startScheduleActivity(group);
        }
    }

    /**
     * Hands schedulePackage and ScheduleCount for idMac to the Bluetooth helper, then arms the
     * timeout by clearing StopRunnable and posting a check CONNECTION_DELAY later. If nothing has
     * set StopRunnable by then, the group is marked failed, the GATT connection for its gear is
     * removed and a retry dialog matching actionMode is shown.
     */
    public void StartSendingPackage(String idMac) {
        if (changeStatetoDelete) {
            stage = DeletePackage;
        } else {
            stage = SendingPackage;
        }
        Log.d(tag, "sending schedule");
        ((MainActivity) getActivity()).getGeneralHelper().sendSchedule(idMac, schedulePackage, ScheduleCount, stage);
        StopRunnable = false;

        currentTime = getTime();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // StopRunnable set to true means SendComplete or a later action has
                        // already handled this send.
                        if (!StopRunnable) {
                            // CONNECTION_DELAY is in milliseconds while getTime is in seconds,
                            // hence the /1000. The difference is taken modulo a day, so a send
                            // started just before midnight still times out.
                            if ((getTime() - currentTime + 24 * 3600) % (24 * 3600) >= CONNECTION_DELAY / 1000) {
                                Log.d(tag, "Schedule Timed out");
                                try {
                                    ((MainActivity) getActivity()).removeLoadingDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Marks the group READ_SCHEDULE, or CONNECTION_FAILED_ON_DELETE
                                // for a delete, and saves it, so onSelect can offer a retry. The
                                // group's previous state goes into scheduleState.
                                scheduleState = selectedScheduleGroup.getSchedulestate();
                                if (stateDelete) {
                                    selectedScheduleGroup.setState(CONNECTION_FAILED_ON_DELETE);
                                } else {
                                    selectedScheduleGroup.setState(READ_SCHEDULE);
                                }
                                axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
                                ScheduleListActivity.SelectedGroupID = -1;
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                try {
                                    ((MainActivity) getActivity()).getGeneralHelper().removeGatt(selectedScheduleGroup.getDeviceGearAddress());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(tag, "send package");
                                refreshView();
                                state = CONNECTION_FAILED;
                                Log.d(tag, "show dialog stop runnable");
                                // actionMode selects the retry dialog: 0 for an edit, TOGGLING for
                                // a toggle, CREATING for a create and DELETING for a delete; NONE
                                // shows no dialog.
                                if (actionMode == 0) {
                                    state = CONNECTION_FAILED;
                                    showDialog(Gschedules.get(SelectPosition));
                                } else if (actionMode == TOGGLING) {
                                    state = CONNECTION_FAILED_TOGGLE;
                                    showDialog(Gschedules.get(SelectPosition));
                                } else if (actionMode == CREATING) {
                                    state = CREATE_FAILED;
                                    showDialog(Gschedules.get(SelectPosition));
                                } else if (actionMode == DELETING) {
                                    state = CONNECTION_FAILED_ON_DELETE;
                                    showDialog(Gschedules.get(SelectPosition));
                                }
                            }
                        }
                    }
                }, CONNECTION_DELAY);
            }
        });

    }

    /**
     * On the UI thread, marks the selected group failed the same way the timeout does. It then
     * shows MainActivity's connection-failed dialog for the given gear instead of a retry dialog
     * from this fragment.
     */
    public void showErrorDialog(final String getConnectedGear) {
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ((MainActivity) getActivity()).removeLoadingDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scheduleState = selectedScheduleGroup.getSchedulestate();
                if (stateDelete) {
                    selectedScheduleGroup.setState(CONNECTION_FAILED_ON_DELETE);
                } else {
                    selectedScheduleGroup.setState(READ_SCHEDULE);
                }
                axisScheduleManager.UpdateScheduleGroup(selectedScheduleGroup);
                ScheduleListActivity.SelectedGroupID = -1;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                refreshView();
                state = CONNECTION_FAILED;
                Log.d(tag, "show dialog stop runnable");
                ((MainActivity) getActivity()).showConnectionFailedDialog(getConnectedGear);

            }
        });
    }

    /**
     * Returns 2 when both entries start on the same day, quarter and minute, and 0 otherwise;
     * ConflictCheck treats 2 as a collision.
     */
    public class ScheduleListComparator implements Comparator<ScheduleData> {

        @Override
        public int compare(ScheduleData lhs, ScheduleData rhs) {
            if (rhs.Days == lhs.Days && rhs.Hours == lhs.Hours && rhs.StartMinutes == lhs.StartMinutes) {
                return 2;
            }
            return 0;
        }
    }


    /**
     * Within one day, orders entries by quarter index, so Hours 30 against 28 gives 2 and the
     * later quarter sorts after; entries on different days compare as equal.
     */
    public class ScheduleComparatorHours implements Comparator<ScheduleData> {

        @Override
        public int compare(ScheduleData lhs, ScheduleData rhs) {
            if (rhs.Days == lhs.Days) {
                return lhs.Hours - rhs.Hours + (lhs.StartMinutes - rhs.StartMinutes) / 60;
            }
            return 0;
        }
    }

    /**
     * Within the same day and quarter, orders entries by minute, so 07:05 against 07:10 gives -5;
     * any other pair compares as equal.
     */
    public class ScheduleComparatorMinutes implements Comparator<ScheduleData> {

        @Override
        public int compare(ScheduleData lhs, ScheduleData rhs) {
            if (rhs.Days == lhs.Days && rhs.Hours == lhs.Hours) {
                return lhs.StartMinutes - rhs.StartMinutes;
            }
            return 0;
        }
    }

    /**
     * Orders entries by day with Sunday (1) first; for days 1 to 7 the difference cannot overflow.
     */
    public class ScheduleComparatorDays implements Comparator<ScheduleData> {

        @Override
        public int compare(ScheduleData lhs, ScheduleData rhs) {
            return lhs.Days - rhs.Days;
        }
    }

    /**
     * Returns the absolute value. Integer.MIN_VALUE stays negative because negating it overflows.
     */
    private int convertUnsign(int num) {
        if (num < 0) {
            return -num;
        }
        return num;
    }
}
