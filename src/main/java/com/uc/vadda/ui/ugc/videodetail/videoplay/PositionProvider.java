package com.uc.vadda.ui.ugc.videodetail.videoplay;

/**
 * 位置信息提供者
 */
public interface PositionProvider {
    /**
     * How the page is being left, passed to PlayerView.stopPlayback and release and
     * reported as the exit way when playback ends.
     */
    int getExitType();
    void startPlayback();
}
