/*
 * Lets the scale and rotate handlers ask whether a transform may be applied.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

public interface BubbleTransformGuard {
    boolean isTransformAllowed();
}
