/*
 * Receives each extracted frame with its timestamp and index, then completion.
 */
package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;

public interface FrameListener {
    void onFrameExtracted(Bitmap frame, long timestamp, int index);
    void onFinished();
}
