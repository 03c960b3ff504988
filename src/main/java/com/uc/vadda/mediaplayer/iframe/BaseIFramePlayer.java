/*
 * Holds the playback position, duration and the listener references that player subclasses fill in
 * and fire; it declares no behavior of its own.
 */
package com.uc.vadda.mediaplayer.iframe;

public abstract class BaseIFramePlayer implements IFramePlayer {

    protected int currentPosition;
    protected int duration;
    protected PlayerStateListener stateListener;
    protected ProgressListener progressListener;
    protected PlaybackQualityListener qualityListener;
    protected ErrorListener errorListener;
    protected BufferingListener bufferingListener;
    protected CompletionListener completionListener;
    protected PreparedListener preparedListener;

}
