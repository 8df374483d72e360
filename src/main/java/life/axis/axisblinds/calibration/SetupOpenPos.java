/*
 * A calibration page where the user holds up or down buttons to drive the blind to its open
 * position. Each press sends a move command through the calibration helper, repeats it every 15
 * seconds while the button is held, marks the top as saved and enables the next button. Release
 * cancels the repeats, sends a stop command and marks calibration finished. Pressing next checks
 * the helper's calibration state and either calls calibrationSuccess(false) and swipes on, or
 * shows a non-cancelable error dialog; a reverse checkbox sends its own command to the device.
 */
package life.axis.axisblinds.calibration;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import life.axis.axisblinds.R;
import life.axis.axisblinds.bluetooth.BluetoothGeneralHelper;
import life.axis.axisblinds.common.CalibrationErrorDialog;
import life.axis.axisblinds.errorReport.AxisLogger;

public class SetupOpenPos extends Fragment implements SetupFragment, View.OnClickListener, View.OnTouchListener {

	/**
	 * Taken from SetupActivity in onCreateView; the reverse checkbox and onTouch log instead of
	 * sending when it is null.
	 */
	private BluetoothGeneralHelper deviceControl;

	private static final String tag = "SetupOpenPos";

	/**
	 * Milliseconds between repeated move commands while a button is held.
	 */
	private final int Delay = 15000;
	private Handler delayHandler;
	CalibrationErrorDialog errorDialog;
	/**
	 * Page index passed to EnableButton; the same number ends the root view's tag.
	 */
	int fragment_id = 4;

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
		View root = i.inflate(R.layout.setup_up_down, container, false);
		root.setKeepScreenOn(true);

		// disable the next button until the top position is saved
		((SetupActivity) getActivity()).EnableButton(fragment_id,false, ((SetupActivity) getActivity()).getCurrentPosition());

		// set Title
		((TextView) root.findViewById(R.id.text_setupTitle)).setText(R.string.setup_open_pos);

		// instructions
		TextView instructionText = root.findViewById(R.id.text_setupInstruction);
		instructionText.setText(R.string.setup_open_instruction);


		TextView text_exra_instructionText = root.findViewById(R.id.text_setupExtraInstruction);
		text_exra_instructionText.setVisibility(View.VISIBLE);
		root.findViewById(R.id.layout_reverse).setVisibility(View.VISIBLE);
		root.setKeepScreenOn(true);

		root.findViewById(R.id.checkbox_reverse).setOnClickListener(this);

		int line_height = text_exra_instructionText.getLineHeight();
		String text_start = getString(R.string.setup_open_additional_instruction_start);
		String text_end = getString(R.string.setup_open_additional_instruction_end);
		SpannableStringBuilder instruction_text = getSpannableString(text_start, text_end, line_height);
		text_exra_instructionText.setText(instruction_text);



		// up and down buttons
		ImageButton upButton = root.findViewById(R.id.button_up);
		ImageButton downButton = root.findViewById(R.id.button_down);
		upButton.setOnTouchListener(this);
		downButton.setOnTouchListener(this);

		((SetupActivity) getActivity()).setOnNextClickListener(this);

		// get Connection
		deviceControl = ((SetupActivity) getActivity()).getCalibrationHelper();

		// Bound to the main looper so the repeat runnables run on the same thread as touch events;
		// it is cleared on release and in onDestroyView.
		delayHandler = new Handler(getContext().getMainLooper());

		root.setTag(getString(R.string.calib_frame_position)+"4");
		return root;
	}

	@Override
	public boolean showDoneButton() {
		return false;
	}

	@Override
	public void disableButtons() {
		return;
	}

	@Override
	public boolean showNextButton() {
		return true;
	}

	@Override
	public void onDestroyView() {
		if (delayHandler != null) {
			// Stops any repeat loop still running so no move commands go out after the view is
			// gone.
			delayHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.checkbox_reverse:
				if (deviceControl == null) {
					AxisLogger.addEntry(getActivity(), tag, "No devices connected..");
				} else {
					// Sends command code 6 with the device's Bluetooth address on each checkbox
					// click.
					deviceControl.deviceCalibration(((SetupActivity)Objects.requireNonNull(getActivity())).getDeviceToSetup().getBtAddress(),6);
				}
				break;
			case R.id.button_next:
				// Next only advances when the helper reports a successful calibration state.
				if (deviceControl.getCalibrationState()) {
					deviceControl.calibrationSuccess(false);
					((SetupActivity) getActivity()).swipeToNext();
				} else {
					errorDialog = new CalibrationErrorDialog();
					Bundle bundle = new Bundle(1);
					bundle.putString("DialogType", getString(R.string.open_calibration_error));
					errorDialog.setArguments(bundle);
					// Not cancelable, so back or an outside tap cannot dismiss the error.
					errorDialog.setCancelable(false);
					errorDialog.show(Objects.requireNonNull(getActivity()).getFragmentManager(), "CalibErrorDialog");
				}
			default:
				break;
		}
	}

	/**
	 * Returns text_start, a space, a 20 dp icon, a space and text_end; the ImageSpan covers a
	 * two-space run and draws one icon in place of both characters.
	 */
	public SpannableStringBuilder getSpannableString(String text_start, String text_end, int line_height){
		SpannableStringBuilder builder = new SpannableStringBuilder();

		SpannableString first_part = new SpannableString(text_start + " ");

		SpannableString icon_space = new SpannableString("  ");
		Drawable axis_icon = getResources().getDrawable(R.drawable.ic_axisx);
		axis_icon.setBounds(0, 0, dp2px(20), dp2px(20));
		ImageSpan axis_span = new ImageSpan(axis_icon, ImageSpan.ALIGN_BOTTOM);
		icon_space.setSpan(axis_span, 0, icon_space.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		SpannableString last_part = new SpannableString(" " + text_end);

		builder.append(first_part);
		builder.append(icon_space);
		builder.append(last_part);

		return builder;
	}

	protected int dp2px(int dp_num) {
		float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5, plus 0.5, truncated to
		// 53.
		return (int) (dp_num * scale + 0.5f);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (deviceControl == null) {
			AxisLogger.addEntry(getActivity(), tag, "No devices connected..");
		} else {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				// Down events and mouse or stylus button presses both start a move.
				case MotionEvent.ACTION_BUTTON_PRESS:
					if (v.getId() == R.id.button_up) {
						// Only the up path sets the initial-setup state before sending command
						// code 1.
						deviceControl.setInitialSetupState(true);
						AxisLogger.addEntry(getActivity(), tag, "button press, moving up");
						deviceControl.deviceCalibration(((SetupActivity)Objects.requireNonNull(getActivity())).getDeviceToSetup().getBtAddress(), 1);
						// Every press, up or down, marks the top saved and enables next.
						saveCalibTop();
						try {
							// keep re-sending the move command while the button stays pressed
							delayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Once the fragment is detached, the loop ends here without
									// reposting.
									if (getActivity() == null) {
										return;
									}
									try {
										deviceControl.deviceCalibration(((SetupActivity)Objects.requireNonNull(getActivity())).getDeviceToSetup().getBtAddress(), 1);
									} catch (NullPointerException e) {
									}
									// The runnable reposts itself, so the command repeats every
									// Delay until removeCallbacksAndMessages clears the handler.
									delayHandler.postDelayed(this, Delay);
								}
							}, Delay);
						} catch (Exception e) {
						}
					}
					if (v.getId() == R.id.button_down) {
						AxisLogger.addEntry(getActivity(), tag, "button press, moving down");
						deviceControl.deviceCalibration(((SetupActivity)Objects.requireNonNull(getActivity())).getDeviceToSetup().getBtAddress(),2);
						saveCalibTop();
						delayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (getActivity() == null) {
									return;
								}
								deviceControl.deviceCalibration(((SetupActivity)Objects.requireNonNull(getActivity())).getDeviceToSetup().getBtAddress(),2);
								delayHandler.postDelayed(this, Delay);
							}
						}, Delay);
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_BUTTON_RELEASE:
				case MotionEvent.ACTION_CANCEL:
					AxisLogger.addEntry(getActivity(), tag, "button release, stopping");
					// Pending repeats are cleared first so none fires after the stop command.
					delayHandler.removeCallbacksAndMessages(null);
					deviceControl.deviceCalibration(((SetupActivity)Objects.requireNonNull(getActivity())).getDeviceToSetup().getBtAddress(),9);
					// Releasing either button marks calibration finished in the helper.
					deviceControl.CalibrationFinished(true);
					break;
				default:
					break;
			}
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}

	/**
	 * Records the top position in the helper, enables next for this page at the activity's current
	 * position, and tells the activity calibration points are set; it is called on each press.
	 */
	public void saveCalibTop() {
		deviceControl.CalibrationTopSaved(true);

		((SetupActivity) getActivity()).EnableButton(fragment_id,true, ((SetupActivity) getActivity()).getCurrentPosition());
		((SetupActivity) getActivity()).setCalibrationPoints(true);
	}
}
