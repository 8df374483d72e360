/*
 * Lets the user create and edit shaded schedule entries on a row of fixed-width time blocks, where
 * each entry covers an inclusive block range and has a percentage height. Touch events go to a
 * ScaleGestureDetector and a GestureDetector. onDown picks the interaction state, onScroll updates
 * the drag, and processUpEvent finishes it through snapSchedule and ConflictMerge. mSchedule (the
 * selected entry), mState and mActiveCircle are shared by all these steps. setData and
 * requestPositionRecompute only set flags, and the next onDraw acts on them. The hosting context
 * is cast to both ScheduleActivity and ScheduleViewListener, so it must be both.
 */
package life.axis.axisblinds.scheduling.UI;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import life.axis.axisblinds.R;
import life.axis.axisblinds.database.ScheduleDBOperations;
import life.axis.axisblinds.database.ScheduleDBSQLiteHelper;
import life.axis.axisblinds.scheduling.ScheduleActivity;
import life.axis.axisblinds.scheduling.scheduleClasses.Schedule;
import life.axis.axisblinds.scheduling.scheduleClasses.ScheduleManager;

public class EditableScheduleView extends ScheduleView implements ScaleGestureDetector.OnScaleGestureListener {

    final static private String tag = "editableSchedule";    //Debugging tag
    //States
    final private static int INITIAL_STATE = 0;
    /**
     * Entered from onDown when a touch lands in the top band; processUpEvent decides the state on
     * release.
     */
    final private static int DRAGGING_SHADE_STATE = 1;
    final private static int IDLE_STATE = 2;
    /**
     * Entered when onDown hits a handle of the selected entry; snapSchedule leaves it for
     * IDLE_STATE or INITIAL_STATE.
     */
    final private static int DRAGGING_CIRCLE_STATE = 3;

    //Circle identifier constants
    final private static int NONE = 0;
    /**
     * Handle ids returned by getCircleFromPosition and switched on by updateCircleFromPosition and
     * snapSchedule.
     */
    final private static int LEFT = 1;
    final private static int RIGHT = 2;
    final private static int BOTTOM = 3;

    //Outline attributes
    private float mOutlineWidth;
    private Paint mOutlinePaint;


    //Current schedule
    private ScheduleView.ScheduleEntryTemp mSchedule;   //The current schedule
    private int mActiveCircle = NONE;                   //Active circle id
    private int mState = INITIAL_STATE;                 //Current state
    /**
     * When true, the next onDraw strokes outlines around every unselected entry and then clears
     * it; setShadeColor sets it and ConflictMerge can clear it.
     */
    private boolean merge = false;                      //Detection of merge requirement

    //The selected Shading color
    public int mShadeColor;    //Shading color
    private Canvas mCanvas;
    /**
     * One-shot flags read by onDraw, which clears each after acting on it.
     */
    private boolean loadStoredSchedulesOnDraw = false, recomputePositionsOnDraw = false;

    /**
     * Field initializers run after super(context, attrs), so getContext() already returns the
     * view's context here.
     */
    private GestureDetector mDetector = new GestureDetector(getContext(), new mTouchListener());
    private ScheduleManager scheduleManager = new ScheduleManager(new ScheduleDBOperations(new ScheduleDBSQLiteHelper(getContext())));

    //Interface that must be implemented by the context
    public interface ScheduleViewListener {
        //Run whenever the current schedule is changed
        void onIndexSelectionChange(ScheduleView.ScheduleEntryTemp schedule);

        //Run whenever a circle drag is released
        void onDraggingChange(ScheduleView.ScheduleEntryTemp schedule);

    }


    /**
     * Replaced by setData; only its null check matters, for whether stored schedules load.
     */
    Bundle bundle = new Bundle();


    public EditableScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Get styled attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditableScheduleView, 0, 0);
        try {
            // Index 0 is the first attribute of the EditableScheduleView styleable; if it is
            // unset, the schedule_shadow colour is used.
            mShadeColor = a.getColor(0, context.getResources().getColor(R.color.schedule_shadow));
        } finally {
            a.recycle();
        }

        init(context);
        // Called after init so the outline paint and scale detector exist before any draw.
        setDrawMinShade(true);
    }

    int Scale = 1;

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // onScale runs repeatedly during a pinch, so startScale ends up holding the last factor
        // reported, not the first.
        startScale = scaleGestureDetector.getScaleFactor();
        Log.i("onScaleEnd", "Scale DETECETED");
        return true;

    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        endScale = detector.getScaleFactor();

        Log.i("onScaleEnd", "Scale ENDED");

        // A smaller end factor shows a toast for zoom out, a larger one for zoom in; equal factors
        // show nothing.
        if (startScale > endScale) {
            Log.i("onScaleEnd", "Pinch Dection");
            Toast.makeText(getContext(), "Zoom out", Toast.LENGTH_SHORT).show();
        } else if (startScale < endScale) {
            Log.i("onScaleEnd", "Zoom Dection");
            Toast.makeText(getContext(), "Zoom in", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }


    /**
     * Initialize the view
     *
     * @param context context that created the view
     */
    private void init(Context context) {
        //Initialize the outline paint
        Resources res = context.getResources();

        //Get outline attributes
        mOutlineWidth = res.getDimension(R.dimen.outlineWidth);
        mOutlinePaint = new Paint();
        mOutlinePaint.setColor(res.getColor(R.color.colorAccent));
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(mOutlineWidth);
        mOutlinePaint.setAntiAlias(true);

        // Created here rather than as a field initializer, with this view as its listener;
        // onTouchEvent feeds it every event.
        lDetector = new ScaleGestureDetector(context, this);
        //Apply the shade color, which defaults to the shadow color
        setShadeColor(mShadeColor);
    }

    /**
     * Levels 1, 2 and 3 pick a block delimiter of 4, 2 or 1 and a width dimension; any other value
     * keeps delimiter 1 and width 0.
     */
    public void Zoom(int z) {
        int local_Delimeter = 1;
        int local_MaxPixelSize = 0;
        int localheight = getHeight();
        switch (z) {

            case 1:
                local_Delimeter = 4;
                local_MaxPixelSize = getResources().getDimensionPixelSize(R.dimen.min_zoom);
                break;

            case 2:
                local_Delimeter = 2;
                local_MaxPixelSize = getResources().getDimensionPixelSize(R.dimen.med_zoom);
                break;

            case 3:
                local_Delimeter = 1;
                local_MaxPixelSize = getResources().getDimensionPixelSize(R.dimen.max_zoom);
                break;

        }
        DelimeterChanged(local_Delimeter);
        localheight = getHeight();
        // The chosen pixel size is passed as the new width and the current height is kept, so the
        // base class recomputes layout for that width.
        onSizeChanged(local_MaxPixelSize, localheight, 0, 0);

    }

    public void setShadeColor(int color) {
        // Forces the next draw to re-outline all unselected entries, so they pick up the new
        // colour.
        merge = true;
        mShadeColor = color;
        if (mSchedule != null) {
            mSchedule.color = color;
            invalidate();
        }
        // Also stored as the base class default colour, which entries added later can use.
        setDefaultColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base class draws first, so the outlines and handles drawn below land on top of the
        // shading.
        super.onDraw(canvas);

        // loadStoredSchedulesOnDraw is set by setData. Stored schedules of the current group are added once and the
        // flag is then cleared, so later draws do not add them again.
        if (loadStoredSchedulesOnDraw) {
            ArrayList<Schedule> Schedulelist;
            Schedulelist = scheduleManager.getAschedules();

            for (Schedule schedule : Schedulelist) {
                if (schedule.getScheduleGroupID() == ScheduleActivity.axisScheduleGroup.getScheduleGroupID()) {
                    // Each hour has four 15-minute blocks; for example, 7:45 gives 7 * 4 + 45 / 15
                    // = 31. Minutes are truncated, so 7:50 also gives 31.
                    int startBlock = schedule.getStartHours() * 4 + schedule.getStartMinutes() / 15;
                    int endBlock = schedule.getEndHours() * 4 + schedule.getEndMinutes() / 15;
                    boolean slow;
                    // Slow mode is stored as an int, and only the value 1 counts as slow.
                    if (schedule.getSlowMode() == 1) slow = true;
                    else slow = false;
                    addScheduleEntry(startBlock, endBlock, mShadeColor, schedule.getBlindPosition(), slow);
                }
            }
            // Draws every entry and leaves the last one selected; with no entries, mSchedule keeps
            // its previous value.
            for (int i = 0; i < getScheduleEntrySize(); ++i) {
                mSchedule = getScheduleEntry(i);
                drawSchedule(canvas, mSchedule);
            }
            mState = IDLE_STATE;
            loadStoredSchedulesOnDraw = false;
        }
        if (recomputePositionsOnDraw) {
            // recomputePositionsOnDraw is set by requestPositionRecompute. Positions of every entry are recomputed once on
            // the next draw.
            for (int i = 0; i < getScheduleEntrySize(); ++i) {
                mSchedule = getScheduleEntry(i);
                calculateSchedulePositions(mSchedule);
                drawSchedule(canvas, mSchedule);
            }
            mState = IDLE_STATE;
            recomputePositionsOnDraw = false;
        }
        // Skips the selected entry, because drawOutline below gives it the full outline and
        // handles.
        if (merge) {
            for (int i = 0; i < getScheduleEntrySize(); ++i) {
                if (getScheduleEntry(i) != mSchedule)
                    redrawOutline(canvas, getScheduleEntry(i));
            }
            merge = false;
        }
        // The selection outline is drawn, and the listener is told about the selection, on every
        // draw in these two states, not only when the selection changes.
        if (mState == IDLE_STATE || mState == DRAGGING_CIRCLE_STATE) {

            if (mSchedule != null) {
                drawOutline(canvas);
                ((ScheduleViewListener) getContext()).onIndexSelectionChange(mSchedule);
            }


        }
    }

    private void drawSchedule(Canvas canvas, ScheduleView.ScheduleEntryTemp schedule) {
        mShadePaint.setColor(getResources().getColor(R.color.schedule_1));
        // Fills from the top of the view down to the entry's bottom, between its left and right
        // pixel edges.
        canvas.drawRect(schedule.left, 0.0F, schedule.right, schedule.bottom, mShadePaint);
        invalidate();
    }

    private void redrawOutline(Canvas canvas, ScheduleView.ScheduleEntryTemp schedule) {
        // Insets by half the stroke width, so the stroke stays inside the entry's edges; for
        // example, left 100 with width 4 gives 102, and the stroke spans 100 to 104.
        float left = schedule.left + mOutlineWidth / 2;
        float right = schedule.right - mOutlineWidth / 2;
        schedule.color = mShadeColor;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, 0.0F, right, schedule.bottom, mOutlinePaint);
        invalidate();

    }

    private void drawOutline(Canvas canvas) {
        float left = mSchedule.left + mOutlineWidth / 2;
        float right = mSchedule.right - mOutlineWidth / 2;
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, 0.0F, right, mSchedule.bottom, mOutlinePaint);

        // The three handles are filled circles: left and right at the vertical centre, and the
        // third at the bottom middle edge.
        mOutlinePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(left, mSchedule.yCenter, mCircleRadius, mOutlinePaint);
        canvas.drawCircle(right, mSchedule.yCenter, mCircleRadius, mOutlinePaint);
        canvas.drawCircle(mSchedule.xCenter, mSchedule.bottom, mCircleRadius, mOutlinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, including multi-touch ones that the gesture
        // detector ignores.
        lDetector.onTouchEvent(event);
        boolean result = mDetector.onTouchEvent(event);
        // GestureDetector handles no release callback here, so ACTION_UP is finished by
        // processUpEvent whenever the detector does not report it handled.
        if (!result) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                processUpEvent(event);
            }
        }
        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        final int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                //Code for single finger
                break;

            case MotionEvent.ACTION_POINTER_UP:
                //Code for double finger
                mode = Mode.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //Code for double finger
                mode = Mode.ZOOM;
                break;
            case MotionEvent.ACTION_UP:
                ((ScheduleActivity) getContext()).ShowZoomControl(true);
                break;

        }

        // Returns the gesture detector's result; a false result on ACTION_DOWN, from onDown, means
        // the rest of that gesture is not delivered here.
        return result;
    }

    /**
     * Set by the pointer cases in onTouchEvent: a second finger going down sets ZOOM and one
     * lifting sets DRAG.
     */
    private EditableScheduleView.Mode mode = Mode.NONE;

    private ScaleGestureDetector lDetector;
    private float scale = 1f;
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the canvas
    private float dx = 0f;
    private float dy = 0f;
    private float prevDx = 0f;
    private float prevDy = 0f;

    public enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private float startScale, endScale; //To check for zoom

    /**
     * Finishes a drag on finger release, using the state that onDown and onScroll left.
     */
    private void processUpEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        int index;
        switch (mState) {
            case DRAGGING_SHADE_STATE:
                //Releasing near the top returns to the initial or idle state
                if (isCloseToInitialState(event.getY())) {
                    // Releasing in the top band cancels the drag; an empty list returns to
                    // INITIAL_STATE and zeroes the entry's height.
                    if (getScheduleEntrySize() != 0) {
                        //At least one schedule exists, state should be selected
                        mState = IDLE_STATE;
                        Log.d(tag, "switching to IDLE STATE");
                    } else {
                        mState = INITIAL_STATE;
                        mSchedule.percentage = 0;
                        Log.d(tag, "switching to INITIAL STATE");
                    }
                } else {
                    //Check if the area selected coincides with another schedule
                    index = getIndexOfShadeFromPosition(x, y);
                    // The release height sets the percentage of the currently selected entry
                    // before the selection may move.
                    updatePercentageFromPosition(event.getY());
                    // checkScheduleExist returns false when an entry covers the released block;
                    // that entry then becomes selected and is reconciled with its neighbours.
                    if (!checkScheduleExist(index)) {
                        checkSelectionChange(index);
                        ConflictMerge(index);
                    } else mSchedule = getScheduleEntry(getScheduleEntrySize());
                    mState = IDLE_STATE;
                    invalidate();
                }
                break;
            // The final finger position is applied, snapped to the block grid, and reported, and
            // then overlaps at the release block are resolved.
            case DRAGGING_CIRCLE_STATE:
                updateCircleFromPosition(event.getX(), event.getY());
                snapSchedule();
                ((ScheduleViewListener) getContext()).onDraggingChange(mSchedule);
                index = getIndexOfShadeFromPosition(event.getX(), event.getY());
                ConflictMerge(index);
                break;
        }
        invalidate();
    }

    /**
     * Copies the entries into a local list and selects the one whose inclusive range contains
     * index; if several match, the last one wins, and no match leaves the selection unchanged.
     */
    public void checkSelectionChange(int index) {
        List<ScheduleView.ScheduleEntryTemp> a;
        int size = getScheduleEntrySize();
        a = new ArrayList<>();
        if (size != 0)
            for (int i = 0; i < size; i++) {
                a.add(getScheduleEntry(i));
            }
        for (ScheduleView.ScheduleEntryTemp schedule : a) {
            if (index >= schedule.firstBlockIndex && index <= schedule.lastBlockIndex) {
                if (mSchedule != schedule) {
                    mSchedule = schedule;
                    Log.d(tag, "Selection change " + getmScheduleList().indexOf(mSchedule));
                    calculateSchedulePositions(mSchedule);
                }

            }
        }

    }

    /**
     * Converts the dragged pixel edge back to a block index; pixel positions are recomputed later,
     * in ConflictMerge.
     */
    private void snapSchedule() {
        switch (mActiveCircle) {
            case NONE:
                mState = IDLE_STATE;
                break;
            case LEFT:
                // Rounds to the nearest block boundary; for example, a 20 px shade and 4 px
                // separator give a 24 px pitch, so left 110 gives round(4.58) = 5.
                mSchedule.firstBlockIndex = Math.round(mSchedule.left / (mShadeWidth + mSeparatorWidth));
                mState = IDLE_STATE;
                break;
            case RIGHT:
                // Rounds the right edge to a boundary and subtracts one for the inclusive last
                // block; for example, right 130 at a 24 px pitch gives round(5.42) - 1 = 4.
                mSchedule.lastBlockIndex = Math.round(mSchedule.right / (mShadeWidth + mSeparatorWidth)) - 1;
                mState = IDLE_STATE;
                break;
            case BOTTOM:
                // A bottom within mMinShadeHeight of the minimum shade height, so from 0 to twice
                // that height, deletes the entry.
                if (coordCloseTo(mSchedule.bottom, mMinShadeHeight, mMinShadeHeight)) {
                    //Close to initial state, remove schedule entry
                    mSchedule.percentage = 0;
                    removeScheduleEntry(mSchedule);
                    // After a deletion the first remaining entry becomes selected, or the view
                    // returns to INITIAL_STATE if none remain.
                    if (getScheduleEntrySize() > 0) {
                        mSchedule = getScheduleEntry(0);
                        mState = IDLE_STATE;
                    } else if (getScheduleEntrySize() == 0) {
                        mState = INITIAL_STATE;
                    }
                } else {
                    mState = IDLE_STATE;
                }
                break;

        }
    }

    /**
     * Hit-tests the selected entry's handles within 1.5 circle radii on each axis, so each hit
     * area is a square.
     */
    private int getCircleFromPosition(float x, float y) {
        // The vertical-centre band is checked first, so a touch in that band but beside neither
        // side handle returns NONE, even if it is also near the bottom handle.
        if (coordCloseTo(y, mSchedule.yCenter, (float) (mCircleRadius * 1.5))) {
            if (coordCloseTo(x, mSchedule.left, (float) (mCircleRadius * 1.5))) {
                //Min circle
                return LEFT;
            } else if (coordCloseTo(x, mSchedule.right, (float) (mCircleRadius * 1.5))) {
                //Max circle
                return RIGHT;
            }
        } else if (coordCloseTo(y, mSchedule.bottom, (float) (mCircleRadius * 1.5))) {
            //Bottom circle
            if (coordCloseTo(x, mSchedule.xCenter, (float) (mCircleRadius * 1.5))) {
                return BOTTOM;
            }
        }
        return NONE;
    }

    /**
     * Inclusive on the boundary: a distance equal to threshold still counts as close.
     */
    private boolean coordCloseTo(float coord, float target, float threshold) {
        return Math.abs(coord - target) <= threshold;
    }

    /**
     * Moves the active handle to the finger and returns true while a handle is being dragged;
     * onScroll passes this result back to GestureDetector.
     */
    private boolean updateCircleFromPosition(float x, float y) {
        float left;
        float right;

        switch (mActiveCircle) {
            case NONE:
                mState = IDLE_STATE;
                break;
            case LEFT:
                // Clamps the left edge to at most one shade width before the right edge, so the
                // entry never gets narrower than one block; for example, right 200 with a 20 px
                // shade caps left at 180.
                left = mSchedule.right - mShadeWidth;
                if (x >= left) {
                    x = left;
                }
                mSchedule.left = x;
                mSchedule.xCenter = mSchedule.left + (mSchedule.right - mSchedule.left) / 2;

                invalidate();
                return true;
            case RIGHT:
                // Mirrors the left case: the right edge stays at least one shade width past the
                // left edge.
                right = mSchedule.left + mShadeWidth;
                if (x <= right) {
                    x = right;
                }
                mSchedule.right = x;
                mSchedule.xCenter = mSchedule.left + (mSchedule.right - mSchedule.left) / 2;

                invalidate();
                return true;
            case BOTTOM:
                // The bottom handle changes only the percentage; the base class then recomputes
                // all pixel positions from it.
                updatePercentageFromPosition(y);
                calculateSchedulePositions(mSchedule);
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * Returns true only when no entry's inclusive block range contains index, and also for an
     * empty list.
     */
    private boolean checkScheduleExist(int index) {
        int size = getScheduleEntrySize();
        List<ScheduleView.ScheduleEntryTemp> a = new ArrayList<>();
        if (size != 0)
            a = getmScheduleList();
        for (ScheduleView.ScheduleEntryTemp schedule : a) {
            if (index >= schedule.firstBlockIndex && index <= schedule.lastBlockIndex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Iterates a copy because addScheduleEntry and removeScheduleEntry change the underlying list
     * during the loop.
     */
    private void ConflictMerge(int index) {
        List<ScheduleView.ScheduleEntryTemp> a;
        int size = getScheduleEntrySize();
        a = new ArrayList<>();
        if (size != 0)
            for (int i = 0; i < size; i++) {
                a.add(getScheduleEntry(i));
            }
        for (ScheduleView.ScheduleEntryTemp schedule : a) {
            if (mSchedule != schedule)
                if (mSchedule.percentage == schedule.percentage) {
                    // Entries of equal percentage that touch or are adjacent are joined; for
                    // example, 4..7 and 8..10 become 4..10, and the other entry is removed.
                    if (mSchedule.lastBlockIndex == schedule.firstBlockIndex || mSchedule.lastBlockIndex + 1 == schedule.firstBlockIndex) {
                        mSchedule.lastBlockIndex = schedule.lastBlockIndex;
                        removeScheduleEntry(schedule);
                    } else if (mSchedule.firstBlockIndex == schedule.lastBlockIndex || mSchedule.firstBlockIndex - 1 == schedule.lastBlockIndex) {
                        mSchedule.firstBlockIndex = schedule.firstBlockIndex;
                        removeScheduleEntry(schedule);
                    }
                } else if (mSchedule.percentage != schedule.percentage) {
                    // The selected entry's end falls inside another entry: the selected entry ends
                    // at index, and the other is recreated from index + 1. For example, 4..9
                    // against 8..12 at index 9 gives 4..9 and 10..12.
                    if (mSchedule.lastBlockIndex >= schedule.firstBlockIndex && mSchedule.lastBlockIndex <= schedule.lastBlockIndex) {
                        int firstBlock = index;
                        mSchedule.lastBlockIndex = firstBlock;
                        schedule.firstBlockIndex = firstBlock + 1;
                        // The replacement entry takes the current shade colour and slow mode off,
                        // not the old entry's values; the old object is then removed.
                        addScheduleEntry(schedule.firstBlockIndex, schedule.lastBlockIndex, mShadeColor, schedule.percentage, false);
                        removeScheduleEntry(schedule);
                    } else if (mSchedule.firstBlockIndex <= schedule.lastBlockIndex && mSchedule.firstBlockIndex >= schedule.firstBlockIndex) {
                        int lastBlock = index;
                        mSchedule.firstBlockIndex = lastBlock;
                        schedule.lastBlockIndex = lastBlock - 1;
                        addScheduleEntry(schedule.firstBlockIndex, schedule.lastBlockIndex, mShadeColor, schedule.percentage, false);
                        removeScheduleEntry(schedule);
                    } else if (schedule.firstBlockIndex >= mSchedule.firstBlockIndex && schedule.lastBlockIndex <= mSchedule.lastBlockIndex) {
                        removeScheduleEntry(schedule);
                    } else if (mSchedule.lastBlockIndex == schedule.lastBlockIndex || mSchedule.firstBlockIndex == schedule.firstBlockIndex) {
                        removeScheduleEntry(schedule);
                    } else merge = false;
                }
        }
        // Runs even when nothing merged, so pixel edges always match the block indices that
        // snapSchedule may have changed.
        calculateSchedulePositions(mSchedule);
        invalidate();
    }

    private void updatePercentageFromPosition(float y) {
        // Maps y linearly over the view height and truncates; for example, y 150 in a height of
        // 400 gives 37. Out-of-range values clamp to 0 or 100, and a null selection is ignored.
        int percentage = (int) ((y / height) * 100.0F);
        if (mSchedule != null) {
            if (percentage < 0)
                mSchedule.percentage = 0;
            else if (percentage > 100)
                mSchedule.percentage = 100;
            else
                mSchedule.percentage = percentage;
        }
    }

    /**
     * Only schedules a load: the stored entries are added on the next onDraw, and only when extras
     * is non-null and a schedule group is set.
     */
    public void setData(Bundle extras) {
        bundle = extras;
        if (bundle != null && ScheduleActivity.axisScheduleGroup != null) {
            loadStoredSchedulesOnDraw = true;
        }

    }

    /**
     * Recomputes pixel positions for every entry and leaves the last one selected; an empty list
     * leaves the selection unchanged.
     */
    public void RefreshList() {
        for (ScheduleView.ScheduleEntryTemp schedule : getmScheduleList()) {
            calculateSchedulePositions(schedule);
            mSchedule = schedule;
        }
    }

    /**
     * Takes effect on the next draw, which recomputes and repaints every entry and then clears the
     * flag.
     */
    public void requestPositionRecompute() {
        recomputePositionsOnDraw = true;
    }

    private boolean isCloseToInitialState(float y) {
        // The top band, three minimum shade heights tall, is where new entries start and where
        // released drags are cancelled.
        return y < mMinShadeHeight * 3;
    }

    private int getIndexOfShadeFromPosition(float x, float y) {
        // Only x is used: floor(x / pitch) gives the block, so x 50 at a 24 px pitch is block 2.
        // Blocks at or past mNumBlocks become -1.
        int index = (int) Math.floor(x / (mShadeWidth + mSeparatorWidth));
        if (index >= mNumBlocks)
            index = -1;
        return index;
    }

    /**
     * Handles gesture callbacks, where returning true from onDown is what keeps the drag events
     * coming.
     */
    class mTouchListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // The zoom control is hidden on every touch down, and onTouchEvent shows it again on
            // ACTION_UP.
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            ((ScheduleActivity) getContext()).ShowZoomControl(false);
            switch (mState) {
                case INITIAL_STATE:
                    // The first touch in the top band reuses the existing entry object, if there
                    // is one, as a one-block entry, and otherwise adds one at percentage 0.
                    if (isCloseToInitialState(y)) {
                        int index = getIndexOfShadeFromPosition(x, y);
                        if (mSchedule == null) {

                            addScheduleEntry(index, index, mShadeColor, 0, false);
                            mSchedule = getScheduleEntry(0);
                        } else {

                            mSchedule.firstBlockIndex = index;
                            mSchedule.lastBlockIndex = index;
                            calculateSchedulePositions(mSchedule);
                        }
                        mState = DRAGGING_SHADE_STATE;
                        return true;
                    }
                    break;
                case IDLE_STATE:
                    // In the top band a new one-block entry is added only when no entry covers
                    // that block; in either case a shade drag starts on the selected entry.
                    int index = getIndexOfShadeFromPosition(x, y);
                    if (isCloseToInitialState(y)) {
                        if (checkScheduleExist(index)) {
                            addScheduleEntry(index, index, mShadeColor, 0, false);
                            checkSelectionChange(index);
                        }
                        mState = DRAGGING_SHADE_STATE;
                        return true;
                    } else {
                        // Below the band the touch first reselects the entry under the finger, and
                        // a handle drag starts only if a handle of that selection was hit.
                        checkSelectionChange(index);

                        if (mSchedule != null) {
                            mActiveCircle = getCircleFromPosition(x, y);
                            if (mActiveCircle != NONE) {
                                mState = DRAGGING_CIRCLE_STATE;
                                return true;
                            }
                        }
                    }
                    break;
            }
            invalidate();
            return false;
        }

        /**
         * Each scroll step follows the finger's current position (e2), not the distance values.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            switch (mState) {
                case DRAGGING_SHADE_STATE:
                    Log.d(tag, "Dragging Shade State");
                    // Called before the null check because it handles a null selection itself.
                    updatePercentageFromPosition(e2.getY());
                    if (mSchedule == null) return false;
                    calculateSchedulePositions(mSchedule);
                    invalidate();
                    return true;
                case DRAGGING_CIRCLE_STATE:
                    Log.d(tag, "Dragging Circle State");

                    // Returns false for NONE, which also drops the state back to IDLE_STATE.
                    return updateCircleFromPosition(e2.getX(), e2.getY());
            }
            return false;
        }

    }
}
