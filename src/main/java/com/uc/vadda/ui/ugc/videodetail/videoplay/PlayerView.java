package com.uc.vadda.ui.ugc.videodetail.videoplay;

import android.os.Bundle;
import android.view.View;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * VideoPlayPresenter calls prepare in onInit and again after every bindVideo, so prepare must
 * tolerate repeated calls.
 */
public interface PlayerView {

    /**
     * 绑定播放器
     */
    void prepare();

    /**
     * 设置页面参数：来源、封面宽度和视频在列表中的位置
     */
    void setArguments(Bundle args);

    /**
     * 设置播放数据源
     * @param video 视频信息
     */
    void bindVideo(UgcVideo video);

    /**
     * 设置播放请求监听器
     */
    void setPlayRequestListener(PlayRequestListener listener);

    /**
     * 恢复播放器
     */
    void resume();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 获取播放器显示画面
     */
    View getVideoView();

    /**
     * 停止播放并上报本次播放
     * @param exitType 离开页面的方式
     */
    void stopPlayback(int exitType);

    /**
     * 停止播放并释放播放器
     * @param exitType 离开页面的方式
     */
    void release(int exitType);

}
