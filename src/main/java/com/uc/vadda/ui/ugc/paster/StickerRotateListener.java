/*
 * Applies rotate gestures to one sticker. onRotateBegin asks the TouchFilter whether rotation is
 * allowed and, if so, seeds the angle from the sticker's current rotation. onRotate then adds the
 * negated delta and wraps the result with modulo 360. setSticker swaps the target between
 * gestures.
 */
package com.uc.vadda.ui.ugc.paster;

import com.uc.vadda.util.log.Logger;

public class StickerRotateListener extends PasterGestureHelper.RotateGestureListener {

    private StickerItem sticker;
    private StickerItem.TouchFilter rotationCallback;

    private float rotationOffset = 0f;
    private boolean rotationEnabled = false;

    public StickerRotateListener(StickerItem sticker, StickerItem.TouchFilter callback) {
        super();
        this.sticker = sticker;
        this.rotationCallback = callback;

    }

    public void setSticker(StickerItem sticker) {
        this.sticker = sticker;
    }

    @Override
    public boolean onRotateBegin(PasterGestureHelper detector) {
        Logger.logObject("Gesture", "Merge onRotateBegin");
        if (rotationCallback != null) {
            // With no TouchFilter, rotation stays off for the whole gesture.
            rotationEnabled = rotationCallback.canTouch();
        } else {
            rotationEnabled = false;
        }

        if (!rotationEnabled) {
            return super.onRotateBegin(detector);
        } else {
            if (sticker != null) {
                rotationOffset = sticker.rotation;
            }
            return super.onRotateBegin(detector);
        }
    }

    @Override
    public boolean onRotate(PasterGestureHelper detector) {
        Logger.logObject("Gesture", "Merge onRotate");
        if (!rotationEnabled) {
            return super.onRotate(detector);
        } else {
            // The delta is negated before it is added. For example, rotation 350 and delta -20
            // give 370, which wraps to 10. Java's % keeps the sign, so the angle stays within -360
            // to 360, exclusive.
            rotationOffset += -detector.getRotationDelta();
            rotationOffset %= 360f;
            if (sticker != null) {
                sticker.setRotation(rotationOffset);
            }
            Logger.logObject("GestureListener", "onRotate: " + detector.getRotationDelta() + "----" + rotationOffset);
            return true;
        }
    }

    @Override
    public void onRotateEnd(PasterGestureHelper detector) {
        Logger.logObject("Gesture", "Merge onRotate");
        super.onRotateEnd(detector);
    }
}
