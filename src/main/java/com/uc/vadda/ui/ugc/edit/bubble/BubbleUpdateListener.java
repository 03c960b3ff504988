/*
 * Single-method callback that reports a bubble has been updated.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

public interface BubbleUpdateListener {
    void onBubbleUpdated();
}
