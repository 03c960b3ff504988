/*
 * Full-screen touch layer that turns raw touches into double-tap and long-press callbacks. Each
 * down is checked against the previous one for a double tap and also schedules a 500 ms long
 * press, which an up or cancel withdraws.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class VideoInteractionLayout extends FrameLayout {

    private InteractionListener listener;

    public void setEventListener(InteractionListener listener) {
        this.listener = listener;
    }

    public VideoInteractionLayout(Context context) {
        super(context);
    }

    public VideoInteractionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoInteractionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Time of the last unmatched down, or 0 after a double tap fires.
     */
    private long lastTapTime;
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLongPress();
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleDoubleTap(event.getX(), event.getY());
                removeCallbacks(longPressRunnable);
                // Each down replaces any pending long press, so only a finger held 500 ms without
                // up or cancel fires it.
                postDelayed(longPressRunnable, 500);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                break;
        }
        // Consuming every event, including the down, keeps the later up and cancel events coming
        // here.
        return true;
    }

    // Two downs within 300 ms count as a double tap.
    private void handleDoubleTap(float x, float y) {
        if (System.currentTimeMillis() - lastTapTime < 300) {
            if (listener != null) {
                listener.onDoubleTap(x, y);
            }
            // Reset so a third quick tap starts a new pair: downs at 1000 and 1200 ms fire, and
            // one at 1400 ms only records.
            lastTapTime = 0;
        } else {
            lastTapTime = System.currentTimeMillis();
        }
    }

    public interface InteractionListener {
        void onLongPress();

        void onDoubleTap(float x, float y);
    }
}
