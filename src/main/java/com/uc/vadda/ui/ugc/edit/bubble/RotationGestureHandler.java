/*
 * Rotates a bubble view with a two-finger gesture, but only when the guard allows transforms at
 * the moment the rotation begins; otherwise events go to the base listener unchanged.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.ui.ugc.paster.PasterGestureHelper;

public class RotationGestureHandler extends PasterGestureHelper.RotateGestureListener{

    private BubbleView bubbleView;
    private boolean rotating = false;
    private BubbleTransformGuard guard;
    private BubbleUpdateListener selectListener;

    public RotationGestureHandler(BubbleView bubbleView) {
        this.bubbleView = bubbleView;
    }

    public void setBubbleView(BubbleView bv) {
        bubbleView = bv;
    }

    public void setGuard(BubbleTransformGuard guard) {
        this.guard = guard;
    }

    @Override
    public boolean onRotate(PasterGestureHelper detector) {
        if (bubbleView == null || !rotating) {
            return super.onRotate(detector);
        }

        // The delta is subtracted from the current rotation and the result is taken modulo 360, so
        // its magnitude stays under 360.
        float angle = detector.getRotationDelta();

        bubbleView.setRotation((bubbleView.getRotation() - angle) % 360 );

        // A rejected transform is undone by adding the delta back.
        if (!bubbleView.canScale()) {
            bubbleView.setRotation((bubbleView.getRotation() + angle) % 360);
        }

        return true;
    }

    @Override
    public boolean onRotateBegin(PasterGestureHelper detector) {
        // With no guard set, rotating stays false and the bubble never rotates.
        if (bubbleView != null && guard != null && guard.isTransformAllowed()) {
            rotating = true;
            if (selectListener != null) {
                selectListener.onBubbleUpdated();
            }
        } else {
            rotating = false;
        }
        return super.onRotateBegin(detector);
    }

    @Override
    public void onRotateEnd(PasterGestureHelper detector) {
        super.onRotateEnd(detector);
    }
}
