/*
 * OTACommands' bootloader frames are rendered as hex and compared with fixed expectations under
 * checksum type "00" and "01". Frames built from the same arguments differ only in the two bytes
 * before the last one. A third test works through BootLoaderUtils' verify-row sum and byte swap on
 * known numbers.
 */
package life.axis.axisblinds.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import life.axis.axisblinds.update.BootLoaderUtils;
import life.axis.axisblinds.update.FlashRowModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OTACommandsTest {

    /**
     * These two bytes appear verbatim as "AABB" in the data-carrying frames below.
     */
    private static final byte[] DATA = {(byte) 0xAA, (byte) 0xBB};

    // Row 0x0110 of array 0: the caller passes mRowNo "1001" as 0x10, 0x01.
    @Test
    public void framesCarrySumChecksum() {
        // A fresh, unfilled FlashRowModel is enough here, as the expected verify frame is fixed.
        FlashRowModel row = new FlashRowModel();
        assertEquals("01380000C7FF17", BleUtil.bytesToHex(OTACommands.otaEnterBootLoaderCmd("00")));
        assertEquals("0132010000CCFF17", BleUtil.bytesToHex(OTACommands.getFlashSize(new byte[]{0}, "00", 1)));
        assertEquals("01370200AABB61FE17", BleUtil.bytesToHex(OTACommands.programRowSendData(DATA, "00")));
        assertEquals("01390500001001AABB4BFE17", BleUtil.bytesToHex(OTACommands.programRow(0x10, 0x01, 0, DATA, "00")));
        assertEquals("013A0300001001B1FF17", BleUtil.bytesToHex(OTACommands.verifyRow(0x10, 0x01, row, "00")));
        assertEquals("013B0000C4FF17", BleUtil.bytesToHex(OTACommands.exitBootloader("00")));
    }

    /**
     * These are the same commands as above with type "01": only the two bytes before the final 17
     * change.
     */
    @Test
    public void framesCarryCrc16() {
        FlashRowModel row = new FlashRowModel();
        assertEquals("01380000A00917", BleUtil.bytesToHex(OTACommands.otaEnterBootLoaderCmd("01")));
        assertEquals("01390500001001AABB8D9817", BleUtil.bytesToHex(OTACommands.programRow(0x10, 0x01, 0, DATA, "01")));
        assertEquals("013A030000100164AF17", BleUtil.bytesToHex(OTACommands.verifyRow(0x10, 0x01, row, "01")));
        assertEquals("013B00004F6D17", BleUtil.bytesToHex(OTACommands.exitBootloader("01")));
    }

    @Test
    public void verifyRowChecksumSumsRowChecksumArrayRowAndLength() {
        // The six bytes are row checksum, array id, the row number's two bytes and the length's
        // two bytes.
        byte[] verify = {0x2D, 0x00, 0x10, 0x01, (byte) 0x80, 0x00};
        // 0x2D + 0x00 + 0x10 + 0x01 + 0x80 + 0x00 = 45 + 16 + 1 + 128 = 190 = 0xBE, and the low
        // byte is taken.
        assertEquals(0xBE, BootLoaderUtils.calculateCheckSumVerifyRow(6, verify) & 0xFF);
        // swap moves the low byte 0x01 up and the high byte 0x10 down, giving 0x0110.
        assertEquals(0x0110, BootLoaderUtils.swap(0x1001));
    }
}
