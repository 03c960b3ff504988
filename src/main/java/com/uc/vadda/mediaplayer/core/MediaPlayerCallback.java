package com.uc.vadda.mediaplayer.core;

import android.view.View;

import com.uc.vadda.mediaplayer.mode.VideoInfo;
import com.uc.vadda.mediaplayer.output.Player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives player events from MediaPlayerCore and answers its queries. When none is set, events
 * are dropped and queries get the core's defaults (0, -1, 0f, null or false).
 */
public interface MediaPlayerCallback {
    void onPlayerProgress(int percent);

    void onMediaSwitch(Player player);

    boolean onMediaError(Player player, int error, int errorCode);

    void onMediaPrepared(Player player);

    void onMediaCompletion(Player player);

    boolean isLiveStream();

    void onSurfaceConfigChanged(int target, boolean playing, boolean resume);

    void onVideoSizeChanged(int videoWidth, int videoHeight);

    int queryInt(int action, String param);

    int getVideoId();

    void onRetryRequested();

    int getVideoType();

    boolean applyOptions(HashMap<String, String> metadata);

    String queryString(int _default, String value);

    float queryFloat(int min, String max);

    void onClick(View view);

    String getFileTitle();

    int getQuality();

    ArrayList<VideoInfo> getVideoList();

    void onPlayStarted();

    void onPlayPaused();

    void onPlayClick();

    void onPauseClick();

    void onStopClick();

    void onSwitchClick();
}
