package life.axis.axisblinds.mainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import life.axis.axisblinds.AppDriver;
import life.axis.axisblinds.PairingActivity;
import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.cloudClass.CloudHistoryFirmwareData;
import life.axis.axisblinds.database.CloudDBOperations;
import life.axis.axisblinds.database.CloudDataSQLiteHelper;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.update.TestUpdateActivity;
import stubs.cloud.CloudStandIn;

/** The records of a gear set up and updated reach the cloud, at once or when the network is back. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecordsJobTest {
    /**
     * The address is the gear's identity everywhere in this test: the bluetooth device extra, the
     * inventory key GEAR_ plus address, the InventoryLog key and the start of the firmware history
     * ID.
     */
    private static final String ADDRESS = "00:04:09:AB:CD:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    /**
     * Set by addGear, or directly in the third test; each launch replaces it, and the tests read
     * its current activity.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        // Marks first launch as done in the app's preferences; commit writes synchronously, so the
        // value is in place before AppDriver launches the app.
        app.getSharedPreferences(app.getString(R.string.preferences), 0).edit().putBoolean(app.getString(R.string.first_launch), false).commit();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void setUpAndUpdatedGearIsInTheCloud() {
        // presetName true passes customNameStatus true, and the expected gearname then carries the
        // PRE_ prefix; the typed name in the second test gets CS_ instead.
        addGear("Kitchen", true); // a preset room name, mounted in the window frame
        driver.runUntil(() -> inventory() != null, 15000);
        // Firmware and model come from gear(); Gv2 and Inside are the values the app stores for
        // this gear with WINDOW_FRAME mounting.
        assertEquals(Arrays.asList("PRE_Kitchen", "05.10.20", "GEAR-BT01", "Gv2", "Inside"), Arrays.asList(inventory().get("gearname"),
                inventory().get("FirmwareVersion"), inventory().get("ModelVersion"), inventory().get("deviceType"), inventory().get("MountingType")));

        // The drawer's Update page fetches the latest files; its CONTINUE opens the hub, which hands back what finishUpdate puts in.
        MainActivity main = (MainActivity) driver.current();
        // Drawer item 3 opens the Update page in main_menu_container; run(200) lets it attach
        // before its views are looked up.
        main.onMenuItemClick(3);
        View page = driver.run(200).current().findViewById(R.id.main_menu_container);
        TextView status = page.findViewById(R.id.statustxt);
        driver.runUntil(() -> "CONTINUE".equals(status.getText().toString()), 20000);
        assertEquals("Latest firmware: 3.3.5.1081", ((TextView) page.findViewById(R.id.textView_firmware)).getText().toString());
        assertFalse(main.findViewById(R.id.main_add_button).isShown()); // no + over the page
        page.findViewById(R.id.download_view).performClick();
        Activity hub = driver.runUntil(TestUpdateActivity.class, 3000);
        // The history ID is the address followed by the update date, and it is also the key used
        // to find the cloud row below.
        CloudHistoryFirmwareData log = new CloudHistoryFirmwareData(); // as OTANewUpdateActivity.saveLogData(1)
        log.setUpdateDate("261217120000");
        log.setHistoryID(ADDRESS + log.getUpdateDate());
        log.setBTAddress(ADDRESS);
        log.setFirmwareVersion("3.3.5.1081");
        log.setPrevfirmwareVersion("05.10.20");
        log.setState(1);
        log.setUpdateStatus(1);
        // A fresh gear with the same address stands for the updated one; its firmware is the new
        // file name without the .cyacd suffix.
        AxisGearDevice updated = gear("Kitchen");
        updated.setFirmwareVersion("gr_bt01_3.3.5.1081");
        hub.setResult(Activity.RESULT_OK, new Intent().putExtra("life.axis.cloudFirmwareLog", new ArrayList<>(Arrays.asList(log)))
                .putExtra("life.axis.gearDevices", new ArrayList<>(Arrays.asList(updated)))
                .putExtra("life.axis.firmwareVersion", "gr_bt01_3.3.5.1081.cyacd").putExtra("life.axis.zigbeeFirmwareVersion", "gr_zb01_3.3.5.1081.cyacd"));
        // Finishing the hub returns this result to MainActivity, which sends the history row and
        // rewrites the inventory firmware.
        hub.finish();
        // Both conditions are awaited together because the history row can arrive before the
        // inventory row changes.
        driver.runUntil(() -> cloud.getItem("FirmwareHistoryLog", "HistoryID", log.getHistoryID()) != null
                && "gr_bt01_3.3.5.1081".equals(inventory().get("FirmwareVersion")), 15000);
        Map<String, Object> history = cloud.getItem("FirmwareHistoryLog", "HistoryID", log.getHistoryID());
        // The status comes back from the cloud as the string 1.
        assertEquals(Arrays.asList(ADDRESS, "3.3.5.1081", "05.10.20", "1"), Arrays.asList(history.get("BluetoothAddress"),
                history.get("FirmwareVersion"), history.get("PreviousFirmware"), history.get("Status")));
        // The inventory log is polled on its own since it can follow the other two rows.
        driver.runUntil(() -> inventoryLog() != null && "gr_bt01_3.3.5.1081".equals(inventoryLog().get("FirmwareVersion")), 5000);
        // Zero shows the local queue was emptied after the upload, not only that the cloud holds
        // copies.
        assertEquals(0, waitingRecords());
    }

    @Test
    public void recordsMadeOfflineWaitUntilTheMainScreenShowsAgainOnline() {
        network(NetworkInfo.State.DISCONNECTED);
        addGear("Pantry", false); // a typed name
        driver.run(500);
        // Offline, the inventory and firmware records stay in the local queue and nothing reaches
        // the cloud.
        assertEquals(2, waitingRecords()); // inventory and firmware
        assertNull(inventory());

        // Going online alone sends nothing; opening the add-gear screen and backing out makes
        // MainActivity show again, and that is when the queue is sent.
        network(NetworkInfo.State.CONNECTED);
        driver.current().findViewById(R.id.main_add_button).performClick(); // the add-gear screen, left at once
        driver.run(200).current().onBackPressed();
        driver.runUntil(() -> inventory() != null && inventoryLog() != null, 15000);
        assertEquals(0, waitingRecords());
        assertEquals("CS_Pantry", inventory().get("gearname"));
    }

    @Test
    public void updatePageLeftWhileWaitingForTheNetworkIsNotWokenAgain() {
        network(NetworkInfo.State.DISCONNECTED);
        driver = AppDriver.launch();
        MainActivity main = driver.runUntil(MainActivity.class, 10000);
        main.onMenuItemClick(3); // offline, the page asks for the network at once
        driver.run(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // to the network settings
        main.onBackPressed(); // and the page is left before the connection is checked again
        // Runs every task due on the main looper within the next 13 seconds of fake time, so a
        // delayed network recheck left by the page gets its chance to run; main must still be
        // alive afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertFalse(main.isFinishing());
    }

    /** Configuration on the add-gear screen, then the pairing screen's result as it builds it after setup. */
    private void addGear(String name, boolean presetName) {
        // Each call launches the app anew and replaces driver.
        driver = AppDriver.launch();
        driver.runUntil(MainActivity.class, 10000).findViewById(R.id.main_add_button).performClick();
        driver.run(200).current().findViewById(R.id.config).performClick();
        Activity pairing = driver.runUntil(PairingActivity.class, 3000);
        // These extras are the result PairingActivity builds after setup; finish returns it to the
        // screen that started pairing.
        pairing.setResult(Activity.RESULT_OK, new Intent().putExtra("life.axis.gearDevice", gear(name))
                .putExtra("life.axis.bluetoothDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .putExtra("life.axis.calibrationStatus", true).putExtra("life.axis.customNameStatus", presetName));
        pairing.finish();
        // Waits for MainActivity to be on top again before the caller inspects the cloud or the
        // queue.
        driver.runUntil(MainActivity.class, 3000);
    }

    /**
     * The same address on every call keeps the inventory and history keys fixed for the whole
     * test.
     */
    private static AxisGearDevice gear(String name) {
        AxisGearDevice gear = new AxisGearDevice(name, ADDRESS);
        gear.setMountingPlace(AxisGearDevice.MountingPlace.WINDOW_FRAME);
        gear.setFirmwareVersion("05.10.20");
        gear.setHardwareVersion("GEAR-BT01");
        gear.setCalibrated(true);
        return gear;
    }

    /**
     * Null until the app has written the inventory row, which lets runUntil poll on it.
     */
    private Map<String, Object> inventory() {
        return cloud.getItem("DeviceInventoryTable", "pid", "GEAR_" + ADDRESS);
    }

    /**
     * Keyed by the bare address, without inventory's GEAR_ prefix.
     */
    private Map<String, Object> inventoryLog() {
        return cloud.getItem("InventoryLog", "BluetoothAddress", ADDRESS);
    }

    /**
     * Sums the pending rows in four local tables through a new helper, closed before returning.
     */
    private int waitingRecords() {
        CloudDBOperations records = new CloudDBOperations(new CloudDataSQLiteHelper(app));
        records.openToRead();
        int count = records.getAllDeviceInventoryData().size() + records.getAllCloudFirmwareData().size()
                + records.getAllCloudFirmwareLogData().size() + records.getAllCloudGroupData().size();
        records.close();
        return count;
    }

    private void network(NetworkInfo.State state) {
        // The state name maps onto DetailedState because CONNECTED and DISCONNECTED exist in both
        // enums; the network is registered as mobile and available.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }
}
