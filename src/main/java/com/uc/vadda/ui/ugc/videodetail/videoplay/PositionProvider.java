package com.uc.vadda.ui.ugc.videodetail.videoplay;

/**
 * 位置信息提供者
 */
public interface PositionProvider {
    /**
     * Position passed to PlayerView.restorePosition and savePosition.
     */
    int getPosition();
    void startPlayback();
}
