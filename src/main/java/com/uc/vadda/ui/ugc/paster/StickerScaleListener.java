/*
 * Applies pinch-scale gestures to one sticker. onScaleBegin asks the TouchFilter whether scaling
 * is allowed and seeds the factor from the sticker's current scale. onScale then multiplies in
 * each step's factor, with no bounds.
 */
package com.uc.vadda.ui.ugc.paster;

import android.view.ScaleGestureDetector;

import com.uc.vadda.util.log.Logger;

public class StickerScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final String logTag = StickerScaleListener.class.getSimpleName();

    private StickerItem sticker;
    private float scaleFactor = 1f;
    private boolean scaling = false;
    private StickerItem.TouchFilter scaleCallback;

    public StickerScaleListener(StickerItem sticker, StickerItem.TouchFilter scaleCallback) {
        super();
        this.sticker = sticker;
        this.scaleCallback = scaleCallback;
    }

    public void setSticker(StickerItem sticker) {
        this.sticker = sticker;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!scaling) {
            return false;
        }
        // Factors compound: a sticker at scale 1.5 with steps 1.2 then 0.9 becomes 1.8, then 1.62.
        scaleFactor *= detector.getScaleFactor();
        if (sticker != null) {
            sticker.setScale(scaleFactor);
        }
        Logger.logError(logTag, "onScale: " + detector.getScaleFactor() + "----" + scaleFactor);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (scaleCallback != null) {
            scaling = scaleCallback.canTouch();
        } else {
            scaling = false;
        }
        if (scaling) {
            if (sticker != null) {
                scaleFactor = sticker.scale;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
