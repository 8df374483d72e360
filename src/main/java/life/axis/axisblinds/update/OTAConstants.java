/*
 * Holds shared values for the over-the-air update code: connection type codes, update file type
 * codes, hardware and platform strings, and firmware file names. The fields are static but not
 * final, so an assignment anywhere changes the value every reader sees.
 */
package life.axis.axisblinds.update;

public final class OTAConstants {

    public static String testingPlatform = "EXTERNAL";
    public static String testingType = "INTERNAL";
    /**
     * The adapters show a RETRY label only when their connection type equals retry_connection, and
     * UPDATE for any other value.
     */
    public static int update_connection = 1;
    public static int retry_connection = 0;
    public static String update_display_parameter = "No";
    public static String retry_display_parameter = "Yes";
    public static String invalidFile = "invalid";
    public static int bluetooth_updatefile = 0;
    public static int zigbee_updatefile = 1;

    public static String zigbee_external = "0002";
    public static String zigbee_internal = "0005";

    public static String bluetooth_external = "0001";
    public static String bluetooth_internal = "0004";

    public static String zwave_external = "0003";
    public static String zwave_internal = "0006";

    //all the device hardwares
    public static String bluetoothHardware = "BT";
    public static String zigbeeHardware = "ZB";
    public static String zwaveHardware = "ZW";

    public static String otaFilename = "gr_bt01_3.3.5.1081.cyacd";


    public static String otaZbFilename = "gr_zb01_3.3.5.1081.cyacd";
}
