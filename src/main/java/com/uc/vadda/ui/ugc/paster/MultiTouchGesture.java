package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Two-pointer gesture base that tracks the signed span between pointers 0 and 1.
 */
public abstract class MultiTouchGesture extends BaseGestureDetector {

    private final float edgeSlop;
    protected float curSpanX;
    protected float curSpanY;
    private float lastX;
    private float lastY;
    private float maxX;
    private float maxY;
    protected float prevSpanX;
    protected float prevSpanY;

    public MultiTouchGesture(Context context) {
        super(context);
        edgeSlop = ViewConfiguration.get(context)
                .getScaledEdgeSlop();
    }

    @Override
    protected abstract void handleStartEvent(int actionCode, MotionEvent event);

    @Override
    protected abstract void handleProgressEvent(int actionCode, MotionEvent event);


    /**
     * Needs at least two pointers in both the previous and the current event, since index 1 is
     * read from each.
     */
    @Override
    protected void updateState(MotionEvent e) {
        super.updateState(e);
        MotionEvent prev = prevEvent;
        // Cleared on every update; this method does not set them again.
        lastX = -1;
        lastY = -1;
        final float px0 = prev.getX(0);
        final float py0 = prev.getY(0);
        final float px1 = prev.getX(1);
        final float py1 = prev.getY(1);

        // Spans are signed: pointer 1 minus pointer 0, per axis.
        prevSpanX = px1 - px0;
        prevSpanY = py1 - py0;

        final float cx0 = e.getX(0);
        final float cy0 = e.getY(0);
        final float cx1 = e.getX(1);
        final float cy1 = e.getY(1);

        curSpanX = cx1 - cx0;
        curSpanY = cy1 - cy0;
    }

    /**
     * Returns the X coordinate of the given pointer on the screen, or 0 if there is no such pointer.
     *
     * @param event MotionEvent object to read touch points from
     * @return X coordinate of the pointer on the screen
     */
    protected static float getRawPointerX(MotionEvent event, int pointerIndex) {
        // Screen offset comes from pointer 0 and is applied to the chosen pointer; 0 is returned
        // when that pointer does not exist.
        float offset = event.getRawX() - event.getX();
        return pointerIndex < event.getPointerCount() ? offset + event.getX(pointerIndex) : 0;
    }

    /**
     * See doc for getRawPointerX
     *
     * @param event MotionEvent object to read touch points from
     * @return Y coordinate of the pointer on the screen
     */
    protected static float getRawPointerY(MotionEvent event, int pointerIndex) {
        float offset = event.getRawY() - event.getY();
        return pointerIndex < event.getPointerCount() ? offset + event.getY(pointerIndex) : 0;
    }

    /**
     * True when either pointer lies within edgeSlop of any screen edge.
     */
    protected boolean isNearEdge(MotionEvent ev) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        maxX = metrics.widthPixels - edgeSlop;
        maxY = metrics.heightPixels - edgeSlop;

        // With only one pointer, x1 and y1 are 0, which counts as near an edge whenever edgeSlop
        // is positive.
        float minX = edgeSlop, minY = edgeSlop, maxX = this.maxX, maxY = this.maxY,

                x0 = ev.getRawX(), y0 = ev.getRawY(), x1 = getRawPointerX(ev, 1), y1 = getRawPointerY(ev, 1);


        boolean result1 = x0 < minX || y0 < minY || x0 > maxX || y0 > maxY,
                result2 = x1 < minX || y1 < minY || x1 > maxX || y1 > maxY;

        return result1 && result2 ? true : result1 || result2;
    }
}
