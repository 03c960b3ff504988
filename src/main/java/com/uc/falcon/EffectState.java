package com.uc.falcon;

import com.uc.falcon.filter.config.Effect;

public class EffectState {
    private boolean hasEffect = false;
    private boolean forced = false;
    private Effect effect;

    public EffectState() {
    }

    /**
     * Face detection runs only while this is true.
     */
    public boolean isActive() {
        return hasEffect || forced;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
        // An effect that does not need face detection turns detection off.
        this.hasEffect = effect != null && effect.needsFaceDetect();
    }
}
