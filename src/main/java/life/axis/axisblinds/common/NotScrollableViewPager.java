/*
 * A ViewPager that ignores all touch input, so its pages change only when code selects them.
 */
package life.axis.axisblinds.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NotScrollableViewPager extends ViewPager {

    // The current pagingEnabled state
    private boolean pagingEnabled = false;

    public NotScrollableViewPager(Context myContext) {
        super(myContext);
    }

    public NotScrollableViewPager(Context myContext, AttributeSet attrs) {
        super(myContext, attrs);
    }

    public void setPagingEnabled(boolean paging) {
        this.pagingEnabled = paging;
    }

    /**
     * Returning false from both touch methods means swipes never move the pager and pass on to the
     * child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }

}
