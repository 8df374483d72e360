package life.axis.axisblinds.scheduling;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.BaseActivity;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplate;
import life.axis.axisblinds.scheduling.scheduleClasses.AxisTemplateEntry;

// SKELETON (compile contract only): to be replaced by the real SelectGearsActivity.
public class SelectGearsActivity extends BaseActivity {
    public AxisGearDevice SelectedDevice;
    public AxisTemplate SelectedTemplate;
    public List<AxisTemplateEntry> TemplateEntries;
    public ArrayList<AxisGearDevice> getGearDevices() { return null; }
    public void SwipetoNext() { }
    public void startPairingActivity() { }
    public void startScheduleActivity() { }
}
