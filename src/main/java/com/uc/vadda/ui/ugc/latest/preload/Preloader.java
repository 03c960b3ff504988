package com.uc.vadda.ui.ugc.latest.preload;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.List;

/**
 * 预加载统计辅助类。作用：
 * 1.监控预加载过程中图片的加载情况
 * 2.记录图片路径
 * 3.上报预加载统计结果<br/>
 * 
 * 统计分为下面几步：
 * 1.记录start的触发原因
 * 2.记录请求结果
 * 3.记录complete返回的条目
 * 4.统计其中的图片下载结果
 * 5.上报统计结果
 */
public class Preloader {

    /**
     * 网络请求开始
     * 
     * 设置预加载的触发原因和开始时间
     * 
     * @param why 触发原因
     */
    public static void start(String why) {
        // begin clears entries left from an earlier run, so items and paths recorded after this
        // call belong only to this request.
        PreloadSession.begin(why);
        RequestTracker.startRequest(why);
    }

    /**
     * 网络请求失败，上报请求失败的原因
     * 
     * @param msg 失败原因
     */
    public static void reportFailure(String msg) {
        RequestTracker.reportFailure(msg);
    }

    /**
     * 预加载请求完成
     * 
     * @param items 请求返回的条目
     */
    public static void complete(List<UgcVideo> items) {
        RequestTracker.reportSuccess();
        // Items register only while a session is active. After a reset or a finished session,
        // nothing is recorded until the next start.
        PreloadSession.registerItems(items);
    }

    /**
     * 图片下载开始
     * 
     * @param url 图片路径
     */
    public static void onImageStart(String url) {
        ImageLoadStats.recordRequest(url);
    }

    /**
     * 图片下载成功
     * 
     * @param url 图片路径
     */
    public static void onImageSuccess(String url) {
        ImageLoadStats.recordSuccess(url);
        // Every success is counted in the image stats. Only a URL matching a recorded path ends
        // the session.
        PreloadSession.finish(url);
    }

    /**
     * 图片下载失败
     * 
     * @param url 图片路径
     * @param failReason 失败原因
     */
    public static void onImageFail(String url, FailReason failReason) {
        ImageLoadStats.recordFailure(url, failReason);
    }

    /**
     * 图片下载取消
     * 
     * @param url 图片路径
     */
    public static void onImageCancel(String url) {
        ImageLoadStats.recordCancel(url);
    }

    /**
     * 结束当前预加载统计
     */
    public static void reset() {
        // Ends the session without reporting a time. The image counters in ImageLoadStats are left
        // as they are.
        PreloadSession.abort();
    }

    /**
     * 记录图片路径
     * 
     * @param id 条目id
     * @param path 图片路径
     */
    public static void recordPath(String id, String path) {
        PreloadSession.recordPath(id, path);
    }
}
