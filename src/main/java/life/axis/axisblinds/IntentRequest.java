/*
 * Holds the integer codes used when starting activities or requesting permissions, and, in
 * DataKey, the string keys used for intent extras and stored preferences. All values are
 * compile-time constants, so they are copied into each class that reads them. Anything already
 * saved under a key is found by its string value, not by the constant's name, so renaming a
 * constant keeps old data while changing a value does not.
 */
package life.axis.axisblinds;

public final class IntentRequest {
    //Request codes start from 1
    public final static int REQUEST_ENABLE_BLUETOOTH = 1, REQUEST_BLUETOOTH_PAIRING = 2;
    /**
     * The codes run from 1 to 26 with no gaps or repeats, so each result can be matched to its
     * request. The next free value is 27. BaseActivity's location dialog uses 101, which lies
     * outside this range.
     */
    public final static int REQUEST_SETUP = 3, REQUEST_CONTROL = 4;
    public final static int REQUEST_NOTIFICATIONS = 5, REQUEST_UPDATE_FIRMWARE = 6;
    public final static int REQUEST_ACCESS_COARSE_LOCATION  = 7;
    public final static int REQUEST_RECALIBRATION = 8, REQUEST_ADD_SCHEDULE = 9;
    public final static int REQUEST_NETWORK_CONNECTION  = 10, REQUEST_ADD_GROUP  = 11;
    public final static int REQUEST_GROUP_CONTROL  = 12,REQUEST_ONBOARDING=13;
    public final static int REQUEST_INSTALLATION_TUTORIAL=14,REQUEST_EMAIL_REGISTRATION=15;
    public final static int REQUEST_CONVERT_SMART_HOME=16,REQUEST_SMART_HOME_RECONNECT=17;
    public final static int REQUEST_GEAR_UPDATE=18,REQUEST_GEAR_DOWNLOAD_UPDATE=19;
    /**
     * REQUEST_CHECK_SETTINGS (20) is a separate code from the 101 that BaseActivity passes to
     * startResolutionForResult.
     */
    public final static int REQUEST_CHECK_SETTINGS=20,REQUEST_UPDATE_BOOTLOADER=21;
    public final static int REQUEST_ADD_GEAR=22,REQUEST_PERMISSION=23;
    public final static int REQUEST_ZENDESK_CHAT=24;
    public final static int REQUEST_BLUETOOTH_SCAN=25;
    public final static int REQUEST_BLUETOOTH_FIRST_SCAN=26;

    /**
     * DataKey is an inner class, but its members are static constants, so they are read as
     * IntentRequest.DataKey.NAME without any instance. Every value starts with the same dotted
     * prefix and no two are equal, so the keys can't clash in one bundle or preference file.
     */
    public final class DataKey{
        public final static String BLUETOOTH_DEVICE="life.axis.bluetoothDevice";
        public final static String NODE_ADDRESS="life.axis.nodeAddress";
        public final static String GROUP_NODE_ADDRESS="life.axis.groupNodeAddress";
        public final static String GROUP_EXIT_STATE="life.axis.groupExitState";
        public final static String GROUP_STATE="life.axis.groupState";
        public final static String NOTIFICATIONS="life.axis.notifications";
        /**
         * BaseActivity.saveCrashData stores this key as true in the crash preference file.
         */
        public final static String CRASHED="life.axis.crashed";
        public final static String START_FIRMWARE_UPDATE="life.axis.startFirmwareUpdate";
        /**
         * LaunchActivity stores true under this key in the default preferences on every launch.
         */
        public final static String Registered="life.axis.Registered";
        public final static String Installation="life.axis.Installation";
        public final static String TESTING_PLATFORM="life.axis.testingPlatform";
        public final static String OnBoarding="life.axis.OnBoarding";
        public final static String AXIS_GEAR = "life.axis.gear";
        /**
         * The value ends in masterUser and does not match the constant's name; stored data follows
         * the value.
         */
        public final static String AXIS_MANAGER = "life.axis.masterUser";
        public final static String AXIS_GEAR_GROUP = "life.axis.gearGroup";
        public final static String AXIS_GEAR_DEVICES = "life.axis.gearDevices";
        public final static String AXIS_GEAR_ADDRESSES = "life.axis.axisGearAddresses";
        public final static String AXIS_GEAR_DEVICE = "life.axis.gearDevice";
        public final static String CONNECTED_DEVICES = "life.axis.connectedDevices";
        public final static String DISCONNECTED_DEVICES = "life.axis.disconnectedDevices";
        public final static String GEAR_NAME= "life.axis.gearName";
        public final static String FEEDBACK = "life.axis.feedback";
        public final static String CALIBRATION_STATUS = "life.axis.calibrationStatus";
        public final static String otaZBFile = "life.axis.otaZBFile";
        public final static String otaBTFile = "life.axis.otaBTFile";
        public final static String TEMPLATE_ENTRIES = "life.axis.templateEntries";
        public final static String AXIS_SCHEDULE = "life.axis.schedule";
        public final static String AXIS_SCHEDULE_GROUP = "life.axis.scheduleGroup";
        /**
         * Differs from AXIS_SCHEDULE only by its ".list" suffix, which keeps the two keys apart.
         */
        public final static String AXIS_SCHEDULE_List = "life.axis.schedule.list";
        public final static String TEMPLATE = "life.axis.template";
        public final static String CONTINUE_GROUP_CONTROL = "life.axis.continueGroupControl";
        public final static String emailAddress = "life.axis.emailAddress";
        public final static String emailStoredAddress = "life.axis.emailStoredAddress";
        public final static String UPDATE_STATE = "life.axis.updateState";
        public final static String ZIGBEE_FIRMWARE_VERSION = "life.axis.zigbeeFirmwareVersion";
        public final static String FIRMWARE_VERSION = "life.axis.firmwareVersion";
        public final static String HARDWARE_VERSION = "life.axis.hardwareVersion";
        public final static String UPDATE_STATUS = "life.axis.updateStatus";
        public final static String EXTRA_BYTE_VALUE = "life.axis.extraByteValue";
        public final static String EXTRA_BYTE_SERVICE_UUID_VALUE = "life.axis.extraByteServiceUUIDValue";
        public final static String EXTRA_BYTE_UUID_VALUE = "life.axis.extraByteUUIDValue";
        public final static String EXTRA_BYTE_INSTANCE_VALUE = "life.axis.extraByteInstanceValue";
        public final static String EXTRA_BYTE_SERVICE_INSTANCE_VALUE = "life.axis.extraByteServiceInstanceValue";
        /**
         * The value ends in hamburgermenu, not in the constant's name.
         */
        public final static String isFromHamburger = "life.axis.hamburgermenu";
        public final static String ADDRESSES_HASH = "life.axis.addressesHash";
        public final static String CLOUD_FIRMWARE_LOG = "life.axis.cloudFirmwareLog";
        public final static String OTA_CHARACTERISTIC = "life.axis.otaCharacteristic";
        public final static String BLUETOOTH_DROPPED = "life.axis.bluetoothDropped";
        public final static String BATTERY_LEVEL = "life.axis.batteryLevel";
        public final static String EXISTING_GROUP_FLAG = "life.axis.existingGroupFlag";
        public final static String SMART_HOME_STATUS = "life.axis.smartHomeStatus";
        public final static String ADD_GEAR_TYPE = "life.axis.addGearType";
        public final static String FIRMWARE_UPDATE_RETRY = "life.axis.firmwareUpdateRetry";
        public final static String CUSTOM_NAME_STATUS = "life.axis.customNameStatus";
        /**
         * The value ends in just "empty".
         */
        public final static String EMPTY_MANAGER = "life.axis.empty";

    }

}
