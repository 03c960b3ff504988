/*
 * Routes each touch to a start or a progress handler depending on gestureInProgress, which
 * subclasses set when a gesture begins and clear through resetState. It keeps copies of the
 * previous and current events and the time between them for subclasses to measure change.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the sticker gesture detectors: keeps the previous and current events of a gesture and
 * hands each touch to handleStartEvent until a gesture starts, then to handleProgressEvent.
 */
public abstract class BaseGestureDetector {
    protected final Context context;
    protected boolean gestureInProgress;
    protected MotionEvent prevEvent;
    protected MotionEvent currEvent;
    protected long timeDelta;

    public BaseGestureDetector(Context context) {
        this.context = context;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // compare equal whichever finger caused them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (!gestureInProgress) {
            handleStartEvent(action, event);
        } else {
            handleProgressEvent(action, event);
        }
        // Always consumes the event.
        return true;
    }

    protected abstract void handleStartEvent(int actionCode, MotionEvent event);

    protected abstract void handleProgressEvent(int actionCode, MotionEvent event);

    protected void updateState(MotionEvent event) {
        if (currEvent != null) {
            // The old copy is recycled before being replaced; obtain copies the event because the
            // framework may reuse the original after dispatch.
            currEvent.recycle();
        }
        currEvent = MotionEvent.obtain(event);
        // 0 while there is no previous event, as on the first update of a gesture.
        timeDelta = prevEvent == null ? 0 : event.getEventTime() - prevEvent.getEventTime();
    }

    /**
     * Recycles both copies and clears the flag, so the next touch goes to handleStartEvent again.
     */
    protected void resetState() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        gestureInProgress = false;
    }

    public boolean isInProgress() {
        return gestureInProgress;
    }
}
