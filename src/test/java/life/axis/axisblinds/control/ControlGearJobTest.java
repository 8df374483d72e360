/*
 * Robolectric tests drive the app from MainActivity through a gear's control screen, its settings,
 * recalibration and removal, and the deletion of gears from the device list. Each test seeds the
 * database with two calibrated gears, Den as master and Hall not, each with one schedule group.
 * launch then starts the app, with or without an in-range StandInGear for Den. Assertions read
 * both the UI and the database. gears() and schedules() build fresh managers so they see what the
 * app has just written, and gear.writes records what the app sent to the gear.
 */
package life.axis.axisblinds.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.amazonaws.services.logs.AmazonCloudWatchLogsClient;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.LogStream;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.calibration.RecalibrationActivity;
import life.axis.axisblinds.control.UI.ShadeControlView;
import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearManager;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisScheduleGroup;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;
import stubs.cloud.CloudStandIn;
import stubs.gear.StandInGear;

/**
 * Set-up gears, "Den" (master, the stand-in) and "Hall" (not master, not in range), each with a
 * schedule, are opened from the Devices tab and controlled, or deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlGearJobTest {
    /**
     * Bluetooth addresses of the two seeded gears; StandInGear.nodeOf derives each gear's node
     * address from these.
     */
    private static final String DEN = "00:04:09:AB:CD:01", HALL = "00:04:09:AB:CD:02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch(true). It stays null in a test that launches with Den out of range, so
     * such a test must not read it.
     */
    private StandInGear gear;
    private AppDriver driver;
    private MainActivity main;
    private CloudStandIn cloud;
    /**
     * Hardware version the in-range gear advertises. launch reads it, so a test must change it
     * before calling launch or openDen.
     */
    private String hardware = "GEAR-BT01";

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        // Clears BluetoothGeneralHelper's static instance so a helper left by an earlier test is
        // not reused in this one.
        ReflectionHelpers.setStaticField(BluetoothGeneralHelper.class, "helper_instance", null);
        // Marks the first launch as done, as for a returning user.
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit().putBoolean(app.getString(R.string.first_launch), false).commit();
        // Den is stored as master (1) and Hall as not master (0); the delete tests depend on this
        // difference.
        store("Den", DEN, 1);
        store("Hall", HALL, 0);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Stores a calibrated gear whose node address and firmware match what launch gives the
     * in-range gear. It also stores one schedule group named after the gear, e.g. "Den mornings",
     * tied to its address.
     */
    private void store(String name, String address, int master) {
        AxisGearDevice device = new AxisGearDevice(name, address);
        device.setNodeAddress(StandInGear.nodeOf(address));
        device.setCalibrated(true);
        device.setMaster(master);
        device.setFirmwareVersion("05.10.20");
        device.setHardwareVersion("GEAR-BT01");
        gears().addDevice(device);
        AxisScheduleGroup schedule = new AxisScheduleGroup();
        schedule.setScheduleName(name + " mornings");
        schedule.setDeviceGearAddress(address);
        schedules().addScheduleGroup(schedule);
    }

    /**
     * Creates Den's in-range gear, when asked, before the app starts, then waits up to 5000 ms for
     * MainActivity.
     */
    private void launch(boolean denInRange) {
        if (denInRange) {
            gear = StandInGear.inRange(DEN, "Den", hardware, "05.10.20");
            gear.nodeAddress = StandInGear.nodeOf(DEN);
            // Marks the gear calibrated and master, in line with the stored Den record.
            gear.calibrated = gear.master = true;
        }
        driver = AppDriver.launch();
        main = driver.runUntil(MainActivity.class, 5000);
    }

    @Test
    @Config(qualifiers = "h780dp") // a phone tall enough to show every settings row
    public void gearIsOpenedAndMoved() {
        hardware = "GEAR-ZB01"; // offers smart home mode, declined first
        AxisGearManager gears = gears();
        // The stored record is updated too, so the database and the in-range gear report the same
        // hardware.
        gears.getDeviceByBt(DEN).setHardwareVersion(hardware);
        gears.updateDevice(gears.getDeviceByBt(DEN));
        DeviceControlActivity control = openDen();
        // The connection log event is expected to carry Den's address, firmware and hardware
        // version, e.g. F:05.10.20 M:GEAR-ZB01.
        String connected = "\"GEAR\": \"" + DEN + " F:05.10.20 M:GEAR-ZB01\" , \"Status\": \"Control Success ";
        driver.runUntil(() -> connectionEvents().stream().anyMatch(event -> event.contains(connected)), 5000); // the connection log
        control.findViewById(R.id.button_settings).performClick();
        driver.run(300);
        // The settings list is found under the view tagged "pos1" in the window.
        ListView settings = control.getWindow().getDecorView().findViewWithTag("pos1").findViewById(R.id.setting_listview);
        settings.performItemClick(settings.getChildAt(6), 6, 6); // Smart home mode, below Recalibrate
        driver.run(100);
        ((DialogFragment) control.getFragmentManager().findFragmentByTag("smartHomeModeDialog")).getDialog().findViewById(R.id.button_dialogNo).performClick();
        settings.performItemClick(settings.getChildAt(1), 1, 1); // Blind type: another is picked
        driver.run(100);
        // The blind type options are read from the grid inside typeDialog.
        GridView types = ((DialogFragment) control.getFragmentManager().findFragmentByTag("typeDialog")).getDialog().findViewById(R.id.list_dialogOptions);
        // Picks the option at index 2. The loop below rebinds each visible row through the
        // adapter, passing the row as convertView, so it checks the state the adapter binds and
        // not only the clicked radio.
        types.getChildAt(2).findViewById(R.id.radio_option).performClick();
        for (int i = 0; i < types.getChildCount(); i++) // each row as it is drawn again, its radio on only for the pick
            assertEquals(i == 2, ((RadioButton) types.getAdapter().getView(i, types.getChildAt(i), types).findViewById(R.id.radio_option)).isChecked());
        driver.run(300);
        // The pick is stored on the device as blind type 2, the index chosen above.
        assertEquals(2, control.getDevice().getBlindType());
        // Back closes settings and shows the control pages again.
        control.onBackPressed();
        driver.run(300);
        // The first control page is tagged with calib_frame_position followed by 0.
        View page = control.getWindow().getDecorView().findViewWithTag(control.getString(R.string.calib_frame_position) + 0);
        ShadeControlView shade = page.findViewById(R.id.custom_control);
        // Dragging from y = 10 to half the view height, e.g. 200 on a 400-pixel view, is expected
        // to set the gear to 50.
        drag(shade, shade.getHeight() / 2f);
        driver.runUntil(() -> gear.position == 50, 5000).run(1500); // then the gear's report is read back
        assertEquals(50, shade.getProgress());
        page.findViewById(R.id.button_up).performClick(); // the preset above: 25 %
        driver.runUntil(() -> gear.position == 25, 5000).run(1500);
        assertEquals(25, shade.getProgress());
        // The device record holds the same 25 the gear reported.
        assertEquals(25, control.getDevice().getBlindPosition());

        // Counts the writes made before the two taps, so only the writes they cause are inspected.
        int sent = gear.writes.size();
        page.findViewById(R.id.button_down).performClick(); // two quick taps: 50 %, then 75 %
        page.findViewById(R.id.button_down).performClick();
        driver.runUntil(() -> gear.position == 75, 5000).run(1500);
        List<String> moves = new ArrayList<>();
        // Keeps each write starting with 0003c2b1 and takes the two characters that sit six to
        // four places from its end.
        for (String write : gear.writes.subList(sent, gear.writes.size())) if (write.startsWith("0003c2b1")) moves.add(write.substring(write.length() - 6, write.length() - 4));
        // Both targets must be sent, in tap order, so the second tap is neither dropped nor sent
        // on its own.
        assertEquals(Arrays.asList("32", "4B"), moves);
        // Declining the dialog leaves smart home mode off on the gear.
        assertFalse(gear.smartHome);
    }

    @Test
    public void gearIsRecalibratedThenRemoved() {
        DeviceControlActivity control = openDen();
        control.findViewById(R.id.button_settings).performClick();
        driver.run(300);
        ListView settings = control.getWindow().getDecorView().findViewWithTag("pos1").findViewById(R.id.setting_listview);
        settings.performItemClick(settings.getChildAt(5), 5, 5); // Recalibrate, below Public mode
        // Waits up to 3000 ms for the recalibration screen, then for the gear to report itself
        // uncalibrated.
        Activity recalibration = driver.runUntil(RecalibrationActivity.class, 3000);
        driver.runUntil(() -> !gear.calibrated, 3000);
        // Holds the up button on the page tagged pos4, then moves to the next page and lets 700 ms
        // pass for it to show.
        hold(recalibration.getWindow().getDecorView().findViewWithTag("pos4").findViewById(R.id.button_up));
        recalibration.findViewById(R.id.button_next).performClick();
        driver.run(700);
        // Holds down on the pos5 page; Done then returns to the control screen.
        hold(recalibration.getWindow().getDecorView().findViewWithTag("pos5").findViewById(R.id.button_down));
        recalibration.findViewById(R.id.button_done).performClick();
        driver.runUntil(DeviceControlActivity.class, 5000);
        // Both the gear and the stored device must be calibrated again.
        assertTrue(gear.calibrated && control.getDevice().isCalibrated());

        settings = control.getWindow().getDecorView().findViewWithTag("pos1").findViewById(R.id.setting_listview);
        settings.performItemClick(settings.getChildAt(7), 7, 7); // Remove gear
        // Lets the delete dialog appear before its Yes button is clicked.
        driver.run(100);
        ((DialogFragment) control.getFragmentManager().findFragmentByTag("deleteDialog")).getDialog().findViewById(R.id.button_dialogYes).performClick();
        driver.runUntil(MainActivity.class, 5000);
        driver.run(300);
        // Den is master, so its removal ends with this write to the gear.
        assertTrue(gear.writes.get(gear.writes.size() - 1).endsWith(":AA010000FF0000BB"));
        assertNull(gears().getDeviceByBt(DEN));
        // Neither the gear's name nor its schedule group is still on screen.
        assertFalse(shown().contains("Den") || shown().contains("Den mornings"));
    }

    @Test
    public void gearsAreDeletedOnlyOnYes() {
        launch(true);
        RecyclerView list = main.findViewById(R.id.recyclerView_knownDevices_items);
        // Long-pressing a row opens the delete dialog; No must leave both gears listed.
        item("Hall").performLongClick();
        deleteDialog().findViewById(R.id.button_dialogNo).performClick();
        driver.run(300);
        assertEquals(2, list.getAdapter().getItemCount());
        item("Hall").performLongClick(); // not master: removed at once
        deleteDialog().findViewById(R.id.button_dialogYes).performClick();
        driver.run(300);
        // Hall and its schedule group are gone, while Den's schedule stays.
        assertNull(gears().getDeviceByBt(HALL));
        assertFalse(shown().contains("Hall"));
        assertFalse(shown().contains("Hall mornings"));
        assertTrue(shown().contains("Den mornings"));

        item("Den").performLongClick(); // master: reset over Bluetooth first
        deleteDialog().findViewById(R.id.button_dialogYes).performClick();
        // Waits up to 10000 ms for the empty-list layout, which shows only once Den, the last
        // gear, is gone.
        driver.runUntil(() -> main.findViewById(R.id.layout_custom_empty).isShown(), 10000).run(300);
        assertTrue(gear.writes.get(gear.writes.size() - 1).endsWith(":AA010000FF0000BB")); // its schedules reset
        // Both tables are empty once the last gear is removed.
        assertTrue(gears().getDevicesFromDatabase().isEmpty());
        assertTrue(schedules().getScheduleGroupFromDatabase().isEmpty());
        assertFalse(shown().contains("Den mornings"));
    }

    @Test
    public void masterGearOutOfRangeIsRemovedLocally() {
        // Den is not in range here, so gear stays null.
        launch(false);
        item("Den").performLongClick();
        deleteDialog().findViewById(R.id.button_dialogYes).performClick();
        // Advances the main looper by 36 seconds so the delayed work started by the delete can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertNull(gears().getDeviceByBt(DEN));
        // One of the two stored schedule groups remains.
        assertEquals(1, schedules().getScheduleGroupFromDatabase().size());
        // The app reports that the gear could not be reached.
        assertNotNull(main.getFragmentManager().findFragmentByTag("outOfRangeDialog"));
    }

    /** The events (with their messages) in the connection stream of the CloudWatch Logs stand-in. */
    private static List<String> connectionEvents() {
        // Reads the static EVENTS map of AmazonCloudWatchLogsClient, keyed by log stream.
        Map<LogStream, List<InputLogEvent>> events = ReflectionHelpers.getStaticField(AmazonCloudWatchLogsClient.class, "EVENTS");
        List<String> messages = new ArrayList<>();
        // Iterates inside a block synchronized on the static GROUPS object, so code that locks the
        // same object cannot change the map mid-walk.
        synchronized (ReflectionHelpers.getStaticField(AmazonCloudWatchLogsClient.class, "GROUPS")) {
            events.forEach((stream, list) -> {
                // Only the ConnectionTrack stream counts. Each event is kept as its toString,
                // which the caller searches for the message.
                if (stream.getLogStreamName().equals("ConnectionTrack")) list.forEach(event -> messages.add(event.toString()));
            });
        }
        return messages;
    }

    /**
     * Launches with Den in range and opens its control screen from the list. It then waits up to
     * 10000 ms for loadingDialog to become null, so each test starts with the screen ready.
     */
    private DeviceControlActivity openDen() {
        launch(true);
        item("Den").performClick();
        DeviceControlActivity control = driver.runUntil(DeviceControlActivity.class, 5000);
        driver.runUntil(() -> control.loadingDialog == null, 10000);
        return control;
    }

    /**
     * Searches only the rows the RecyclerView has attached, so a gear scrolled off screen counts
     * as not listed and fails the test.
     */
    private View item(String name) {
        RecyclerView list = main.findViewById(R.id.recyclerView_knownDevices_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.visibleTexts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * All texts visible in MainActivity's window, used to check what the user still sees.
     */
    private List<String> shown() {
        return AppDriver.visibleTexts(main.getWindow().getDecorView());
    }

    /**
     * Runs 100 ms first so the dialog opened by the long press is in place. Its tag is
     * DeleteDialog, unlike the control screen's deleteDialog.
     */
    private Dialog deleteDialog() {
        driver.run(100);
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("DeleteDialog")).getDialog();
    }

    /**
     * A new manager on each call. The manager tests show one answers only from what it loaded when
     * built, so a fresh one sees the app's latest writes.
     */
    private AxisGearManager gears() {
        return new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(app)));
    }

    /**
     * Likewise, a new ScheduleManager is built for each check.
     */
    private ScheduleManager schedules() {
        return new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(app)));
    }

    /**
     * Sends DOWN at y = 10, a MOVE to y 100 ms later and UP at y 200 ms later, all at x = 0,
     * straight to the view.
     */
    private void drag(View view, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 0, y, 0));
    }

    /**
     * Presses the button, lets 500 ms of app time pass, then releases with the current uptime as
     * event time, so the press lasts as long as the time that ran. A further 400 ms lets the
     * result settle.
     */
    private void hold(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        driver.run(500);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        driver.run(400);
    }
}
