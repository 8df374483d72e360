/*
 * Holds string constants naming AWS resources, namely a Cognito pool, a bucket and several tables
 * and logs. It also has two helpers that report the screen size in pixels.
 */
package life.axis.axisblinds.otaServer;

import android.content.res.Resources;

public class Constants {
    public static final String COGNITO_POOL_ID = "us-east-1:YOUR_COGNITO_POOL_ID";

    public static final String BUCKET_NAME = "axisota";

    public static final String AWS_HISTORY_NAME = "FirmwareHistoryLog";
    public static final String AWS_EMAIL_NAME = "AXIS_EMAIL";
    public static final String AWS_GROUP_TABLE = "AxisCollectionDataTable";
    public static final String AWS_SCHEDULE_TABLE = "";
    public static final String AWS_INVENTORY_NAME = "InventoryLog";

    public static final String AWS_DEVICE_INVENTORY_TABLE = "DeviceInventoryTable";

    /**
     * Resources.getSystem() gives the whole display's metrics in raw pixels, independent of any
     * activity's window or configuration.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
