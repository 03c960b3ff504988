/*
 * Operations a control view uses to drive and query the player: playback state, position, duration
 * and buffering, seeking, video layout and size, and notice of gestures and control clicks.
 */
package com.uc.vadda.mediaplayer.control;

import android.view.View;

import com.uc.vadda.mediaplayer.mode.VideoInfo;

import java.util.ArrayList;

public interface MediaControl {

    int getCurrState();
    int getCoreType();
    int getVideoType();
    void seekTo(int msec);
    boolean isPlaying();
    int getCurrentPosition();
    int getBufferPercentage();
    int getDuration();
    ArrayList<VideoInfo> getVideoList();
    int getQuality();
    void setVideoLayout(int layoutType);
    boolean isLiveStream();
    void onGestureStart();
    void onGestureEnd();
    void onControlClick(View view);
    void setSize(int dimension, int mHeight);
    void setVideoLayoutWithRatio(int mode, float ratio);
}
