/*
 * First setup page, where the user picks a room name to use as the blind's location name. A preset
 * entry is applied at once; the custom entry opens an EditTextDialog, and its OK text is applied
 * the same way. Applying pads the name with spaces to 20 characters, stores it on the device being
 * set up and marks it for update. It then sends the name through the Bluetooth helper and swipes
 * to the next page after 500 ms. The swiping flag blocks further picks until the page becomes
 * visible again, and the selected index survives recreation through the saved state.
 */
package life.axis.axisblinds.calibration;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.common.EditTextDialog;
import life.axis.axisblinds.gears.AxisGear;
import life.axis.axisblinds.gears.AxisGearDevice;

public class SetupLocation extends Fragment
        implements SetupFragment,
        EditTextDialog.EditTextDialogListener,
        AdapterView.OnItemClickListener {
    private static final String tag = SetupLocation.class.getSimpleName();
    private static final String DIALOG_TAG = "locationDialog";
    private static final int SWIPE_DELAY = 500;
    private static final String SELECTION_KEY = "currentSelection";
    private OptionItemAdapter adapter;
    private EditTextDialog editTextDialog;
    /**
     * Array order gives the list positions that currentSelection and the saved state index into;
     * the custom entry is recognised by resource id, not by position.
     */
    private final int[] options = new int[]{
            R.string.custom,
            R.string.basement,
            R.string.bathroom,
            R.string.bedroom,
            R.string.den,
            R.string.dining,
            R.string.family,
            R.string.hallway,
            R.string.kids,
            R.string.kitchen,
            R.string.living,
            R.string.master,
            R.string.office,
    };
    /**
     * True from the moment a name is applied until setUserVisibleHint reports the page visible
     * again.
     */
    private boolean swiping = false;
    private int currentSelection = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setup_list, container, false);

        // Restores the selection and reattaches a dialog that was open before recreation, so it
        // keeps its listener after 624.
        if (savedInstanceState != null) {
            currentSelection = savedInstanceState.getInt(SELECTION_KEY, -1);
            editTextDialog = (EditTextDialog) getActivity().getFragmentManager().
                    findFragmentByTag(DIALOG_TAG);
        }

        if (editTextDialog == null) {
            editTextDialog = new EditTextDialog();
        }

        // Not cancelable, so it closes only through the OK or Cancel callbacks, both of which
        // dismiss it.
        editTextDialog.setCancelable(false);
        editTextDialog.setEditTextDialogListener(this);

        initializeList(v);
        ((TextView) v.findViewById(R.id.text_setupTop)).setText(R.string.setup_room);

        v.setTag("pos0");
        return v;
    }

    private void initializeList(View v) {
        ListView listView = v.findViewById(R.id.listview_options);
        adapter = new OptionItemAdapter(getContext(), R.layout.list_item, options);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Re-highlights a restored selection in the new adapter.
        if (currentSelection != -1) {
            adapter.getItem(currentSelection).setSelected(true);
            adapter.notifyDataSetChanged();
        }
    }

    private void registerLocationAndSwipe(String location, boolean enforce20Length) {
        swiping = true;
        //pad the name with spaces to a length of 20
        if (location.length() < 20) {
            StringBuilder sb = new StringBuilder();
            sb.append(location);
            for (int i = 1; i <= 20 - location.length(); i++) {
                sb.append(" ");
            }
            location = sb.toString();
        }
        AxisGearDevice curDevice = ((SetupActivity) getActivity()).getDeviceToSetup();
        curDevice.setName(location);
        curDevice.setState(AxisGear.TO_UPDATE_STATE);
        BluetoothGeneralHelper bleHelper =((SetupActivity) getActivity()).getCalibrationHelper();
        // enforce20Length is true for preset names and false for custom text.
        bleHelper.setCustomNodeName(curDevice.getBtAddress(), location, enforce20Length);
        // Handler bound to the calling (UI) thread; the activity null check covers the fragment
        // being detached before the 500 ms delay ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SetupActivity activity = (SetupActivity) getActivity();
                if (activity != null) {
                    activity.swipeToNext();
                }
            }
        }, SWIPE_DELAY);
    }

    @Override
    public boolean showNextButton() {
        return false;
    }

    @Override
    public boolean showDoneButton() {
        return false;
    }

    @Override
    public void disableButtons() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //if previous swipe is not completed yet, ignore click event
        if (swiping) {
            return;
        }

        //deselect the previous selection
        if (currentSelection != -1) {
            adapter.getItem(currentSelection).setSelected(false);
        }

        adapter.getItem(position).setSelected(true);
        adapter.notifyDataSetChanged();
        currentSelection = position;
        //swipe to the next setup page

        if (options[position] == R.string.custom) {
            editTextDialog.show(getActivity().getFragmentManager(), DIALOG_TAG);
            editTextDialog.simulateTap();

            return;
        } else {
            // Preset entries are applied with their localised string.
            registerLocationAndSwipe(getString(options[position]), true);
        }
    }

    @Override
    public void onDialogOkClick(String message) {
        editTextDialog.dismiss();
        registerLocationAndSwipe(message, false);
    }

    @Override
    public void onDialogCancelClick() {
        editTextDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTION_KEY, currentSelection);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            swiping = false;
        }
    }
}
