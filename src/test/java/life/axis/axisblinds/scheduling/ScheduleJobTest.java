/*
 * Checks the weekly schedule flow from the schedules tab to the gear. A gear is stored as set up,
 * and the screens pick times, positions, slow mode and days. The saved groups and entries are then
 * read back through ScheduleManager while StandInGear records the bytes written to it. Two tests
 * launch the whole app with AppDriver and a CloudStandIn. Two build ScheduleListActivity or
 * ScheduleActivity directly from an intent with the gear, the first stored template and its
 * entries, and the last test checks BleUtil's frame builder alone. pick adds one time through the
 * time-picker dialog; find searches a view tree for a widget type.
 */
package life.axis.axisblinds.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BleUtil;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.database.TemplateDBOperation;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;
import life.axis.axisblinds.scheduling.scheduleClasses.TemplateManager;
import stubs.cloud.CloudStandIn;
import stubs.gear.StandInGear;

/** A weekly schedule is made for a gear, stored and sent to the gear. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {

    /**
     * Shared by the stored gear, the StandInGear and the expected group address.
     */
    private static final String ADDRESS = "00:04:09:00:12:34";

    /** A gear that went through setup. */
    private static AxisGearDevice setUpGear() {
        // Stores a calibrated master gear in the gears database so the schedule screens can list
        // it; the same object goes into the intents of the direct-launch tests.
        AxisGearDevice device = new AxisGearDevice("Kitchen", ADDRESS);
        device.setCalibrated(true);
        device.setMaster(1);
        new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(RuntimeEnvironment.getApplication()))).addDevice(device);
        return device;
    }

    @Test
    public void scheduleMadeForAGearIsStoredAndSent() throws Exception {
        setUpGear();
        // Marks first launch as done so the launch reaches MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("axis_preferences", 0).edit().putBoolean("first_launch", false).commit();
        StandInGear gear = StandInGear.inRange(ADDRESS, "Kitchen", "GEAR-BT01", "05.01.18");
        CloudStandIn cloud = CloudStandIn.start();
        try {
            AppDriver app = AppDriver.launch();
            MainActivity main = app.runUntil(MainActivity.class, 10000);
            ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
            main.findViewById(R.id.main_add_button).performClick();
            SelectGearsActivity select = app.runUntil(SelectGearsActivity.class, 3000);
            app.run(100);
            ((RecyclerView) select.findViewById(R.id.recyclerView_knownDevices)).getChildAt(0).performClick();
            app.run(300);
            ((ViewPager) select.findViewById(R.id.viewpager_mode)).findViewWithTag("pos0").findViewById(R.id.layout_mode).performClick();
            ScheduleListActivity list = app.runUntil(ScheduleListActivity.class, 3000); // "New": 07:00 at 100 %, Mon-Fri
            // The picker value counts quarter hours from midnight: 34 × 15 min = 510 min = 08:30,
            // and 77 × 15 = 1155 min = 19:15.
            pick(list, 34); // 08:30
            pick(list, 77); // 19:15
            ListView rows = list.findViewById(R.id.createListView);
            ((SeekBar) rows.getChildAt(1).findViewById(R.id.positionBar)).setProgress(30);
            ((SeekBar) rows.getChildAt(2).findViewById(R.id.positionBar)).setProgress(75);
            rows.getChildAt(2).findViewById(R.id.stateButton).performClick(); // slow
            // Children of layout_week run from Sunday at 0 to Saturday at 6, the same order as the
            // days array below.
            ViewGroup week = list.findViewById(R.id.layout_week);
            week.getChildAt(6).performClick(); // Saturday on
            week.getChildAt(1).performClick(); // Monday off
            list.findViewById(R.id.save_schedule_btn).performClick();
            // Waits until the gear has received a schedule frame, then runs one more second before
            // reading the stored state.
            app.runUntil(() -> gear.schedule != null, 10000).run(1000);

            ScheduleManager stored = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(RuntimeEnvironment.getApplication())));
            AxisScheduleGroup group = stored.getAGschedules().get(0);
            assertEquals(1, stored.getAGschedules().size());
            assertEquals(ADDRESS, group.getDeviceGearAddress());
            assertEquals(1, group.getSchedulestate());
            // Sunday comes first to match d + 1 below, so Sunday is day 1 and Monday day 2.
            int[] days = {group.getSunday(), group.getMonday(), group.getTuesday(), group.getWednesday(), group.getThursday(), group.getFriday(), group.getSaturday()};
            List<String> expected = new ArrayList<>(), times = new ArrayList<>();
            for (Schedule s : stored.getAschedules()) {
                times.add(s.getStartHours() + ":" + s.getStartMinutes() + " " + s.getBlindPosition() + "% " + s.getSlowMode());
                for (int d = 0; d < 7; d++) {
                    // Rebuilds each 5-byte entry the gear should get: minutes, hours, day number,
                    // position in hex, slow mode. 19:15 at 75 % slow on Tuesday gives 15 19 03 4B
                    // 01.
                    if (days[d] == 1) expected.add(String.format("%02d%02d%02d%02X%02d", s.getStartMinutes(), s.getStartHours(), d + 1, s.getBlindPosition(), s.getSlowMode()));
                }
            }
            assertEquals(List.of("7:0 100% 0", "8:30 30% 0", "19:15 75% 1"), times);
            // Monday is switched off and Saturday on, leaving Tuesday to Saturday.
            assertEquals("[0, 0, 1, 1, 1, 1, 1]", java.util.Arrays.toString(days));

            // The clock first, then the frame: AA, entry count, 5 bytes per entry and day, BB.
            assertTrue(gear.writes.get(0).startsWith("0003cab1"));
            String frame = BleUtil.bytesToHex(gear.schedule);
            // 0F is 15 entries: 3 times on 5 days.
            assertEquals("AA0F", frame.substring(0, 4));
            assertTrue(frame.endsWith("BB"));
            List<String> sent = new ArrayList<>();
            // Cuts the body between the 4-digit head and the 2-digit tail into 10-digit entries.
            for (int i = 4; i < frame.length() - 2; i += 10) sent.add(frame.substring(i, i + 10));
            // Both lists are sorted because only the set of entries is checked, not the order the
            // app sends them in.
            Collections.sort(sent);
            Collections.sort(expected);
            assertEquals(expected, sent);
            // The tab's fragment is found by the tag FragmentPagerAdapter gives page 2; the switch
            // in its first row shows the new group enabled.
            ListView tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":2").getView().findViewById(R.id.schedule_list);
            assertTrue(find(tab.getChildAt(0), SwitchCompat.class).isChecked());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void groupEditedAfterDeletingASwitchedOffGroupIsKept() throws Exception {
        setUpGear();
        RuntimeEnvironment.getApplication().getSharedPreferences("axis_preferences", 0).edit().putBoolean("first_launch", false).commit();
        ScheduleManager stored = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(RuntimeEnvironment.getApplication())));
        // State 1 gets hour 8 and state 0 hour 7, both on Monday, so the start hour left at the
        // end tells which group survived.
        for (int state = 1; state >= 0; state--) { // an enabled group, then a switched-off one
            AxisScheduleGroup group = new AxisScheduleGroup(0);
            group.setScheduleName("Kitchen");
            group.setDeviceGearAddress(ADDRESS);
            group.setState(state);
            group.setMonday(1);
            // The new group's row ID links the entry to its group.
            int id = (int) stored.addScheduleGroup(group);
            Schedule entry = new Schedule(0);
            entry.setHours(7 + state, 7 + state);
            entry.setMinutes(0, 0);
            entry.setBlindPosition(100);
            entry.setScheduleGroupID(id);
            stored.addSchedule(entry);
        }
        StandInGear gear = StandInGear.inRange(ADDRESS, "Kitchen", "GEAR-BT01", "05.01.18");
        CloudStandIn cloud = CloudStandIn.start();
        try {
            AppDriver app = AppDriver.launch();
            MainActivity main = app.runUntil(MainActivity.class, 10000);
            ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
            app.run(300);
            ListView tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":2").getView().findViewById(R.id.schedule_list);
            tab.getChildAt(1).performLongClick(); // the switched-off group: removed without the gear
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.run(300);
            tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":2").getView().findViewById(R.id.schedule_list);
            // Opens the remaining enabled group in ScheduleListActivity, where it is saved
            // unchanged.
            tab.performItemClick(tab.getChildAt(0), 0, 0);
            ScheduleListActivity list = app.runUntil(ScheduleListActivity.class, 3000);
            list.findViewById(R.id.save_schedule_btn).performClick();
            app.runUntil(() -> gear.schedule != null, 10000).run(1000);

            stored = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(RuntimeEnvironment.getApplication())));
            // Only the enabled group and its 08:00 entry are left, and the group is still enabled.
            assertEquals(1, stored.getAGschedules().size());
            assertEquals(1, stored.getAGschedules().get(0).getSchedulestate());
            assertEquals(1, stored.getAschedules().size());
            assertEquals(8, stored.getAschedules().get(0).getStartHours());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void timesAndDaysAreCheckedBeforeSaving() {
        AxisGearDevice device = setUpGear();
        TemplateManager templates = new TemplateManager(new TemplateDBOperation(new ScheduleDBSQLiteHelper(RuntimeEnvironment.getApplication())), RuntimeEnvironment.getApplication());
        // Fills the template table so getTemplates().get(0) exists; the empty entry list starts
        // the screen with no times.
        templates.InitializeTemplate();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleListActivity.class)
                .putExtra("life.axis.gearDevices", device)
                .putExtra("life.axis.template", templates.getTemplates().get(0))
                .putParcelableArrayListExtra("life.axis.templateEntries", new ArrayList<AxisTemplateEntry>());
        // setup() takes the activity through create, start, resume and visible, without going
        // through the app's launch.
        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.createListView);

        list.findViewById(R.id.save_schedule_btn).performClick(); // no time yet
        assertEquals(list.getString(R.string.empty_schedule_message), ShadowToast.getTextOfLatestToast());
        pick(list, 28);
        // The same time twice opens DuplicateEntryDialog and keeps a single row.
        pick(list, 28); // 07:00 again
        assertNotNull(list.getFragmentManager().findFragmentByTag("DuplicateEntryDialog"));
        assertEquals(1, rows.getAdapter().getCount());

        // block takes 32, 36, 40, 44 and 48, which is 08:00 to 12:00 hourly; with 07:00 that makes
        // 6 times on 5 days, and the save rejects it with the maximum message.
        for (int block = 32; block < 52; block += 4) pick(list, block); // 6 times on 5 days: 30 entries
        list.findViewById(R.id.save_schedule_btn).performClick();
        assertEquals(list.getString(R.string.maximum_schedule_message), ShadowToast.getTextOfLatestToast());
        ViewGroup week = list.findViewById(R.id.layout_week);
        // Clicks children 1 to 5, Monday to Friday, turning every selected day off; the toast is
        // reset so the next assertion sees only a new one.
        for (int d = 1; d <= 5; d++) week.getChildAt(d).performClick(); // no day left
        ShadowToast.reset();
        list.findViewById(R.id.save_schedule_btn).performClick();
        assertEquals(list.getString(R.string.empty_schedule_message), ShadowToast.getTextOfLatestToast());
        // None of the three failed saves closes the screen.
        assertFalse(list.isFinishing());
    }

    @Test
    public void dayPickerOfTheScheduleScreenListsItsRows() {
        AxisGearDevice device = setUpGear();
        TemplateManager templates = new TemplateManager(new TemplateDBOperation(new ScheduleDBSQLiteHelper(RuntimeEnvironment.getApplication())), RuntimeEnvironment.getApplication());
        templates.InitializeTemplate();
        AxisTemplateEntry morning = new AxisTemplateEntry(); // 07:00 to 08:00 at 40 %
        morning.setHours(7, 8);
        morning.setMinutes(0, 0);
        morning.setBlindPosition(40);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)
                .putExtra("life.axis.gearDevices", device)
                .putExtra("life.axis.template", templates.getTemplates().get(0))
                .putParcelableArrayListExtra("life.axis.templateEntries", new ArrayList<>(List.of(morning)));
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        // Idling after the click lets the slide finish before the rows are read.
        screen.findViewById(R.id.collapse_btn).performClick(); // the day picker slides up with the rows
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = screen.findViewById(R.id.createListView);
        // The second row starts at 08:15, one quarter hour after the entry's 08:00 end.
        assertEquals(2, rows.getAdapter().getCount()); // the entry, then the empty rest of the day after its last block
        assertEquals(List.of("07:00", "AM"), AppDriver.visibleTexts(rows.getAdapter().getView(0, null, rows)));
        assertEquals(List.of("08:15", "AM"), AppDriver.visibleTexts(rows.getAdapter().getView(1, null, rows)));
    }

    @Test
    public void scheduleFrameKeepsEveryByte() {
        // Mon 07:45 at 50 %, Fri 20:00 at 100 % ("FF", sent as 100) in slow mode; the package that clears a gear keeps its FF.
        assertEquals("AA0245070232000020066401BB", BleUtil.bytesToHex(BleUtil.ComputeScheduleCommand("4507023200" + "002006FF01", 2)));
        // With count 1 the frame is AA 01, the single entry as given, then BB.
        assertEquals("AA010000FF0000BB", BleUtil.bytesToHex(BleUtil.ComputeScheduleCommand("0000FF0000", 1)));
    }

    /**
     * Adds one time: opens the picker through fab_add, idles so the dialog fragment shows, sets
     * the value and confirms; the final idle lets the list update.
     */
    private static void pick(ScheduleListActivity list, int block) {
        list.findViewById(R.id.fab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((TimePickerDialog) list.getFragmentManager().findFragmentByTag("timePickerDialog")).getDialog();
        // The first NumberPicker found depth first in the dialog is the one that is set.
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(block);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the view itself if it matches, else the first match among
     * its descendants in child order, or null; a view that is not a ViewGroup ends the loop at
     * once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
