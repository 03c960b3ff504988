/*
 * Pinch-scales a bubble view uniformly, but only for gestures the guard allows when the pinch
 * begins; with no guard set nothing scales.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.view.ScaleGestureDetector;

public class BubbleScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private BubbleView bubbleView;
    private BubbleTransformGuard guard;
    private boolean scalable = true;
    private BubbleUpdateListener selectListener;

    public BubbleScaleListener(BubbleView bubbleView) {
        this.bubbleView = bubbleView;
    }

    public void setBubbleView(BubbleView bv) {
        bubbleView = bv;
    }

    public void setGuard(BubbleTransformGuard guard) {
        this.guard = guard;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (bubbleView == null || !scalable) {
            return true;
        }

        // The factor is relative to the previous event because onScale returns true, so
        // multiplying compounds it; e.g. scale 0.6 times 0.8 gives 0.48, which is raised to the
        // 0.5 floor. There is no upper limit.
        float s = detector.getScaleFactor();

        float scale = bubbleView.getScaleX() * s;
        scale = scale < 0.5f ? 0.5f : scale;

        bubbleView.setScaleX(scale);
        bubbleView.setScaleY(scale);

        if (!bubbleView.canScale()) {
            bubbleView.setScaleX(scale/s);
            bubbleView.setScaleY(scale/s);
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (bubbleView != null && guard != null && guard.isTransformAllowed()) {
            scalable = true;

            if (selectListener != null) {
                selectListener.onBubbleUpdated();
            }

        } else {
            scalable = false;
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
