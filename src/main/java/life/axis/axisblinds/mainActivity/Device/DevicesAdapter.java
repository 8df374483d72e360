/*
 * Binds a name-sorted list of gear devices to RecyclerView rows, inflated as either grid tiles or
 * list rows, with an icon per blind type and a warning icon driven by battery and energy readings.
 * Taps, long taps and update taps are forwarded to an OnDeviceClickListener. Each row carries a
 * "pos<index>" tag so the listener can find its device. Tapping the warning icon opens a dialog
 * whose content depends on the power source, and the indicator helpers pick which messages appear.
 * Separately, checkVersion compares a device's firmware string with the OTA file name saved in
 * default shared preferences to decide whether an update is offered.
 */
package life.axis.axisblinds.mainActivity.Device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.gears.AxisGearDevice;
import life.axis.axisblinds.otaServer.Constants;
import life.axis.axisblinds.update.OTAConstants;

/**
 * Adapter to manage devices in List or Grid view
 */

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Held by reference: the constructor sorts the caller's list in place, and add and remove
     * change the same list.
     */
    private List<AxisGearDevice> mDevices;
    private OnDeviceClickListener mListener;
    private int mViewType = ViewType.GRID_VIEW;
    private String mFileStatus;
    /**
     * Last OTA file name looked up by checkVersion and read by checkOTAConditions. It holds
     * "invalid" until the first lookup.
     */
    String ota_file = "invalid";
    TextView smartTooltip;
    /**
     * Set to the string "true" or "false" by checkVersion, and left unchanged when the version
     * check throws.
     */
    String fileAvailable = null;
    private String mZbFileStatus;

    RelativeLayout warning;

    String warningMessage = "";
    /**
     * Taken from the parent in onCreateViewHolder. Warning dialogs and getOTAFile use it, so they
     * need at least one holder to have been created first.
     */
    Context context;
    /**
     * Icon tables are indexed by blind type 0 to 3: roller shades, vertical blinds, curtains,
     * roman shades. The active, inactive, list and grid tables all share this order.
     */
    private static final int[] blindTypeListRes = {R.drawable.ic_rollershades_list_active,
            R.drawable.ic_verticalblinds_list_active, R.drawable.ic_curtains_list_active
            , R.drawable.ic_romanshades_list_active};
    private static final int[] blindTypeGridRes = {R.drawable.ic_rollershades_grid_active,
            R.drawable.ic_verticalblinds_grid_active, R.drawable.ic_curtains_grid_active,
            R.drawable.ic_romanshades_grid_active};


    private static final int[] blindTypeListResInactive = {R.drawable.ic_rollershades_list_inactive,
            R.drawable.ic_verticalblinds_list_inactive, R.drawable.ic_curtains_list_inactive
            , R.drawable.ic_romanshades_list_inactive};
    private static final int[] blindTypeGridResInactive = {R.drawable.ic_rollershades_grid_inactive,
            R.drawable.ic_verticalblinds_grid_inactive, R.drawable.ic_curtains_grid_inactive,
            R.drawable.ic_romanshades_grid_inactive};

    /**
     * Selectors for getOTAFile; any other value falls back to the Bluetooth file.
     */
    private final int bt_file = 1;
    private final int zb_file = 2;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nametext;
        public TextView updatetext;
        public ImageView blindIcon;
        public View itemView;
        public RelativeLayout smartModelayout;
        public LinearLayout BackgroundTile;
        public TableRow tableRow;
        public ImageView warningView;

        public ViewHolder(View v) {
            super(v);
            nametext = v.findViewById(R.id.text_deviceName);
            updatetext = v.findViewById(R.id.update_deviceName);
            blindIcon = v.findViewById(R.id.image_blindIcon);
            itemView = v;
            smartModelayout = v.findViewById(R.id.smartModelayout);
            tableRow = v.findViewById(R.id.warning_layout);
            warningView = v.findViewById(R.id.imageView4);
            BackgroundTile = v.findViewById(R.id.layout_gearDevice);
        }
    }

    /**
     * Sorting uses String.compareTo, so it is case-sensitive, e.g. "Zeta" sorts before "alpha".
     * Devices added later through add are appended without sorting.
     */
    public DevicesAdapter(List<AxisGearDevice> devices, OnDeviceClickListener listener) {
        mDevices = devices;
        mListener = listener;
        if (devices.size() > 0) {
            Collections.sort(mDevices, new Comparator<AxisGearDevice>() {
                @Override
                public int compare(AxisGearDevice o1, AxisGearDevice o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
    }

    /**
     * Only stores the type; it takes effect when new holders are inflated.
     */
    public void setViewType(int type) {
        mViewType = type;
    }

    public void setUpdateFile(String fileName) {
        Log.d("adapter", "file" + fileName);
        mFileStatus = fileName;
    }

    public void setZbUpdateFile(String fileName) {
        Log.d("adapter", "file" + fileName);
        mZbFileStatus = fileName;
    }

    public int getViewType() {
        return mViewType;
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public DevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The context is cached here for later warning dialogs and preference reads.
        context = parent.getContext();
        View itemView = (mViewType == DevicesAdapter.ViewType.LIST_VIEW) ?
                inflater.inflate(R.layout.gear_list_item, parent, false)
                : inflater.inflate(R.layout.gear_grid_item, parent, false);

        return new DevicesAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DevicesAdapter.ViewHolder holder, final int position) {

        AxisGearDevice device = mDevices.get(position);
        holder.nametext.setText(device.getName());
        // The device is marked discovered before the icon choice reads that flag.
        device.setDiscovery(true);
        if (mViewType == ViewType.LIST_VIEW) {
            // A blind type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            holder.blindIcon.setImageResource(getItem(position).getDiscovery() ? blindTypeListRes[device.getBlindType()] : blindTypeListResInactive[device.getBlindType()]);
        } else {
            // Grid tiles are made square at half the screen width, e.g. 1080 px gives 540 x 540.
            holder.BackgroundTile.getLayoutParams().height = Constants.getScreenWidth() / 2;
            holder.BackgroundTile.getLayoutParams().width = Constants.getScreenWidth() / 2;
            holder.blindIcon.setImageResource(getItem(position).getDiscovery() ? blindTypeGridRes[device.getBlindType()] : blindTypeGridResInactive[device.getBlindType()]);
        }

        // For solar bar devices, the warning hides only when the battery is Stable (25 or more)
        // and the energy level is not Weak (0 to 40), e.g. battery 30 with energy 35 shows it.
        // Other power sources show the warning only at battery level 0.
        if (device.getPowerSource() == AxisGearDevice.PowerSource.SOLAR_BAR) {
            if (getBatteryIndicator(device.getBatteryLevel()).equals("Stable") && !getLipoIndicator(device.getLipoLevel()).equals("Weak")) {
                holder.warningView.setVisibility(View.GONE);
            } else {
                holder.warningView.setVisibility(View.VISIBLE);
            }
        } else {
            if (device.getBatteryLevel() == 0) {
                holder.warningView.setVisibility(View.VISIBLE);
            } else {
                holder.warningView.setVisibility(View.GONE);
            }
        }

        // The update label is hidden on every bind, so its click handler below gets no taps while
        // it stays hidden.
        holder.updatetext.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
        // The tag encodes the bound position so the shared click handlers can tell rows apart. It
        // is refreshed on each bind because holders are reused.
        holder.itemView.setTag("pos" + position);
        // The handler captures the device bound here, and its levels are read again when the icon
        // is tapped.
        holder.warningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertBuilderCustomLayout = new AlertDialog.Builder(view.getContext());
                if(device.getPowerSource() == AxisGearDevice.PowerSource.SOLAR_BAR) {
                    // battery related code
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // The view goes into the warning field because setWarningMessage looks its
                    // text views up there, so it must be inflated before that call.
                    warning = (RelativeLayout) inflater.inflate(R.layout.battery_indicator_warning, null);
                    setWarningMessage(getBatteryIndicator(device.getBatteryLevel()), getLipoIndicator(device.getLipoLevel()));
                } else {
                    // power related code
                    LayoutInflater inflater = LayoutInflater.from(context);
                    warning = (RelativeLayout) inflater.inflate(R.layout.power_indicator_warning, null);
                }
                // Padding is given in dp and converted with the display density, e.g. 19 dp at
                // density 2.0 is 38 px.
                final float scale = context.getResources().getDisplayMetrics().density;
                int paddingPixelLeft = (int) (19 * scale);
                int paddingPixelTop = (int) (5 * scale);
                int paddingPixelRight = (int) (14 * scale);
                int paddingPixelBottom = (int) (5 * scale);

                warning.setPadding(paddingPixelLeft, paddingPixelTop, paddingPixelRight, paddingPixelBottom);
                alertBuilderCustomLayout.setCustomTitle(warning);
                final AlertDialog alertDialog = alertBuilderCustomLayout.create();
                alertDialog.show();
                alertDialog.setCanceledOnTouchOutside(true);
            }
        });
        holder.updatetext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.OnUpdateClick(view);
            }
        });
    }

    public AxisGearDevice getItem(int pos) {
        return mDevices.get(pos);
    }

    /**
     * Picks the Bluetooth or Zigbee OTA file by hardware version, trims the firmware string, and
     * then lets checkOTAConditions decide. It returns false, leaving fileAvailable unchanged, when
     * the firmware string is too short to take its last four characters.
     */
    public boolean checkVersion(final AxisGearDevice device) {
        if (device.getHardwareVersion().contains(OTAConstants.bluetoothHardware)) {
            ota_file = getOTAFile(bt_file);
        } else {
            ota_file = getOTAFile(zb_file);
        }
        Log.d("ota adapter", "ota_file" + ota_file);
        String otaFirmwareVersionString = device.getFirmwareVersion();
        Log.d("ota adapter1", "ota_file" + otaFirmwareVersionString);
        int lastIndex = otaFirmwareVersionString.length();
        // When the name contains ".cyacd", the last six characters (the length of that extension)
        // are cut, e.g. "fw1234.cyacd" becomes "fw1234".
        if (otaFirmwareVersionString.contains(".cyacd")) {
            otaFirmwareVersionString = otaFirmwareVersionString.substring(0, lastIndex - 6);
        }
        lastIndex = otaFirmwareVersionString.length();
        try {
            if (checkOTAConditions(otaFirmwareVersionString, lastIndex, device)) {
                Log.d("adapter", "file available true");
                fileAvailable = "true";
                return true;
            } else {
                Log.d("adapter", "file available false");
                fileAvailable = "false";
                return false;
            }
        } catch (StringIndexOutOfBoundsException e) {
            Log.d("adapter", "updateFileName not of proper length");
        }
        return false;
    }

    /**
     * Reads the stored file name for the chosen radio type, defaulting to "invalid" when nothing
     * is saved under that key.
     */
    protected String getOTAFile(int fileDevice) {
        String otaFileName;
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch(fileDevice) {
            case bt_file:
                otaFileName = sharedpreferences.getString("life.axis.otaBTFile", "invalid");
                break;
            case zb_file:
                otaFileName = sharedpreferences.getString("life.axis.otaZBFile", "invalid");
                break;
            default:
                otaFileName = sharedpreferences.getString("life.axis.otaBTFile", "invalid");
                break;
        }
        return otaFileName;
    }

    /**
     * Reads the ota_file field set by checkVersion rather than a parameter. For Bluetooth or
     * Zigbee hardware whose last four firmware characters appear in the file name, the result is
     * false, e.g. firmware "fw1234" against a file name containing "1234". Otherwise it is true
     * unless the file name equals OTAConstants.invalidFile ignoring case. Other hardware gives
     * false.
     */
    public boolean checkOTAConditions(String firmwareString, int lastIndex, AxisGearDevice device) {
        Log.d("adapter", "otafile" + ota_file);
        if (ota_file != null) {
            // substring throws for strings shorter than four characters, and checkVersion catches
            // that.
            if (device.getHardwareVersion().contains(OTAConstants.bluetoothHardware) && ota_file.contains(firmwareString.substring(lastIndex - 4, lastIndex))) {
                return false;
            } else if (device.getHardwareVersion().contains(OTAConstants.bluetoothHardware) || device.getHardwareVersion().contains(OTAConstants.zigbeeHardware)) {
                if (device.getHardwareVersion().contains(OTAConstants.zigbeeHardware) && ota_file.contains(firmwareString.substring(lastIndex - 4, lastIndex))) {
                    return false;
                } else if (ota_file.equalsIgnoreCase(OTAConstants.invalidFile)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Appends without re-sorting and rebinds every row.
     */
    public void add(AxisGearDevice discoveredGearDevice) {
        mDevices.add(discoveredGearDevice);
        notifyDataSetChanged();
    }

    public void remove(AxisGearDevice device) {
        mDevices.remove(device);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        mListener.onItemClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener's return value tells the framework whether the long press was consumed.
        return mListener.onLongItemClick(v);
    }

    /**
     * onItemClick and onLongItemClick receive the row view tagged "pos<index>", and OnUpdateClick
     * receives the update label.
     */
    public interface OnDeviceClickListener {
        public void onItemClick(View view);

        public boolean onLongItemClick(View view);

        public void OnUpdateClick(View view);
    }

    /**
     * Battery levels map as follows: 25 and up is Stable, 21 to 24 is Low Battery, 0 to 20 is
     * Critical, and negative is Failed to Read.
     */
    protected String getBatteryIndicator(int val) {
        if (val >= 25) {
            return "Stable";
        } else if (val < 25 && val >= 21) {
            return "Low Battery";
        } else if (val <= 20 && val >= 0) {
            return "Critical";
        } else {
            return "Failed to Read";
        }
    }

    /**
     * Energy levels map as follows: 71 and up is Strong, 41 to 70 is Normal, 0 to 40 is Weak, and
     * negative is Failed to Read.
     */
    protected String getLipoIndicator(int val) {
        if (val >= 71) {
            return "Strong";
        } else if (val <= 70 && val >= 41) {
            return "Normal";
        } else if (val <= 40 && val >= 0) {
            return "Weak";
        } else {
            return "Failed to Read";
        }
    }

    /**
     * Toggles the two messages and the divider inside the inflated warning view. Weak energy shows
     * the energy message, plus the battery message and divider if the battery is Low or Critical.
     * With non-Weak energy, a Low or Critical battery shows the battery message alone. A Stable or
     * unreadable battery with non-Weak energy leaves the layout's own visibility.
     */
    protected void setWarningMessage(String batteryStable, String lipoStrong) {
        TextView energyWarningMessage = warning.findViewById(R.id.energy_warning_message);
        TextView batteryWarningMessage = warning.findViewById(R.id.battery_warning_message);
        View line = warning.findViewById(R.id.line_divider);
        switch(lipoStrong) {
            case "Normal":
            case "Strong":
            case "Failed to Read":
                if(batteryStable.equals("Critical") || batteryStable.equals("Low Battery")) {
                    energyWarningMessage.setVisibility(View.GONE);
                    batteryWarningMessage.setVisibility(View.VISIBLE);
                    line.setVisibility(View.GONE);
                }
                break;
            case "Weak":
                if(batteryStable.equals("Critical") || batteryStable.equals("Low Battery")) {
                    energyWarningMessage.setVisibility(View.VISIBLE);
                    batteryWarningMessage.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                }
                else {
                    energyWarningMessage.setVisibility(View.VISIBLE);
                    batteryWarningMessage.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Values for setViewType; onCreateViewHolder treats anything other than LIST_VIEW as grid.
     */
    public abstract class ViewType {
        public static final int GRID_VIEW = 0;
        public static final int LIST_VIEW = 1;
    }
}
