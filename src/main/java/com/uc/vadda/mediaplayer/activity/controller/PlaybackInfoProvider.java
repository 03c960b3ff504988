/*
 * Read-only view of the current item's URL, name, positions, source and type.
 */
package com.uc.vadda.mediaplayer.activity.controller;

public interface PlaybackInfoProvider {
    String getUrl();

    String getDisplayName();

    int getResumePosition();

    int getPlaybackOffset();

    String getSource();

    int getVideoType();
}
