/*
 * Robolectric tests of group setup. Gears are stored as already set up, some with an in-range
 * StandInGear, then the Groups tab is used to create a group, control it, regroup it and delete
 * it. A second test checks when the create screen's Done button is enabled. Gears stored without
 * an in-range gear show as unknown on the gear page. nameAndScan and tap drive the create screen,
 * and assertions read back both the grid tiles and the gear database.
 */
package life.axis.axisblinds.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.R;
import life.axis.axisblinds.control.GroupControlActivity;
import life.axis.axisblinds.control.GroupSetup.GroupCreateActivity;
import life.axis.axisblinds.control.GroupSetup.GroupRecreateActivity;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.MainActivity;
import stubs.cloud.CloudStandIn;
import stubs.gear.StandInGear;

/** A group is made from gears already set up, listed in the Groups tab, moved and deleted. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {

    /** A gear that went through setup: stored with its node address, master and calibrated. */
    private static void setUp(String address, String name) {
        // Stores the gear as calibrated and as master through a fresh manager on the app's
        // database.
        AxisGearDevice device = new AxisGearDevice(name, address);
        device.setCalibrated(true);
        device.setMaster(1);
        new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(RuntimeEnvironment.getApplication()))).addDevice(device);
    }

    private static StandInGear setUpInRange(String address, String name) {
        setUp(address, name);
        // Also makes the gear reachable: an in-range gear with the same address, marked calibrated
        // and master.
        StandInGear gear = StandInGear.inRange(address, name, "GEAR-BT01", "04.04.17");
        gear.nodeAddress = StandInGear.nodeOf(address);
        gear.calibrated = true;
        gear.master = true;
        return gear;
    }

    /** Types the group's name, goes on to the gear page and waits out its scan. */
    private static void nameAndScan(Activity screen, String name) {
        ((EditText) screen.findViewById(R.id.nametxt)).setText(name);
        screen.findViewById(R.id.button_done).performClick();
        // Idles the main looper for 6 s of its own clock, not of wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    private static List<String> tiles(Activity screen, int grid) {
        return AppDriver.visibleTexts(screen.findViewById(grid));
    }

    /**
     * Clicks every attached tile in the known-devices grid that shows the name, then idles the
     * looper; a name on no tile does nothing.
     */
    private static void tap(Activity screen, String gear) {
        RecyclerView grid = screen.findViewById(R.id.recyclerView_knownDevices_new);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (AppDriver.visibleTexts(tile).contains(gear)) tile.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupOfTwoGearsIsMadeListedMovedAndDeleted() throws Exception {
        // The cloud runs only for this test and is stopped in the finally block even if an
        // assertion fails.
        CloudStandIn cloud = CloudStandIn.start();
        try {
            StandInGear kitchen = setUpInRange("00:04:09:12:00:01", "Kitchen");
            StandInGear hall = setUpInRange("00:04:09:12:00:02", "Hall");
            // Den is stored but has no in-range gear, so it lands among the unknown devices.
            setUp("00:04:09:12:00:03", "Den");
            // Marks the first launch as done before MainActivity starts.
            RuntimeEnvironment.getApplication().getSharedPreferences("axis_preferences", 0).edit().putBoolean("first_launch", false).commit();
            AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            MainActivity main = (MainActivity) app.current();
            ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
            app.run(200);
            main.findViewById(R.id.button_addGroup).performClick();
            GroupCreateActivity screen = app.runUntil(GroupCreateActivity.class, 2000);
            nameAndScan(screen, "Living room");
            // Uses containsAll, since the grid may show more text than the names.
            assertTrue(tiles(screen, R.id.recyclerView_knownDevices_new).containsAll(List.of("Kitchen", "Hall")));
            assertEquals(List.of("Den"), tiles(screen, R.id.recyclerView_unknownDevices));
            tap(screen, "Kitchen");
            tap(screen, "Hall");
            screen.findViewById(R.id.button_done).performClick();
            app.runUntil(MainActivity.class, 2000);
            app.run(300);

            // The first stored group is the one just made.
            AxisGearGroup stored = main.getAxisGearManager().getDevicesGroup().get(0);
            assertEquals("Living room", stored.getName());
            for (AxisGearDevice device : main.getAxisGearManager().getDevices())
                assertEquals(device.getName(), device.getName().equals("Den") ? -1 : stored.getGroupID(), device.getGroupID());
            RecyclerView groups = main.findViewById(R.id.recyclerView_knownDevices);
            List<String> row = AppDriver.visibleTexts(groups.getChildAt(0));
            assertEquals("Living room", row.get(0));
            // Member names may come in either order.
            assertTrue(row.get(1), row.get(1).equals("Kitchen, Hall") || row.get(1).equals("Hall, Kitchen"));

            groups.getChildAt(0).performClick();
            GroupControlActivity control = app.runUntil(GroupControlActivity.class, 2000);
            // Waits up to 8000 ms until both gears are connected before sending.
            app.runUntil(() -> control.getConnected_devices().size() == 2, 8000);
            control.findViewById(R.id.button_up).performClick();
            // One tap on up is expected to bring both gears to 75.
            app.runUntil(() -> kitchen.position == 75 && hall.position == 75, 3000);
            assertEquals("00 01 starts a group command", 1, kitchen.positionCommand[1]);

            control.findViewById(R.id.button_settings).performClick(); // regrouped with both gears kept
            app.run(300);
            control.findViewById(R.id.group_edit_btn).performClick();
            app.runUntil(GroupRecreateActivity.class, 2000).findViewById(R.id.button_done).performClick();
            app.runUntil(MainActivity.class, 4000);
            app.run(300);
            // A new manager reads the database: regrouping leaves exactly one group, not a second
            // one.
            assertEquals(1, new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(main))).getDevicesGroup().size());
            RecyclerView regrouped = main.findViewById(R.id.recyclerView_knownDevices);
            regrouped.getChildAt(0).performClick();
            GroupControlActivity again = app.runUntil(GroupControlActivity.class, 2000);
            // The regrouped row opens and both gears connect again.
            app.runUntil(() -> again.getConnected_devices().size() == 2, 8000);

            again.findViewById(R.id.button_settings).performClick();
            app.run(300);
            ListView settings = again.findViewById(R.id.setting_listview);
            settings.performItemClick(settings.getChildAt(2), 2, 2); // Delete group
            app.run(300);
            // The delete confirmation is found as the latest dialog rather than by tag.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_dialogYes).performClick();
            app.runUntil(MainActivity.class, 4000);
            app.run(300);
            assertTrue(main.getAxisGearManager().getDevicesGroup().isEmpty());
            // Deleting the group frees every gear: each group ID is back to -1.
            for (AxisGearDevice device : main.getAxisGearManager().getDevices()) assertEquals(-1, device.getGroupID());
            // The Groups page shows the TBA text once no group is left.
            assertTrue(AppDriver.visibleTexts(main.findViewById(R.id.main_pager)).contains(main.getString(R.string.TBA)));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void doneStaysOffWithoutNameOrGear() {
        setUpInRange("00:04:09:12:00:01", "Kitchen");
        // existingGroupFlag set to false opens the screen for a new group.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCreateActivity.class)
                .putExtra("life.axis.existingGroupFlag", false);
        // Built directly, without MainActivity.
        GroupCreateActivity screen = Robolectric.buildActivity(GroupCreateActivity.class, intent).setup().get();
        View done = screen.findViewById(R.id.button_done);
        // Done is off with no name and no gear.
        assertFalse(done.isEnabled());
        ((EditText) screen.findViewById(R.id.nametxt)).setText("Den");
        ((EditText) screen.findViewById(R.id.nametxt)).setText("");
        // Typing and then clearing the name leaves Done off.
        assertFalse(done.isEnabled());

        nameAndScan(screen, "Den");
        // A name alone is not enough.
        assertFalse(done.isEnabled());
        tap(screen, "Kitchen");
        // A name and one picked gear turn Done on; tapping the gear again unpicks it and turns
        // Done off.
        assertTrue(done.isEnabled());
        tap(screen, "Kitchen");
        assertFalse(done.isEnabled());
    }
}
