/*
 * Extends RecyclerView so that, once enableSlide is called, each user drag ends by snapping the
 * child nearest the left edge to a fixed horizontal offset. A scroll listener tracks the drag,
 * settle and idle states. On idle after a user drag, it picks the child, sets targetOffset and
 * smooth-scrolls by the difference. Touch dispatch can flag a drag that interrupts a running fling
 * so that it snaps too. The snap listener is told of the chosen view on every snap attempt.
 */
package com.uc.vadda.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizonSlideRecycleView extends RecyclerView {
    private OnViewSnapListener slideListener;
    private boolean slideEnabled = false;
    /**
     * Set when a user drag begins, and read on idle to decide whether to snap.
     */
    private boolean pendingSnap = false;
    /**
     * True while a fling or smooth scroll is running. It stops a drag during settling from setting
     * pendingSnap through the listener.
     */
    private boolean settling = false;
    private int slideStep;

    private long lastTouchTime = 0;
    private int scrollState;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !settling) {
                // A drag that starts while settling is left to dispatchTouchEvent's timing check.
                pendingSnap = true;
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                settling = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (pendingSnap) {
                    // getCenterView must run first: findNearestChild sets targetOffset, which the
                    // next line reads.
                    View centerView = getCenterView();
                    snapToView(centerView, targetOffset);
                }
                // Both flags reset on every idle, so each gesture snaps at most once.
                pendingSnap = false;
                settling = false;
            }
            scrollState = newState;
        }
    };
    private int targetOffset;

    private int positionX = 0;
    private int positionY = 0;

    public HorizonSlideRecycleView(Context context) {
        this(context, null);
    }

    public HorizonSlideRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSlide(int slideStep, OnViewSnapListener slideListener) {
        this.slideEnabled = true;
        this.slideStep = slideStep;
        this.slideListener = slideListener;
        // Removing before adding keeps repeated enableSlide calls from registering the listener
        // twice.
        removeOnScrollListener(scrollListener);
        addOnScrollListener(scrollListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean result;
        if (!slideEnabled) {
            result = super.dispatchTouchEvent(e);
        } else {
            long curTime = System.currentTimeMillis();
            // Two touch events less than 20 ms apart, arriving while a settle is being dragged,
            // mark the interrupted fling for snapping.
            if (settling && scrollState == SCROLL_STATE_DRAGGING) {
                if ((curTime - lastTouchTime) < 20) {
                    pendingSnap = true;
                }
            }
            lastTouchTime = curTime;
            result = super.dispatchTouchEvent(e);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean result;
        if (!slideEnabled) {
            result = super.onInterceptTouchEvent(e);
        } else {
            // Both branches defer to RecyclerView, so interception is the same whether sliding is
            // on or off.
            result = super.onInterceptTouchEvent(e);
        }
        return result;
    }

    private View findNearestChild(int centerX) {
        View result = null;
        if (getChildCount() > 0) {
            View firstChild = getChildAt(0);
            int itemWidth = firstChild.getMeasuredWidth();
            int childCount = getChildCount();
            // minDis holds the signed left x of the best child so far and is compared by absolute
            // value, so the child whose left edge is closest to x = 0 wins.
            int minDis = 9999;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                int childLeftX = (int) child.getX();
                if (Math.abs(childLeftX) < Math.abs(minDis)) {
                    minDis = childLeftX;
                    result = child;
                }
                // The last child also wins if its right edge ends left of twice centerX, which is
                // the view's measured width.
                if (i == (childCount - 1) && (childLeftX + itemWidth) < (centerX * 2)) {
                    result = child;
                }
            }

            if (result != null) {
                // the first item snaps with a larger offset
                int position = getChildAdapterPosition(result);
                // The first adapter position, or a view without one (-1), snaps to four steps. All
                // others snap to one step.
                if (position <= 0) {
                    targetOffset = slideStep * 4;
                } else {
                    targetOffset = slideStep;
                }
            }
        }
        return result;
    }

    private View getCenterView() {
        int measuredWidth = getMeasuredWidth();
        return findNearestChild(measuredWidth / 2);
    }


    private void snapToView(View centerView, int targetOffset) {
        if (centerView != null) {
            stopScroll();
            int viewOffset = getViewOffset(centerView);
            // Example: a child at x = 120 with slideStep 40 scrolls by 80, leaving its left edge
            // at 40.
            int delta = viewOffset - targetOffset;
            if (delta != 0) {
                smoothScrollBy(delta, 0);
            }
        }

        // The listener is called even when no child was found, in which case it receives null.
        if (slideListener != null) {
            slideListener.onViewSnapped(centerView);
        }
    }

    /**
     *
     * @return the offset in current screen
     */
    private int getViewOffset(View child) {
        // The child's x position minus the child's own scrollX.
        return (int) child.getX() - child.getScrollX();
    }

    public interface OnViewSnapListener {
        void onViewSnapped(View view);
    }
}
