/*
 * Serializable pair of a saved frame file's path and the video timestamp it came from, as produced
 * by VideoCoverPicker.
 */
package com.uc.vadda.ui.ugc.garbeto;

import java.io.Serializable;

/**
 * 视频编辑信息结构
 */
public class VideoEditInfo implements Serializable {
    public String path;
    public long time;

    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
