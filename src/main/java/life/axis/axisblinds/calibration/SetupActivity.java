/*
 * Contract between the setup host activity and its pages. Pages use it to show or hide Next and
 * Done, move between pages, reach the gear and its Bluetooth helper, record calibration steps and
 * finish the setup.
 */
package life.axis.axisblinds.calibration;

import android.view.View;

import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.gears.AxisGearDevice;

public interface SetupActivity {
    void EnableButton(int index, boolean enable, int position);
    void setOnNextClickListener(View.OnClickListener listener);
    void setOnDoneClickListener(View.OnClickListener listener);
    AxisGearDevice getDeviceToSetup();
    BluetoothGeneralHelper getCalibrationHelper();
    boolean swipeToNext();
    boolean swipeToPrevious();
    void setCalibrationPoints(boolean status);
    int getCurrentPosition();
    void sendCalibrateModeCommand();
    void saveDeviceAndDisconnect();
    int getSetupMode();
}
