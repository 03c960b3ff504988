/*
 * Counts rendered frames in windows of one second and reports each window's rate.
 */
package com.uc.falcon.base;

import com.uc.falcon.FalconManager;

/**
 * Frame clock: each markFrame call counts one rendered frame and reports the frame rate once a second.
 */
public class StopWatch implements Stoppable {
    private long windowStart;
    private int frames;

    @Override
    public void markFrame() {
        long now = System.currentTimeMillis();
        // Zero means no window has started yet, so the first frame opens one.
        if (windowStart == 0) {
            windowStart = now;
        }
        frames++;
        if (now - windowStart >= 1000) {
            // The rate is an integer: 31 frames over 1033 ms gives 31000 / 1033 = 30. The frame
            // that closes a window is counted in that window.
            FalconManager.logger.report(1, "frame", "fps->" + frames * 1000 / (now - windowStart));
            windowStart = now;
            frames = 0;
        }
    }
}
