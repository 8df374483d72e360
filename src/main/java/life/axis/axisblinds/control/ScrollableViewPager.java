/*
 * Wraps ViewPager so that swiping can be switched off entirely or limited by direction. Both touch
 * hooks pass an event on to the pager only when IsSwipeAllowed accepts it and canScroll is true;
 * otherwise, or if anything throws, the event is refused. The direction check remembers where the
 * finger went down and judges each move against that point.
 */
package life.axis.axisblinds.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.IntDef;
import androidx.viewpager.widget.ViewPager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ScrollableViewPager extends ViewPager {
    private String tag = "ScrollableViewPager";
    private boolean canScroll = true;
    private float initialXValue;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Swipeable.ALL, Swipeable.NONE, Swipeable.RIGHT, Swipeable.LEFT})
    @interface Swipeable {
        int ALL = 0, NONE = 1, RIGHT = 2, LEFT = 3;
    }

    /**
     * Starts as 0, which is Swipeable.ALL, so swiping is unrestricted until
     * setAllowedSwipeDirection is called.
     */
    int swipeDirection = 0;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (this.IsSwipeAllowed(event)) {
                // The direction check runs before canScroll is read, so a DOWN still records its
                // start X while scrolling is switched off.
                return canScroll && super.onTouchEvent(event);
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (this.IsSwipeAllowed(event)) {
                return canScroll && super.onInterceptTouchEvent(event);
            }
        } catch (Exception e) {
            Log.e(tag, e.toString());
        }
        return false;
    }

    /**
     * ALL accepts everything and NONE nothing; under the two direction values a DOWN records the
     * start X and is accepted, and UP, CANCEL and other actions pass too. RIGHT refuses a move
     * whose finger is right of the start and LEFT one whose finger is left of it: down at x=100
     * then a move to x=140 gives diffX 40, refused under RIGHT but accepted under LEFT.
     */
    private boolean IsSwipeAllowed(MotionEvent event) {
        if (this.swipeDirection == Swipeable.ALL)
            return true;

        if (this.swipeDirection == Swipeable.NONE)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float diffX = event.getX() - initialXValue;
                if (diffX > 0 && this.swipeDirection == Swipeable.RIGHT) {
                    // swipe from left to right detected
                    return false;
                } else if (diffX < 0 && this.swipeDirection == Swipeable.LEFT) {
                    // swipe from right to left detected
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * set the direction of swipe
     *
     * @param swipeDirection - one of Swipeable.ALL/Swipeable.LEFT/Swipeable.RIGHT/Swipeable.NONE)
     */
    public void setAllowedSwipeDirection(@Swipeable int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }
}
