package com.uc.vadda.ui.ugc.videodetail.videoplay;

/**
 * 播放请求的监听器
 */
public interface PlayRequestListener {
    //外部请求播放
    void onPlayRequested();
}
