/*
 * Presents a grid of radio options in an AlertDialog and reports the picked index to a
 * RadioOptionsDialogListener. Title, options and listener must be set before the dialog is
 * created, because onCreateDialog reads them once. The static SelectedTile carries the last pick
 * across instances, so a reopened dialog starts with that row checked.
 */
package life.axis.axisblinds.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class RadioOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String tag = "Radio dialog";
    /**
     * Shared by every instance; it starts at 0, so the first option is checked until something is
     * picked.
     */
    public static int SelectedTile = 0;
    /**
     * -1 means no title was set, and the layout's own title text is left in place.
     */
    private int mTitleRes = -1;
    private String[] options = new String[0];

    private RadioOptionsDialogListener mListener;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.radio_options_dialog, null);

        if (mTitleRes != -1) {
            TextView titleText = contentView.findViewById(R.id.text_dialogTitle);
            titleText.setText(mTitleRes);
        }

        GridView list = contentView.findViewById(R.id.list_dialogOptions);
        // The adapter gets the same listener and handles taps on the radio button itself with the
        // same steps as onItemClick.
        RadioOptionsAdapter adapter = new RadioOptionsAdapter(getActivity(), R.layout.radio_option, options, mListener);
        adapter.BlindType = SelectedTile;

        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        return builder.create();
    }

    public void setRadioOptionsDialogListener(RadioOptionsDialogListener listener) {
        mListener = listener;
    }

    public void setTitle(int titleRes) {
        mTitleRes = titleRes;
    }

    public void setRadioOptions(String[] options) {
        this.options = options;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        RadioButton rb = view.findViewById(R.id.radio_option);
        rb.toggle();
        RadioOptionsAdapter adapter = (RadioOptionsAdapter) adapterView.getAdapter();
        adapter.BlindType = position;
        adapter.notifyDataSetChanged();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener runs before SelectedTile is updated, so inside the callback
                // SelectedTile still holds the previous choice. A null listener throws here, 100
                // ms after the tap.
                mListener.onDialogItemClick(position);
                SelectedTile = position;
            }
        }, 100);


    }

    public interface RadioOptionsDialogListener {
        void onDialogItemClick(int position);
    }
}
