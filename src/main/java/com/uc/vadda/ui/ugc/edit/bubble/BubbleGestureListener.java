/*
 * Moves a bubble view with one-finger scrolls and runs a tap action when a confirmed single tap
 * lands on it. onDown decides, per gesture, whether the touch started on the bubble. That flag
 * gates scrolling here and is exposed through isTransformAllowed, so the scale and rotation
 * handlers follow the same decision.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class BubbleGestureListener extends GestureDetector.SimpleOnGestureListener implements BubbleTransformGuard {

    private BubbleView bubbleView;
    private boolean allowed = true;
    private Runnable tapAction;
    private BubbleUpdateListener selectListener;

    public BubbleGestureListener(BubbleView bv, Runnable tapAction) {
        bubbleView = bv;
        this.tapAction = tapAction;
    }

    public void setBubbleView(BubbleView bv) {
        bubbleView = bv;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!isTransformAllowed()) {
            // Gestures that began off the bubble are consumed without moving it.
            return true;
        }
        if (bubbleView != null) {
            float x = bubbleView.getTranslationX();
            float y = bubbleView.getTranslationY();

            // GestureDetector gives distance as previous minus current position, so subtracting
            // moves the bubble with the finger; e.g. a finger moving 10 px right gives distanceX
            // -10, which adds 10 to the translation.
            bubbleView.setTranslationX(x - distanceX);
            bubbleView.setTranslationY(y - distanceY);

            // If the view rejects the new transform, the step is undone.
            if (!bubbleView.canScale()) {
                bubbleView.setTranslationX(bubbleView.getTranslationX() + distanceX);
                bubbleView.setTranslationY(bubbleView.getTranslationY() + distanceY);
            }
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The hit test uses the bubble's transformed bounds in parent coordinates, so a rotated or
        // scaled bubble is hit where it appears.
        if (bubbleView != null && bubbleView.containsPoint(e.getX(), e.getY())){
            allowed = true;
            if (selectListener != null) {
                selectListener.onBubbleUpdated();
            }
        } else {
            allowed = false;
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (tapAction != null && bubbleView != null && bubbleView.containsPoint(e.getX(), e.getY())) {
            tapAction.run();
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean isTransformAllowed() {
        return allowed;
    }
}
