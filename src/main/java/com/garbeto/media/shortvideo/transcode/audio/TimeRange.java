/*
 * A start and end time, in the microseconds callers pass, with duration precomputed as end minus
 * start.
 */
package com.garbeto.media.shortvideo.transcode.audio;

/**
 * 时间段
 */

class TimeRange {
    long startTime;
    long endTime;
    long duration;

    TimeRange(long start, long end) {
        startTime = start;
        endTime = end;
        duration = endTime - startTime;
    }
}
