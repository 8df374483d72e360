/*
 * A vertical LinearLayout that builds its own two buttons, + above −. It acts as their click
 * listener and turns a click on either one into ZoomIn or ZoomOut on the listener given to
 * setListener.
 */
package life.axis.axisblinds.scheduling.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Zoom buttons for the schedule view: + zooms in, − zooms out.
 */
public class CustomZoomControl extends LinearLayout implements View.OnClickListener {

    private onZoomListner mListener;
    private Button zoomIn;
    private Button zoomOut;

    public interface onZoomListner {
        void ZoomIn();
        void ZoomOut();
    }

    public CustomZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The buttons are added in this order, so + sits above − in the vertical stack.
        zoomIn = addButton(context, "+");
        zoomOut = addButton(context, "\u2212");
    }

    private Button addButton(Context context, String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(this);
        addView(button);
        return button;
    }

    public void setListener(onZoomListner listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that come before setListener is called are dropped. The clicked button is matched
        // by identity against the two stored fields.
        if (mListener == null) return;
        if (v == zoomIn) mListener.ZoomIn();
        else if (v == zoomOut) mListener.ZoomOut();
    }
}
