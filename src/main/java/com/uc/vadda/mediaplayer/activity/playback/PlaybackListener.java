package com.uc.vadda.mediaplayer.activity.playback;

/**
 * Player events PlaybackController reacts to. onError returns whether the error was handled.
 */
public interface PlaybackListener {

    void onPlaybackEnd(int whichEnd);

    void onStart();

    boolean onError(int what, int extra);

    void onPrepared();

    void setResumePosition(int resumePosition);

    void onRelease();

    void onCompletion(long duration);

    void onPause();

    void onResume();
    
    void onSeek(int targetPos, boolean enableTips, boolean isDragging);

    void onBufferingStart();

    void onBufferingEnd();

    void onBufferUpdate(int buffer);
}
