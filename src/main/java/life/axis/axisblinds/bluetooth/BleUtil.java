/*
 * Builds and decodes the byte payloads sent to and read from Bluetooth characteristics. Two
 * lookups turn a characteristic UUID string into a dataType, one for reads and one for writes. Hex
 * helpers convert between byte arrays and hex text, and command builders join fixed byte templates
 * with a caller-supplied node address, position or schedule. All members are static, and most
 * builders allocate a fresh array on each call. The exception is the position command:
 * setControlWithNodeAddress or setAndroidControlWithNodeAddress must first fill the shared
 * controlWithNodeAddress buffer, which ComputePositionCommand then reads.
 */
package life.axis.axisblinds.bluetooth;

import android.util.Log;

public class BleUtil {
    /**
     * Log tag used by the schedule hex parser and ComputePositionCommand.
     */
    private static String tag = "bleUtil";

    /**
     * Labels returned by getReadType and getWriteType; position and calibfeedback are returned by
     * neither of them.
     */
    public enum dataType   {
        batterydata,
        feedback,
        nodeaddress,
        firmwareVersion,
        shfeedback,
        modelVersion,
        gearName,
        calibfeedback,
        serialID,
        schedule,
        position,
        control_sh_bootloader,
        Calibmode,
        time,
        name
    }

    //Get read type of bluetooth characteristic
    public static dataType getReadType(String uuid)    {
        // Unknown UUIDs fall back to nodeaddress. Comparison ignores case, so upper- or lower-case
        // hex both match, and a null uuid throws NullPointerException at the first
        // equalsIgnoreCase. The 0003CCB1 UUID maps to nodeaddress here but to Calibmode in
        // getWriteType, so one characteristic is classified differently by direction.
        dataType readType = dataType.nodeaddress;
        if(uuid.equalsIgnoreCase("0003CCB1-0000-1000-8000-00805F9B0131"))    {
            readType = dataType.nodeaddress;
        } else if(uuid.equalsIgnoreCase("0003CAC1-0000-1000-8000-00805F9BF135")) {
            readType = dataType.schedule;
        } else if(uuid.equalsIgnoreCase("0005CC10-0201-1100-0439-41F5A01AC001"))   {
            readType = dataType.feedback;
        } else if(uuid.equalsIgnoreCase("00002A26-0000-1000-8000-00805f9b34fb")) {
            readType = dataType.firmwareVersion;
        } else if(uuid.equalsIgnoreCase("00002A24-0000-1000-8000-00805f9b34fb")) {
            readType = dataType.modelVersion;
        }else if(uuid.equalsIgnoreCase("00002A25-0000-1000-8000-00805f9b34fb")) {
            readType = dataType.serialID;
        }else if(uuid.equalsIgnoreCase("00002a19-0000-1000-8000-00805f9b34fb")) {
            readType = dataType.batterydata;
        }
        else if(uuid.equalsIgnoreCase("0004FA01-0023-3001-7001-00944F5A0124")) {
            readType = dataType.shfeedback;
        }
        else if(uuid.equalsIgnoreCase("00002A00-0000-1000-8000-00805f9b34fb")) {
            readType = dataType.gearName;
        }
        else if(uuid.equalsIgnoreCase("0003CCB2-0000-1000-8000-00805F9B0131")) {
            readType = dataType.name;
        }
        return readType;
    }

    //get write type of bluetooth characteristic
    public static dataType getWriteType(String uuid)    {
        // Unknown UUIDs fall back to feedback, so the explicit feedback branch below returns the
        // same value as the default.
        dataType writeType = dataType.feedback;
        if(uuid.equalsIgnoreCase("0003CAC1-0000-1000-8000-00805F9BF135"))   {
            writeType = dataType.schedule;
        }else if (uuid.equalsIgnoreCase("0003CCB2-0000-1000-8000-00805F9B0131")) {
            writeType = dataType.name;
        }
        else if (uuid.equalsIgnoreCase("0003C2B1-0000-1000-8000-00805F9B0131")) {
            writeType = dataType.control_sh_bootloader;
        } else if(uuid.equalsIgnoreCase("0005CC10-0201-1100-0439-41F5A01AC001")) {
            writeType = dataType.feedback;
        }
        // These are plain ifs rather than else-ifs. Every compared UUID string differs, so at most
        // one branch matches and the order does not change the result.
        if (uuid.equalsIgnoreCase("0003CCB1-0000-1000-8000-00805F9B0131")) {
            writeType = dataType.Calibmode;
        }
        if (uuid.equalsIgnoreCase("0003CAB1-0000-1000-8000-00805F9BF125")) {
            writeType = dataType.time;
        }
        return writeType;
    }


    // convert byteArray to string
    public static String bytesToHex(byte[] bytes) {
        // Two output characters per input byte, upper-case; an empty array gives an empty string.
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending. For example (byte)0xFF
            // becomes 255, not -1, so the nibble indexes stay in 0..15.
            int v = bytes[j] & 0xFF;
            // The high nibble goes first: byte 0x3C gives hexArray[3] then hexArray[12], i.e.
            // "3C".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    //convert string type to byte array

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        char[] hexarray = s.toCharArray();
        // An odd-length string loses its last character, because the array holds len/2 bytes and
        // the loop stops before a lone trailing digit.
        byte[] byteArray =new byte[len/2];

        for (int i = 0; i < len - 1; i += 2) {
            String tmp = String.format("%s%s",hexarray[i],hexarray[i+1]);
            // Only an exact upper-case "FF" pair is stored as 100. Lower-case "ff" takes the
            // normal path and becomes (byte)0xFF, i.e. -1. Example: "0AFF1b" gives {10, 100, 27}.
            if(tmp.equals("FF")){
                byteArray[i/2] = 100;
            }
            else {
                // Character.digit returns -1 for a non-hex character, and the shifted sum is
                // stored without any error being raised.
                byteArray[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
        }
        return byteArray;
    }
    /**
     * Parses pairs like hexStringToByteArray, with one difference. When the whole string equals
     * one of two specific patterns (ignoring case), every pair, FF included, is parsed literally.
     * Any other string has its upper-case "FF" pairs stored as 100.
     */
    public static byte[] hexStringToScheduleByteArray(String s) {
        int len = s.length();
        char[] hexarray = s.toCharArray();
        byte[] byteArray =new byte[len/2];

        for (int i = 0; i < len - 1; i += 2) {
            String tmp = String.format("%s%s",hexarray[i],hexarray[i+1]);
            // The whole-string test is repeated on every pair but gives the same answer each time,
            // so a matching string never reaches the FF-to-100 branch.
            if(s.equalsIgnoreCase("0000FF0000") || s.equalsIgnoreCase("AA010000FF0000BB")){
                Log.d(tag,"not inside ff");
                byteArray[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
            else if(tmp.equals("FF")){
                Log.d(tag,"inside ff"+ tmp);
                byteArray[i/2] = 100;

            }
            else {
                Log.d(tag,"not inside ff");
                byteArray[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            }
        }
        return byteArray;
    }
    // compute desired position command that will send to bluetooth characteristic

    private static final byte[] controlStart = {0x00, 0x00};
    /**
     * Single separator byte that follows the node address in controlWithNodeAddress.
     */
    private static final byte[] controlCenter = {0x00};
    private static final byte[] controlEnd = {0x00, 0x00};

    /**
     * Group-mode prefix; it differs from controlStart only in its second byte (0x01 vs 0x00).
     */
    private static final byte[] groupControlStart = {0x00, 0x01};

    /**
     * Output is the 5-byte controlWithNodeAddress, then the position byte, then the two controlEnd
     * bytes: 8 bytes in all. If no setter has run, the prefix is whatever the freshly allocated
     * buffer holds.
     */
    public static byte[] ComputePositionCommand(int position)    {
        Log.d(tag,"Set blind to " + position + " %");

        // The int is narrowed to one byte, so only its low 8 bits are sent. For example 50 gives
        // 0x32, and 200 gives 0xC8 (-56 as a Java byte).
        byte[] posByte = {(byte) position};
        byte[] newData = new byte[controlWithNodeAddress.length + 1 + controlEnd.length];
        System.arraycopy(controlWithNodeAddress, 0, newData, 0, controlWithNodeAddress.length);
        System.arraycopy(posByte, 0, newData, controlWithNodeAddress.length, 1);
        System.arraycopy(controlEnd, 0, newData, controlWithNodeAddress.length + 1, controlEnd.length);
        return newData;
    }

    /**
     * Buffer shared by all callers: 2 start bytes, a 2-byte node address and 1 separator byte.
     * Each setter overwrites it in place, so the latest call decides the prefix for every later
     * ComputePositionCommand.
     */
    private static byte[] controlWithNodeAddress = new byte[5];


    private static byte[] smartHomeCommandHeader = new byte[4];
    private static byte[] bootloaderCommandHeader = new byte[4];

    /**
     * Mode 0 (SingleControl) writes controlStart and mode 1 (GroupControl) writes
     * groupControlStart into the first two bytes. Any other value leaves those bytes as a previous
     * call left them. nodeAddressByte must be exactly 2 bytes: a longer one overflows the 5-byte
     * buffer and makes System.arraycopy throw IndexOutOfBoundsException.
     */
    public static byte[] setControlWithNodeAddress(byte[] nodeAddressByte, int controlMode) {
        if(controlMode == SingleControl)    {
            System.arraycopy(controlStart, 0, controlWithNodeAddress, 0, controlStart.length);
        } else if(controlMode == GroupControl)  {
            System.arraycopy(groupControlStart, 0, controlWithNodeAddress, 0, groupControlStart.length);
        }
        // Offset 2 from controlStart.length also fits group mode, because both start templates are
        // 2 bytes long.
        System.arraycopy(nodeAddressByte, 0, controlWithNodeAddress, controlStart.length, nodeAddressByte.length);
        System.arraycopy(controlCenter, 0, controlWithNodeAddress, controlStart.length + nodeAddressByte.length, controlCenter.length);
        return controlStart;
    }
    /**
     * Same fill as setControlWithNodeAddress in single-control mode, with the same 2-byte address
     * limit.
     */
    public static byte[] setAndroidControlWithNodeAddress(byte[] nodeAddressByte) {
        System.arraycopy(controlStart, 0, controlWithNodeAddress, 0, controlStart.length);
        System.arraycopy(nodeAddressByte, 0, controlWithNodeAddress, controlStart.length, nodeAddressByte.length);
        System.arraycopy(controlCenter, 0, controlWithNodeAddress, controlStart.length + nodeAddressByte.length, controlCenter.length);
        return controlStart;
    }


    /**
     * Frames the parsed schedule as 0xAA, the pos byte, the schedule bytes, then 0xBB. Example:
     * schString "0102" with pos 3 gives AA 03 01 02 BB; pos is narrowed to its low 8 bits.
     */
    public static byte[] ComputeScheduleCommand(String schString,int pos)    {

        byte[] scheduleHeader = {(byte) 0xAA};
        byte[] funcPos ={(byte)pos};
        byte[] scheduleFooter = {(byte) 0xBB};
        byte[] scheduleByte = hexStringToScheduleByteArray(schString);
        byte[] newData = new byte[scheduleByte.length + scheduleHeader.length +funcPos.length + scheduleFooter.length];
        System.arraycopy(scheduleHeader, 0, newData, 0, scheduleHeader.length);
        System.arraycopy(funcPos, 0, newData, scheduleHeader.length, funcPos.length);
        System.arraycopy(scheduleByte, 0, newData, (scheduleHeader.length + funcPos.length),scheduleByte.length);
        System.arraycopy(scheduleFooter, 0, newData,(scheduleHeader.length+funcPos.length+scheduleByte.length),scheduleFooter.length);



        return newData;
    }

    /**
     * Mode values that callers pass as controlMode to setControlWithNodeAddress.
     */
    private static int SingleControl = 0;
    private static int GroupControl = 1;

    /**
     * 4-byte direction suffixes appended after the calibration prefix by calibrationDirUp,
     * calibrationDirDown and calibrationStop.
     */
    private static final byte[] up = {0x00, 0x03, 0x00, 0x00};
    private static final byte[] down = {0x00, 0x02, 0x00, 0x00};
    private static final byte[] stop = {0x00, 0x01, 0x00, 0x00};


    private static final byte[] advPublic = {(byte) 0xad, (byte) 0xad, (byte) 0xad, 0x00};

    /**
     * Two-byte prefix placed before the node address in every calibration-style command.
     * calibEmpty is 5 bytes, so its command is one byte longer than the others.
     */
    private static final byte[] calibStart = {0x00, 0x00};
    private static final byte[] calibFinal = {0x00, 0x00, 0x01, 0x01};
    private static final byte[] calibTop = {0x00, 0x00, 0x04, 0x06};
    private static final byte[] calibEmpty = {0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] calibBottom = {0x00, 0x00, 0x04, 0x05};
    private static final byte[] calibStopTop = {0x00, 0x01, 0x04, 0x06};
    private static final byte[] calibStopBottom = {0x00, 0x01, 0x04, 0x05};
    private static final byte[] calibAbort = {0x00, 0x00, 0x0f, 0x0f};
    private static final byte[] calibReverse = {0x01, 0x00, 0x00, 0x00};


    private static final byte[] bootLoaderMode = {0x0a, 0x0b, 0x0c, 0x00};

    private static final byte[] smartHomeMode = {(byte) 0xbe, (byte) 0xde, (byte) 0xaf, 0x00};

    private static final byte[] recalibrate = {0x00, 0x00, (byte) 0xff, (byte) 0xff};

    private static final byte[] calibMode = {(byte) 0xca, (byte) 0xca, (byte) 0xca, 0x00};

    private static final byte[] gearAdded = {(byte) 0x0a, (byte) 0xdd, (byte) 0xed, 0x00};

    /**
     * The result is the 4 bytes of smartHomeCommandHeader followed by the 4-byte smartHomeMode
     * marker.
     */
    public static byte[] EnableSmartHomeMode() {
        // The result is 8 bytes: header at offsets 0-3 and the marker at 4-7.
        byte[] newData = new byte[smartHomeCommandHeader.length + smartHomeMode.length];
        System.arraycopy(smartHomeCommandHeader, 0, newData, 0, smartHomeCommandHeader.length);
        System.arraycopy(smartHomeMode, 0, newData, smartHomeCommandHeader.length, smartHomeMode.length);
        return newData;
    }


    /**
     * Same 8-byte layout as EnableSmartHomeMode: the 4-byte bootloader header, then the
     * bootLoaderMode marker.
     */
    public static byte[] EnableBootLoaderMode() {
        byte[] newData = new byte[bootloaderCommandHeader.length + bootLoaderMode.length];
        System.arraycopy(bootloaderCommandHeader, 0, newData, 0, bootloaderCommandHeader.length);
        System.arraycopy(bootLoaderMode, 0, newData, bootloaderCommandHeader.length, bootLoaderMode.length);
        return newData;
    }
    /**
     * Result is calibStart + nodeAddressByte + calibTop. With address bytes a0 a1 it is 00 00 a0
     * a1 00 00 04 06. getCalibrateNodeAddress builds a new array on each of its three calls here,
     * so the repeats cost only allocations.
     */
    public static byte[] calibrationUp(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibTop.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibTop, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibTop.length);
        return newData;
    }
    /**
     * The 5-byte calibEmpty suffix makes this 9 bytes for a 2-byte address.
     */
    public static byte[] calibrationEmpty(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibEmpty.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibEmpty, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibEmpty.length);
        return newData;
    }
    /**
     * Uses the plain stop template as its suffix, so the last four bytes are 00 01 00 00.
     */
    public static byte[] calibrationStop(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+stop.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(stop, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, stop.length);
        return newData;
    }
    public static byte[] calibrationDown(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibBottom.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibBottom, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibBottom.length);
        return newData;
    }
    /**
     * Accepts an address of any length without checking it; the prefix is always the two
     * calibStart bytes.
     */
    private static byte[] getCalibrateNodeAddress(byte[] nodeAddressByte) {
        byte[] newData = new byte[calibStart.length+nodeAddressByte.length];
        System.arraycopy(calibStart, 0, newData, 0, calibStart.length);
        System.arraycopy(nodeAddressByte, 0, newData, calibStart.length, nodeAddressByte.length);
        return newData;
    }
    public static byte[] calibrationAbort(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibAbort.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibAbort, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibAbort.length);
        return newData;
    }

    /**
     * Builds the same calibStart + address prefix inline rather than through
     * getCalibrateNodeAddress; the bytes are identical.
     */
    public static byte[] calibrationFinalize(byte[] nodeaddressByte) {
        byte[] newData = new byte[calibStart.length+nodeaddressByte.length+calibFinal.length];
        System.arraycopy(calibStart, 0, newData, 0, calibStart.length);
        System.arraycopy(nodeaddressByte, 0, newData, calibStart.length, nodeaddressByte.length);
        System.arraycopy(calibFinal, 0, newData,calibStart.length+nodeaddressByte.length, calibFinal.length);
        return newData;
    }

    public static byte[] calibrationStopBottom(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibStopBottom.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibStopBottom, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibStopBottom.length);
        return newData;
    }
    public static byte[] calibrationReverse(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibReverse.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibReverse, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibReverse.length);
        return newData;
    }
    /**
     * Uses the plain up template, not calibTop: the suffix is 00 03 00 00.
     */
    public static byte[] calibrationDirUp(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+up.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(up, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, up.length);
        return newData;
    }
    public static byte[] calibrationDirDown(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+down.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(down, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, down.length);
        return newData;
    }
    public static byte[] calibrationStopTop(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+calibStopTop.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(calibStopTop, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, calibStopTop.length);
        return newData;
    }
    /**
     * The array is sized from up.length. up and recalibrate both hold 4 bytes, so the copy fills
     * it exactly; changing either template's length would break that.
     */
    public static byte[] sendRecalibrateCommand(byte[] nodeAddressByte) {
        byte[] newData = new byte[getCalibrateNodeAddress(nodeAddressByte).length+up.length];
        System.arraycopy(getCalibrateNodeAddress(nodeAddressByte), 0, newData, 0, getCalibrateNodeAddress(nodeAddressByte).length);
        System.arraycopy(recalibrate, 0, newData, getCalibrateNodeAddress(nodeAddressByte).length, recalibrate.length);
        return newData;
    }
    public static byte[] sendCalibratedModeCommand(byte[] nodeAddressByte) {
        // Prefix built inline, followed by the 4-byte calibMode marker.
        byte[] newData = new byte[calibStart.length+nodeAddressByte.length+calibMode.length];
        System.arraycopy(calibStart, 0, newData, 0, calibStart.length);
        System.arraycopy(nodeAddressByte, 0, newData, calibStart.length, nodeAddressByte.length);
        System.arraycopy(calibMode, 0, newData, calibStart.length+nodeAddressByte.length, calibMode.length);
        return newData;
    }
    /*
        send advertise publicly command
     */
    public static byte[] advertisePublicly(byte[] nodeAddressByte) {
        // Same calibStart + address layout, ending in the advPublic marker.
        byte[] newData = new byte[calibStart.length+nodeAddressByte.length+advPublic.length];
        System.arraycopy(calibStart, 0, newData, 0, calibStart.length);
        System.arraycopy(nodeAddressByte, 0, newData, calibStart.length, nodeAddressByte.length);
        System.arraycopy(advPublic, 0, newData, calibStart.length+nodeAddressByte.length, advPublic.length);
        return newData;
    }

    public static byte[] sendAddedCommand(byte[] nodeAddressByte){
        // Same calibStart + address layout, ending in the gearAdded marker.
        byte[] newData = new byte[calibStart.length+nodeAddressByte.length+gearAdded.length];
        System.arraycopy(calibStart, 0, newData, 0, calibStart.length);
        System.arraycopy(nodeAddressByte, 0, newData, calibStart.length, nodeAddressByte.length);
        System.arraycopy(gearAdded, 0, newData, calibStart.length+nodeAddressByte.length, gearAdded.length);
        return newData;
    }
}
