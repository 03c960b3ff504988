/*
 * Callback contract through which the recording controller reports progress, duration limits,
 * segment clearing, finished files and error codes.
 */
package com.garbeto.media.facade.record;

public interface RecordCallback2 {

    void onStart();
    void onProgress(long mSecond);
    void onFinish(String path);
    void onStop(final boolean hasData);
    void onMinDurationReached();
    void onError(int error);
    void onMaxDurationReached();
    void onSegmentsCleared();
    void onFailed(int error);
}
