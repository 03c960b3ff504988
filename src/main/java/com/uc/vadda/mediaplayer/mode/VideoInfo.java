package com.uc.vadda.mediaplayer.mode;

/**
 * Plain data holder for one video. Fields are public and never checked here, so any string may be
 * null and any number may be zero.
 */
public class VideoInfo {
    /* 标题 */
    public String title;

    /* 视频地址 */
    public String url;

    /**
     * the id of play
     */
    public String playId;

    /* 视频的id */
    public String aid;

    /* 当前源 */
    public String source;

    /**
     * 视频类型
     */
    public String playType;

    /**
     * 场景
     */
    public String scene;

    /* cp id */
    public String cpId;

    /* cp名称 */
    public String cpName;

    /* cp头像Url */
    public String headUrl;

    /* 视频略缩图Url */
    public String thumbnail;

    /** 视频时长 */
    public long duration;

    /* 频道id */
    public long tabId;

    /* 频道名 */
    public String tabName;

    /* 视频清晰度 */
    public int quality;

    public String qualityStr;

    public int videoWatchCount;

    public int videoUpCount;

    public long overtime;
}
