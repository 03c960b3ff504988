package com.uc.vadda.ui.ugc.videodetail.videoplay;

/**
 * 播放器的高度回调
 */
public interface PlayerHeightProvider extends ViewHeightProvider{
}
