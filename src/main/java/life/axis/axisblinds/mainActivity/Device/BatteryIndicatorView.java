/*
 * Custom view that draws a circular gauge of two battery readings as colored arcs over a gray
 * track. Each onDraw first reloads size, radius, stroke and top offset from the grid or list
 * dimension resources chosen by the view type. It then derives the circle centre and bounding
 * rectangle, and draws two gray track halves and two level arcs that start near the top and sweep
 * in opposite directions. setPercentage scales the incoming values so that a full reading nearly
 * fills one half of the circle.
 */
package life.axis.axisblinds.mainActivity.Device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import life.axis.axisblinds.R;

public class BatteryIndicatorView extends View
{
    private  float screenWidth;
    private  float radius;
    private  float strokewidth;
    private float arcRectStartingX;
    private float arcRectEndingX;
    private float arcRectStartingY;
    private int arcRectEndingY;
    private float circleCentrex;
    private float circleCentreY;
    private int arcStartingAngle;
    private int viewType =0;
    /**
     * Levels are in the scaled units produced by setPercentage, where a reading of 100 becomes 49.
     * These defaults are drawn until it is called.
     */
    private float AApercentage =40;
    private float Lipopercentage =30;
    private int MaxPercentage = 100;





    public BatteryIndicatorView(Context context)
    {
        super(context);
        // onDraw recomputes every geometry field before drawing, so the bounds set in the
        // constructors are replaced.
        arcRectStartingX = circleCentrex - radius;
        arcRectEndingX = circleCentrex + radius;
        arcRectEndingY = (int) (arcRectStartingY + 2 * radius);
        Initialzation();
        StaticInitalization();
    }

    public BatteryIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        arcRectStartingX = circleCentrex - radius;
        arcRectEndingX = circleCentrex + radius;
        arcRectEndingY = (int) (arcRectStartingY + 2 * radius);
    }

    public BatteryIndicatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        arcRectStartingX = circleCentrex - radius;
        arcRectEndingX = circleCentrex + radius;
        arcRectEndingY = (int) (arcRectStartingY + 2 * radius);
    }

    public void setViewType(int viewType){
        this.viewType = viewType;
    }

    /**
     * View type 0 selects the grid dimension resources and any other value selects the list ones.
     * The loaded width then fixes the circle centre in StaticInitalization.
     */
    public void Initialzation()
    {
        if(viewType == 0) {
            screenWidth = getResources().getDimension(R.dimen.batteryindicator_grid_size);
            radius = getResources().getDimension(R.dimen.batteryindicator_grid_radius);
            strokewidth = getResources().getDimension(R.dimen.batteryindicator_stroke_grid_width);
            arcRectStartingY = getResources().getDimension(R.dimen.batteryindicator_grid_top);
        }else{
            screenWidth = getResources().getDimension(R.dimen.batteryindicator_list_size);
            radius = getResources().getDimension(R.dimen.batteryindicator_list_radius);
            strokewidth = getResources().getDimension(R.dimen.batteryindicator_stroke_list_width);
            arcRectStartingY = getResources().getDimension(R.dimen.batteryindicator_list_top);
        }
    }

    /**
     * The centre is half the configured width on both axes, e.g. width 100 gives (50, 50). The arc
     * rectangle spans one radius on either side horizontally and two radii down from the top
     * offset. In Canvas angles, 270 degrees is the 12 o'clock position.
     */
    public void StaticInitalization(){
        circleCentrex = screenWidth/2;
        circleCentreY = screenWidth/2;
        arcStartingAngle = 270;
        MaxPercentage = 100;
        arcRectStartingX = circleCentrex - radius;
        arcRectEndingX = circleCentrex + radius;
        arcRectEndingY = (int) (arcRectStartingY + 2 * radius);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Initialzation();
        StaticInitalization();
        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(strokewidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(227, 227, 227));
        RectF oval = new RectF();
        oval.set(arcRectStartingX , arcRectStartingY, arcRectEndingX, arcRectEndingY);
        // The gray track starts 2 degrees right of the top and sweeps 176 degrees clockwise (17640
        // / 100 in integer math). The next arc mirrors it counter-clockwise, leaving a small gap
        // at the top.
        canvas.drawArc(oval, (arcStartingAngle + 2), 1 * (17640/MaxPercentage), false, mPaint);

        RectF oval1 = new RectF();
        oval1.set(arcRectStartingX, arcRectStartingY, arcRectEndingX, arcRectEndingY);
        canvas.drawArc(oval1, arcStartingAngle - 2, 1 * (17640/MaxPercentage) * -1, false, mPaint);

        Paint mPaint1 = new Paint();
        mPaint1.setStrokeWidth(strokewidth);
        mPaint1.setStyle(Paint.Style.STROKE);
        // Below 20 scaled units the arc turns red, and values under 2 are raised to 2 so a sliver
        // stays visible. The clamp writes back into the field, and the second level arc follows
        // the same rule.
        if(Lipopercentage < 20) {
            mPaint1.setColor(Color.RED);
            if(Lipopercentage < 2){
                Lipopercentage = 2;
            }
        } else {

            mPaint1.setColor(Color.rgb(245, 197, 110));
        }
        RectF oval2 = new RectF();
        oval2.set(arcRectStartingX, arcRectStartingY, arcRectEndingX, arcRectEndingY);
        // The first level arc starts 5 degrees left of the top and sweeps counter-clockwise by its
        // share of 360, e.g. a level of 39.2 gives about 141 degrees.
        canvas.drawArc(oval2, arcStartingAngle - 5, (360 * Lipopercentage)/MaxPercentage * -1, false, mPaint1);

        Paint mPaint2 = new Paint();
        mPaint2.setStrokeWidth(strokewidth);
        mPaint2.setStyle(Paint.Style.STROKE);
        if(AApercentage < 20) {
            mPaint2.setColor(Color.RED);
            if(AApercentage < 2){
                AApercentage = 2;
            }
        } else {

            mPaint2.setColor(Color.rgb(189, 226, 152));
        }
        RectF oval3 = new RectF();
        oval3.set(arcRectStartingX, arcRectStartingY, arcRectEndingX, arcRectEndingY);
        // The second level arc starts 5 degrees right of the top and sweeps clockwise over the
        // right half.
        canvas.drawArc(oval3, arcStartingAngle + 5, (AApercentage * 360)/MaxPercentage, false, mPaint2);

        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStrokeWidth(20);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        canvas.drawCircle(circleCentrex, circleCentreY, 50, mPaint);

    }

    /**
     * Each input is taken as a 0 to 100 value and mapped onto 0 to 49, e.g. 50 gives 24.5 units,
     * and 100 gives 49 units and a 176.4 degree sweep, matching the gray track. The percentage
     * argument feeds the clockwise arc and the voltage argument the counter-clockwise one. No
     * redraw is requested here.
     */
    public void setPercentage(double voltage, double percentage) {
        AApercentage = (float) (percentage / 100) * 49;
        Lipopercentage = (float) (voltage / 100) * 49;
    }
}
