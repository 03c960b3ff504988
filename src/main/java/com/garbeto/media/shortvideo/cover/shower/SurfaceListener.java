/*
 * Callback through which a GL view hands its frame-input Surface to a decoder.
 */
package com.garbeto.media.shortvideo.cover.shower;

import android.view.Surface;

public interface SurfaceListener {
    /**
     * The Surface that decoded frames can be drawn into is ready.
     */
    void onSurfaceAvailable(Surface surface);
}
