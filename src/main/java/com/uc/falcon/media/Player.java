package com.uc.falcon.media;

/**
 * Base media player.
 */
public interface Player {

    /**
     * 播放进度回调
     */
    interface ProgressListener {
        /**
         * progress is a fraction of the duration, e.g. 0.25 a quarter of the way through.
         */
        void onProgress(double progress);
    }
}
