/*
 * Turns touch events, fed through the MultiTouchGesture base, into rotation callbacks. A further
 * pointer going down starts a gesture and asks the listener whether to go on. Each two-pointer
 * move is reported to onRotate, and any pointer lifting or a cancel ends the gesture.
 * getRotationDelta compares the spans of the kept previous event with those of the current one.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger rotation of stickers and text bubbles: reports the angle, in degrees, that the line
 * between the two pointers turned since the last move.
 */
public class PasterGestureHelper extends MultiTouchGesture {

    /**
     * Listener with no-op defaults; a gesture goes on only when onRotateBegin returns true.
     */
    public static class RotateGestureListener {
        public boolean onRotate(PasterGestureHelper detector) {
            return false;
        }

        public boolean onRotateBegin(PasterGestureHelper detector) {
            return true;
        }

        public void onRotateEnd(PasterGestureHelper detector) {
        }
    }

    private final RotateGestureListener listener;

    public PasterGestureHelper(Context context, RotateGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleStartEvent(int actionCode, MotionEvent event) {
        // Only a later pointer's down starts a gesture; one finger alone never does.
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
            resetState();
            // The event is copied because the framework reuses the MotionEvent it passes in.
            prevEvent = MotionEvent.obtain(event);
            timeDelta = 0;
            updateState(event);
            gestureInProgress = listener.onRotateBegin(this);
        }
    }

    @Override
    protected void handleProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            // Lifting any one pointer ends the gesture, even when more than two were down.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                listener.onRotateEnd(this);
                resetState();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() < 2) {
                    break;
                }
                updateState(event);
                // The previous event moves forward only when the listener consumes the move, so a
                // listener that returns false goes on measuring from the last accepted event. The
                // old copy is recycled back to the pool before it is replaced.
                if (listener.onRotate(this)) {
                    prevEvent.recycle();
                    prevEvent = MotionEvent.obtain(event);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Degrees the pointer line turned from the previous event to the current one;
     * counter-clockwise on screen is positive.
     */
    public float getRotationDelta() {
        // Example: with y growing downwards, a previous span of (100, 0) gives 0 degrees and a
        // current span of (100, 100) gives 45 degrees, so the delta is -45, a clockwise turn on
        // screen.
        double prev = Math.atan2(prevSpanY, prevSpanX);
        double curr = Math.atan2(curSpanY, curSpanX);
        return (float) Math.toDegrees(prev - curr);
    }
}
