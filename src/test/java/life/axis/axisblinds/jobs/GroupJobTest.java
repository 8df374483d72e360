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

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.R;
import life.axis.axisblinds.control.GroupSetup.GroupCreateActivity;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;
import stubs.gear.StandInGear;

/** Issue 12: a group of gears is made from the gears already set up. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {

    /** A gear that went through setup: stored with its node address, master and calibrated. */
    private static void setUp(String address, String name) {
        AxisGearDevice device = new AxisGearDevice(name, address);
        device.setCalibrated(true);
        device.setMaster(1);
        new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(RuntimeEnvironment.getApplication()))).addDevice(device);
    }

    private static StandInGear setUpInRange(String address, String name) {
        setUp(address, name);
        StandInGear gear = StandInGear.inRange(address, name, "GEAR-BT01", "04.04.17");
        gear.nodeAddress = StandInGear.nodeOf(address);
        gear.calibrated = true;
        gear.master = true;
        return gear;
    }

    /** Opens Add group as the Groups tab does for a new group, names it and waits out the scan. */
    private static GroupCreateActivity addGroup(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCreateActivity.class)
                .putExtra("life.axis.existingGroupFlag", false);
        GroupCreateActivity screen = Robolectric.buildActivity(GroupCreateActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.nametxt)).setText(name);
        screen.findViewById(R.id.button_done).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return screen;
    }

    private static List<String> tiles(Activity screen, int grid) {
        return AppDriver.visibleTexts(screen.findViewById(grid));
    }

    private static void tap(Activity screen, String gear) {
        RecyclerView grid = screen.findViewById(R.id.recyclerView_knownDevices_new);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (AppDriver.visibleTexts(tile).contains(gear)) tile.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupOfTwoGearsIsMade() {
        setUpInRange("00:04:09:00:12:34", "Kitchen");
        setUpInRange("00:04:09:00:56:78", "Hall");
        setUp("00:04:09:00:9A:BC", "Den");

        GroupCreateActivity screen = addGroup("Living room");
        assertTrue(tiles(screen, R.id.recyclerView_knownDevices_new).containsAll(List.of("Kitchen", "Hall")));
        assertEquals(List.of("Den"), tiles(screen, R.id.recyclerView_unknownDevices));
        tap(screen, "Kitchen");
        tap(screen, "Hall");
        screen.findViewById(R.id.button_done).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Living room", result.<AxisGearGroup>getParcelableExtra("life.axis.gearGroup").getName());
        List<String> chosen = new ArrayList<>();
        for (AxisGearDevice d : result.<AxisGearDevice>getParcelableArrayListExtra("life.axis.gearDevices")) chosen.add(d.getName());
        assertEquals(2, chosen.size());
        assertTrue(chosen.containsAll(List.of("Kitchen", "Hall")));
    }

    @Test
    public void doneStaysOffWithoutNameOrGear() {
        setUpInRange("00:04:09:00:12:34", "Kitchen");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCreateActivity.class)
                .putExtra("life.axis.existingGroupFlag", false);
        GroupCreateActivity screen = Robolectric.buildActivity(GroupCreateActivity.class, intent).setup().get();
        View done = screen.findViewById(R.id.button_done);
        assertFalse(done.isEnabled());
        ((EditText) screen.findViewById(R.id.nametxt)).setText("Den");
        ((EditText) screen.findViewById(R.id.nametxt)).setText("");
        assertFalse(done.isEnabled());

        screen = addGroup("Den");
        done = screen.findViewById(R.id.button_done);
        assertFalse(done.isEnabled());
        tap(screen, "Kitchen");
        assertTrue(done.isEnabled());
        tap(screen, "Kitchen");
        assertFalse(done.isEnabled());
    }
}
