/*
 * Collects timing and buffering figures for one video playback and sends them as analytics events.
 * The constructor and resetData set startTime to the current time. reportPlayStart resets and logs
 * the start, and reportPlaySuccess marks playback as started and records the first-load time. Only
 * after that do buffer start and end pairs add to the stall count and total. Error and exit
 * reports log these figures and then reset them for the next play, and several reports log nothing
 * until setVideoInfo supplies a video.
 */
package com.uc.vadda.ui.ugc.videodetail.videoplay;

import android.content.Context;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.action.UGCVideoActions;

import java.util.HashMap;

/**
 * 标准化数据统计
 */
public class VideoPlayStats {

    /** TAG */
    private final String tag = VideoPlayStats.class.getSimpleName();

    /** 视频播放开始时间 */
    private long startTime;

    /** 视频播放是否成功 */
    private boolean started = false;

    /** 视频播放的入口 */
    private String refer;

    /** 视频播放码率 */
    private String videoRate;

    /** 视频播放url */
    private String videoUrl;


    /** 缓冲次数 */
    private long bufferCount;

    /** 缓冲持续时间 */
    private long bufferDuration;

    /** 缓冲开始时间 */
    private long bufferStartTime;

    /** 缓冲总时间 */
    private long bufferTotal;

    /** 拖动播放次数 */
    private int seekCount;


    /**
     * Set by setVideoInfo; supplies the id, extraA and extraB for each event, and while it is null
     * the guarded reports log nothing.
     */
    private UgcVideo video;

    public VideoPlayStats(String refer, String videoRate, String videoUrl) {
        this.refer = refer;
        this.videoRate = videoRate;
        this.videoUrl = videoUrl;
        // Counts from construction until reportPlayStart or another reset moves it to the reset
        // time.
        this.startTime = System.currentTimeMillis();
    }

    public void setVideoInfo(UgcVideo video){
        this.video = video;
    }

    //获取视频播放开始时间
    public long getStartTime() {
        return startTime;
    }

    //获取视频缓冲开始时间
    public long getBufferStartTime() {
        return bufferStartTime;
    }

    //获取视频播放是否成功
    public boolean isStarted() {
        return started;
    }
    /**
     * 视频播放开始
     */
    public void reportPlayStart(){
        //重置相关统计数据
        resetData();

        /** start -- 视频播放开始 */
        Analytics.getInstance().logEvent("ugc_video",
                "action", "video_play_start",
                "uid", UgcUtils.getLocalUid(),
                "video_id", video.getId(),
                "video_url", videoUrl,
                "refer", refer,
                "abtag", video.extraA,
                "zipper", video.extraB,
                "way", "click",
                "start_time", String.valueOf(startTime),
                "net_type", NetworkUtil.getNetworkTypeName(),
                "video_rate", videoRate
        );
    }


    /**
     * 视频播放成功
     */
    public void reportPlaySuccess(long videoDuration){
        // Set even when no video is attached, so stalls during playback are still timed.
        started = true;
        if (null != video) {
            long time = System.currentTimeMillis();
            // Time from the last reset to first success: a start at 5,000 ms and success at 6,200
            // ms gives 1,200 ms. Later stalls never change it.
            bufferDuration = time - startTime;
            Analytics.getInstance().logEvent("ugc_video",
                    "action", "video_play_success",
                    "uid", UgcUtils.getLocalUid(),
                    "video_id", video.getId(),
                    "video_url", videoUrl,
                    "video_rate", videoRate,
                    "refer", refer,
                    "abtag", video.extraA,
                    "zipper", video.extraB,
                    "video_duration", String.valueOf(videoDuration),
                    "start_time", String.valueOf(startTime),
                    "success_time", String.valueOf(time),
                    "buffer_duration", String.valueOf(bufferDuration),//只是首次加载的缓冲时间
                    "net_type", NetworkUtil.getNetworkTypeName()
            );
        }
    }

    /**
     * Like the success event, but rendering_time is measured fresh from startTime, and started and
     * bufferDuration stay unchanged.
     */
    public void reportRendering(long videoDuration){
        if (null != video) {
            long time = System.currentTimeMillis();
            Analytics.getInstance().logEvent("ugc_video",
                    "action", "video_play_rendering",
                    "uid", UgcUtils.getLocalUid(),
                    "video_id", video.getId(),
                    "video_url", videoUrl,
                    "video_rate", videoRate,
                    "refer", refer,
                    "abtag", video.extraA,
                    "zipper", video.extraB,
                    "video_duration", String.valueOf(videoDuration),
                    "start_time", String.valueOf(startTime),
                    "rendering_time", String.valueOf(time - startTime),
                    "buffer_duration", String.valueOf(bufferDuration),//只是首次加载的缓冲时间
                    "net_type", NetworkUtil.getNetworkTypeName()
            );
        }
    }

    /**
     * 缓冲事件开始时间
     */
    public void onBufferStart(){
        Logger.logTagged(tag, "bufferStart");
        if (started) {//播放中的缓冲操作
            // Only stalls after success are timed; buffering before then leaves bufferStartTime at
            // 0, so the matching end is ignored.
            bufferStartTime = System.currentTimeMillis();
        }
    }

    /**
     * 缓冲事件持续时间
     */
    public void onBufferEnd(){
        // A zero start means no stall is open, so an end without a start, or a repeated end, adds
        // nothing.
        if (0 != bufferStartTime) {
            reportBuffer(true);
            // A stall from 10,000 to 10,750 ms adds 1 to bufferCount and 750 to bufferTotal; the
            // buffer event was already logged from the same start time.
            long time = System.currentTimeMillis() - bufferStartTime;
            bufferCount++;
            bufferTotal += time;
            Logger.logTagged(tag, "onMediaInfoBufferingEnd buff_num=" + bufferCount + " buff_tm=" + bufferTotal);
            bufferStartTime = 0L;
        }
    }


    public void onSeekComplete(String videoDuration) {
        Logger.logTagged(tag, "onSeekComplete");
        seekCount++;
        // Only the first seek sends a play summary, with videoDuration passed as both the video
        // and the played duration and exit code 0; later seeks are only counted for replay_count.
        if (seekCount == 1) {
            reportPlaySummary(videoDuration, videoDuration, 0);
        }
    }

    /**
     * 视频播放失败
     */
    public void reportPlayError(int what, int extra, Context appContext){
        Logger.logTaggedInfo(tag, "playError");
        if (null != video) {
            Analytics.getInstance().logEvent("ugc_video",
                    "action", "video_play_fail",
                    "uid", UgcUtils.getLocalUid(),
                    "video_id", video.getId(),
                    "video_url", videoUrl,
                    "video_rate", videoRate,
                    "refer", refer,
                    "abtag", video.extraA,
                    "zipper", video.extraB,
                    "what", what,
                    "extra", extra,
                    "net_type", NetworkUtil.getNetworkTypeName(),
                    "type", NetworkUtil.isNetworkAvailable(appContext)?1:0,
                    "status", started?1:0,
                    "buff_num", bufferCount,
                    "buff_tm", bufferTotal,
                    "fail_tm", System.currentTimeMillis() - startTime
            );
            // Resets so that a new attempt counts from now.
            resetData();
        }
    }

    /**
     * 视频播放退出
     */
    public void reportPlayExit(String videoDuration, String playDuration, int exitCode){
        if (null != video) {
            // Captures the start time and seek count in locals and zeroes the fields before
            // logging; resetData afterwards sets startTime to the current time again.
            long startTime = this.startTime;
            int seekCount = this.seekCount;
            this.startTime = 0L;
            this.seekCount = 0;
            Analytics.getInstance().logEvent("ugc_video",
                    "action", "video_play_exit",
                    "uid", UgcUtils.getLocalUid(),
                    "video_id", video.getId(),
                    "video_url", videoUrl,
                    "video_rate", videoRate,
                    "refer", refer,
                    "abtag", video.extraA,
                    "zipper", video.extraB,
                    "way", "close",
                    "video_duration", videoDuration,
                    "play_duration", playDuration,
                    "buffer_time", bufferDuration,
                    "watch_duration", startTime > 0 ? String.valueOf(System.currentTimeMillis() - startTime) : "0", //总播放时间
                    "replay_count", seekCount,
                    "net_type", NetworkUtil.getNetworkTypeName(),
                    "buff_num", bufferCount,
                    "buff_tm", bufferTotal,
                    "type", exitCode == 6 ? 1 : 0,
                    "status", started?1:0
            );
            resetData();
        }
    }

    /**
     * 视频缓冲统计
     */
    private void reportBuffer(boolean success){
        // Logs only while a stall is open, with its length so far; onBufferEnd passes true, which
        // gives buff_succ.
        if (0 != bufferStartTime) {
            Analytics.getInstance().logEvent("video_play_buffer",
                    "buff_tm", System.currentTimeMillis() - bufferStartTime,
                    "buff_end_way", success?"buff_succ":"exit",
                    "net_type", NetworkUtil.getNetworkTypeName()
            );
        }
    }

    /**
     * VPS统计
     */
    public boolean reportApolloStatistic(HashMap<String, String> params){
        // Puts video_id, scene and net_type into the caller's own map before logging it; returns
        // false and sends nothing when the map or the video is null.
        boolean success = false;
        if (null != params && null != video) {
            params.put("video_id", video.getId());
            params.put("scene", "ugc_detail");
            params.put("net_type", NetworkUtil.getNetworkTypeName());
            Analytics.getInstance().logEventMap("player_apollo_statistic", params);
            success = true;
        }
        return success;
    }

    /**
     * 视频的播放时长统计
     */
    public void reportPlaySummary(String videoDuration, String playDuration, int exitCode){
        // Watch time is now minus startTime, or "0" when startTime is not positive; the other
        // figures are passed on as collected.
        long playStartTime = startTime;
        UGCVideoActions.reportPlayEnd(video, videoRate, bufferDuration, bufferCount, bufferTotal, videoDuration, playDuration, playStartTime > 0 ? String.valueOf(System.currentTimeMillis() - playStartTime) : "0", exitCode);
    }

    public void reportClick(){
        // Reads the tag, id, uuid and category from the video, so setVideoInfo must come first.
        UGCVideoActions.reportPostPlay(video.getTag(), video.getId(), videoRate, video.getUuid(), "click", video.getCategory());
    }

    private void resetData() {
        Logger.logTaggedInfo(tag, "clearData");
        // Restarts the clock at now rather than 0, so watch and fail times after a reset count
        // from the reset.
        startTime = System.currentTimeMillis();
        bufferCount = 0L;
        bufferTotal = 0L;
        bufferStartTime = 0L;
        started = false;
        seekCount = 0;
        bufferDuration = 0L;
    }
}
