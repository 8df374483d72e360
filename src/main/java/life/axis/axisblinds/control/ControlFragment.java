/*
 * Shows the blind position control: a slider, up and down step buttons and a touchable gear image,
 * each of which sends a target position to the hosting ControlActivity through sendPositionToGear.
 * The slider reports dragging and release through the listener callbacks. The buttons snap the
 * position to quarter steps, and a gear touch turns the touch height into a percentage.
 * oldPosition is shared by all three paths and holds the last position sent, so a slider release
 * at that same position sends nothing. Scrolling of the enclosing scroll view is turned off while
 * a position is being set and back on when the gesture ends.
 */
package life.axis.axisblinds.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;

import life.axis.axisblinds.R;
import life.axis.axisblinds.awsServer.FirebaseAnalyzerClient;
import life.axis.axisblinds.control.UI.CustomVerticalScrollView;
import life.axis.axisblinds.control.UI.ShadeControlView;
import life.axis.axisblinds.errorReport.AxisLogger;

//this fragment shows the shade control
public class ControlFragment extends Fragment implements ShadeControlView.onChangeListener, View.OnClickListener {

    /**
     * Looked up in initializeView; its scrolling is turned off during slider drags and gear
     * touches and turned back on at release.
     */
    public CustomVerticalScrollView scrollView;
    private static final String tag = "ControlFragment";
    /**
     * Both fields are found by the same id, custom_control, in mRootView, so they refer to the
     * same view.
     */
    private ShadeControlView  newControlView;
    private ShadeControlView controlView;
    private View mRootView;
    /**
     * Last position sent to the gear, compared on slider release to skip resending an unchanged
     * value; it starts at 0.
     */
    int oldPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View previewView = inflater.inflate(R.layout.control_gear_view, container, false);
        mRootView = previewView;

        // Group mode is detected by cast: if treating the host as DeviceControlActivity and
        // calling getDevice throws anything, the host is taken to be a GroupControlActivity.
        boolean isGroup = false;
        {
            try {
                 ((DeviceControlActivity) getActivity()).getDevice();
            }
            catch(Exception e) {
                ((GroupControlActivity) getActivity()).getGroup();
                isGroup = true;
            }
        }

        // initializeView must run before the listeners below, since it sets controlView and
        // scrollView, which the touch handler and setupShade use.
        initializeView();
        initializeBatteryView();
        ImageView gearView = mRootView.findViewById(R.id.imageView3);
        newControlView = mRootView.findViewById(R.id.custom_control);
        newControlView.enableTouch(true);
        if (isGroup) {
            gearView.setBackgroundResource(R.drawable.gear_copy_new);
        }
        // touching the gear moves the shade to the touched height
        gearView.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = MotionEventCompat.getActionMasked(event);
                // 0 is ACTION_DOWN; the first touch sets the height, the end of the gesture turns
                // scrolling back on, and returning true consumes the rest of the gesture.
                if (action==0) {
                    newControlView.setVisibility(View.VISIBLE);
                    // The touch Y is scaled against a fixed 1000 rather than the view height: a
                    // touch at y=450 gives 45, and y=1200 gives 120, which is capped to 100.
                    int heightofscreen = 1000;
                    int percentageprogress = (int) ((event.getY() / heightofscreen) * 100);
                    if (percentageprogress > 100) percentageprogress = 100;
                    newControlView.setProgress(percentageprogress);
                    RelativeLayout mylayout = mRootView.findViewById(R.id.indicatorlayout);
                    setupShade(percentageprogress);
                    AxisLogger.addEntry(getContext(), "shade control", "gear touch" + event.getY());
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    scrollView.setScrollingEnabled(true);
                }
                return true;
            }


        });
        previewView.setTag(getString(R.string.calib_frame_position) + 0);
        return previewView;
    }

    private void initializeBatteryView() {

    }



    private void initializeView() {

        controlView  = mRootView.findViewById(R.id.custom_control);
        controlView.setListener(this);
        // The slider starts at the blind position that the activity's gear currently reports.
        controlView.setProgress(((ControlActivity)getActivity()).getAxisGear().getBlindPosition());
        mRootView.findViewById(R.id.button_up).setOnClickListener(this);
        mRootView.findViewById(R.id.button_down).setOnClickListener(this);



        scrollView = mRootView.findViewById(R.id.controlscrollview);
    }

    public void setGroupMode() {
    }

    /**
     * Sets the slider without sending anything to the gear, so oldPosition is left unchanged.
     */
    public void updateView(int progress) {
         controlView  = mRootView.findViewById(R.id.custom_control);
        controlView.setProgress(progress);
    }

    public void setViewVisible(){
         controlView  = mRootView.findViewById(R.id.custom_control);
        controlView.setVisibility(View.VISIBLE);
        controlView.enableTouch(true);
    }

    public boolean returnViewVisibility()
    {
        controlView  = mRootView.findViewById(R.id.custom_control);
        //returns true if the control view is visible
        if (controlView.getVisibility()==View.VISIBLE)
            return true;
        else
            return false;
    }


    /**
     * Called as the slider moves; it only refreshes which step buttons are shown for the new
     * position.
     */
    @Override
    public void ShadePositionChange(float position) {
        HideButton();

    }

    @Override
    public void StateChange(int newstate) {

        if (newstate == ShadeControlView.DRAGGINGSTATE) {
            scrollView.setScrollingEnabled(false);
        }

        else if (newstate == ShadeControlView.RELEASESTATE)
        {
            // On release the slider's progress is sent only when a helper is present and the value
            // differs from oldPosition; for example, releasing at 40 after 40 was sent does
            // nothing.
            int progress = controlView.getProgress();

            if (((ControlActivity)getActivity()).getGeneralHelper() != null) {
                if (oldPosition!=progress) {
             ((ControlActivity) getActivity()).firebaseAnalyzerClient.setDescription(FirebaseAnalyzerClient.descriptions.controlslider);
                    ((ControlActivity) getActivity()).sendPositionToGear(controlView.getProgress());
                    oldPosition = progress;
                }
            }
            else {
                // With no helper the release is logged, and scrolling is turned back on before
                // returning so the page does not stay locked.
                AxisLogger.addEntry(getContext(),"ControlFragment","Trying to send a command, but no device is connected");
                scrollView.setScrollingEnabled(true);
                return;
            }

            scrollView.setScrollingEnabled(true);
        }
    }

    public void ShowWarningBox(Boolean enable, String text)
    {
        mRootView.findViewById(R.id.WarningBox).setVisibility((enable) ? View.VISIBLE : View.GONE);
        TextView tv=mRootView.findViewById(R.id.textView23);
        tv.setText(text);
    }

    public void EnableTouch(Boolean enable)
    {
        // This local variable shadows the field but finds the same view; the step buttons are
        // hidden whenever touch is disabled.
        ShadeControlView controlView  = mRootView.findViewById(R.id.custom_control);
        controlView.enableTouch(enable);
        if (!enable)
        {
            mRootView.findViewById(R.id.button_up).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.button_down).setVisibility(View.INVISIBLE);
        }
        else {
            mRootView.findViewById(R.id.button_up).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.button_down).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_up:
                newControlView.setVisibility(View.VISIBLE);
                stepUp();
                HideButton();
                break;
            case R.id.button_down:
                newControlView.setVisibility(View.VISIBLE);
                stepDown();
                HideButton();
                break;
        }
    }

    public void HideButton()
    {
        // Progress at or below 1 counts as the 0 end, where the up button is hidden, and at 100 or
        // more the down button is hidden; both ends also hide the indicator layout, which the
        // middle case leaves as it is.
        if (controlView.getProgress() <= 1)
        {
            mRootView.findViewById(R.id.button_up).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.button_down).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.indicatorlayout).setVisibility(View.INVISIBLE);

        }
        else if (controlView.getProgress() >= 100)
        {
            mRootView.findViewById(R.id.button_up).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.button_down).setVisibility(View.INVISIBLE);
            mRootView.findViewById(R.id.indicatorlayout).setVisibility(View.INVISIBLE);

        }
        else if (controlView.getProgress() > 1 && controlView.getProgress() < 100)
        {
            mRootView.findViewById(R.id.button_up).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.button_down).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Snaps the slider to the next quarter above the current value and sends it: 30 becomes 50 and
     * 75 becomes 100; at 100 no branch matches, so the same value is sent again.
     */
    public void stepDown()
    {
        controlView.getProgress();
        if (controlView.getProgress() >= 0 && controlView.getProgress() < 25) {
            controlView.setProgress(25);
        } else if (controlView.getProgress() >= 25 && controlView.getProgress() < 50) {
            controlView.setProgress(50);
        } else if (controlView.getProgress() >= 50 && controlView.getProgress() < 75) {
            controlView.setProgress(75);
        } else if (controlView.getProgress() >= 75 && controlView.getProgress() < 100) {
            controlView.setProgress(100);
        }
        controlView.getProgress();
        ((ControlActivity) getActivity()).firebaseAnalyzerClient.setDescription(FirebaseAnalyzerClient.descriptions.controlbutton);
        ((ControlActivity) getActivity()).sendPositionToGear(controlView.getProgress());
        // Recording the sent value stops a later slider release at the same position from sending
        // it again.
        oldPosition = controlView.getProgress();
    }

    /**
     * Works like stepDown but toward 0: 60 becomes 50 and 25 becomes 0; at 0 the same value is
     * sent again.
     */
    public void stepUp()
    {
        controlView.getProgress();
        if (controlView.getProgress() <= 100 && controlView.getProgress() > 75) {
            controlView.setProgress(75);
        } else if (controlView.getProgress() <= 75 && controlView.getProgress() > 50) {
            controlView.setProgress(50);
        } else if (controlView.getProgress() <= 50 && controlView.getProgress() > 25) {
            controlView.setProgress(25);
        } else if (controlView.getProgress() <= 25 && controlView.getProgress() > 0) {
            controlView.setProgress(0);
        }

        controlView.getProgress();
        ((ControlActivity) getActivity()).firebaseAnalyzerClient.setDescription(FirebaseAnalyzerClient.descriptions.controlbutton);
        ((ControlActivity) getActivity()).sendPositionToGear(controlView.getProgress());
        oldPosition = controlView.getProgress();
    }



    /**
     * Sends pos directly without touching the slider, so the caller sets the slider first.
     */
    public void setupShade(int pos)
    {
        // Scrolling stays disabled here; the slider release or the end of the gear touch turns it back on.
        scrollView.setScrollingEnabled(false);
        ((ControlActivity) getActivity()).sendPositionToGear(pos);
        oldPosition = pos;
    }

}
