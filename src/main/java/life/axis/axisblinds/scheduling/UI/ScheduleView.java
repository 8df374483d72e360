package life.axis.axisblinds.scheduling.UI;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import life.axis.axisblinds.R;

/**
 * Draws schedule entries as rectangles over mNumBlocks equal columns, with separator gaps between
 * the columns and a strip of mCircleRadius left free at the bottom.
 */
public class ScheduleView extends View {
    private static final String tag = "schedule";

    private ArrayList<ScheduleEntryTemp> mSchedules;

    protected float width;
    protected float height;

    //Paint variables:
    protected Paint mShadePaint;
    private Paint mSeparatorPaint;
    private Paint mBackgroundPaint;
    protected float mMinShadeHeight;
    protected float mSeparatorWidth;
    protected float mShadeWidth;
    protected float mMaxShadeHeight;
    protected int mNumBlocks;
    protected float mCircleRadius;
    protected int DelimeterState =1;
    private int defaultColor;
    //Set to true to draw an overlay showing
    //the required minimum shade height.
    private boolean drawMinShade;

    //Used to sort schedules for display
    private ScheduleComparator comparator = new ScheduleComparator();

    public ScheduleView(Context context, AttributeSet attrs){
        super(context, attrs);

        // mNumBlocks defaults to 4 when the attribute is absent. onSizeChanged divides by it, so
        // it must not be zero.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScheduleView, 0, 0);

        try{
            mNumBlocks = a.getInt(R.styleable.ScheduleView_size, 4);
            defaultColor = a.getColor(R.styleable.ScheduleView_default_color, getResources().getColor(R.color.schedule_3));
            drawMinShade = a.getBoolean(R.styleable.ScheduleView_draw_min_shade, false);
        } finally {
            a.recycle();
        }

        init(context);
    }

    private void init(Context context){
        Resources res = context.getResources();

        mSeparatorPaint = new Paint();
        mSeparatorPaint.setColor(res.getColor(R.color.white));
        mSeparatorPaint.setStyle(Paint.Style.FILL);

        mShadePaint = new Paint();
        mShadePaint.setColor(res.getColor(R.color.schedule_3));
        mShadePaint.setStyle(Paint.Style.FILL);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(res.getColor(R.color.lightBackground));
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        //dimens:
        mSeparatorWidth = res.getDimension(R.dimen.minshadeSeparator);
        mMinShadeHeight = res.getDimension(R.dimen.minShadeHeight);
        mCircleRadius = res.getDimension(R.dimen.circleRadius);

        mSchedules = new ArrayList<ScheduleEntryTemp>();
    }
    public ScheduleEntryTemp getScheduleEntry(int location){
        // An index at or past the end returns null instead of throwing.
        if (mSchedules.size() <= location){
            return null;
        }
        return mSchedules.get(location);
    }
    public int getScheduleEntrySize(){
        return mSchedules.size();
    }
    /**
     * This returns the view's own list after sorting it in place by first block, not a copy. Edits
     * to it change what is drawn, and onDraw sorts it again by height.
     */
    public ArrayList<ScheduleEntryTemp> getmScheduleList() {
        return sortedList();
    }


    public void removeScheduleEntry(ScheduleEntryTemp entry){
            // ScheduleEntryTemp does not override equals, so only the same instance is matched.
            if (mSchedules.contains(entry))
            mSchedules.remove(entry);
            invalidate();
    }

    public void setDrawMinShade(boolean drawMinShade) {
        this.drawMinShade = drawMinShade;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }


    /**
     * Block indexes may run from 0 to mNumBlocks inclusive, with endShade >= startShade, and
     * percentage from 0 to 100. Invalid input is logged and dropped. Positions are computed once,
     * from the size known at this call; onSizeChanged does not recompute stored entries.
     */
    public void addScheduleEntry(int startShade, int endShade, int color, int percentage, boolean slowMode){
        if (startShade < 0 || startShade > mNumBlocks){
            Log.e(tag, "Schedule entry not added - first block index invalid");
            return;
        }
        if (endShade < 0 || endShade > mNumBlocks || endShade < startShade ){
            Log.e(tag, "Schedule entry not added - last block index invalid");
            return;
        }
        if (percentage < 0 || percentage > 100){
            Log.e(tag, "Schedule entry not added - percentage invalid");
            return;
        }


        ScheduleEntryTemp entry = new ScheduleEntryTemp();
        entry.percentage = percentage;
        entry.color = color;
        entry.firstBlockIndex = startShade;
        entry.lastBlockIndex = endShade;
        entry.slowMode = slowMode;


        calculateSchedulePositions(entry);

        mSchedules.add(entry);
        invalidate();

    }

    //Calculates the position of each schedule block based on it's percentage size
    //Then checks if it is bigger or smaller than required min and max and sets it's size
    //Also calculates the center positions
    protected void calculateSchedulePositions(ScheduleEntryTemp entry){
        // With height 400 and percentage 25, bottom is 100 before clamping. The max clamp runs
        // after the min clamp, so if max < min, max wins.
        entry.bottom = (height * entry.percentage) /100;

        if (entry.bottom < mMinShadeHeight){
            entry.bottom = mMinShadeHeight;
        }
        if (entry.bottom > mMaxShadeHeight){
            entry.bottom = mMaxShadeHeight;
        }

        entry.yCenter = entry.bottom/2;

        //Set horizontal positions:
        entry.left = entry.firstBlockIndex *(mShadeWidth + mSeparatorWidth);
        entry.right = mShadeWidth + (entry.lastBlockIndex *(mShadeWidth + mSeparatorWidth));

        //Find the horizontal center point
        //Find the length of the schedule first
        float length = entry.right - entry.left;
        entry.xCenter = entry.left + (length/2);
    }
    /**
     * Must not be zero, since onDraw takes i % DelimeterState.
     */
    public void DelimeterChanged(int x) {
        DelimeterState = x;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;

        //Set block width
        mShadeWidth = (width + mSeparatorWidth)/mNumBlocks - mSeparatorWidth;

        //Set max height:
        mMaxShadeHeight = height - mCircleRadius;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //First draw background rectangle:
        canvas.drawRect( 0, 0, width, height-mCircleRadius, mBackgroundPaint);



        //If true then paint overlay to show min shade height:
        if (drawMinShade){
            // mShadePaint is shared with drawSchedule, which sets it to each entry's color before
            // drawing that entry.
            mShadePaint.setColor(defaultColor);
            canvas.drawRect( 0, 0, width, mMinShadeHeight, mShadePaint);
        }

        //sort the collection
        Collections.sort(mSchedules, comparator);

        //Draw all schedules:
        for(ScheduleEntryTemp entry : mSchedules){

            drawSchedule(canvas, entry);
        }

        //All schedules are drawn, now draw separators between blocks:
        for (int i = 1; i <(mNumBlocks); i++) {
            //Only every DelimeterState-th separator is drawn
            if (i % DelimeterState ==0) {
                // xLeft is the left edge of block i; the separator fills the gap just before it.
                float xLeft = i * (mShadeWidth + mSeparatorWidth);
                canvas.drawRect(xLeft - mSeparatorWidth, 0, xLeft, mMaxShadeHeight, mSeparatorPaint);
            }
        }
    }
    private void drawSchedule(Canvas canvas, ScheduleEntryTemp entry){
        mShadePaint.setColor(entry.color);
        canvas.drawRect( entry.left, 0, entry.right, entry.bottom, mShadePaint);
    }
    /**
     * Sorts mSchedules itself and returns the same list.
     */
    public ArrayList<ScheduleEntryTemp> sortedList() {
        ArrayList<ScheduleEntryTemp> sb_schedules = mSchedules;
        Collections.sort(sb_schedules, new ScheduleComparatorlist());
        ArrayList<ScheduleEntryTemp> sb_schedules2 = sb_schedules;
        return sb_schedules;
    }

    /**
     * Entries are created only by addScheduleEntry, which fills the position fields through
     * calculateSchedulePositions.
     */
    public class ScheduleEntryTemp{

        public int ID;
        int color;
        public float bottom, left, right, xCenter, yCenter;
        public int firstBlockIndex;
        public int lastBlockIndex;
        public int percentage = 0;
        public Boolean slowMode = false;

        private ScheduleEntryTemp() {
        }

    }

    //Compares the y value(green circle) and if equal then compares the blocks used to size
    public class ScheduleComparator implements Comparator<ScheduleEntryTemp> {


        @Override
        public int compare(ScheduleEntryTemp schedule1, ScheduleEntryTemp schedule2) {

            // A positive result puts schedule2 first, so the order is by descending bottom. The
            // difference is truncated to int, so bottoms less than 1 pixel apart count as equal
            // and fall through to the block check.
            int compare1 = (int)(schedule2.bottom - schedule1.bottom);

            //If equal then check blocks:
            if (compare1 == 0){
                int sched1Blocks = schedule1.lastBlockIndex - schedule1.firstBlockIndex;
                int sched2Blocks = schedule2.lastBlockIndex - schedule2.firstBlockIndex;
                //If positive then schedule 2 spans more blocks
                compare1 = sched2Blocks - sched1Blocks;
            }

            //If zero then order has not changed
            return compare1;
        }
    }
    //Orders schedules by their first block
    public class ScheduleComparatorlist implements Comparator<ScheduleEntryTemp> {
        @Override
        public int compare(ScheduleEntryTemp schedule1, ScheduleEntryTemp schedule2) {

            // Collections.sort is stable, so entries with the same first block keep their previous
            // order.
            int compare1 = schedule1.firstBlockIndex - schedule2.firstBlockIndex;

            //If zero then order has not changed
            return compare1;
        }
    }

}
