/*
 * Hands a single integer luma average to the listener for each sampled preview frame.
 */
package com.garbeto.media.facade.record;

/**
 * Gets the average brightness (luma 0..255) of preview frames at the set interval.
 */
public interface FrameCallback {
    void onBrightness(int brightness);
}
