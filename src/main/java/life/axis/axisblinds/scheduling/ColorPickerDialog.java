package life.axis.axisblinds.scheduling;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import life.axis.axisblinds.R;

public class ColorPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {


    private ColorPickerListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        View view = inflater.inflate(R.layout.dialog_color_picker, null);

        // The grid is filled with one cell per schedule color.
        GridView gv = view.findViewById(R.id.gridview_colors);
        gv.setAdapter(new ColorAdapter(getActivity(), R.layout.color ));
        gv.setOnItemClickListener(this);

        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setListener(ColorPickerListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        Log.d("colorPicker", "ColorClicked - position:" + position);

        // Without a listener the click is only logged.
        if (mListener != null) {

            // use position to get the color resource from the adapter and pass it on
            ColorAdapter temp = (ColorAdapter) parent.getAdapter();
            Log.d("colorPicker", "color:" + temp.getColor(position));
            // The value passed on is a resource id from ColorAdapter.getColor, so the receiver
            // must resolve it with Resources.getColor.
            mListener.onColorClick(temp.getColor(position));
        }
    }

    /**
     * Implemented by whoever opens the picker to receive the chosen color resource id.
     */
    public interface ColorPickerListener {
        void onColorClick(int color);
    }


}
