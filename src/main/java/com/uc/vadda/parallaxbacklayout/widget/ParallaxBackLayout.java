/*
 * Uses ViewDragHelper to move the single content child sideways and records its left edge in
 * contentLeft. On each frame while the content is pulled right, drawChild first paints the window
 * of the activity below, moved by the ITransform, and then the content on top. On release the
 * helper settles the content either back to 0 or to the full width, and computeScroll drives that
 * animation. Reaching the full width once the helper is idle finishes the activity with no system
 * transition.
 */
package com.uc.vadda.parallaxbacklayout.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.uc.vadda.parallaxbacklayout.transform.ITransform;
import com.uc.vadda.parallaxbacklayout.transform.ParallaxTransform;

/**
 * Wraps an activity's content so that dragging it to the right shows the activity below through
 * an ITransform; letting go past a third of the width, or flinging, finishes the activity.
 */
public class ParallaxBackLayout extends FrameLayout {

    /** Edge modes: drag only from the left edge, or from anywhere on the screen. */
    public static final int EDGE_MODE_DEFAULT = 0;
    public static final int EDGE_MODE_FULL = 1;

    public interface IBackgroundView {
        View getBackgroundView();
    }

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    private IBackgroundView backgroundView;
    private ITransform transform = new ParallaxTransform();
    private int edgeMode = EDGE_MODE_DEFAULT;
    /**
     * How far right the content sits, from 0 to the width; onLayout reapplies it after a relayout.
     */
    private int contentLeft;

    public ParallaxBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (decorChild == null) {
            return;
        }
        // The child must be removed before it is added, because a view can have only one parent.
        // If the decor has no child yet, content stays null and every touch and draw path here
        // stays off.
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    public void setBackgroundView(IBackgroundView backgroundView) {
        this.backgroundView = backgroundView;
    }

    public void setEdgeMode(int edgeMode) {
        this.edgeMode = edgeMode;
    }

    public int getEdgeFlag() {
        return ViewDragHelper.EDGE_LEFT;
    }

    public int getSystemLeft() {
        return 0;
    }

    public int getSystemTop() {
        return 0;
    }

    /** Slides the content off to the right over about duration ms and finishes the activity. */
    public void scrollToFinishActivity(int duration) {
        if (content == null) {
            finish();
            return;
        }
        // smoothSlideViewTo returns false when there is nothing to animate, for example when the
        // content is already at the right edge, and the activity is then finished straight away.
        if (dragHelper.smoothSlideViewTo(content, getWidth(), content.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            finish();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no content or no activity below there is nothing to reveal, so touches go to the
        // children.
        if (content == null || backgroundView == null || backgroundView.getBackgroundView() == null) {
            return false;
        }
        // In full mode the content is captured on any down event, so a drag can start anywhere
        // instead of needing the left edge.
        if (edgeMode == EDGE_MODE_FULL && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragHelper.captureChildView(content, ev.getPointerId(0));
        }
        // An exception from the helper is swallowed, and the event is left to the children.
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (content == null) {
            return false;
        }
        try {
            dragHelper.processTouchEvent(event);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass puts the child back at its laid-out position, so the drag offset is
        // applied again. For example, with contentLeft 300 and the child back at 0, it moves right
        // by 300.
        if (content != null && contentLeft != 0) {
            content.offsetLeftAndRight(contentLeft - content.getLeft());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Runs only while the content is pulled right. The canvas is saved and restored so the
        // transform applies to the activity below and not to the content drawn next.
        if (child == content && contentLeft > 0 && backgroundView != null) {
            View below = backgroundView.getBackgroundView();
            if (below != null) {
                int save = canvas.save();
                transform.transform(canvas, this, child);
                below.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void computeScroll() {
        // Called each frame during a settle; reposting keeps the animation going until the helper
        // reports it done.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void finish() {
        // The position and state callbacks can both land here for the same drag, and the
        // isFinishing check lets only the first one finish. Passing 0 twice turns off the window
        // animation, since the slide has already played.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == content && (edgeMode == EDGE_MODE_FULL || dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between the left edge and one full width to the right, so it never
            // moves left.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
            invalidate();
            // The idle check skips finishing while a drag or settle is running;
            // onViewDragStateChanged covers the end of a settle.
            if (left >= getWidth() && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                finish();
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && content != null && contentLeft >= getWidth()) {
                finish();
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A rightward fling, or passing a third of the width, goes back. For example, a width
            // of 1080 gives 360, so releasing at 400 slides to 1080, while releasing at 300 with
            // no rightward speed slides back to 0. A leftward fling past the third still goes
            // back.
            boolean back = xvel > 0 || contentLeft > getWidth() / 3;
            dragHelper.settleCapturedViewAt(back ? getWidth() : 0, 0);
            invalidate();
        }
    }
}
