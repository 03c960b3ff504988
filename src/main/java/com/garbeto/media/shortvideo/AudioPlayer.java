/*
 * Single-method clock: getPts returns the current stamp in microseconds, which SurfaceEncoder
 * reads for each frame.
 */
package com.garbeto.media.shortvideo;

/**
 * Clock that stamps recorded video frames, in microseconds; a music player supplies its playback
 * position so the picture stays in step with the music.
 */
public interface AudioPlayer {
    long getPts();
}
