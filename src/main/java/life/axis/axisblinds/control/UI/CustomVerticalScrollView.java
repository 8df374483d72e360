/*
 * ScrollView whose scrolling can be switched off at runtime. When it is disabled, the view refuses
 * the touch-down and never intercepts touches, so gestures are not taken from its children.
 */
package life.axis.axisblinds.control.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomVerticalScrollView extends ScrollView {

    private boolean mScrollable = true;

    public CustomVerticalScrollView(Context context) {
        super(context);
    }

    public CustomVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean scrollable) {
        mScrollable = scrollable;
    }


    public boolean isScrollable() {
        return mScrollable;
    }

    /**
     * On Android, a false return for ACTION_DOWN means this view gets no further events from that
     * gesture, so a disabled view never scrolls from a new touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When scrolling is disabled, don't handle the touch-down
                return mScrollable ? super.onTouchEvent(ev) : mScrollable;
            default:
                return super.onTouchEvent(ev);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only intercept touches while scrolling is enabled
        return mScrollable && super.onInterceptTouchEvent(ev);
    }
}
