/*
 * Lets the user test, and optionally reverse, the motor direction during setup. Holding up sends
 * code 7 and holding down sends code 8 for the device being set up. Any release or cancel sends
 * code 3, and tapping the reverse checkbox sends code 6. Next greys out and disables both buttons,
 * then the activity swipes on. This step's button is enabled when the view is created.
 */
package life.axis.axisblinds.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.errorReport.AxisLogger;

public class SetupDirection extends Fragment implements View.OnTouchListener, View.OnClickListener,SetupFragment {
    private static final String tag = SetupDirection.class.getSimpleName();
    /**
     * Taken from SetupActivity in onCreateView; when null, commands are skipped and a log entry is
     * added instead.
     */
    BluetoothGeneralHelper deviceControlHelper;
    ImageButton up_btn, down_btn;
    int fragment_id = 3;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.setup_up_down, viewGroup, false);

        ((TextView) v.findViewById(R.id.text_setupTitle)).setText(R.string.setup_direction);
        ((TextView) v.findViewById(R.id.text_setupInstruction)).setText(R.string.setup_direction_instruction);
        v.findViewById(R.id.layout_reverse).setVisibility(View.VISIBLE);
        v.setKeepScreenOn(true);
        v.findViewById(R.id.checkbox_reverse).setOnClickListener(this);
        up_btn = v.findViewById(R.id.button_up);
        up_btn.setOnTouchListener(this);
        down_btn= v.findViewById(R.id.button_down);
        down_btn.setOnTouchListener(this);
        ((SetupActivity)getActivity()).setOnNextClickListener(this);
        deviceControlHelper= ((SetupActivity)getActivity()).getCalibrationHelper();
        ((SetupActivity) getActivity()).EnableButton(fragment_id, true, ((SetupActivity) getActivity()).getCurrentPosition());

        // Tag suffix 3 matches fragment_id.
        v.setTag("pos3");
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_next:
                // Disables both buttons before swiping, so a touch during the page change cannot
                // send motion commands.
                up_btn.setEnabled(false);
                down_btn.setEnabled(false);
                up_btn.setClickable(false);
                down_btn.setClickable(false);
                up_btn.setAlpha(.5f);
                down_btn.setAlpha(.5f);
                ((SetupActivity) getActivity()).swipeToNext();
                break;
            case R.id.checkbox_reverse:
                if (deviceControlHelper == null) {
                    AxisLogger.addEntry(getActivity(), SetupDirection.tag, "No devices connected..");
                    return;
                } else {
                    // Assumes getDeviceToSetup is non-null once the helper exists.
                    deviceControlHelper.deviceCalibration(((SetupActivity)getActivity()).getDeviceToSetup().getBtAddress(),6);
                }
                break;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Returns false on every path, so the buttons keep their default touch behaviour.
        if (deviceControlHelper == null) {
            AxisLogger.addEntry(getActivity(), SetupDirection.tag, "No devices connected..");
            return false;
        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    // Sends the same code whichever button was released.
                    deviceControlHelper.deviceCalibration(((SetupActivity)getActivity()).getDeviceToSetup().getBtAddress(),3);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    if (view.getId() == R.id.button_up) {
                    deviceControlHelper.deviceCalibration(((SetupActivity)getActivity()).getDeviceToSetup().getBtAddress(),7);
                }
                    if (view.getId() == R.id.button_down) {
                    deviceControlHelper.deviceCalibration(((SetupActivity)getActivity()).getDeviceToSetup().getBtAddress(),8);
                }


                    break;
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public boolean showNextButton() {
        return true;
    }

    @Override
    public boolean showDoneButton() {
        return false;
    }

    /**
     * Puts the buttons in the same disabled, half-transparent state that Next applies.
     */
    @Override
    public void disableButtons() {
        up_btn.setEnabled(false);
        down_btn.setEnabled(false);
        up_btn.setClickable(false);
        down_btn.setClickable(false);
        up_btn.setAlpha(.5f);
        down_btn.setAlpha(.5f);
    }

}
