/*
 * Inflates the record tip content into a vertical, horizontally centered column and moves the
 * whole layout up by a dimension-resource offset and back, over and over, while it is visible.
 * Attaching, detaching and setVisibility all go through startTipAnimation and stopTipAnimation,
 * which use the running flag so a start or stop only acts when the state changes.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.uc.vadda.R;
import com.uc.vadda.widgets.easing.EasingFactory;

public class RecordTipLayout extends LinearLayout {

    private boolean running;

    /**
     * offset is the distance in px, read from a dimension resource, that the view rises at the top
     * of each bounce.
     */
    private int offset;

    protected long duration = 400;

    private ValueAnimator animator;

    public RecordTipLayout(Context context) {
        this(context, null);
    }

    public RecordTipLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTipLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_record_tip, this);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.VERTICAL);
        initAnimator();
    }

    protected void initAnimator() {
        offset = getResources().getDimensionPixelOffset(R.dimen.general_size_16dp);
        // The animated value runs from 0 to 1 and is turned into translation by updateListener, so
        // one 400 ms pass raises the view by offset and the reversed pass brings it back.
        animator = ValueAnimator.ofFloat(new float[]{0, 1});
        animator.setRepeatCount(-1);
        // reverse on each repeat
        animator.setRepeatMode(2);
        animator.setDuration(duration);
        animator.setInterpolator(EasingFactory.create(8));
        animator.addUpdateListener(updateListener);
    }

    private final ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator j) {
            float value = (Float) j.getAnimatedValue();
            // The value is multiplied by a negative offset, so a value of 1 moves the view up by
            // the full offset.
            ViewHelper.setTranslationY(RecordTipLayout.this, value * -offset);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTipAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTipAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startTipAnimation();
        } else {
            stopTipAnimation();
        }
    }

    public void startTipAnimation() {
        // The repeat count and duration are restored because stopTipAnimation sets them to 0
        // before cancelling.
        if (!running && getVisibility() == View.VISIBLE) {
            running = true;
            animator.addUpdateListener(updateListener);
            animator.setRepeatCount(-1);
            animator.setDuration(duration);

            animator.start();
        }
    }

    public void stopTipAnimation() {
        if (running) {
            running = false;
            // The listener is removed before cancel, so the view keeps whatever translation the
            // last frame set.
            animator.removeUpdateListener(updateListener);
            animator.setRepeatCount(0);
            animator.setDuration(0L);
            animator.cancel();
        }
    }
}
