/*
 * Declares what the player host must provide: hooks that MediaPlayerCore forwards from the surface
 * and control panel, such as buffering, prepare, error, completion, seek, clicks, play and pause,
 * plus queries for options, video id, type, quality and list. When no callback is set,
 * MediaPlayerCore returns 0, -1, false or null for each query instead.
 */
package com.uc.vadda.mediaplayer.core;

import android.view.View;

import com.uc.vadda.mediaplayer.mode.VideoInfo;
import com.uc.vadda.mediaplayer.output.Player;

import java.util.ArrayList;
import java.util.HashMap;

public interface MediaPlayerCallback {
    void onBufferingUpdate(int percent);

    void onSeekComplete(Player player);

    /**
     * MediaPlayerCore ignores this return value and always reports the error as handled to the
     * surface.
     */
    boolean onMediaError(Player player, int error, int errorCode);

    void onMediaPrepared(Player player);

    void onMediaCompletion(Player player);

    boolean isLiveStream();

    void onSeekRequested(int target, boolean playing, boolean resume);

    void onVideoSizeChanged(int videoWidth, int videoHeight);

    int queryInt(int key, String option);

    int getVideoId();

    void onSurfaceReady();

    int getVideoType();

    boolean uploadStatistics(HashMap<String, String> statistics);

    String queryString(int key, String option);

    float queryFloat(int key, String option);

    void onClick(View view);

    String getFileTitle();

    int getQuality();

    ArrayList<VideoInfo> getVideoList();

    void onPlayStarted();

    void onPlayPaused();

    void onBufferingStart();

    void onBufferingEnd();

    void onRenderingStart();

    void onLongBuffering();
}
