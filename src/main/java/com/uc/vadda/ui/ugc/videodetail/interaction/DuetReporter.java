/*
 * Records analytics events for the music hashtag and the duet feature of the video detail screen.
 * Music-tag events go to music_hash_tag with only a show or click state. Every duet event goes to
 * ugc_video_generate with duet set to 1, the current user id fetched from UgcDraftService through
 * ServiceLocator, and the refer read from the shared VideoDetailState.currentRefer at call time,
 * so that field should be set before reporting.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailState;

class DuetReporter {

    static void reportMusicTagShow() {
        Analytics.getInstance().logEvent("music_hash_tag", "tag_state", "show");
    }

    static void reportMusicTagClick() {
        Analytics.getInstance().logEvent("music_hash_tag", "tag_state", "click");
    }

    /**
     * Feed variant: data_src is feed and is_duet_video is always 0, whatever the video holds.
     */
    static void reportDuetIconShow(UgcVideo ugcVideo) {
        Analytics.getInstance().logEvent("ugc_video_generate",
                "action", "show_duet_icon",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "refer", VideoDetailState.currentRefer,
                "duet", "1",
                "data_src", "feed",
                "is_duet_video", "0",
                "video_id", ugcVideo.getId()
        );
    }

    /**
     * Detail variant: is_duet_video is 1 when the video has a merge video, else 0.
     */
    static void reportDuetIconShowDetail(UgcVideo ugcVideo) {
        Analytics.getInstance().logEvent("ugc_video_generate",
                "action", "show_duet_icon",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "refer", VideoDetailState.currentRefer,
                "duet", "1",
                "data_src", "detail",
                "is_duet_video", ugcVideo.hasMergeVideo() ? "1" : "0",
                "video_id", ugcVideo.getId()
        );
    }

    static void reportVideoDuetClick(UgcVideo ugcVideo) {
        Analytics.getInstance().logEvent("ugc_video_generate",
                "action", "click_video_duet",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "refer", VideoDetailState.currentRefer,
                "duet", "1",
                "is_duet_video", ugcVideo.hasMergeVideo() ? "1" : "0",
                "video_id", ugcVideo.getId()
        );
    }

    /**
     * The action is duet_download_succ or duet_download_fail by success; code and dlTime are sent
     * as decimal strings, so code -1 becomes "-1".
     */
    static void reportDuetDownload(UgcVideo ugcVideo, boolean success, int code, long dlTime) {
        Analytics.getInstance().logEvent("ugc_video_generate",
                "action", success ? "duet_download_succ" : "duet_download_fail",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "refer", VideoDetailState.currentRefer,
                "dl_code", Integer.toString(code),
                "duet", "1",
                "dl_time", String.valueOf(dlTime),
                "video_id", ugcVideo.getId()
        );
    }

    /**
     * Logged under the same click_video_duet action as a normal tap and told apart only by
     * block_reason; a null video is accepted and gives is_duet_video -1.
     */
    static void reportDuetBlocked(String reason, UgcVideo ugcVideo) {
        Analytics.getInstance().logEvent("ugc_video_generate",
                "action", "click_video_duet",
                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                "refer", VideoDetailState.currentRefer,
                "duet", "1",
                "block_reason", reason,
                "is_duet_video", ugcVideo != null ? (ugcVideo.hasMergeVideo() ? "1" : "0") : "-1",
                "video_id", ""
        );
    }
}
