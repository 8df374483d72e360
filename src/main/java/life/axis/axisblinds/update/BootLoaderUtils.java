package life.axis.axisblinds.update;

/**
 * Helpers for the bootloader exchange in BluetoothOTAHelper.
 */
public class BootLoaderUtils {

    // Swaps the two bytes of a 16-bit value: 0x1001 becomes 0x0110.
    public static int swap(int value) {
        return ((value & 0xFF) << 8) | ((value >> 8) & 0xFF);
    }

    /**
     * Sum of the first len bytes (row checksum, array id, row number and data length bytes), which
     * the gear's verify-row answer carries as its low byte.
     */
    public static int calculateCheckSumVerifyRow(int len, byte[] data) {
        int checksum = 0;
        for (int i = 0; i < len; i++)
            checksum += data[i] & 0xFF;
        return checksum;
    }
}
