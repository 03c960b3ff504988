/*
 * A RelativeLayout that offers each touch event to an optional listener before normal dispatch. If
 * the listener returns true, the event is consumed and child views never see it. With no listener,
 * or when the listener returns false, touches behave as in a plain RelativeLayout.
 */
package com.uc.vadda.ui.ugc.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class UGCBottomLayout extends RelativeLayout {
    public UGCBottomLayout(Context context) {
        super(context);
    }

    public UGCBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UGCBottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TouchListener touchListener;

    public void setOnDispatchTouchEvent(TouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener sees every event, including DOWN, before the children do.
        if (touchListener != null && touchListener.onDispatchTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface TouchListener {
        boolean onDispatchTouch(MotionEvent ev);
    }
}
