/*
 * Runs the add-gear job end to end with AppDriver and StandInGear. pickGear launches the app after
 * a finished first run, opens AddGearActivity, picks Configuration and taps the one gear
 * PairingActivity lists, reaching InitialSetupActivity. The first test walks the setup pages pos0
 * to pos5, then checks what the gear was told, what MainActivity lists and what the database
 * holds. It also starts a second gear and checks that the list layout choice survives a relaunch.
 * The second test makes the gear silent and expects the factory-reset dialog.
 */
package life.axis.axisblinds.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.PairingActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.Device.AddGearActivity;
import life.axis.axisblinds.mainActivity.MainActivity;
import stubs.gear.StandInGear;

/** A new gear is added from the gear tab, named and calibrated, then listed and stored. */
@RunWith(RobolectricTestRunner.class)
public class AddGearJobTest {

    /**
     * pickGear and pickFrom set these fields, and the tests read them afterwards. pairing holds
     * the most recent PairingActivity.
     */
    private AppDriver driver;
    private Activity pairing;

    @Test
    public void newGearIsNamedCalibratedAndListed() {
        StandInGear gear = StandInGear.inRange("00:04:09:12:34:56", "GEAR UP!", "GEAR-BT01", "04.04.17"); // finishes in two steps
        InitialSetupActivity setup = pickGear();
        View begin = setup.findViewById(R.id.statustxt);
        // waitFor runs the app in 50 ms steps until the begin control turns enabled.
        waitFor(begin::isEnabled);
        begin.performClick();
        driver.run(200);

        AdapterView<?> rooms = page(setup, "pos0").findViewById(R.id.listview_options);
        rooms.performItemClick(rooms.getChildAt(0), 0, 0); // custom name
        driver.run(200);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // Agreeing with an empty name only shows a toast and keeps the dialog open. The name is
        // then entered and agreed again.
        nameDialog.findViewById(R.id.button_dialogAgree).performClick();
        assertEquals("You did not enter a Gear name", ShadowToast.getTextOfLatestToast());
        assertTrue(nameDialog.isShowing());
        ((EditText) nameDialog.findViewById(R.id.editText_dialog)).setText("Nursery");
        nameDialog.findViewById(R.id.button_dialogAgree).performClick();
        // 700 ms lets the pager scroll to the next page before page() looks it up by tag.
        driver.run(700);
        AdapterView<?> types = page(setup, "pos1").findViewById(R.id.gridview_setup);
        // This picks the third blind type, position 2, which getBlindType() must return later.
        types.performItemClick(types.getChildAt(2), 2, 2);
        driver.run(700);
        page(setup, "pos2").findViewById(R.id.outside_mount).performClick();
        driver.run(700);
        page(setup, "pos3").findViewById(R.id.inside_mount).performClick();
        driver.run(700);
        // sent marks how many writes came before, so only those from the cancelled press are
        // searched.
        int sent = gear.writes.size();
        hold(page(setup, "pos4").findViewById(R.id.button_up), MotionEvent.ACTION_CANCEL); // the system takes the gesture
        String last = "";
        for (String write : gear.writes.subList(sent, gear.writes.size())) if (write.startsWith("0003c2b1")) last = write;
        assertTrue(last, last.endsWith("00010406")); // the gear is still told to stop at the top
        // A full press and release on up follows, then Next, the same on down on page pos5, and
        // Done.
        hold(page(setup, "pos4").findViewById(R.id.button_up));
        setup.findViewById(R.id.button_next).performClick();
        driver.run(700);
        hold(page(setup, "pos5").findViewById(R.id.button_down));
        setup.findViewById(R.id.button_done).performClick();
        MainActivity main = driver.runUntil(MainActivity.class, 5000);

        // The gear's own fields show what the app wrote to it. The node address must equal
        // StandInGear.nodeOf applied to its Bluetooth address.
        assertEquals("Nursery", gear.name);
        assertArrayEquals(StandInGear.nodeOf(gear.address), gear.nodeAddress);
        assertTrue(gear.calibrated && gear.master);
        RecyclerView list = main.findViewById(R.id.recyclerView_knownDevices_items);
        // The list fills in some time after MainActivity shows, so the test polls visibleTexts
        // before counting a single item.
        driver.runUntil(() -> AppDriver.visibleTexts(list).contains("Nursery"), 3000);
        assertEquals(1, list.getAdapter().getItemCount());
        // A new AxisGearManager over a new GearsSQLiteHelper reads the stored record back from the
        // database.
        AxisGearDevice device = new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(main))).getDeviceByBt(gear.address);
        assertEquals("Nursery", device.getName().trim());
        assertArrayEquals(StandInGear.nodeOf(gear.address), device.getNodeAddress());
        assertTrue(device.isCalibrated());
        assertEquals(2, device.getBlindType());
        assertEquals("04.04.17", device.getFirmwareVersion());
        assertEquals("GEAR-BT01", device.getHardwareVersion());
        assertTrue(viewAs(main, R.string.grid_view) instanceof GridLayoutManager); // the toolbar's menu

        StandInGear second = StandInGear.inRange("00:04:09:12:34:58", "GEAR UP!", "GEAR-BT01", "05.10.20");
        main.findViewById(R.id.main_add_button).performClick(); // a second gear in the same run
        // The same pairing route runs for a second gear in range, and it must stay uncalibrated
        // just from reaching setup.
        View next = pickFrom(driver.runUntil(AddGearActivity.class, 2000)).findViewById(R.id.statustxt);
        waitFor(next::isEnabled);
        assertFalse(second.calibrated);

        main = AppDriver.launch().runUntil(MainActivity.class, 5000); // the choice holds after a restart
        // After the relaunch the list starts in grid. Picking list_view must then switch it away
        // from GridLayoutManager.
        assertTrue(((RecyclerView) main.findViewById(R.id.recyclerView_knownDevices_items)).getLayoutManager() instanceof GridLayoutManager);
        assertFalse(viewAs(main, R.string.list_view) instanceof GridLayoutManager);
    }

    @Test
    public void gearThatDoesNotAnswerBringsTheFactoryResetDialog() {
        StandInGear gear = StandInGear.inRange("00:04:09:12:34:57", "GEAR UP!", "GEAR-BT01", "05.10.20");
        gear.silent = true;
        InitialSetupActivity setup = pickGear();
        TextView status = setup.findViewById(R.id.statustxt);
        // The stage 2 message shows the app has reached the point where it waits on the gear.
        waitFor(() -> status.getText().toString().equals(setup.getString(R.string.setup_stage2_message)));
        // idleFor advances the looper's clock without real waiting, so messages delayed by up to
        // 20 s run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the watchdog's time passes
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals("Factory Reset Your Gear", ((TextView) reset.findViewById(R.id.setup_dialog_title)).getText().toString());
        assertFalse(status.isEnabled());
        // The dialog's button must lead back to the pairing screen, which stays on top and is not
        // finishing.
        reset.findViewById(R.id.button_setup).performClick();
        driver.run(300);
        assertTrue(driver.current() == pairing && !pairing.isFinishing());
    }

    /**
     * From the launcher (after the first run) taps the gear tab's add button, picks Configuration,
     * and taps the one gear the pairing screen lists.
     */
    private InitialSetupActivity pickGear() {
        // The first-run state is stored before the launch, so the launcher opens MainActivity
        // instead of onboarding. The 30 s allows for the first launch in a JVM.
        AppDriver.firstRunDone();
        driver = AppDriver.launch();
        driver.runUntil(MainActivity.class, 30000).findViewById(R.id.button_addGear).performClick();
        return pickFrom(driver.runUntil(AddGearActivity.class, 2000));
    }

    private InitialSetupActivity pickFrom(AddGearActivity addGear) {
        addGear.findViewById(R.id.config).performClick();
        // pairing is updated on each pick, so the silent-gear test checks the screen it actually
        // came from.
        pairing = driver.runUntil(PairingActivity.class, 2000);
        AdapterView<?> list = pairing.findViewById(R.id.listView_unknownDevices);
        // The list must hold exactly one entry before its first child is tapped.
        driver.runUntil(() -> list.getCount() == 1, 3000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return driver.runUntil(InitialSetupActivity.class, 2000);
    }

    /** Picks the toolbar menu's item with the given title; the gear list's layout then. */
    private static RecyclerView.LayoutManager viewAs(MainActivity main, int title) {
        // Each menu item whose title matches is invoked through MenuBuilder.performItemAction, as
        // a tap would invoke it.
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(main.getString(title))) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        }
        return ((RecyclerView) main.findViewById(R.id.recyclerView_knownDevices_items)).getLayoutManager();
    }

    /**
     * Only the pager's current children are searched. A ViewPager keeps just the pages near the
     * current one, so each lookup follows a run that lets the pager settle.
     */
    private static View page(Activity setup, String tag) {
        ViewGroup pager = setup.findViewById(R.id.viewPager_setup);
        for (int i = 0; i < pager.getChildCount(); i++) if (tag.equals(pager.getChildAt(i).getTag())) return pager.getChildAt(i);
        throw new AssertionError("No page " + tag + " shown");
    }

    private void hold(View button) {
        hold(button, MotionEvent.ACTION_UP);
    }

    /** Presses the button, then ends the touch with the given action (a release, or a cancel). */
    private void hold(View button, int end) {
        // Both events share the down time t, as one gesture does. The end event's time is the
        // uptime after 500 ms of running, so the app sees a held press.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        driver.run(500);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), end, 0, 0, 0));
        driver.run(400);
    }

    private void waitFor(BooleanSupplier condition) {
        // There is a 5 s limit, and the final assertTrue turns a timeout into a test failure.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) driver.run(50);
        assertTrue(condition.getAsBoolean());
    }
}
