/*
 * Callbacks a player sends about its lifecycle, seeks, buffering and errors; onError returns
 * whether the failure was handled, and the setters push in resume position and player type.
 */
package com.uc.vadda.mediaplayer.activity.playback;

public interface PlaybackListener {

    void onPlaybackEnd(int whichEnd);

    void onStart();

    boolean onError(int what, int extra);

    void onPlayStarted();

    void setResumePosition(int resumePosition);

    void onPlayPaused();

    void onCompletion(long duration);

    void onPlayerRebuilt();

    void onPlayerCreated();
    
    void onSeek(int targetPos, boolean enableTips, boolean isDragging);

    void onBufferingStart();

    void onBufferingEnd();

    void setPlayerType(int playerType);
}
