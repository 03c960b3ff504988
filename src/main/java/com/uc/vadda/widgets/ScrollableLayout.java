/*
 * Measures itself taller than its parent by maxY, which is the header height minus offset, and
 * moves its content with its own scroll position. scrollTo clamps that position to 0..maxY and
 * reports it to the listener. onInterceptTouchEvent decides whether to take over the gesture once
 * the finger passes the touch slop. It takes an upward drag while the header is not fully hidden,
 * and a downward drag only while the header is partly hidden and helper.isAtTop() holds. After the
 * takeover, onTouchEvent scrolls by each move's delta until the finger lifts or the gesture is
 * cancelled.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header that scrolls away before the rest (tabs and
 * pager) scrolls on its own. It can scroll up to the header's height less the offset; pulling down
 * brings the header back only once the list named by the helper's provider is at its top.
 */
public class ScrollableLayout extends LinearLayout {

    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    /**
     * Its isAtTop answer decides when a downward pull may bring the header back.
     */
    private final ScrollHelper helper = new ScrollHelper();
    private final int touchSlop;
    private OnScrollListener onScrollListener;
    private int offset;
    private int disableHeight;
    private int maxY;
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean disabled;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ScrollHelper getHelper() {
        return helper;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    public void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    /**
     * Touches that start within this many pixels of the layout's bottom edge never move the header.
     */
    public void setDisableHeight(int disableHeight) {
        this.disableHeight = disableHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildAt(0);
        if (header != null) {
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            // The header is measured with an unspecified height to get its full height. offset is
            // the part that stays on screen, and maxY is floored at 0, so an offset larger than
            // the header turns scrolling off.
            maxY = Math.max(0, header.getMeasuredHeight() - offset);
        }
        // The layout is taller than its parent by the part of the header that can scroll away.
        int height = MeasureSpec.getSize(heightMeasureSpec) + maxY;
        // Example: parent height 1000, header 400, offset 100 gives maxY 300, so the layout is
        // measured at exactly 1300.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                dragging = false;
                // Evaluated once, when the finger goes down. A gesture that starts in that band is
                // never taken over, however far it moves.
                disabled = disableHeight > 0 && ev.getY() > getHeight() - maxY - disableHeight;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // dy is measured from the down point rather than the last move, so the decision
                // uses the total travel past the slop.
                if (!disabled && Math.abs(dy) > touchSlop) {
                    boolean up = dy < 0 && getScrollY() < maxY;
                    boolean down = dy > 0 && getScrollY() > 0 && helper.isAtTop();
                    dragging = up || down;
                    // lastY is reset here so that onTouchEvent scrolls only by movement after the
                    // takeover and does not jump by the slop distance.
                    lastY = ev.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A finger moving up makes lastY - y positive, which scrolls the content up; scrollTo
            // clamps the result.
            scrollBy(0, (int) (lastY - ev.getY()));
            lastY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, scrollBy included, passes through here. Example: with maxY 300, a request
        // for 350 becomes 300. The listener is called even when the position does not change.
        int target = Math.max(0, Math.min(y, maxY));
        super.scrollTo(x, target);
        if (onScrollListener != null) {
            onScrollListener.onScroll(target, maxY);
        }
    }
}
