/*
 * Contract for a face detector: detect takes the bytes of one frame with their layout and
 * orientation, and release frees the detector.
 */
package com.uc.falcon.base;

import com.uc.falcon.base.model.DetectResult;

/**
 * Face detector plugged into FalconManager. getFaceCount initialises it and returns its init
 * code.
 */
public interface Detector {
    int getFaceCount();

    DetectResult detect(int index, int stride, int action, byte[] data, int orientation, int facing);

    void release();
}
