package life.axis.axisblinds.control;

import life.axis.axisblinds.gears.AxisGearDevice;

// SKELETON (compile contract only): to be replaced by the real DeviceControlActivity.
public class DeviceControlActivity extends ControlActivity {
    public static AxisGearDevice resetDevice;
    public AxisGearDevice getDevice() { return null; }
    public void initializeCoverBar() { }
    public void setName(String name) { }
    public void setDeleteStatus(boolean status) { }
    public void clearAxisGear() { }
    public void convertGearToSmartHomeMode(boolean response) { }
    public void showLoading() { }
    public void sendPublicAdv() { }
    public void startCalibratingActivity() { }
    public boolean getFailedCharacteristicValue() { return false; }
    public boolean getFailedReadBarHideValue() { return false; }
    public void setFailedReadBarHideValue(boolean value) { }
}
