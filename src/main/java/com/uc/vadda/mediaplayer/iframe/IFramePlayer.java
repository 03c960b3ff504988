package com.uc.vadda.mediaplayer.iframe;

/**
 * Callbacks for a player that runs inside a web page; the implementations call them from
 * JavaScript bridge methods.
 */
public interface IFramePlayer {

    static enum PlayerState {
        /**
         * NONE stands for any state string the page sends that matches no other value.
         */
        UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, NONE
    }

    /**
     * Interface definition for a callback to be invoked when the player
     * is buffering.
     */
    public interface BufferingListener {
        /**
         * Called when the player is buffering.
         *
         * @param player the IFramePlayer that is buffering
         * @param percent the buffering percentage
         */
        void onBuffering(IFramePlayer player, int percent);
    }

    public interface CompletionListener {
        void onCompletion(IFramePlayer player);
    }

    public interface PlaybackQualityListener {
        /**
         * hd receives the quality string exactly as the page reports it.
         */
        void onPlaybackQualityChanged(String hd);
    }

    /**
     * Interface definition of a callback to be invoked when an error occurs.
     */
    public interface ErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param player the IFramePlayer the error pertains to
         * @param what the type of error that has occurred
         * @param extra extra information about the error
         */
        boolean onError(IFramePlayer player, int what, Object extra);
    }

    /**
     * Interface definition for a callback to be invoked indicating
     * the IFramePlayer is ready.
     */
    public interface PreparedListener {
        /**
         * Called when the media is ready for playback.
         *
         * @param player the IFramePlayer object that is ready for playback
         */
        boolean onPrepared(IFramePlayer player);
    }

    public interface PlayerStateListener {

        /**
         * Both flags are false when an error is reported.
         */
        void onStateChanged(IFramePlayer player, boolean playing, boolean buffering);

        void onPlaying(IFramePlayer player);

        void onPaused(IFramePlayer player);
    }

    public interface ProgressListener {
        /**
         * currentSec is in seconds, while seekTo takes milliseconds.
         */
        void onProgress(IFramePlayer player, int currentSec);
    }

}
