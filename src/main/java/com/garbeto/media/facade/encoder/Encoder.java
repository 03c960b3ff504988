package com.garbeto.media.facade.encoder;

/**
 * 视频编码器统一接口
 */
public interface Encoder {

    /**
     * 设置视频文件路径
     * @param source 原视频文件路径
     * @param output 输出视频文件路径
     */
    void setPaths(String source, String output);

    /**
     * 设置编码监听器
     * @param listener 监听器
     */
    void setListener(EncoderListener listener);

    /**
     * 设置输出视频码率
     */
    void setBitrate(int bps);

    /**
     * 设置渲染宽高
     */
    void setSize(int w, int h);

    /**
     * 设置裁剪区间
     */
    void setTrim(long start, long end, boolean keep);

    /**
     * 启动编码
     */
    int prepare();

    /**
     * 释放资源
     */
    void release();
}
