/*
 * An immutable holder: all three fields are final and set once in the constructor, and bitmap is
 * null when VideoCutter got no frame.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.graphics.Bitmap;

/**
 * One thumbnail of the cut and crop strips: the frame, its time in ms and its place in the strip.
 */
public class FrameData {
    public final Bitmap bitmap;
    public final long timeMs;
    public final int index;

    public FrameData(Bitmap bitmap, long timeMs, int index) {
        this.bitmap = bitmap;
        this.timeMs = timeMs;
        this.index = index;
    }
}
