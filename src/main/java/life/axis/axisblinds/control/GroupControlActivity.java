package life.axis.axisblinds.control;

import java.util.ArrayList;

import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;

// SKELETON (compile contract only): to be replaced by the real GroupControlActivity.
public class GroupControlActivity extends ControlActivity {
    public AxisGearGroup getGroup() { return null; }
    public void initializeCoverBar() { }
    public ArrayList<AxisGearDevice> getConnected_devices() { return null; }
    public ArrayList<AxisGearDevice> getDisConnected_devices() { return null; }
    public void setName(String name) { }
    public void removeGroup() { }
    public void StartGroupRecreateActivity() { }
}
