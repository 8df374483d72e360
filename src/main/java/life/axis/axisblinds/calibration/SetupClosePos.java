/*
 * Runs the closing-position step of blind calibration through the Bluetooth helper that
 * SetupActivity supplies. Holding up or down sends a motion command at once and then repeats it
 * every 15 seconds from a main-looper Handler. Releasing the button clears the pending repeats and
 * sends a stop-type command. Each press marks the bottom point saved and enables this step's
 * activity button. Done checks the helper's calibration state. If it is set, Done sends a
 * firmware-dependent finishing command, stores a node address derived from the Bluetooth address,
 * and after one second asks the activity to save and disconnect; otherwise it shows an error
 * dialog.
 */
package life.axis.axisblinds.calibration;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.common.CalibrationErrorDialog;
import life.axis.axisblinds.errorReport.AxisLogger;
import life.axis.axisblinds.gears.AxisGearDevice;

public class SetupClosePos extends Fragment implements SetupFragment, View.OnClickListener, View.OnTouchListener {
    private static final String tag = SetupClosePos.class.getSimpleName();
    private BluetoothGeneralHelper deviceControl;
    CalibrationErrorDialog errorDialog;
    private Handler delayHandler;
    boolean Tapped = false;
    /**
     * Milliseconds between repeated motion commands while a button is held.
     */
    private final int Delay = 15000;
    /**
     * Milliseconds between the finishing command and the save-and-disconnect runnable.
     */
    private final int finishing_Delay = 1000;
    /**
     * Step index passed to SetupActivity.EnableButton; it also matches the "5" suffix in the view
     * tag.
     */
    int fragment_id = 5;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.setup_up_down, viewGroup, false);
        // Keeps the display on while this view is shown, so a long press is not cut off by the
        // screen timeout.
        v.setKeepScreenOn(true);

        ((SetupActivity) getActivity()).EnableButton(fragment_id, false, ((SetupActivity) getActivity()).getCurrentPosition());

        ((TextView) v.findViewById(R.id.text_setupTitle)).setText(R.string.setup_close_pos);
        ((TextView) v.findViewById(R.id.text_setupInstruction)).setText(R.string.setup_close_instruction);

        TextView exInstruction = v.findViewById(R.id.text_setupExtraInstruction);
        exInstruction.setVisibility(View.VISIBLE);
        int size = exInstruction.getLineHeight();
        // Builds the extra instruction as the start text, an inline axis icon and the end text
        // (see getSpannableString).
        SpannableStringBuilder builder = getSpannableString(getString(R.string.setup_open_additional_instruction_start),getString(R.string.setup_open_additional_instruction_end),size);
        exInstruction.setText(builder);
        v.findViewById(R.id.button_up).setOnTouchListener(this);
        v.findViewById(R.id.button_down).setOnTouchListener(this);
        ((SetupActivity) getActivity()).setOnDoneClickListener(this);
        deviceControl = ((SetupActivity) getActivity()).getCalibrationHelper();
        // Uses one main-looper Handler for both the repeating motion runnables and the finishing
        // runnable, so a single removeCallbacksAndMessages(null) clears all of them.
        delayHandler = new Handler(getContext().getMainLooper());

        v.setTag(getString(R.string.calib_frame_position) + "5");
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                // Continues when there is no helper (only to log and return) or when the helper
                // reports calibration state true; any other case shows the error dialog.
                if(deviceControl == null || deviceControl.getCalibrationState()){
                    if (deviceControl == null) {
                        AxisLogger.addEntry(getActivity(), tag, "No devices connected..");
                        return;
                    } else {
                        // Clears the helper's success flag and sets its calibration state to 0
                        // before the finishing command is chosen.
                        deviceControl.calibrationSuccess(false);
                        if(((SetupActivity) getActivity()).getDeviceToSetup()!=null){
                            Log.d(tag,"finish calibration "+((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress());
                        }
                        deviceControl.setCalibrationState(0);
                        AxisGearDevice deviceToSetup = ((SetupActivity) getActivity()).getDeviceToSetup();
                        if (deviceToSetup == null) {
                            AxisLogger.addEntry(getActivity(), tag, "No devices connected..");
                            return;
                        }
                        String versionNumber = deviceToSetup.getFirmwareVersion();
                        // Devices reporting either of these two firmware strings get
                        // calibrationFinish with code 2. Every other version gets
                        // deviceCalibration with code 4. Both branches store the node address, but
                        // the first sets it before the command and the second after.
                        if(versionNumber.equalsIgnoreCase("03.28.17") || versionNumber.equalsIgnoreCase("04.04.17")){
                            AxisGearDevice newDevice = ((SetupActivity) getActivity()).getDeviceToSetup();
                            byte[] addr= AxisGearDevice.getNodeAddress(newDevice.getBtAddress());
                            newDevice.setNodeAddress(addr);
                            if(((SetupActivity) getActivity()).getDeviceToSetup()!=null){
                                deviceControl.calibrationFinish(((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress(),2);
                            }
                        } else{
                            if(((SetupActivity) getActivity()).getDeviceToSetup()!=null){
                                deviceControl.deviceCalibration(((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress(),4);
                            }
                            AxisGearDevice newDevice = ((SetupActivity) getActivity()).getDeviceToSetup();
                            byte[] addr= AxisGearDevice.getNodeAddress(newDevice.getBtAddress());
                            newDevice.setNodeAddress(addr);
                        }

                        // Clears the finalize flag and drops every pending callback, including a
                        // motion repeat still queued from a held button, before the activity saves
                        // and disconnects.
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                deviceControl.setCalibFinalize(false);
                                delayHandler.removeCallbacksAndMessages(null);
                                ((SetupActivity) getActivity()).saveDeviceAndDisconnect();
                            }
                        };
                        delayHandler.postDelayed(r, finishing_Delay);
                    }
                } else {
                    // Error dialog shown when Done is pressed and the helper's calibration state
                    // is false. It is not cancelable, so it closes only through its own controls.
                    errorDialog = new CalibrationErrorDialog();
                    Bundle args = new Bundle();
                    args.putString("DialogType",getString(R.string.close_calibration_error));
                    errorDialog.setArguments(args);
                    errorDialog.setCancelable(false);
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    errorDialog.show(fragmentManager,"CalibErrorDialog");
                }
                break;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Always returns false, so the button's default touch handling (pressed state, release)
        // still runs.
        if (deviceControl == null) {
            AxisLogger.addEntry(getActivity(), tag, "No devices connected..");
            return false;
        } else {
            switch (motionEvent.getAction()) {
                // Cancel, up and release all stop. Pending repeats are removed first so a queued
                // repeat cannot restart motion after the stop command (code 5).
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_BUTTON_RELEASE:
                    AxisLogger.addEntry(getActivity(), tag, "button release, stopping");
                    Tapped = true;
                    delayHandler.removeCallbacksAndMessages(null);
                    AxisGearDevice axisGearDevice = ((SetupActivity)getActivity()).getDeviceToSetup();
                    if (axisGearDevice != null) {
                        deviceControl.deviceCalibration(axisGearDevice.getBtAddress(),5);
                    }
                    deviceControl.CalibrationFinished(true);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS:
                    // Sends code 1 at once, then queues a runnable that sends it again and reposts
                    // itself every Delay. If held for 40 s, commands go out at 0, 15 and 30 s
                    // until release clears the Handler.
                    if (view.getId() == R.id.button_up) {
                        AxisLogger.addEntry(getActivity(), tag, "button press, moving up");

                            deviceControl.deviceCalibration(((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress(),1);
                            saveCalibBottom();


                        final Runnable r = new Runnable() {
                            public void run() {
                                    deviceControl.deviceCalibration(((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress(),1);
                                    delayHandler.postDelayed(this, Delay);
                            }
                        };
                        delayHandler.postDelayed(r, Delay);
                    }
                    // Same pattern as the up button, with code 2.
                    if (view.getId() == R.id.button_down) {
                        AxisLogger.addEntry(getActivity(), tag, "button press, moving down");

                            deviceControl.deviceCalibration(((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress(),2);
                            saveCalibBottom();


                        final Runnable r = new Runnable() {
                            public void run() {
                                    deviceControl.deviceCalibration(((SetupActivity) getActivity()).getDeviceToSetup().getBtAddress(),2);
                                    delayHandler.postDelayed(this, Delay);
                            }
                        };
                        delayHandler.postDelayed(r, Delay);
                    }
                    break;
                // Moves and other actions are ignored and left to default handling.
                default:
                    return false;
            }

            return false;
        }
    }

    @Override
    public boolean showNextButton() {
        return false;
    }

    /**
     * Last calibration step, so only Done is shown and Next is hidden.
     */
    @Override
    public boolean showDoneButton() {
        return true;
    }

    @Override
    public void disableButtons() {

    }

    /**
     * Returns start plus a space, two spaces covered by an ImageSpan drawing the 20dp axis icon
     * aligned to the text bottom, then a space plus end.
     */
    public SpannableStringBuilder getSpannableString(String start,String end,int size){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString textPart = new SpannableString(start + " ");
        builder.append(textPart);
        SpannableString iconSpace = new SpannableString("  ");
        Drawable axisIcon = getResources().getDrawable(R.drawable.ic_axisx);
        axisIcon.setBounds(0, 0,dp2px(20),dp2px(20));
        ImageSpan imgSpan = new ImageSpan(axisIcon, ImageSpan.ALIGN_BOTTOM);
        // SPAN_INCLUSIVE_EXCLUSIVE spans both placeholder characters, so the icon replaces them.
        iconSpace.setSpan(imgSpan, 0, iconSpace.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(iconSpace);
        textPart = new SpannableString(" " + end);
        builder.append(textPart);

        return builder;
    }


    protected int dp2px(int dp) {
        // Rounds to the nearest pixel; at density 2.75, 20dp gives 20 × 2.75 + 0.5 = 55.5, which
        // is cast to 55 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Runs on every up or down press. It flags the bottom point saved on the helper, enables this
     * step's button and tells the activity calibration points exist.
     */
    public void saveCalibBottom(){
        deviceControl.CalibrationBottomSaved(true);
        ((SetupActivity) getActivity()).EnableButton(fragment_id, true, ((SetupActivity) getActivity()).getCurrentPosition());
        ((SetupActivity) getActivity()).setCalibrationPoints(true);
    }


}
