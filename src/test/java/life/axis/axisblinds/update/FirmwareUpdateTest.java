package life.axis.axisblinds.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.AWSDynamoDBClient;
import life.axis.axisblinds.awsServer.cloudClass.CloudHistoryFirmwareData;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.bluetooth.BluetoothLeService;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.mainActivity.MainActivity;
import life.axis.axisblinds.notifications.NotificationActivity;
import life.axis.axisblinds.notifications.Notifications;
import life.axis.axisblinds.otaServer.OTAscheduling;
import life.axis.axisblinds.otaServer.otaServerHelper;
import stubs.cloud.CloudStandIn;
import stubs.gear.StandInGear;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * The Bluetooth update file's name as served from stubs/firmware, as stored in the app's files
     * and as set in the ota_file_name preference.
     */
    private static final String BT_FILE = "gr_bt01_3.3.5.1081.cyacd";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        AppDriver.bindable(BluetoothLeService.class);
    }

    private void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        new AWSDynamoDBClient(app); // as MainActivity does: AWSMobileClient's guest credentials for the OTA clients
    }

    @After
    public void tearDown() {
        // cloud stays null in the tests that never call startCloud.
        if (cloud != null) cloud.stop();
    }

    @Test
    public void oldGearIsFlashedWithTheFileFromTheCloud() throws Exception {
        startCloud();
        StandInGear gear = StandInGear.inRange("00:04:09:1A:2B:3C", "Kitchen", "GEAR-BT01", "2.1.1.1022");
        // MainActivity's OTA check: the OTA_Table's file names go to the preferences.
        String[] names = new String[2];
        OTAscheduling scheduling = new OTAscheduling(app);
        scheduling.setListener(new OTAscheduling.OTASchedulingListener() {
            @Override public void downloadStatus(boolean status, String fileID) { }
            @Override public void setFilename(String fileName) { }
            @Override public void setAllFilename(String bt, String zb) { names[0] = bt; names[1] = zb; }
        });
        scheduling.prepareForDoubleDownload(OTAConstants.testingPlatform);

        // The new file's notification entry downloads it; Install asks MainActivity to start the update.
        AppDriver notifications = AppDriver.start(new Intent(app, NotificationActivity.class).putParcelableArrayListExtra(
                "life.axis.notifications", new ArrayList<>(Arrays.asList(new Notifications(Notifications.NEW_OTA_FILE)))));
        // The names arrive through the listener, so the test polls for them while the
        // notifications screen runs.
        notifications.runUntil(() -> names[0] != null, 10000);
        assertEquals(Arrays.asList(BT_FILE, "gr_zb01_3.3.5.1081.cyacd"), Arrays.asList(names));
        tapFirstEntry(notifications);
        // The download button in the dialog tagged downloadDialogTag fetches the file into the
        // app's files.
        tapDialogButton(notifications, NotificationActivity.downloadDialogTag, R.id.button_download);
        File file = new File(app.getFilesDir(), BT_FILE), served = new File("stubs/firmware", BT_FILE);
        // The download counts as done once the stored file has the served file's length.
        notifications.runUntil(() -> file.length() == served.length(), 15000);
        // The same entry, tapped again, now offers install.
        tapFirstEntry(notifications);
        tapDialogButton(notifications, "updateDialog", R.id.button_install);
        // The result carries the flag that MainActivity reads to start the update.
        assertTrue(shadowOf(notifications.current()).getResultIntent().getBooleanExtra("life.axis.startFirmwareUpdate", false));

        // MainActivity.startUpdateActivity: the update hub with the stored gears (MainActivity made the helper first).
        BluetoothGeneralHelper.getInstance(Robolectric.buildActivity(MainActivity.class).get());
        AxisGearDevice device = new AxisGearDevice("Kitchen", gear.address);
        device.setFirmwareVersion("2.1.1.1022");
        device.setHardwareVersion("GEAR-BT01");
        AppDriver driver = new AppDriver().open(new Intent(app, TestUpdateActivity.class)
                .putParcelableArrayListExtra("life.axis.gearDevices", new ArrayList<>(Arrays.asList(device))));
        Activity started = driver.current();
        // updatebtn1 on the pager page tagged pos0 starts the update of the first gear.
        started.getWindow().getDecorView().findViewWithTag("pos0").findViewById(R.id.updatebtn1).performClick();
        driver.runUntil(OTANewUpdateActivity.class, 30000).recreate(); // the phone turned as the update screen opened: it starts over from its saved state
        driver.runUntil(() -> !gear.flashedRows.isEmpty(), 30000);
        started.recreate(); // the phone turned while the gear is flashed: the hub below is made anew
        // Polls up to 60 s until the OTA completion popup is showing.
        driver.runUntil(() -> completePopup() != null, 60000);
        completePopup().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the popup brings the hub back on top.
        TestUpdateActivity hub = driver.runUntil(TestUpdateActivity.class, 5000);

        assertEquals("3.3.5.1081", gear.firmware);
        List<String> rows = Files.readAllLines(served.toPath());
        // The file's first line is not counted; every later line is one flashed row.
        assertEquals(rows.size() - 1, gear.flashedRows.size());
        for (int i = 1; i < rows.size(); i++) {
            String row = rows.get(i);
            // Expected entry: characters 1-2 read as hex and printed in decimal, characters 3-6
            // with their two byte pairs swapped, then everything from character 11 up to the last
            // two; a line :0A1234… gives 10:3412:….
            assertEquals(Integer.parseInt(row.substring(1, 3), 16) + ":" + row.substring(5, 7) + row.substring(3, 5) // row number low byte first
                    + ":" + row.substring(11, row.length() - 2), gear.flashedRows.get(i - 1));
        }
        hub.onBackPressed();
        Intent result = AppDriver.parcelled(shadowOf(hub).getResultIntent());
        ArrayList<AxisGearDevice> updated = result.getParcelableArrayListExtra("life.axis.gearDevices");
        assertEquals(gear.address, updated.get(0).getBtAddress());
        // The gear list holds the full file name without .cyacd, while the history keeps the plain
        // version number.
        assertEquals("gr_bt01_3.3.5.1081", updated.get(0).getFirmwareVersion());
        ArrayList<CloudHistoryFirmwareData> history = result.getParcelableArrayListExtra("life.axis.cloudFirmwareLog");
        assertEquals(Arrays.asList(gear.address, "3.3.5.1081", "2.1.1.1022", 1), Arrays.asList(history.get(0).getBTAddress(),
                history.get(0).getFirmwareVersion(), history.get(0).getPrevfirmwareVersion(), history.get(0).getUpdateStatus()));
    }

    @Test
    public void aFileMissingOnTheCloudFailsTheDownload() throws Exception {
        startCloud();
        List<String> messages = new ArrayList<>();
        otaServerHelper helper = new otaServerHelper(app);
        helper.setListener(new otaServerHelper.OTAServerListener() {
            @Override public void setServerProgress(int progress) { }
            @Override public void setMessage(String message) { messages.add(message); }
        });
        helper.DownloadTask("gr_bt01_9.9.9.9999.cyacd");
        new AppDriver().runUntil(() -> !messages.isEmpty(), 15000);
        // Exactly one message reaches the listener, the failure text.
        assertEquals(Arrays.asList("Download Failed"), messages);
    }

    @Test
    public void aBootloaderErrorEndsTheFlashWithAnErrorRecord() throws Exception {
        StandInGear gear = StandInGear.inRange("00:04:09:1A:2B:3D", "Study", "GEAR-BT01", "2.1.1.1022");
        gear.bootloader = true;
        gear.bootloaderStatus = 0x0A;
        Activity update = flash(gear, Files.readAllLines(new File("stubs/firmware", BT_FILE).toPath()));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        // Status 3 marks the error record; the missing-file test expects 2 instead.
        assertEquals(3, shadowOf(update).getResultIntent().getIntExtra("life.axis.updateStatus", 0));
        assertEquals("Update failed due to error, try again.", ShadowToast.getTextOfLatestToast());
        // The error comes before any row is written, so the gear keeps its old firmware.
        assertTrue(gear.flashedRows.isEmpty());
        assertEquals("2.1.1.1022", gear.firmware);
    }

    @Test
    public void aBadRowChecksumInTheFileEndsTheFlashWithAnErrorRecord() throws Exception {
        StandInGear gear = StandInGear.inRange("00:04:09:1A:2B:3E", "Study", "GEAR-BT01", "2.1.1.1022");
        gear.bootloader = true;
        List<String> rows = Files.readAllLines(new File("stubs/firmware", BT_FILE).toPath());
        String row = rows.get(2); // the second row's checksum byte, the line's last, is off by one
        rows.set(2, row.substring(0, row.length() - 2) + String.format("%02X", Integer.parseInt(row.substring(row.length() - 2), 16) ^ 1));
        Activity update = flash(gear, rows);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertEquals(3, shadowOf(update).getResultIntent().getIntExtra("life.axis.updateStatus", 0));
        assertEquals("Update failed due to error, try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, gear.flashedRows.size()); // nothing after the bad row
    }

    @Test
    public void anUpdateFileMissingInStorageEndsTheUpdateBeforeItStarts() throws Exception {
        StandInGear gear = StandInGear.inRange("00:04:09:1A:2B:3F", "Study", "GEAR-BT01", "2.1.1.1022");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // null writes no file, while the preference still names one.
        Activity update = flash(gear, null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertEquals(2, shadowOf(update).getResultIntent().getIntExtra("life.axis.updateStatus", 0)); // not updated
        // No wake lock and no updating toast: the screen stops before the flash begins.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNotEquals("Study Updating", ShadowToast.getTextOfLatestToast());
    }

    /** The update screen as the hub starts it for the gear, with the given lines as the stored update file, run until it finishes. */
    private Activity flash(StandInGear gear, List<String> file) throws Exception {
        // Files.write puts each line followed by a line separator.
        if (file != null) Files.write(new File(app.getFilesDir(), BT_FILE).toPath(), file);
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit().putString(app.getString(R.string.ota_file_name), BT_FILE).commit();
        AxisGearDevice device = new AxisGearDevice(gear.name, gear.address);
        device.setFirmwareVersion(gear.firmware);
        device.setHardwareVersion(gear.model);
        AppDriver driver = AppDriver.start(new Intent(app, OTANewUpdateActivity.class).putExtra("life.axis.startFirmwareUpdate", true)
                .putExtra("life.axis.gearDevice", device).putExtra("life.axis.bluetoothDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(gear.address))
                .putExtra("life.axis.firmwareUpdateRetry", OTAConstants.retry_display_parameter).putExtra("life.axis.testingPlatform", OTAConstants.testingPlatform));
        // Up to 30 s for the screen to call finish; the activity is returned so its result code
        // and intent can be read.
        driver.runUntil(() -> driver.current().isFinishing(), 30000);
        return driver.current();
    }

    private AlertDialog completePopup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null unless the latest alert dialog is still showing with the OTA popup title, so
        // runUntil can poll on it.
        return dialog != null && dialog.isShowing() && app.getString(R.string.ota_popup_title).equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    private static void tapFirstEntry(AppDriver driver) {
        ListView list = driver.current().findViewById(R.id.listView_notif);
        // getView builds a fresh view for position 0 to pass to the click; run(200) lets the
        // dialog fragment appear.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        driver.run(200);
    }

    private static void tapDialogButton(AppDriver driver, String tag, int button) {
        // Looks up the DialogFragment by tag in the framework fragment manager and clicks a button
        // inside its dialog.
        DialogFragment dialog = (DialogFragment) driver.current().getFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(button).performClick();
        driver.run(200);
    }
}
