/*
 * Sends sticker analytics as "ugc_video_generate" events, each with an action value and the user
 * id from the draft service. Every method maps a stickerType above zero to "3d", and zero or
 * negative to "2d". The start, success and error events of a load or download share one action
 * name and differ only by success "-1", "1" or "0". The methods are static and package-private,
 * and each call looks up the draft service afresh.
 */
package com.uc.vadda.ui.ugc.paster;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;

public class PasterReport {
    //加载贴纸开始
    static void reportLoadStickerStart(int stickerType) {
        // A start event carries no cost, since nothing has been timed yet.
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "load_sticker_cost",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d",
                "success", "-1");

    }

    //加载贴纸错误
    static void reportLoadStickerError(int stickerType, long duration, String result) {
        // The duration is sent as its decimal string with no unit conversion, and the reason is
        // passed through as given.
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "load_sticker_cost",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d",
                "cost", Long.toString(duration),
                "success", "0",
                "reason", result);
    }

    //加载贴纸成功
    static void reportLoadStickerSuccess(int stickerType, long duration) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "load_sticker_cost",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d",
                "cost", Long.toString(duration),
                "success", "1");

    }

    //贴纸点击重试
    static void reportRetryLoadSticker(int stickerType) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "retry_load_sticker",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d");
    }

    //点击贴纸
    static void reportClickPasterItem(int stickerType) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_paster_item",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d");
    }

    //下载贴纸开始
    static void reportDownloadStickerStart(int stickerType, String name, boolean downloadInBg) {
        // isSilent is "1" for a background download and "0" otherwise.
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "download_sticker_cost",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d",
                "name", name,
                "success", "-1",
                "isSilent", downloadInBg ? "1" : "0");
    }

    //下载贴纸成功
    static void reportDownloadStickerSuccess(int stickerType, String name, long duration, boolean downloadInBg) {
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "download_sticker_cost",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d",
                "name", name,
                "cost", Long.toString(duration),
                "success", "1",
                "isSilent", downloadInBg ? "1" : "0");
    }

    //下载贴纸失败
    static void reportDownloadStickerError(int stickerType, String name, long duration, int result, boolean downloadInBg) {
        // For example, type 1, duration 350, result -2 and a background download send type "3d",
        // cost "350", success "0", code "-2" and isSilent "1".
        Analytics.getInstance().logEvent("ugc_video_generate", "action", "download_sticker_cost",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "type", stickerType > 0 ? "3d" : "2d",
                "name", name,
                "cost", Long.toString(duration),
                "success", "0",
                "code", String.valueOf(result),
                "isSilent", downloadInBg ? "1" : "0");
    }
}
