/*
 * Draws each option string as a row with a radio button and keeps one row checked through
 * BlindType. A tap on a button moves BlindType and redraws the list. About 100 ms later it tells
 * the dialog listener and updates RadioOptionsDialog.SelectedTile.
 */
package life.axis.axisblinds.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import life.axis.axisblinds.R;

public class RadioOptionsAdapter extends ArrayAdapter<String> implements View.OnClickListener {

    private RadioOptionsDialog.RadioOptionsDialogListener mListener;
    /**
     * Index of the row drawn as checked. RadioOptionsDialog sets it from SelectedTile; a tap moves it
     * to the tapped row.
     */
    public int BlindType = 0;

    /**
     * The row layout id goes to ArrayAdapter, but getView always inflates R.layout.radio_option
     * itself.
     */
    public RadioOptionsAdapter(Context context, int itemLayoutResId, String[] options, RadioOptionsDialog.RadioOptionsDialogListener listener) {
        super(context, itemLayoutResId);

        for (String item : options) {
            super.add(item);
        }

        mListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused, so every value below is reset on each call rather than only
        // when the row is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.radio_option, null);
        }

        String item = getItem(position);
        TextView text = view.findViewById(R.id.text_option);

        if (text != null) {
            text.setText(item);
        }

        RadioButton radio = view.findViewById(R.id.radio_option);
        // The tag carries the row index to onClick, which has only the button view to work from.
        radio.setTag(position);
        radio.setOnClickListener(this);
        if (radio != null){
            // Only the row equal to BlindType is checked, which keeps the choice to a single row.
            radio.setChecked(position == BlindType);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        View view = v.findViewById(R.id.radio_option);
        RadioButton radio = (RadioButton)view;
        radio.toggle();
        final int position = (int)radio.getTag();
        BlindType = position;
        // Rebinds all visible rows so the previously checked button clears.
        notifyDataSetChanged();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListener.onDialogItemClick(position);
                RadioOptionsDialog.SelectedTile = position;
            }
        }, 100);
    }
}
