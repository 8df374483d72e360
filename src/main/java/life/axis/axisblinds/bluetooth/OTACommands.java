package life.axis.axisblinds.bluetooth;

import life.axis.axisblinds.update.FlashRowModel;

/**
 * Cypress bootloader frames: SOP 0x01, command, data length (2 bytes little endian), data,
 * checksum (2 bytes little endian), EOP 0x17. The checksum covers SOP to the end of the data and
 * is a 2's complement sum, or CRC-16 CCITT when the .cyacd header's checksum type is "01".
 */
public class OTACommands {

    private static final byte SOP = 0x01;
    private static final byte EOP = 0x17;
    private static final String CRC_CHECKSUM = "01";

    private static final int ENTER_BOOTLOADER = 0x38;
    private static final int GET_FLASH_SIZE = 0x32;
    private static final int SEND_DATA = 0x37;
    private static final int PROGRAM_ROW = 0x39;
    private static final int VERIFY_ROW = 0x3A;
    private static final int EXIT_BOOTLOADER = 0x3B;

    public static byte[] otaEnterBootLoaderCmd(String checkSumType) {
        return createFrame(ENTER_BOOTLOADER, new byte[0], checkSumType);
    }

    public static byte[] getFlashSize(byte[] arrayId, String checkSumType, int dataLength) {
        byte[] data = new byte[dataLength];
        System.arraycopy(arrayId, 0, data, 0, dataLength);
        return createFrame(GET_FLASH_SIZE, data, checkSumType);
    }

    public static byte[] programRowSendData(byte[] data, String checkSumType) {
        return createFrame(SEND_DATA, data, checkSumType);
    }

    /**
     * rowMsb and rowLsb go out in the order given; the caller takes them from FlashRowModel.mRowNo,
     * which holds the row number low byte first, as the frame wants it.
     */
    public static byte[] programRow(long rowMsb, long rowLsb, int arrayId, byte[] data, String checkSumType) {
        byte[] frameData = new byte[data.length + 3];
        frameData[0] = (byte) arrayId;
        frameData[1] = (byte) rowMsb;
        frameData[2] = (byte) rowLsb;
        System.arraycopy(data, 0, frameData, 3, data.length);
        return createFrame(PROGRAM_ROW, frameData, checkSumType);
    }

    public static byte[] verifyRow(long rowMsb, long rowLsb, FlashRowModel row, String checkSumType) {
        byte[] data = {(byte) row.mArrayId, (byte) rowMsb, (byte) rowLsb};
        return createFrame(VERIFY_ROW, data, checkSumType);
    }

    public static byte[] exitBootloader(String checkSumType) {
        return createFrame(EXIT_BOOTLOADER, new byte[0], checkSumType);
    }

    private static byte[] createFrame(int command, byte[] data, String checkSumType) {
        int length = data.length;
        byte[] frame = new byte[length + 7];
        frame[0] = SOP;
        frame[1] = (byte) command;
        frame[2] = (byte) length;
        frame[3] = (byte) (length >> 8);
        System.arraycopy(data, 0, frame, 4, length);
        int checksum = CRC_CHECKSUM.equals(checkSumType) ? crc16(frame, length + 4) : sumChecksum(frame, length + 4);
        frame[length + 4] = (byte) checksum;
        frame[length + 5] = (byte) (checksum >> 8);
        frame[length + 6] = EOP;
        return frame;
    }

    private static int sumChecksum(byte[] buffer, int size) {
        int sum = 0;
        for (int i = 0; i < size; i++)
            sum += buffer[i] & 0xFF;
        return (1 + ~sum) & 0xFFFF;
    }

    // CRC-16 CCITT (reflected polynomial 0x8408, start 0xFFFF, inverted), bytes swapped as the bootloader expects
    private static int crc16(byte[] buffer, int size) {
        int crc = 0xFFFF;
        for (int i = 0; i < size; i++) {
            int data = buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++, data >>= 1)
                crc = ((crc ^ data) & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
        }
        crc = ~crc & 0xFFFF;
        return ((crc << 8) | (crc >> 8)) & 0xFFFF;
    }
}
