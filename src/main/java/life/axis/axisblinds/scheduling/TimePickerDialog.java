/*
 * Shows a dialog whose NumberPicker lists a day's 96 quarter-hour start times as "HH:MM" labels.
 * On OK, it turns the picked block back into hours and minutes and passes them to the listener set
 * through setmListener.
 */
package life.axis.axisblinds.scheduling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import java.util.Locale;

import life.axis.axisblinds.R;

/**
 * Picks a start time in 15-minute blocks (block i is i/4 hours and i%4*15 minutes). The picker
 * opens on firstblockIndex; OK reports the picked time to the listener.
 */
public class TimePickerDialog extends DialogFragment {

    /**
     * One block per quarter hour: 24 × 4 = 96, so indices run from 0 to 95.
     */
    private static final int BLOCKS = 96;
    public int firstblockIndex = 0;
    private TimePickerDialogListener mListener;

    public interface TimePickerDialogListener {
        void OnTimeSet(int hours, int minutes);
    }

    public void setmListener(TimePickerDialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] times = new String[BLOCKS];
        for (int i = 0; i < BLOCKS; i++) {
            // Locale.US keeps the digits ASCII whatever the device locale is. Block 37 gives 37/4
            // = 9 and 37%4*15 = 15, so its label is "09:15".
            times[i] = String.format(Locale.US, "%02d:%02d", i / 4, i % 4 * 15);
        }
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(BLOCKS - 1);
        picker.setDisplayedValues(times);
        // firstblockIndex is read only here, so it must be set before the dialog is created.
        picker.setValue(firstblockIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(picker)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int block = picker.getValue();
                        // This uses the same arithmetic as the labels, so block 37 reports
                        // OnTimeSet(9, 15). With no listener set, OK only closes the dialog.
                        if (mListener != null) mListener.OnTimeSet(block / 4, block % 4 * 15);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
