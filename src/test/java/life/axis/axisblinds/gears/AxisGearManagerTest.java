/*
 * Robolectric tests of AxisGearManager over the gears SQLite database. A saved gear is read back
 * by a newly built manager, and a second gear with the same Bluetooth address is refused. A
 * manager built before a gear was added does not return that gear.
 */
package life.axis.axisblinds.gears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import life.axis.axisblinds.database.GearsDBOperations;
import life.axis.axisblinds.database.GearsSQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AxisGearManagerTest {

    /**
     * Each call builds a separate manager over the same application database.
     */
    private AxisGearManager newManager() {
        return new AxisGearManager(new GearsDBOperations(new GearsSQLiteHelper(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void savedGearIsReadBackFromGearsDB() {
        AxisGearDevice gear = new AxisGearDevice("Kitchen", "00:04:09:00:12:34");
        gear.setBlindType(2);
        gear.setFirmwareVersion("3.3.5");
        gear.setCalibrated(true);
        newManager().addDevice(gear);

        // A new manager, so the values come from the database.
        AxisGearManager reopened = newManager();
        AxisGearDevice read = reopened.getDeviceByBt("00:04:09:00:12:34");
        assertEquals("Kitchen", read.getName());
        assertEquals(2, read.getBlindType());
        assertEquals("3.3.5", read.getFirmwareVersion());
        // addDevice returns false for an address already stored.
        assertFalse(reopened.addDevice(new AxisGearDevice("Other", "00:04:09:00:12:34")));
    }

    @Test
    public void aGearPairedAfterTheManagerWasBuiltIsNotMistakenForAnEarlierFoundOne() {
        newManager().addDevice(new AxisGearDevice("Kitchen", "00:04:09:00:12:34"));
        AxisGearManager scheduleTab = newManager(); // built once, like the schedule tab's
        newManager().addDevice(new AxisGearDevice("Hall", "00:04:09:00:56:78"));

        assertEquals("Kitchen", scheduleTab.getDeviceByBt("00:04:09:00:12:34").getName());
        // Hall was added after this manager was built, so the manager answers null for it.
        assertNull(scheduleTab.getDeviceByBt("00:04:09:00:56:78"));
    }
}
