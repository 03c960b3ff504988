package com.uc.vadda.mediaplayer.surface;

/**
 * surface 状态检测的回调接口定义
 */
public interface SurfaceCallBack {

    /**
     * 获取播放方式
     * @return 获取当前的播放方式
     */
    int getMode();

    /**
     * surface size change
     */
    void onSurfaceChanged();

    /**
     * Fires when a drawable surface appears. For the texture backend it is always followed by
     * onSurfaceChanged.
     */
    void onSurfaceCreated();

    void onSurfaceDestroyed();

    /**
     * measure surface view
     * default option:
     * <code>
     *     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     * </code>
     * @param widthMeasureSpec 宽度测量参数
     * @param heightMeasureSpec 高度测量参数
     * @return 是否成功处理
     */
    boolean onMeasure(int widthMeasureSpec, int heightMeasureSpec);

}
