/*
 * Starts sharing a UGC video: for a non-null video it logs the click twice and then opens the UGC
 * share dialog. A null video does nothing.
 */
package com.uc.vadda.ui.ugc.action;

import android.content.Context;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;

public class UGCVideoShareHelper {
    public static void share(Context context, UgcVideo video, String refer, String scene, String clickPosition) {
        if (video != null) {
            // Both events carry the same fields, once as a ugc_video action and once as a
            // ugc_video_share event, with extraA sent as abtag and extraB as zipper.
            Analytics.getInstance().logEvent("ugc_video", "action", "video_click_share", "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", refer, "scene", scene, "click_position", clickPosition, "abtag", video.extraA, "zipper", video.extraB);
            Analytics.getInstance().logEvent("ugc_video_share", "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", refer, "scene", scene, "click_position", clickPosition, "abtag", video.extraA, "zipper", video.extraB);
            new ShareManager(context, ShareManager.ShareTarget.ugc_video, "UGCVideoDetail", video).showUgcShareDialog();
        }
    }
}
