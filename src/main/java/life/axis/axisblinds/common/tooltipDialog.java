/*
 * Inflates the tooltip layout as a plain fragment and forwards a tap anywhere on its
 * tooltip_layout view to a tooltipListener.
 */
package life.axis.axisblinds.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;

public class tooltipDialog extends Fragment implements View.OnClickListener {
    LayoutInflater layoutinflater;
    private View rootView;
    tooltipListener mlistener;
    public interface tooltipListener {
        void onDialogOkClick();
    }
    public tooltipDialog() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(R.layout.tooltip, container, false);
        rootView.findViewById(R.id.tooltip_layout).setOnClickListener(this);
        return rootView;
    }

    public void setListener(tooltipListener listener) {
        mlistener = listener;
    }

    @Override
    public void onClick(View view) {
        // setListener must be called before the first tap, or this throws NullPointerException.
        mlistener.onDialogOkClick();
    }
}
