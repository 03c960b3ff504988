/*
 * Listens on the default EventBus for UgcVideoEvent messages and, for message 3, opens the upload
 * share dialog on whichever activity is on top. init creates and registers the single instance, so
 * events posted before init are not seen. Recording, editing, cropping and cover screens block the
 * dialog. Each skipped popup is logged as "share_nottoppopup" with type 1 when there is no top
 * activity and type 2 when a blocking screen is on top.
 */
package com.uc.vadda.manager;

import android.app.Activity;
import android.content.Context;

import com.uc.vadda.common.AppGlobals;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideoEvent;
import com.uc.vadda.ui.ugc.edit.LFVideoCoverActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoEditActivity;
import com.uc.vadda.ui.ugc.local.LFVideoCropActivity;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UgcShareManager {
    private Context context;
    private static UgcShareManager instance;

    private UgcShareManager(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    /**
     * Repeated calls keep the first instance and ignore the new context.
     */
    public static void init(Context context) {
        if (null == instance) {
            instance = new UgcShareManager(context);
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the top-activity checks and the postDelayed
     * call run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoEventMainThread(final UgcVideoEvent event) {
        if (event != null) {
            // Only message 3 is handled; any other value falls through the switch with no effect.
            switch (event.getMsg()) {
                case 3:
                    Activity activity = BaseApplication.getInstance().getTopActivity();
                    if (activity == null) {
                        Analytics.getInstance().logEvent("share_nottoppopup", "type", 1);
                        return;
                    } else if (activity instanceof VideoRecordActivity || activity instanceof LFVideoEditActivity || activity instanceof LFVideoCropActivity || activity instanceof LFVideoCoverActivity) {
                        // Do not pop up the share dialog over the recording or editing screens
                        Analytics.getInstance().logEvent("share_nottoppopup", "type", 2);
                        return;
                    }
                    showSharePopup(event);
                    break;
            }
        }
    }

    private void showSharePopup(final UgcVideoEvent event) {
        // Events with a null or empty video list show nothing and log nothing.
        if (event.getVideos() != null && !event.getVideos().isEmpty()) {
            // After the 2000 ms delay the top activity may have closed or changed, so it is
            // fetched again inside run.
            AppGlobals.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BaseApplication.getInstance().getTopActivity() == null) {
                        Analytics.getInstance().logEvent("share_nottoppopup", "type", 1, "duet", event.hasMergeVideo() ? "1" : "0");
                        return;
                    }
                    // Only the first video of the event is shared, under scene "ugc_upload_video".
                    ShareManager manager = new ShareManager(BaseApplication.getInstance().getTopActivity(), ShareManager.ShareTarget.ugc_video, "ugc_upload_video", event.getVideos().get(0));
                    manager.showUploadShareDialog(true);
                    // "duet" is "1" when the event has a merge video and "0" otherwise, matching
                    // the skipped-popup log above.
                    Analytics.getInstance().logEvent("ugc_video_share", "uid", UgcUtils.getLocalUid(), "video_id", event.getVideos().get(0).getId(),
                            "refer", "", "scene", "ugc_upload_video", "pagename", BaseApplication.getInstance().getTopActivity().getLocalClassName(), "duet",  event.hasMergeVideo() ? "1" : "0");
                }
            }, 2000);
        }
    }
}
