/*
 * Hosts one content view with a circular loading indicator above it, and turns a downward pull on
 * the content into a refresh when the content is already scrolled to its top.
 * onInterceptTouchEvent decides when a pull starts. onTouchEvent then scales, fades and moves the
 * indicator with the finger. A release past the threshold runs the registered Runnable and
 * animates the indicator to its resting spot, where an endless spinner loop plays until
 * stopRefreshing. The state field and currentAnimator are shared by the touch path, the animators'
 * end listener, the public start and stop calls and the attach and detach callbacks.
 */
package com.uc.vadda.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.loadingdrawable.CircularLoadingView;

public class PullRefreshLayout extends ViewGroup {

    /**
     * The touch path moves IDLE to DRAGGING once a pull passes the slop, then to REFRESHING on a
     * release past the threshold or back to IDLE otherwise; startRefreshing and stopRefreshing
     * also set it from code.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;

    private static final int STATE_REFRESHING = 2;

    /**
     * Height of the loading view, in dp
     */
    private static final float DEFAULT_PROGRESS_HEIGHT = 48.0f;

    /**
     * Both dp values are turned into px in the constructor: UPGRADE_POINT into refreshDistance,
     * the pull scale, and REST_POINT into restOffset, the indicator's translationY while
     * refreshing.
     */
    private static final float UPGRADE_POINT = 50.0f;
    private static final float REST_POINT = 36.0f;
    private int touchSlop;
    private float refreshDistance = 0.0f;
    private float restOffset = 0.0f;

    /**
     * Despite the names, lastX holds the pointer's y coordinate and lastY its x, as every read
     * below shows.
     */
    private float lastX = 0;

    private float lastY = 0;

    /**
     * pullDistance is the vertical travel summed since ACTION_DOWN; onTouchEvent keeps adding to
     * the value built up during interception, so the slop distance counts toward the pull.
     */
    private float pullDistance = 0;
    private float accumulatedDy = 0;

    /**
     * refreshTriggered is recomputed on every drag move and read only on release, so pulling back
     * under the threshold before lifting cancels the refresh.
     */
    private boolean refreshTriggered = false;

    private int state = STATE_IDLE;

    /**
     * activePointerId is -1 until the first ACTION_DOWN; the pointer-up handling moves it to
     * another finger.
     */
    private int activePointerId = -1;

    private View targetView = null;
    private CircularLoadingView loadingView;
    private Runnable refreshListener = null;
    /**
     * currentAnimator holds either the 600 ms release set or the endless loop set, so
     * stopRefreshing and onDetachedFromWindow can cancel whichever is running.
     */
    private Animator currentAnimator = null;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);


        final ViewConfiguration c = ViewConfiguration.get(context);
        touchSlop = c.getScaledTouchSlop();

        refreshDistance = DensityUtil.dpToPx(context, UPGRADE_POINT);
        restOffset = DensityUtil.dpToPx(context, REST_POINT);

        // The indicator is added as a child here, before any inflated children, and starts fully
        // transparent until a pull or startRefreshing raises its alpha.
        loadingView = new CircularLoadingView(context);
        loadingView.setAlpha(0.0f);
        loadingView.setRotation(-90f);
        addView(loadingView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure only sizes this layout, so measureChildren is needed to give the
        // indicator and the content their own measurements before onLayout.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Moving the indicator to the last child index makes it draw above the content.
        bringChildToFront(loadingView);

        // The loop keeps overwriting targetView, so with several inflated children the last one
        // other than the indicator becomes the target.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (!child.equals(loadingView)) {
                targetView = child;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow drops the loop animator during a refresh, so a view re-attached
        // while still refreshing puts the indicator back at its rest offset and starts a fresh
        // loop.
        if (state == STATE_REFRESHING && currentAnimator == null) {
            loadingView.setTranslationY(restOffset);
            currentAnimator = createLoopAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (state == STATE_REFRESHING && currentAnimator != null) {
            // Listeners are removed first because Animator.cancel also fires onAnimationEnd, and
            // the release set's end listener would otherwise start a new loop on a detached view.
            currentAnimator.removeAllListeners();
            currentAnimator.cancel();
            currentAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child.equals(loadingView)) {
                // The indicator is laid out as a full-width, 48dp strip at the top; its visible
                // drop below the top edge comes only from translationY.
                child.layout(0, 0, right - left, DensityUtil.dpToPx(getContext(), DEFAULT_PROGRESS_HEIGHT));
            } else {
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (targetView != null) {
            // A target that implements ScrollCheck can report upward scroll itself; either check
            // finding content above the top leaves the gesture to the target.
            if (targetView instanceof ScrollCheck && ((ScrollCheck) targetView).canScrollUp()) {
                return false;
            }
            if (ViewCompat.canScrollVertically(targetView, -1)) {
                return false;
            }
        }
        // During a drag or a refresh nothing is intercepted, so a second pull cannot start while
        // the spinner is running.
        if (state != STATE_IDLE) {
            return false;
        }
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN records the first pointer and resets both sums, so each gesture
                // measures its pull from where the finger landed.
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastX = MotionEventCompat.getY(ev, 0);
                lastY = MotionEventCompat.getX(ev, 0);
                pullDistance = 0;
                accumulatedDy = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                // findPointerIndex gives -1 when the tracked pointer is absent from this event,
                // and such moves are skipped.
                if (activePointerIndex >= 0) {
                    final float x = MotionEventCompat.getY(ev, activePointerIndex);
                    final float y = MotionEventCompat.getX(ev, activePointerIndex);
                    final float dx = x - lastX;
                    final float dy = y - lastY;
                    pullDistance += dx;
                    accumulatedDy += dy;

                    lastX = x;
                    lastY = y;

                    // "x" here is the pointer's y, so pullDistance sums the downward moves and
                    // accumulatedDy the sideways ones. With a slop of 8px, a pull of 10 and a dy
                    // of 4 starts a drag. A pull of 10 and a dy of 12 does not.
                    if (pullDistance > touchSlop && pullDistance > Math.abs(accumulatedDy)) {
                        state = STATE_DRAGGING;
                    }
                }
                break;
        }

        // Returning true once DRAGGING is set steals the rest of the gesture from the content and
        // sends it to onTouchEvent.
        return state == STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a drag, only ACTION_DOWN is handled here and returned true; every other event
        // goes to the default View handling.
        if (state != STATE_DRAGGING && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (refreshTriggered) {
                    refreshTriggered = false;
                    // The state becomes REFRESHING before the listener runs, so a listener that
                    // calls stopRefreshing synchronously sets IDLE again and the release animation
                    // then hides the indicator at its end.
                    state = STATE_REFRESHING;
                    if (refreshListener != null) {
                        refreshListener.run();
                    }
                    animateTranslation(loadingView.getTranslationY(), restOffset);
                } else {
                    // A release short of the threshold hides the indicator at once and cancels any
                    // animator, leaving no spinner.
                    loadingView.setAlpha(0.0f);
                    state = STATE_IDLE;
                    if (currentAnimator != null) {
                        currentAnimator.cancel();
                        currentAnimator = null;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                if (pointerIndex >= 0) {
                    final float x = MotionEventCompat.getY(event, pointerIndex);
                    final float dx = x - lastX;
                    pullDistance += dx;
                    lastX = x;
                    // With refreshDistance 100 px and a pull of 120, ratio is 0.6, giving a 162
                    // degree arc, a 60 px drop, a scale of 0.8 and alpha 0.6. A refresh arms only
                    // when pullDistance exceeds twice refreshDistance, and ratio is then held at
                    // 1.
                    float ratio = 0.5f * pullDistance / refreshDistance;
                    if (ratio > 1.0f) {
                        refreshTriggered = true;
                        ratio = 1.0f;
                    } else {
                        refreshTriggered = false;
                    }
                    float arc = ratio * 270f;
                    loadingView.setStart(0.0f);
                    loadingView.setSweep(arc);

                    // At full pull the indicator sits refreshDistance down; the release animation
                    // later moves it from there to restOffset.
                    float translateY = ratio * refreshDistance;
                    loadingView.setTranslationY(translateY);

                    float scale = 0.5f + ratio * 0.5f;
                    loadingView.setScaleX(scale);
                    loadingView.setScaleY(scale);

                    loadingView.setAlpha(ratio);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = MotionEventCompat.getActionIndex(event);
                activePointerId = MotionEventCompat.getPointerId(event, index);
                // The new finger becomes the active pointer, and lastX is reset to its position so
                // the next move adds no jump from the old finger.
                lastX = MotionEventCompat.getY(event, index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = MotionEventCompat.getActionIndex(event);
                int pointerId = MotionEventCompat.getPointerId(event, index);
                if (pointerId == activePointerId) {
                    // When the active finger lifts, tracking moves to index 1 if it was index 0,
                    // otherwise to index 0, with lastX re-read to avoid a jump.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(event, newIndex);
                    lastX = MotionEventCompat.getY(event, newIndex);
                }
                break;
            }
        }
        // Every event reaching this switch is consumed, including ones that no case handles.
        return true;
    }

    /**
     * The indicator slides from where the finger left it to restOffset while its arc start turns a
     * full circle and its sweep shrinks from 270 to 0, all over 600 ms.
     */
    private void animateTranslation(float start, float end) {
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(loadingView, "translationY", start, end);
        ObjectAnimator startAnimator = ObjectAnimator.ofFloat(loadingView, "start", 0.0f, 360.0f);
        ObjectAnimator sweepAnimator = ObjectAnimator.ofFloat(loadingView, "sweep", 270f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.play(translateAnimator).with(startAnimator).with(sweepAnimator);
        set.setDuration(600);
        currentAnimator = set;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If stopRefreshing ran during the 600 ms, its cancel reaches this listener with
                // state IDLE and the indicator is hidden instead of looping.
                if (state == STATE_REFRESHING) {
                    Animator animator = createLoopAnimator();
                    currentAnimator = animator;
                } else {
                    loadingView.setAlpha(0.0f);
                }
            }
        });
        set.start();
    }

    /**
     * Builds and starts an endless 1320 ms cycle in which the arc grows, travels and shrinks;
     * callers only store the returned set so it can be cancelled.
     */
    private Animator createLoopAnimator() {
        ObjectAnimator startAnimator = ObjectAnimator.ofFloat(loadingView, "start", 0.0f, 360.0f);
        startAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // The start angle holds at 0 for the first 320 ms, then rises linearly to 360 over
                // the remaining 1000 ms; at input 0.5, x is 660, giving 0.34, or 122.4 degrees.
                float x = input * 1320.f;
                float value;
                if (x <= 320.f) {
                    value = 0f;
                } else {
                    value = (x - 320.f) / 1000.f;
                }
                return value;
            }
        });
        startAnimator.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator sweepAnimator = ObjectAnimator.ofFloat(loadingView, "sweep", 0f, 360f);
        sweepAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                // The sweep grows to 0.32 of 360 (115.2 degrees) over the first 320 ms, holds
                // until 1000 ms while the start angle advances, then shrinks back to 0 as the
                // start catches up.
                float x = input * 1320.f;
                float value;
                if (x < 320.f) {
                    value = x / 1000.f;
                } else if (x < 1000.f) {
                    value = 0.32f;
                } else {
                    value = (1320.f - x) / 1000.f;
                }
                return value;
            }
        });
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        AnimatorSet set = new AnimatorSet();
        set.play(startAnimator).with(sweepAnimator);
        set.setDuration(1320);
        set.start();
        return set;
    }

    /**
     * The runnable is called on the UI thread from onTouchEvent each time a pull is released past
     * the threshold; startRefreshing does not call it.
     */
    public void setRunnable(Runnable runnable) {
        refreshListener = runnable;
    }

    public void startRefreshing() {
        // This acts only from IDLE, so a call during a drag or a refresh is ignored; the indicator
        // appears at once, full size, at its rest offset.
        if (state == STATE_IDLE) {
            state = STATE_REFRESHING;
            loadingView.setTranslationY(restOffset);
            loadingView.setAlpha(1.0f);
            loadingView.setScaleX(1.0f);
            loadingView.setScaleY(1.0f);
            Animator animator = createLoopAnimator();
            currentAnimator = animator;
        }
    }

    public void stopRefreshing() {
        // The view resets from any state, including mid-drag, and cancelling the release set
        // triggers its end listener, which then sees IDLE.
        state = STATE_IDLE;
        loadingView.setAlpha(0.0f);
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    /**
     * Lets the content view tell the layout it can still scroll toward its top, so a pull is not
     * intercepted there.
     */
    interface ScrollCheck {
        boolean canScrollUp();
    }
}
