package com.uc.vadda.mediaplayer.core;

/**
 * 播放结果定义类
 */
public class PlayResults {
    /**
     * 定义播放结果
     */
    public enum PlayResult {
        /**
         * 播放成功
         */
        RESULT_SUCCESS,

        /**
         * 断网，播放失败
         */
        RESULT_NO_NET,

        /**
         * 请求网络失败
         */
        RESULT_REQUEST_FAILED,

        /**
         * 源解析异常
         */
        RESULT_PARSE_EXCEPTION,

        /**
         * 没抓到源地址
         */
        RESULT_CANNOT_CATCH_SOURCE,

        /**
         * 异常
         */
        RESULT_EXCEPTION,
    }
}
