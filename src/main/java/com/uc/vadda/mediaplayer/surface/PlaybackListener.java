/*
 * Supplies play mode and video size and receives surface lifecycle events.
 */
package com.uc.vadda.mediaplayer.surface;

public interface PlaybackListener {

    int getMode();

    int getVideoWidth();

    int getVideoHeight();

    void onSurfaceChanged();

    void onSurfaceCreated();

    void onSurfaceDestroyed();

}
