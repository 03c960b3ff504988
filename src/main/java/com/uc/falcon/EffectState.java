/*
 * Tracks whether detection work is wanted: isActive is true when the current effect needs face
 * detection or the forced flag is set.
 */
package com.uc.falcon;

import com.uc.falcon.filter.config.Effect;

public class EffectState {
    private boolean needsFaceDetect = false;
    private boolean forced = false;
    private Effect effect;

    public EffectState() {
    }

    public boolean isActive() {
        return needsFaceDetect || forced;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
        this.needsFaceDetect = effect != null && effect.needsFaceDetect();
    }
}
