/*
 * Draws a vertical shade bar whose filled height is progress percent of the view's height, and
 * lets the user drag it when touch is enabled. onSizeChanged caches the size, onDraw turns
 * progress into pixels and paints paths built by RoundedRect, and onTouch maps the finger's y back
 * to a whole percent. The listener receives each bar position in pixels and each drag or release
 * state. onDraw and onTouch call it without a null check, so setListener must come before the view
 * is drawn or touched.
 */
package life.axis.axisblinds.control.UI;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import life.axis.axisblinds.R;

public class ShadeControlView extends View implements View.OnTouchListener {

    protected Paint mShadePaint;
    protected float height;
    protected float width;
    private int progress = 0;
    protected float minheight = 0;

    /**
     * States sent through StateChange: a press away from the bar gives DRAGGINGSTATE, lifting the
     * finger gives RELEASESTATE, and NONE is set at each press.
     */
    public static int DRAGGINGSTATE = 1;
    public static int RELEASESTATE = 2;
    public static int NONE = 0;

    private int touchstate;
    private onChangeListener mListener;

    /**
     * Bar position in pixels from the top; CheckBarPosition compares the press point against it.
     */
    private float barPosition = 0;
    private float Sensitivity = 200f;

    private Paint mBackgroundPaint;


    /**
     * Neither constructor registers this view as its own touch listener, so dragging works only
     * after enableTouch(true).
     */
    public void enableTouch(boolean state) {
        if (state) {
            this.setOnTouchListener(this);
        } else {
            this.setOnTouchListener(null);
        }
    }

    public class shadeControl {
        private int Position;

        public int getPosition(int pos) {
            return Position;
        }
    }

    /**
     * ***************** Position Change Listener *********************
     */
    public void setListener(onChangeListener listener) {
        mListener = listener;
    }

    public interface onChangeListener {
        void ShadePositionChange(float position);

        void StateChange(int state);
    }

    public ShadeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.setOnTouchListener(null);
    }

    private void init(Context context) {

        Resources res = context.getResources();
        mShadePaint = new Paint();
        mShadePaint.setColor(res.getColor(R.color.shade_color));
        mShadePaint.setStyle(Paint.Style.FILL);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(res.getColor(R.color.transparent));
        mBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    public ShadeControlView(Context context) {
        super(context);
        init(context);
    }

    public int getProgress() {

        return progress;

    }

    /**
     * The value is stored unchecked, and onDraw chooses the shape from it.
     */
    public void setProgress(int shadelevel) {

        progress = shadelevel;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // Cached because onDraw and onTouch both use these sizes; before the first layout they are
        // 0, so the bar has no height.
        height = h;
        width = w;
        invalidate();
    }

    /**
     * Builds a closed path in which each corner is either a quadratic curve or a square corner,
     * chosen by nw, ne, se and sw. Radii are clamped to between 0 and half the side: a 100 by 40
     * box with radius 65 uses 50 and 20, which leaves no straight edges and gives a pill shape.
     * The path starts on the right edge below the top-right corner and runs anticlockwise on
     * screen in relative steps.
     */
    public static Path RoundedRect(float left, float top, float right, float bottom, float rx, float ry, boolean nw, boolean ne, boolean se, boolean sw) {
        Path path = new Path();
        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2) rx = width / 2;
        if (ry > height / 2) ry = height / 2;
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        path.moveTo(right, top + ry);
        if (ne)
            path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
        else {
            path.rLineTo(0, -ry);
            path.rLineTo(-rx, 0);
        }
        path.rLineTo(-widthMinusCorners, 0);
        if (nw)
            path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
        else {
            path.rLineTo(-rx, 0);
            path.rLineTo(0, ry);
        }
        path.rLineTo(0, heightMinusCorners);

        if (sw)
            path.rQuadTo(0, ry, rx, ry);//bottom-left corner
        else {
            path.rLineTo(0, ry);
            path.rLineTo(rx, 0);
        }

        path.rLineTo(widthMinusCorners, 0);
        if (se)
            path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
        else {
            path.rLineTo(rx, 0);
            path.rLineTo(0, -ry);
        }

        path.rLineTo(0, -heightMinusCorners);

        path.close();//Given close, last lineto can be removed.

        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Path roundRect = RoundedRect(0, 0, width, height, 65, 65, true, true, true, true);
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(getContext().getResources().getColor(R.color.colorGroupTry));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(roundRect, mBackgroundPaint);

        // Progress 40 in a 500-pixel view gives 200 pixels, and this value goes to the listener on
        // every redraw.
        float tmpPosition = progress * height / 100.0f;
        barPosition = tmpPosition;
        mListener.ShadePositionChange(barPosition);
        // At 100 all four corners are rounded. Above 1 or below 0 only the top corners are, which
        // leaves a flat lower edge. At 0 or 1 a fixed 50-pixel stub is drawn. RoundedRect clamps
        // the 95 radius to half the width and half the filled height.
        if (progress == 100) {
            canvas.drawPath(RoundedRect(0, 0, width, tmpPosition, 95, 95, true, true, true, true), mShadePaint);
        } else if (progress > 1 || progress < 0) {
            canvas.drawPath(RoundedRect(0, 0, width, tmpPosition, 95, 95, true, true, false, false), mShadePaint);
        } else {

            canvas.drawPath(RoundedRect(0, 0, width, 50, 95, 95, true, true, false, false), mShadePaint);
        }
    }

    public void UpdateBarPosition(float position) {

        barPosition = position;

    }

    public void CheckBarPosition(float touchposition) {
        float dis = touchposition - barPosition;

        // Any nonzero distance starts a drag, so only a press exactly on the bar position does
        // not.
        if (dis > 0 || dis < 0) {
            touchstate = DRAGGINGSTATE;
            mListener.StateChange(touchstate);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Each press clears the old state before the check, so MOVE events update the bar only in
        // a gesture whose press started a drag.
        if (motionEvent.getAction() == motionEvent.ACTION_DOWN) {
            float touchy = motionEvent.getY() - minheight;
            touchstate = NONE;
            CheckBarPosition(touchy);
        } else if (motionEvent.getAction() == motionEvent.ACTION_MOVE) {
            if (touchstate == DRAGGINGSTATE) {

                float touchy = motionEvent.getY() - minheight;
                float Position = touchy;

                // The position is clamped to the view and then cut to a whole percent: with height
                // 400 and y 250 the progress is 62, and the bar snaps to 248 pixels rather than
                // following the finger exactly.
                if (touchy < 0)
                    Position = 0;
                else if (touchy > height)
                    Position = height;

                progress = (int) (Position / height * 100);
                if (progress > 100)
                    progress = 100;

                float extramile = progress * height / 100;
                UpdateBarPosition(extramile);
                mListener.ShadePositionChange(extramile);
                invalidate();
            }
        } else if (motionEvent.getAction() == motionEvent.ACTION_UP) {
            float touchx = motionEvent.getX();
            float touchy = motionEvent.getY();
            touchstate = RELEASESTATE;
            mListener.StateChange(touchstate);
        }
        // Consumes every event so the view keeps receiving the MOVE and UP events of the same
        // gesture.
        return true;

    }
}
