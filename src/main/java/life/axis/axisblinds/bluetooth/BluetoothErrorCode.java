/*
 * Turns a numeric Bluetooth status code into a log message: five known codes map to entries of a
 * fixed message table, and any other code yields "Error Code " plus the number.
 */
package life.axis.axisblinds.bluetooth;

/*
    This class called for defining bluetooth error code for troubleshooting and log
 */

public class BluetoothErrorCode {

    /**
     * Each case reads a fixed slot of ErrorCode, so reordering that array changes which message a
     * code returns.
     */
    public static String returnBLEerrorLog(int errorCode)    {
        String errorLog = "";
        switch (errorCode)    {
            case 8:
                errorLog = ErrorCode[0];
                break;
            case 19:
                errorLog = ErrorCode[1];
                break;
            case 62:
                errorLog = ErrorCode[2];
                break;
            case 133:
                errorLog = ErrorCode[3];
                break;
            case 257:
                errorLog = ErrorCode[4];
                break;
            default:
                errorLog = "Error Code " + errorCode;
                break;
        }
        return errorLog;
    }

    /**
     * Messages indexed 0-4 in the same order as the cases in returnBLEerrorLog.
     */
    private static String[] ErrorCode = {
            "Error 8 - Connection has lost, may cause by out of range",
            "Error 19 - The remote device has forced disconnection",
            "Error 62 - Could not establish a connection, device maybe connected",
            "Doom Day 133 - from anything to everything error",
            "Error 257 - system configuration went wrong, restart setting or device may require"
    };

}
