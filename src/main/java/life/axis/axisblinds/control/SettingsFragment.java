/*
 * Builds the settings screen for either a single gear device or a gear group, depending on which
 * control activity hosts it, and sends row taps to dialogs and activity actions. onCreateView
 * reads the gear, manager and device or group from the activity. It then fills two ListViews
 * through initializeSettingsList and prepares the rename, blind type, delete and smart home
 * dialogs, reusing retained ones after a restart. The dialogs call back into this fragment as
 * their listener; those callbacks change the device or group, mark it TO_UPDATE_STATE and refresh
 * the affected row through updateListView. The device click handler depends on the row layout
 * built in initializeSettingsList, so the two must change together.
 */
package life.axis.axisblinds.control;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.common.EditTextDialog;
import life.axis.axisblinds.common.RadioOptionsDialog;
import life.axis.axisblinds.control.UI.ConfirmSmartHomeDialog;
import life.axis.axisblinds.control.UI.CustomDividerItem;
import life.axis.axisblinds.control.UI.ListItem;
import life.axis.axisblinds.control.UI.SectionedAdapter;
import life.axis.axisblinds.control.UI.SettingItem;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.gears.AxisGearGroup;
import life.axis.axisblinds.gears.AxisGearManager;

public class SettingsFragment extends Fragment implements EditTextDialog.EditTextDialogListener, RadioOptionsDialog.RadioOptionsDialogListener, ConfirmDialog.ConfirmDialogListener, ConfirmSmartHomeDialog.ConfirmSmartHomeDialogListener, View.OnClickListener {

    /**
     * Groups from the manager; on a device screen the ones whose group ID matches the gear become
     * rows of the hidden display list.
     */
    private ArrayList<AxisGearGroup> groupArrayList;
    private ArrayList<AxisGearDevice> gearArrayList;
    /**
     * Upper list of setting rows; its adapter row count is what deviceItemClickListener uses to
     * tell which optional rows exist.
     */
    private ListView settinglist;
    /**
     * Lower list: the devices of a group split into connected and not connected, or hidden on a
     * device screen.
     */
    private ListView geardisplaylist;
    private AxisGear gear;
    /**
     * Set only when the host is a DeviceControlActivity; axisGroup is set only otherwise, so each
     * is null on the other kind of screen.
     */
    private AxisGearDevice axisDevice;
    private AxisGearGroup axisGroup;
    int dividerColor;
    private AxisGearManager manager;
    private EditTextDialog renameDialog;
    private RadioOptionsDialog blindTypeDialog;
    private ConfirmDialog deleteDialog;
    private ConfirmSmartHomeDialog smartHomeModeDialog;
    /**
     * Tags under which the dialogs are shown, so onCreateView can find the retained instances
     * again after a restart.
     */
    private final static String RENAME_TAG = "renameDialog";
    private final static String TYPE_TAG = "typeDialog";
    private final static String DELETE_TAG = "deleteDialog";
    private final static String SMARTHOMEMODE_TAG = "smartHomeModeDialog";

    /**
     * Caption resources looked up by position; the int constants below are the positions, e.g.
     * public_mode = 10 selects R.string.enable_public_mode.
     */
    private final static int deviceSettingCaptions[] = {
            R.string.rename,
            R.string.edit_type,
            R.string.about_gear,
            R.string.calibrate,
            R.string.remove,
            R.string.smart_mode,
            R.string.update_available,
            R.string.update_no_network,
            R.string.update_uptodate,
            R.string.update_initial_check,
            R.string.enable_public_mode,
    };
    private static int about_gear = 2;
    private static int calibrate_gear = 3;
    private static int remove_gear = 4;
    private static int smart_mode = 5;
    private static int update_available = 6;
    private static int update_no_network = 7;
    private static int update_uptodate = 8;
    private static int update_initial_check = 9;
    private static int public_mode = 10;
    private final static int groupSettingCaptions[] = {
            R.string.group_rename,
            R.string.group_remove
    };
    /**
     * Indexed by the device's stored blind type, and the rename-free RadioOptionsDialog returns a
     * position in this same order, so the order here must match the stored type values.
     */
    private final static int blindTypes[] = {
            R.string.roller_shade,
            R.string.vertical_blinds,
            R.string.curtains_drapes,
            R.string.romand_shades
    };
    /**
     * Number of connected device rows in a group's display list, which is also the row index of
     * the "Not connected" header.
     */
    private int connected_grp_size = 0;
    private boolean update_in_progress = false;
    private TextView group_edit_btn;
    private boolean conn = true;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.new_settinglist_fragment, container, false);
        // Both the gear and the manager come from the host, so this fragment works only inside a
        // ControlActivity.
        gear = ((ControlActivity)getActivity()).getAxisGear();
        manager = ((ControlActivity)getActivity()).getGearManager();

        // A group host fails the DeviceControlActivity cast, and the catch then reads the group,
        // so exactly one of axisDevice and axisGroup ends up set.
        try {
            axisDevice = ((DeviceControlActivity)getActivity()).getDevice();
        }catch(Exception e){
            axisGroup = ((GroupControlActivity)getActivity()).getGroup();
        }
        // Must run after gear and axisDevice or axisGroup are set, since it branches on the gear
        // type and reads names from them.
        initializeSettingsList(rootView);
        group_edit_btn = rootView.findViewById(R.id.group_edit_btn);
        TextView beta_version =  rootView.findViewById(R.id.beta_version1);
        // The group edit button is shown and wired to onClick only for groups; the beta label is
        // hidden in both branches.
        if(gear instanceof AxisGearDevice) {
            group_edit_btn.setVisibility(View.INVISIBLE);
            beta_version.setVisibility(View.GONE); 
        }else{
            gear = ((ControlActivity)getActivity()).getAxisGear();
            beta_version.setVisibility(View.GONE);
            group_edit_btn.setVisibility(View.VISIBLE);
            group_edit_btn.setOnClickListener(this);
        }
        // Find the retained dialog fragments on activity restarts
        if (savedInstanceState != null) {
            // Dialogs are looked up in the activity's framework FragmentManager, the same manager
            // the click handlers show them in, so the tags match.
            renameDialog = (EditTextDialog)getActivity().getFragmentManager().findFragmentByTag(RENAME_TAG);
            blindTypeDialog = (RadioOptionsDialog)getActivity().getFragmentManager().findFragmentByTag(TYPE_TAG);
            deleteDialog = (ConfirmDialog)getActivity().getFragmentManager().findFragmentByTag(DELETE_TAG);
            smartHomeModeDialog = (ConfirmSmartHomeDialog)getActivity().getFragmentManager().findFragmentByTag(SMARTHOMEMODE_TAG);
        }

        // The initialize calls reuse any dialog found above and only create one when the lookup
        // found nothing, then register this fragment as its listener again.
        initializeRenameDialog();
        initializeBlindTypeDialog();
        // The same deleteDialog field gets different content text depending on whether a group or
        // a single device is being removed.
        if(gear instanceof AxisGearGroup){
            initializeGroupDeleteDialog();
        }
        else{
            initializeDeleteDialog();
        }
        initializeSmartHomeModeDialog();

        rootView.setTag("pos1");

        return rootView;
    }

    /**
     * Builds both lists. For a device the rows are name, type, divider, about, optional public
     * mode, calibrate, optional smart mode, divider, remove, giving 7, 8 or 9 rows. For a group
     * they are rename, divider, remove.
     */
    private void initializeSettingsList(final View rootView) {
        final TextView sectionHeader = rootView.findViewById(R.id.sectionheader);
        settinglist = rootView.findViewById(R.id.setting_listview);
        geardisplaylist = rootView.findViewById(R.id.display_listView);
        ArrayList<Object> items = new ArrayList<>();
        groupArrayList = new ArrayList<>();
        gearArrayList = new ArrayList<>();
        if(gear instanceof AxisGearDevice){
            ((DeviceControlActivity) getActivity()).initializeCoverBar();
            sectionHeader.setVisibility(View.GONE);
            geardisplaylist.setVisibility(View.GONE);
            groupArrayList = manager.getDevicesGroup();
            ArrayList<Object> settingitems = new ArrayList<>();

            // Initialize Adapter for ListView's of Settings list
            dividerColor = getResources().getColor(R.color.main_fragment_background);
            settingitems.add(new SettingItem(axisDevice.getName(), true,R.drawable.ic_edit));
            // The blind type value is used directly as an index into blindTypes, so it has to be
            // in the range 0 to 3.
            settingitems.add(new SettingItem(getString(blindTypes[axisDevice.getBlindType()]), true,R.drawable.ic_edit));
            settingitems.add(new CustomDividerItem(dividerColor, 10));
            settingitems.add(new SettingItem(getString(deviceSettingCaptions[about_gear]), false,R.drawable.ic_edit));
            // The public mode row appears only when the firmware string contains none of the
            // versions listed in checkFirmware.
            if(checkFirmware(axisDevice.getFirmwareVersion()))
                settingitems.add(new SettingItem(getString(deviceSettingCaptions[public_mode]), false,R.drawable.ic_edit));

            settingitems.add(new SettingItem(getString(deviceSettingCaptions[calibrate_gear]), false, R.drawable.ic_edit));
            AxisLogger.addEntry(getContext(), "settings fragment", "Axis gear hardware" + axisDevice.getHardwareVersion());
            // The smart mode row appears only for hardware versions containing "ZB"; the click
            // handler repeats this test to tell the 8-row layouts apart.
            if(axisDevice.getHardwareVersion().contains("ZB"))
                settingitems.add(new SettingItem(getString(deviceSettingCaptions[smart_mode]), false, R.drawable.ic_edit));
            settingitems.add(new CustomDividerItem(dividerColor, 10));
            settingitems.add(new SettingItem(getString(deviceSettingCaptions[remove_gear]), false, R.drawable.ic_edit));
            settinglist.setAdapter(new SectionedAdapter(getContext(),settingitems));
            settinglist.setDivider(null);
            settinglist.setOnItemClickListener(deviceItemClickListener);
            // Gathers the device's own group for the display list, though that list was hidden
            // above.
            for (AxisGearGroup g :groupArrayList){
                if(g.getGroupID() == gear.getGroupID())
                    items.add(new ListItem(g.getName(), 0));
            }

        }
        else {

            ((GroupControlActivity) getActivity()).initializeCoverBar();
            sectionHeader.setVisibility(View.VISIBLE);
            geardisplaylist.setVisibility(View.VISIBLE);
            ArrayList<Object> settingitems = new ArrayList<>();
            dividerColor = getResources().getColor(R.color.main_fragment_background);
            settingitems.add(new SettingItem(getString(groupSettingCaptions[0]), true,   //group name
                    R.drawable.ic_backarrow_copy, axisGroup.getName()));
            settingitems.add(new CustomDividerItem(dividerColor, 15));
            settingitems.add(new SettingItem(getString(groupSettingCaptions[1]), false, R.drawable.ic_backarrow_copy));
            settinglist.setAdapter(new SectionedAdapter(getContext(),settingitems));
            settinglist.setDivider(null);
            settinglist.setOnItemClickListener(groupItemClickListener);
            gearArrayList = manager.getDevices();
            ArrayList<AxisGearDevice> connected_dev = ((GroupControlActivity) getActivity()).getConnected_devices();
            ArrayList<AxisGearDevice> disconnected_dev = ((GroupControlActivity) getActivity()).getDisConnected_devices();

            // Rows are laid out as connected devices first, then an optional header, then
            // disconnected ones. Example: 2 connected and 1 disconnected give rows 0 and 1, header
            // at 2 and the disconnected device at 3, with connected_grp_size 2.
            for(AxisGearDevice dev: connected_dev){
                items.add(new ListItem(dev.getName(), 2));
            }
            connected_grp_size = connected_dev.size();
            // The header row is added only when at least one device is disconnected, so with none
            // no row sits at index connected_grp_size.
            if(disconnected_dev.size()>0)
                items.add(new SettingItem("Not connected", true, R.drawable.ic_moreinfo, true));
            for(AxisGearDevice dev: disconnected_dev){
                items.add(new ListItem(dev.getName(), 3));
            }

        }
        // Initialize Adapter for ListView list
        geardisplaylist.setAdapter(new SectionedAdapter(getContext(), items));
        geardisplaylist.setDivider(null);
        geardisplaylist.setOnItemClickListener(groupListItemClickListener);
    }

    /**
     * Returns false when the version string contains any listed entry as a substring, true
     * otherwise. The match is by contains, so a longer version that embeds a listed value also
     * disables the feature.
     */
    public boolean checkFirmware(String firmwareVersion){
        String[] beta_fw_versions = {"3.1", "1020", "1022", "1028", "1033", "1036", "1061", "1076", "1081"};
        boolean enable_feature = true;
        for(String version: beta_fw_versions) {
            if (firmwareVersion.contains(version)) {
                enable_feature = false;
                break;
            }
        }
        return enable_feature;
    }

    /**
     * Wraps the value in a single foreground color span over its whole length: the orange_light
     * color resource for a group, black otherwise.
     */
    public SpannableStringBuilder getSpannableString(String value, boolean isGroup){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String blackText = value;
        SpannableString spannableString;
        spannableString = new SpannableString(blackText);
        if(isGroup){
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.orange_light)),0,spannableString.length(),0);
        }
        else
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),0, spannableString.length(), 0);
        builder.append(spannableString);
        return builder;
    }

    /**
     * Initialize the rename dialog box.
     */
    private void initializeRenameDialog() {
        if (renameDialog == null) {
            renameDialog = new EditTextDialog();
        }
        // Title, cancel behavior and listener are applied on every call, so a retained dialog gets
        // them again after a restart.
        renameDialog.setTitle(R.string.rename);
        renameDialog.setCancelable(false);
        renameDialog.setEditTextDialogListener(this);
    }

    /**
     * Initialize the blind type dialog box.
     */
    private void initializeBlindTypeDialog() {
        // An existing dialog only gets this fragment as its listener, so its title, options and
        // SelectedTile are only set when the dialog is first created.
        if (blindTypeDialog != null) {
            blindTypeDialog.setRadioOptionsDialogListener(this);
            return;
        }

        blindTypeDialog = new RadioOptionsDialog();
        blindTypeDialog.setTitle(R.string.edit_type);
        blindTypeDialog.setRadioOptionsDialogListener(this);

        // Map the blind type string resources to the string array expected by RadioOptionsDialog
        List<String> options = new ArrayList<String>();
        // Options follow blindTypes order, so a selected position maps straight back to a blind
        // type value.
        for (int blindTypeString: blindTypes) {
            options.add(getString(blindTypeString));
        }
        blindTypeDialog.setRadioOptions(options.toArray(new String[options.size()]));
        if(gear instanceof AxisGearDevice) {
            // SelectedTile is static, so it is shared by all RadioOptionsDialog instances; it is
            // set only for a device, and groups keep whatever value was last set.
            RadioOptionsDialog.SelectedTile = (((AxisGearDevice) gear)).getBlindType();
        }
}

    /**
     * Initialize the delete device dialog box.
     */
    private void initializeDeleteDialog() {
        // The device version of the delete dialog; onCreateView calls this or
        // initializeGroupDeleteDialog, never both, since they share deleteDialog.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog();
        }
        deleteDialog.setDialogTitle(R.string.confirm_unpair);
        deleteDialog.setDialogContent(R.string.confirm_content);
        deleteDialog.setDialogListener(this);
    }

    private void initializeGroupDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog();
        }
        deleteDialog.setDialogTitle(R.string.confirm_unpair);
        deleteDialog.setDialogContent(R.string.confirm_delete_content);
        deleteDialog.setDialogListener(this);
    }

    /**
     * Only stores the flag in update_in_progress.
     */
    public void changeNetworkAccessState(boolean state){
        update_in_progress = state;
    }

    private void initializeSmartHomeModeDialog() {
        if (smartHomeModeDialog == null) {
            smartHomeModeDialog = new ConfirmSmartHomeDialog();
        }
        smartHomeModeDialog.setDialogTitle(R.string.confirm_smarthome);
        smartHomeModeDialog.setDialogContent(R.string.confirm_smarthome_content);
        smartHomeModeDialog.setDialogListener(this);
    }

    /**
     * This handles selection callback from RadioOptionsDialog.
     * @param position The position of the selected item in the radio options list.
     */
    @Override
    public void onDialogItemClick(int position) {
        // The new type is stored on the device and it is marked TO_UPDATE_STATE, and row 1 of the
        // settings list, the type row, shows the new caption.
        axisDevice.setBlindType(position);
        axisDevice.setState(AxisGear.TO_UPDATE_STATE);
        updateListView(settinglist, 1, getString(blindTypes[position]));
        blindTypeDialog.dismiss();
    }

    @Override
    public void onDialogCancelClick() {
        // Only the rename dialog is dismissed here.
        renameDialog.dismiss();
    }

    @Override
    public void onDialogOkClick(String text) {
        renameDialog.dismiss();
        String new_name = text;

        // Device names are right-padded with spaces to 20 characters. Example: "Den" (3
        // characters) gets 17 spaces, giving a 20-character name. Names of 20 or more characters
        // are kept as is.
        if(gear instanceof AxisGearDevice) {
            int len = text.length();
            if(len < 20) {
                // Pad the device name with spaces to 20 characters
                StringBuilder builder = new StringBuilder();
                builder.append(text);
                for (int i = 1; i <= (20 - text.length()); i++)
                    builder.append(" ");

                new_name = builder.toString();
            }
            else
                new_name = text;


            // The activity title gets the trimmed name, while the device, the general helper and
            // the list row get the padded one.
            if(gear instanceof AxisGearDevice) {
                ((DeviceControlActivity) getActivity()).setName(new_name.trim());

            }
            else {
                ((GroupControlActivity) getActivity()).setName(new_name.trim());
            }


            axisDevice.setName(new_name);
            axisDevice.setState(AxisGear.TO_UPDATE_STATE);
            ((ControlActivity)getActivity()).getGeneralHelper().setCustomNodeName(axisDevice.getBtAddress(), new_name, true);
        }else{
            // Groups are renamed with the raw text and no padding; here new_name still equals
            // text, so the row shows the unpadded name.
            AxisGearGroup axisGroup = ((GroupControlActivity)getActivity()).getGroup();
            ((GroupControlActivity) getActivity()).initializeCoverBar();
            ((GroupControlActivity) getActivity()).setName(text.trim());
            axisGroup.setName(text);
            axisGroup.setState(AxisGear.TO_UPDATE_STATE);
        }
        // Row 0 is the name row on both screens; updateListView sets the name for a device and the
        // icon text for a group.
        updateListView(settinglist, 0, new_name);
    }


    @Override
    public void onConfirmDialogClick(boolean delete) {
        deleteDialog.dismiss();
        // Nothing happens on a negative answer apart from closing the dialog.
        if (delete) {
            // For a device the delete flag is set before the loading dialog is shown and the gear
            // is cleared; a group is removed by its activity.
            if(gear instanceof  AxisGearDevice) {
                ((DeviceControlActivity) getActivity()).setDeleteStatus(true);
                ((ControlActivity) getActivity()).showLoadingDialog();
                ((DeviceControlActivity) getActivity()).clearAxisGear();
            }else{
                Log.d("settings fragment", "delete group");
                ((GroupControlActivity)getActivity()).removeGroup();
            }
        }
    }

    @Override
    public void onConfirmSmartHomeDialogClick(boolean response) { //this dialog handles smarthome + cancel option
        // The general helper listener is cleared only when the user confirms and conversion starts.
        smartHomeModeDialog.dismiss();
        // On a negative answer only the dialog is closed.
        if(response){
            ((ControlActivity)getActivity()).getGeneralHelper().setListener(null);
            ((DeviceControlActivity) getActivity()).convertGearToSmartHomeMode(response);
        }

    }

    /**
     * Returns true only for a device when the activity's available_state is set and the connected
     * Bluetooth address matches the gear's address, compared ignoring case, so "AA:BB" matches
     * "aa:bb".
     */
    private boolean checkCalibrationAvailable(){
        boolean available = true;
        ControlActivity activity = (ControlActivity) getActivity();

        BluetoothDevice bluetoothDevice = activity.getBluetoothDevice();

        if( gear instanceof AxisGearDevice) {
            if (((ControlActivity) getActivity()).available_state){
                available= true;
                // The activity is expected to hold a Bluetooth device whenever available_state is
                // true, since its address is read here without a null check.
                String addr = bluetoothDevice.getAddress();
                if(addr.equalsIgnoreCase(((AxisGearDevice) gear).getBtAddress())) {
                    available = true;
                }
                else {
                    // Bluetooth device address doesn't match the gear address
                    available = false;
                }
            }
            else {

                available = false;
            }
        } else {
            // Calibration isn't available for a group
            available = false;
        }
        return available;
    }

    ////////////////////// Click Listeners ///////////////////////////
    private AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> arg0,
                                final View v, final int index, final long rowid) {
            // Rows from index 4 on shift depending on whether public mode and smart home mode are listed
            switch (index){
                case 0: // Rename
                    renameDialog.show(getActivity().getFragmentManager(), RENAME_TAG);
                    renameDialog.simulateTap();
                    break;

                case 1: // Blind type
                    blindTypeDialog.show(getActivity().getFragmentManager(), TYPE_TAG);
                    break;

                case 3: // About gear
                    ((ControlActivity)getActivity()).onAboutGearClickActivity();
                    break;

                case 4: // Public mode or calibrate
                        // getAdapter().getCount() is the 7, 8 or 9 rows built for this device, so
                        // the same count must decide index 4 through 8.
                        if (settinglist.getAdapter().getCount() == 9) {
                            ((DeviceControlActivity) getActivity()).showLoading();
                            ((DeviceControlActivity) getActivity()).sendPublicAdv();
                        }
                        else if(settinglist.getAdapter().getCount() == 8) {
                            if(!axisDevice.getHardwareVersion().contains("ZB")) {
                                ((DeviceControlActivity) getActivity()).showLoading();
                                ((DeviceControlActivity) getActivity()).sendPublicAdv();
                            }
                            else{
                                if(checkCalibrationAvailable()) {
                                    ((DeviceControlActivity) getActivity()).startCalibratingActivity();
                                }
                            }

                        }
                        else{
                            if(checkCalibrationAvailable()) {
                                ((DeviceControlActivity) getActivity()).startCalibratingActivity();
                            }
                        }

                        break;

                case 5: // Calibrate the gear or smart home mode
                    // With 9 rows, row 5 is calibrate; with 8 rows it is calibrate if public mode
                    // was added, or smart mode for ZB hardware. With 7 rows row 5 is a divider and
                    // nothing happens.
                    if(settinglist.getAdapter().getCount() == 9){
                        if(checkCalibrationAvailable()) {
                            ((DeviceControlActivity) getActivity()).startCalibratingActivity();
                        }
                    }
                    else if(settinglist.getAdapter().getCount() == 8){
                        if(!axisDevice.getHardwareVersion().contains("ZB")) {
                            if(checkCalibrationAvailable()) {
                                ((DeviceControlActivity) getActivity()).startCalibratingActivity();
                            }
                        }
                        else{
                            smartHomeModeDialog.show(getActivity().getFragmentManager(), SMARTHOMEMODE_TAG);
                        }
                    }
                    break;

                case 6: // Unpair--dialogue to confirm, or smart home mode
                        // Row 6 is remove with 7 rows, smart mode with 9 rows, and a divider with
                        // 8 rows.
                        if(settinglist.getAdapter().getCount() == 7){
                            deleteDialog.show(getActivity().getFragmentManager(), DELETE_TAG);
                        }
                        else if(settinglist.getAdapter().getCount() == 9){
                            smartHomeModeDialog.show(getActivity().getFragmentManager(), SMARTHOMEMODE_TAG);
                        }

                    break;

                case 7: // Unpair--dialogue to confirm
                        // With 8 rows remove sits at row 7; with 9 rows row 7 is a divider.
                        if(settinglist.getAdapter().getCount() == 8){
                            deleteDialog.show(getActivity().getFragmentManager(), DELETE_TAG);
                        }
                    break;

                case 8: // Unpair--dialogue to confirm
                        // Only the 9-row layout reaches row 8, which is remove there.
                        if(settinglist.getAdapter().getCount() == 9){
                            deleteDialog.show(getActivity().getFragmentManager(), DELETE_TAG);
                        }
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> arg0,
                                final View v, final int index, final long rowid) {
            // Group rows are rename at 0, divider at 1 and remove at 2.
            switch (index){
                case 0: // Rename
                    renameDialog.show(getActivity().getFragmentManager(), RENAME_TAG);
                    break;
                case 2: // Delete
                    deleteDialog.show(getActivity().getFragmentManager(), DELETE_TAG);
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener groupListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> arg0,
                                final View v, final int index, final long rowid) {
             // The "Not connected" header follows the connected devices
             if(index == connected_grp_size){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Get the layout inflater
                final float density = getResources().getDisplayMetrics().density;
                TextView title = (TextView) getActivity().getLayoutInflater().inflate(R.layout.alert_group_not_connected, null);
                // The padding is given in dp and converted to pixels with the screen density, e.g.
                // 19 dp at density 2.0 is 38 pixels.
                title.setPadding((int) (19 * density), (int) (5 * density), (int) (14 * density), (int) (5 * density));
                builder.setCustomTitle(title);
                AlertDialog dialog = builder.create();
                // Gravity is changed on the window attributes after create and before show, so it
                // applies when the dialog first appears.
                dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
             }
        }
    };

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.group_edit_btn:
                ((GroupControlActivity)getActivity()).StartGroupRecreateActivity();
                break;
        }
    }

    /**
     * Detaching and attaching in one transaction destroys and recreates this fragment's view, so
     * onCreateView runs again and rebuilds both lists from the current device or group.
     */
    public void refreshLayout()
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this);
        ft.attach(this);
        ft.commit();
    }

    /**
     * Changes the item only if its row is currently on screen: ListView children cover only
     * visible rows, so the position is offset by the first visible one, and a scrolled-off row
     * gives null and an early return.
     */
    private void updateListView(final ListView listView, int index, String content){
        View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
        if(v == null)
            return;
        else {
            // The item at index is cast to SettingItem, so index must point to a setting row, not
            // a divider.
            SettingItem item = (SettingItem) ((SectionedAdapter) listView.getAdapter()).getItem(index);
            if (gear instanceof AxisGearGroup) {
                // A group's name row shows the name as its icon text, set at build time, so that
                // is what changes here, with a trailing space added.
                item.setIconName(content+" ");
                // Calling getView with the existing row view rebinds that view to the changed
                // item, so the new text shows without resetting the adapter.
                listView.getAdapter().getView(index, v, listView);
            } else {
                item.setName(content);
                listView.getAdapter().getView(index, v, listView);
            }
        }
    }

}
