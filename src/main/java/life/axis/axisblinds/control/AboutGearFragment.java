/*
 * Shows details of one gear: its firmware version, a connection type derived from its hardware
 * version string, its serial id when one is known, and a power section. initializeSettingsList
 * fills two lists through SectionedAdapter, with every row built by getSpannableString as a
 * two-colour "caption value" text. The power section's layout depends on the device's power
 * source, and tapping the header toggles that source on the shared device object and rebuilds the
 * same list. In the solar bar layout, tapping a row opens an explanatory dialog at the bottom of
 * the screen. The visibility of the read-failure bar follows flags held by the host activity.
 */
package life.axis.axisblinds.control;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.control.UI.CustomSettingItem;
import life.axis.axisblinds.control.UI.SectionedAdapter;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.update.OTAConstants;

public class AboutGearFragment extends Fragment implements View.OnClickListener {
    private static final String tag = "AboutGearFragment";
    private ListView gearlist,batterylist;
    private Handler handler;
    private LinearLayout read_fail_notification;
    private AxisGearDevice device;
    private AxisGearGroup axisGroup;
    private ImageView refresh;
    private boolean failed_characteristic_read = false;
    private String[] failed_characteristic_read_type;
    TextView power_selected,power_notselected;
    /**
     * Caption order matters: index 0 is the version row, 1 the integration row and 2 the serial
     * row.
     */
    private static final int[] gearSettingCaptions = { R.string.gear_version, R.string.gear_integration, R.string.gear_serial_id };
    /**
     * Index 0 and 1 caption the solar bar rows (battery percentage and stored energy); index 2
     * captions the single power adapter row.
     */
    private static final int[] batterySettingCaptions = { R.string.battery_level, R.string.energy_level, R.string.power_level };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain both list views, both section headers and the read-error bar,
        // because initializeSettingsList looks each of them up.
        View view = inflater.inflate(R.layout.new_aboutgear_settinglist_fragment, container, false);

        initializeSettingsList(view);
        handler = new Handler(getContext().getMainLooper());
        // The view tag is the calib_frame_position string with "2" appended.
        view.setTag(getString(R.string.calib_frame_position) + "2");
        return view;
    }

    private void initializeSettingsList(View view) {
        ((DeviceControlActivity)getActivity()).initializeCoverBar();
        gearlist = view.findViewById(R.id.gear_listview);
        try {
            // This cast throws when the host is not a DeviceControlActivity, and the catch then
            // takes the group from a GroupControlActivity instead.
            device = ((DeviceControlActivity)getActivity()).getDevice();
        } catch (Exception e) {
            axisGroup = ((GroupControlActivity)getActivity()).getGroup();
        }
        read_fail_notification = view.findViewById(R.id.read_error_notification);
        refresh = view.findViewById(R.id.read_error_img);

        if (((DeviceControlActivity)getActivity()) != null){
            // Reads the host's failed-read flags before the list is built.
            refreshCharacteristicReadBar();
        }
        // A tap on the refresh icon reaches onClick, which asks the host activity to call
        // sendPublicAdv.
        refresh.setOnClickListener(this);

        final List<CustomSettingItem> items = new ArrayList<CustomSettingItem>();
        Log.d(tag,"firmware version:"+device.getFirmwareVersion());
        Log.d(tag,"hardware version:"+device.getHardwareVersion());
        items.add(new CustomSettingItem(getSpannableString(getString(gearSettingCaptions[0]) + " ", device.getFirmwareVersion()), false,R.drawable.ic_edit));//version
        items.add(new CustomSettingItem(getSpannableString(getString(gearSettingCaptions[1]) + " ", getHardwareIntegration(device.getHardwareVersion())), false,R.drawable.ic_edit));

        // The serial row is added only when the serial id does not contain "N/A", so the list then
        // has two rows instead of three.
        if (!device.getSerialId().contains("N/A")) {
            items.add(new CustomSettingItem(getSpannableString(getString(gearSettingCaptions[2]) + " ", device.getSerialId()), false,R.drawable.ic_edit));
        }

        final SectionedAdapter adapter = new SectionedAdapter(getContext(), items);
        gearlist.setAdapter(adapter);
        gearlist.setDivider(null);

        //Setting power source
        power_selected = view.findViewById(R.id.sectionheader);
        power_notselected = view.findViewById(R.id.sectionheader_power);
        power_notselected.setPaintFlags(power_notselected.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        power_notselected.setOnClickListener(this);

        batterylist = view.findViewById(R.id.battery_listView);

        final List<CustomSettingItem> items_battry = new ArrayList<CustomSettingItem>();
        // The layout here must stay in step with the two branches of onClick, which rebuild the
        // same list after a toggle.
        if (device.getPowerSource() == AxisGearDevice.PowerSource.POWER_ADAPTER)
        {
            power_selected.setText(getString(R.string.power_adapter));
            power_notselected.setText(getString(R.string.change_sb));
            // A battery level of exactly 0 is shown as "Not Plugged in", and any other value as
            // "Plugged in".
            if (device.getBatteryLevel() == 0) {
                items_battry.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[2]) + " ", "Not Plugged in"), false,R.drawable.ic_moreinfo));
            } else
            {
                items_battry.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[2]) + " ", "Plugged in"), false,R.drawable.ic_moreinfo));
            }

            final SectionedAdapter adaptorPower = new SectionedAdapter(getContext(), items_battry);
            batterylist.setAdapter(adaptorPower);
            batterylist.setDivider(null);
        } else
        {
            power_selected.setText(getString(R.string.solar_bar));
            power_notselected.setText(getString(R.string.change_pw));
            // Battery level is shown as a raw percentage, so a level of 85 reads "85%".
            items_battry.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[0]) + " ", "" + device.getBatteryLevel() + "%"), true,R.drawable.ic_moreinfo));
            items_battry.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[1]) + " ", getStoredEnergyLevel(device.getLipoLevel())), true,R.drawable.ic_moreinfo));
            final SectionedAdapter adaptorPower = new SectionedAdapter(getContext(), items_battry);
            batterylist.setAdapter(adaptorPower);
            batterylist.setDivider(null);

            // Row clicks open the help dialogs only in the solar bar layout; the power adapter
            // layout sets no listener here.
            batterylist.setOnItemClickListener(deviceItemClickListener);
        }
    }


    /**
     * Checks the version string against the three OTAConstants markers in order (Bluetooth, then
     * Zigbee, then Z-Wave), so the first marker it contains decides the label; a string with none
     * of them gives "Failed to Read".
     */
    public String getHardwareIntegration(String hardwareVersion){

        if(hardwareVersion.contains(OTAConstants.bluetoothHardware)){
            return "Bluetooth";
        }
        else if(hardwareVersion.contains(OTAConstants.zigbeeHardware)){
            return"Zigbee";
        }
        else if(hardwareVersion.contains(OTAConstants.zwaveHardware)){
            return"Z-Wave";
        }
        else{
            return"Failed to Read";
        }
    }

    /**
     * The position is the row index in the solar bar list: 0 is the battery row and 1 is the
     * stored energy row.
     */
    private AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
        {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The padding is given in dp and scaled by density, so the 19 dp left padding is 38 px
            // at density 2.0.
            float d = metrics.density;
            switch (position)
            {
                case 0:
                    TextView aaAlertdialog = (TextView) getActivity().getLayoutInflater().inflate(R.layout.alert_aa_battery,null);
                    aaAlertdialog.setPadding((int)(19 * d), (int)(5 * d), (int)(14 * d), (int)(5 * d));
                    dialogBuilder.setCustomTitle(aaAlertdialog);
                    break;

                case 1:
                    TextView enAlertdialog = (TextView) getActivity().getLayoutInflater().inflate(R.layout.alert_energy_indicator,null);
                    enAlertdialog.setPadding((int)(19 * d), (int)(5 * d), (int)(14 * d), (int)(5 * d));
                    dialogBuilder.setCustomTitle(enAlertdialog);
                    break;

                default:
                    dialogBuilder.setTitle(R.string.aa_battery_title);
                    dialogBuilder.setMessage(R.string.aa_battery_content);
            }

            AlertDialog alertDialog = dialogBuilder.create();
            // Gravity is set on the window's layout attributes before show(), which places the
            // dialog at the bottom of the screen.
            alertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(true);
        }
    };

    /**
     * Builds a "key value" string with the key in black and the value in the accent colour.
     */
    public SpannableStringBuilder getSpannableString(String key, String value){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString spanString_key = new SpannableString(key);
        spanString_key.setSpan(new ForegroundColorSpan(Color.BLACK ), 0, spanString_key.length(), 0);
        spannableStringBuilder.append(spanString_key);
        SpannableString spanString_value = new SpannableString(value);
        spanString_value.setSpan(new ForegroundColorSpan( getResources().getColor(R.color.notification_progress_background) ), 0, spanString_value.length(), 0);
        spannableStringBuilder.append(spanString_value);
        return spannableStringBuilder;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.read_error_img:
                ((DeviceControlActivity)getActivity()).sendPublicAdv();break;

            case R.id.sectionheader_power:
                final List<CustomSettingItem> items_battery = new ArrayList<CustomSettingItem>();
                // The current layout is read back from the header text, so the header must always
                // hold one of the two strings set below.
                if (power_selected.getText().toString().contains(getString(R.string.power_adapter)))
                {
                    // The new source is written to the shared device object, so other screens that
                    // read the power source see the change.
                    device.setPowerSource(AxisGearDevice.PowerSource.SOLAR_BAR);
                    power_selected.setText(getString(R.string.solar_bar));
                    power_notselected.setText(getString(R.string.change_pw));
                    items_battery.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[0]) + " ", "" + device.getBatteryLevel() + "%"), true,R.drawable.ic_moreinfo));
                    items_battery.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[1]) + " ", getStoredEnergyLevel(device.getLipoLevel())), true,R.drawable.ic_moreinfo));
                    final SectionedAdapter adaptor = new SectionedAdapter(getContext(), items_battery);
                    batterylist.setAdapter(adaptor);
                    batterylist.setDivider(null);

                    batterylist.setOnItemClickListener(deviceItemClickListener);

                } else
                {
                    device.setPowerSource(AxisGearDevice.PowerSource.POWER_ADAPTER);
                    power_selected.setText(getString(R.string.power_adapter));
                    power_notselected.setText(getString(R.string.change_sb));
                    if (device.getBatteryLevel() == 0) {
                        items_battery.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[2]) + " ", "Not Plugged in"), false,R.drawable.ic_moreinfo));
                    } else
                    {
                        items_battery.add(new CustomSettingItem(getSpannableString(getString(batterySettingCaptions[2]) + " ", "Plugged in"), false,R.drawable.ic_moreinfo));
                    }

                    final SectionedAdapter adaptorPower = new SectionedAdapter(getContext(), items_battery);
                    batterylist.setAdapter(adaptorPower);
                    batterylist.setDivider(null);
                    // Clears the listener set by the solar bar branch, so the single power adapter
                    // row opens no dialog.
                    batterylist.setOnItemClickListener(null);
                }
        }
    }

    private void refreshCharacteristicReadBar(){
        if (((DeviceControlActivity)getActivity()) != null) {
            // The failed-read flag is copied from the host activity each time this method runs.
            failed_characteristic_read = (((DeviceControlActivity)getActivity()).getFailedCharacteristicValue());
            if(failed_characteristic_read){
                boolean hide_refresh = ((DeviceControlActivity) getActivity()).getFailedReadBarHideValue();
                if(!hide_refresh){
                    read_fail_notification.setVisibility(View.GONE);
                }
            }
            else{
                ((DeviceControlActivity)getActivity()).setFailedReadBarHideValue(true);
                read_fail_notification.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the level onto three bands: 71 and above gives "Strong", 41 to 70 gives "Normal" and 0
     * to 40 gives "Weak". Any negative value falls through to "Failed to Read", so 70 gives
     * "Normal" and -1 gives "Failed to Read".
     */
    public String getStoredEnergyLevel(int lipoLevel)
    {

        if(lipoLevel >= 71){
            return "Strong";

        }else if((lipoLevel <= 70) && (lipoLevel >= 41)){
            return "Normal";

        }else if((lipoLevel <= 40) && (lipoLevel >= 0)){
            return "Weak";

        }else{
            return "Failed to Read";
        }
    }
}
