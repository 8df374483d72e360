/*
 * A closing setup page that shows a message ending with the device's name, plus a complete button
 * that asks SetupActivity to save the device and disconnect. The screen is kept on while the page
 * is shown.
 */
package life.axis.axisblinds.calibration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class SetupNoCalibration extends Fragment implements SetupFragment, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup container, Bundle savedInstanceState) {
		View root = i.inflate(R.layout.setup_no_calibration, container, false);
		root.setKeepScreenOn(true);

		// add name to message
		TextView messageView = root.findViewById(R.id.text_setupInstruction);
		// The host activity must be a SetupActivity; the name comes from the device it is setting
		// up.
		String deviceName = ((SetupActivity) getActivity()).getDeviceToSetup().getName();
		SpannableStringBuilder mtext = getSpannableString(getString(R.string.setup_no_calib_message), deviceName);
		messageView.setText(mtext);
		root.findViewById(R.id.complete_btn).setOnClickListener(this);

		root.setTag("pos6");
		return root;
	}

	@Override
	public boolean showDoneButton() {
		return false;
	}

	@Override
	public boolean showNextButton() {
		return false;
	}

	@Override
	public void disableButtons() {
		return;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.complete_btn) {
			((SetupActivity) getActivity()).saveDeviceAndDisconnect();
		}
	}

	/**
	 * Builds bold title text followed directly by the device name, which is coloured and
	 * underlined. Nothing is inserted between the two, so any separating space must be in the
	 * title string.
	 */
	public SpannableStringBuilder getSpannableString(String title, String deviceName) {
		SpannableStringBuilder span = new SpannableStringBuilder();
		SpannableString spannableTitle = new SpannableString(title);
		spannableTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.append(spannableTitle);
		// Html.fromHtml followed by toString keeps only the plain text, dropping the u tag and
		// decoding entities, so "&amp;" in a name becomes "&"; the underline comes from the span
		// added below.
		SpannableString spannableDeviceName = new SpannableString(Html.fromHtml("<u>" +deviceName+ "</u>").toString());
		spannableDeviceName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.layoutColorPrimary)), 0, spannableDeviceName.length(), 0);
		spannableDeviceName.setSpan(new UnderlineSpan(), 0, spannableDeviceName.length(), 0);
		span.append(spannableDeviceName);
		return span;
	}


}
