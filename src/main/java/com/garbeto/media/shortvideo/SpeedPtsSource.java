/*
 * Gives timestamps in microseconds that advance at 1/speed of real time from the first call.
 */
package com.garbeto.media.shortvideo;

public class SpeedPtsSource implements AudioPlayer {
    private float speed;
    private long startTime;

    public SpeedPtsSource(float speed) {
        this.speed = speed;
        startTime = -1;
    }

    @Override
    public long getPts() {
        long pts = System.nanoTime() / 1000;
        if (startTime == -1) {
            startTime = pts;
        }
        // With speed 2, one second (1,000,000 µs) after the first call this returns startTime +
        // 500,000.
        return (long)((pts - startTime) / speed) + startTime;
    }
}
