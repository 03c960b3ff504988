/*
 * Connects the video detail interaction view to the model. View events reach it through the
 * InteractionEventListener callbacks. It checks login and block state, updates counters and flags
 * on the bound UgcVideo in place, pushes the new values to the view, and asks the model for
 * network work. Results from the model and changes made elsewhere arrive as EventBus events on the
 * main thread, which it receives only between onInit and onDestroyed. Back and comment clicks are
 * passed to the InteractionCallbacks listener from setListener, and the more menu dialog reports
 * its choices back through onMoreMenuItemClick.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.event.CommonEvent;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.entity.event.UGCUserDetailEvent;
import com.uc.vadda.entity.event.UGCVideoDislikeEvent;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.entity.event.UGCVideoShareEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.api.request.ItemFeedbackRequest;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.action.UGCVideoActions;
import com.uc.vadda.ui.ugc.action.UGCVideoShareHelper;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailState;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoInteractionPresenter extends LifecycleComponent implements
        VideoInteractionContract, InteractionEventListener {

    private InteractionHost model;
    private InteractionViewContract view;
    private Activity activity;
    private InteractionCallbacks listener;
    private VideoExportHelper exportHelper;

    /**
     * Holds the detail from the latest UGCUserDetailEvent and is passed to the profile page in
     * openAuthorProfile. It is null until the first event arrives.
     */
    private UGCUserDetail userDetail;

    public VideoInteractionPresenter(Activity activity,
                                     InteractionHost model, InteractionViewContract view) {
        this.activity = activity;
        this.model = model;
        this.view = view;
        // The presenter registers itself as the view's listener, so taps such as double tap, more
        // and follow arrive in the callbacks below.
        this.view.setEventListener(this);
        this.exportHelper = new VideoExportHelper();
    }

    public View getPrimaryView() {
        return view == null ? null : view.getPrimaryView();
    }

    public View getSecondaryView() {
        return view == null ? null : view.getSecondaryView();
    }

    /**
     * Unlike refreshVideo, this passes the whole video to the view through bindVideoData. It does
     * not set duet visibility and does not refresh the block relation.
     */
    public void bindVideo(UgcVideo video) {
        if (model != null) {
            model.bindVideo(video);
        }
        if (view != null) {
            view.bindVideoData(video);
        }
    }

    public void refreshVideo(UgcVideo video) {
        if (model != null) {
            model.bindVideo(video);
        }
        if (view != null) {
            view.showVideoInfo(video);
            String uid = LoginManager.isLoggedIn() ? LoginManager.getUid() : "";
            // The duet control is shown only when the logged-in uid equals the uploader uid. When
            // logged out the uid is empty, so the control is hidden.
            view.setDuetVisible(!TextUtils.isEmpty(uid) && uid.equals(video.getUploaderUid()));
        }
        if (video != null) {
            // Refreshes the block relation that isBlockedByUploader and onFollowClick read.
            BlockService.getInstance().fetchBlockRelation(video.getUploaderUid());
        }
    }

    public void setListener(InteractionCallbacks listener) {
        this.listener = listener;
    }

    public void onAvatarClick() {
        if (view != null) {
            // anchor is false, so the uploader's uid is used rather than the merge video uid.
            openAuthorProfile(false);
        }
    }


    public void onPlaybackStarted() {
        if (view != null) {
            view.onPlaybackStarted();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoShareEventMainThread(UGCVideoShareEvent event) {
        UgcVideo video = model.getVideo();
        if (video != null) {
            try {
                // An empty share count counts as 0, so "" becomes "1" and "12" becomes "13". A
                // non-numeric value such as "1.2k" throws, and both the stored count and the view
                // stay as they were.
                int shareCount = TextUtils.isEmpty(video.getShareNum())
                        ? 0 : Integer.valueOf(video.getShareNum());
                shareCount += 1;
                String count = String.valueOf(shareCount);
                video.setShareNum(count);
                view.setShareCount(count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent userEvent) {
        UgcVideo video = model.getVideo();
        if (video != null && userEvent != null) {
            // Only logins started from follow for this video's uploader are handled. click_from is
            // the value set in onFollowClick.
            if ("follow".equals(userEvent.getmLoginFrom())) {
                Map<String, Object> fromMap = userEvent.getFromMap();
                String uid = video.getUploaderUid();
                // The event must come from a login that now succeeded, and its user_id must equal
                // this video's uploader. The follow button click is then replayed with the stored
                // click_from, for example "detail_follow_top".
                if (LoginManager.isLoggedIn() &&
                        uid != null && fromMap != null && fromMap.containsKey("user_id") &&
                        uid.equals(fromMap.get("user_id"))) {
                    Object from = fromMap.get("click_from");
                    view.clickFollowButton(from == null ? null : from.toString());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent followEvent) {
        UgcVideo video = model.getVideo();
        if (video != null && followEvent != null && followEvent.mUesrId != null
                && followEvent.mUesrId.equals(video.getUploaderUid())) {
            // An uploader uid that is empty or "0" is treated as the anonymous case, the same way
            // openAuthorProfile treats it, and is shown as followed whatever the event says.
            if ((TextUtils.isEmpty(video.getUploaderUid())
                    || "0".equals(video.getUploaderUid()))
                    || followEvent.isFollowing()) {
                view.updateFollowState(true, false, 0);
            } else {
                view.updateFollowState(false, false, 0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCUserDetailEventMainThread(UGCUserDetailEvent userDetailEvent) {
        if (userDetailEvent != null && userDetailEvent.mUGCUserDetail != null) {
            userDetail = userDetailEvent.mUGCUserDetail;
            // The avatar is loaded with no listener, and the result is not used in this class.
            ImageLoaderManager.getInstance().loadLargeImageNoListener(userDetail.mUserAvatar,
                    ImageLoaderManager.buildOptions());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserProfileUpdateSuccEventMainThread(CommonEvent event) {
        UgcVideo video = model.getVideo();
        // The view is refreshed only when the bound video belongs to the logged-in user and the
        // event reports a successful profile update, so the user's own edits show on the user's
        // own video.
        if (LoginManager.isLoggedIn() && video != null && video.getUploaderUid() != null
                && video.getUploaderUid().equals(LoginManager.getUid())
                && event != null && event.mStatus == CommonEvent.MSG_USER_UPDATE_PROFILE_SUCC && LoginManager.getCurrentUser() != null) {
            view.refreshVideo(video);
        }
    }

    @Override
    public void onDoubleTapLike(float x, float y) {
        // Blocked by the uploader: only a toast is shown, with no effect and no request.
        if (isBlockedByUploader()) {
            Toast.makeText(activity, R.string.blocked_operation_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        UgcVideo video = model.getVideo();
        boolean isIpl = video != null
                && video.sourceType == 1;
        // The like effect plays even when logged out. Only the request and the local counters need
        // login.
        view.showLikeEffect(x, y, isIpl);
        if (LoginManager.isLoggedIn()) {
            model.sendLike();
            // A double tap only ever likes. On an already liked video ("1") the request is still
            // sent, but the flag and count are left alone. With flag "0" and likeNum "9", the
            // result is flag "1" and likeNum "10".
            if (video != null && "0".equals(video.getLikeFlag())) {
                video.setLikeFlag("1");
                view.updateLikeState(true, false, isIpl);
                try {
                    // Unlike the share count, an empty like count is not treated as 0.
                    // Integer.valueOf("") throws, so the count stays the same while the flag has
                    // already changed to "1".
                    int likeCount = Integer.valueOf(video.getLikeNum());
                    likeCount += 1;
                    String count = String.valueOf(likeCount);
                    video.setLikeNum(count);
                    view.setLikeCount(count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new UGCVideoLikeEvent(video, video.isLiked()));
            }
        }
    }

    @Override
    public void onLongPress() {
        onMoreClick();
    }

    @Override
    public void onStarted() {
        // The same name is added here and removed in onStopped, so the tracker sees this presenter
        // only while it is started.
        ActivityPresentTracker.getInstance().addPresent("VideoInteractionPresent");
    }

    @Override
    public void onInit(Bundle savedState) {
        // This registration pairs with the unregister in onDestroyed, and the @Subscribe methods
        // receive events only in between.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyed() {
        EventBus.getDefault().unregister(this);
        if (model != null) {
            model.destroy();
        }
        if (view != null) {
            view.release();
        }
        if (exportHelper != null) {
            exportHelper.release(activity);
        }
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("VideoInteractionPresent");
    }

    @Override
    public void onReplyAdded() {
        UgcVideo video = model.getVideo();
        if (video != null) {
            String count = video.getCommentNum();
            try {
                // A count that is not numeric is left unchanged, and no error is shown.
                int countAddOne = Integer.parseInt(count);
                countAddOne += 1;
                video.setCommentNum(String.valueOf(countAddOne));
                view.setCommentCount(video.getCommentNum());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCommentDeleted() {
        UgcVideo video = model.getVideo();
        if (video != null) {
            String count = video.getCommentNum();
            try {
                int countRemoveOne = Integer.parseInt(count);
                countRemoveOne -= 1;
                // The result is clamped at zero, so a count of "0" stays "0" and does not become
                // "-1".
                video.setCommentNum(String.valueOf(countRemoveOne < 0 ? 0 : countRemoveOne));
                view.setCommentCount(video.getCommentNum());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCountUpdated(int count) {
        if (view != null) {
            view.onCommentsLoaded(count);
        }
        if (model != null) {
            // Each comment count update also starts an uploader detail fetch. Its result returns
            // through onUGCUserDetailEventMainThread.
            model.fetchUploaderDetail();
        }
    }

    @Override
    public void onBackClick() {
        if (listener != null) {
            listener.onBackClick();
        }
    }

    @Override
    public void onCommentClick() {
        if (listener != null) {
            listener.onCommentClick();
        }
    }

    /**
     * Builds the more menu. The action ids must match the cases in onMoreMenuItemClick: 1 duet and
     * 2 delete for the uploader's own video, 3 report for anyone else or when logged out, 4 dislike
     * for the feed category. 0 cancel is always last.
     */
    @Override
    public void onMoreClick() {
        if (model == null || model.getVideo() == null) {
            return;
        }
        List<InteractionData> interactionList = new ArrayList<>();
        UgcVideo video = model.getVideo();
        String uid = LoginManager.isLoggedIn() ? LoginManager.getUid() : "";
        if (!TextUtils.isEmpty(uid) && uid.equals(video.getUploaderUid())) {
            // The duet entry also needs InteractionAvailability to allow it. Its icon and label
            // follow isMergeSucceeded.
            if (InteractionAvailability.isInteractionAllowed(video)) {
                interactionList.add(new InteractionData(1
                        , video.isMergeSucceeded()
                        ? R.drawable.videodetail_duet_switch_on : R.drawable.videodetail_duet_switch_off
                        , video.isMergeSucceeded()
                        ? R.string.video_detail_more_duet_on : R.string.video_detail_more_duet_off));
            }
            interactionList.add(new InteractionData(2
                    , R.drawable.videodetail_delete, R.string.video_detail_more_delete));
        } else {
            interactionList.add(new InteractionData(3
                    , R.drawable.videodetail_report, R.string.video_detail_more_report));
        }
        // The dislike entry is offered only for videos whose category is "feed".
        if ("feed".equals(video.getCategory())) {
            interactionList.add(new InteractionData(4
                    , R.drawable.icon_dislike_black, R.string.ugc_feed_dislike));
        }
        interactionList.add(new InteractionData(0
                , 0, R.string.video_detail_cancel));
        // The dialog gets this presenter as its listener, so the chosen entry comes back to
        // onMoreMenuItemClick.
        MoreMenuDialog.showMoreMenu(activity, interactionList, this);
    }

    @Override
    public void onMoreMenuItemClick(InteractionData interactionData) {
        if (interactionData != null && model != null) {
            UgcVideo video = model.getVideo();
            switch (interactionData.action) {
                case 1:
                    // toggles the duet switch between on (1) and off (2)
                    if (InteractionAvailability.isInteractionAllowed(video)) {
                        video.setMergeStatus(video.mergeStatus == 1 ? 2 : 1);
                        // A mergeStatus of 1 becomes 2, and any other value becomes 1, so 0 goes
                        // to 1. The new isMergeSucceeded value then both sets the more button
                        // visibility and is sent through updateDuetStatus, which sends only for
                        // the uploader.
                        view.setMoreButtonVisible(video.isMergeSucceeded());
                        model.updateDuetStatus(video.isMergeSucceeded());
                    }
                    break;
                case 2:
                    confirmDelete(video);
                    break;
                case 3:
                    if (!LoginManager.isLoggedIn()) {
                        // Only click_from is stored here and no user_id. onUserEventMainThread
                        // requires a matching user_id, so it never replays a follow after this
                        // login.
                        HashMap<String, Object> from = new HashMap<>();
                        from.put("click_from", "detail_report");
                        LoginManager.showFollowLogin(activity, from);
                    } else {
                        NavigationUtils.openWebView(activity, buildReportUrl(), "",
                                "", false, "UGCVideoDetail");
                    }
                    break;
                case 4:
                    UgcVideo dislikeVideo = model.getVideo();
                    // The dislike event is posted, and the toast shown, before the feedback
                    // request starts. The request carries the uid when logged in and an empty
                    // string otherwise.
                    EventBus.getDefault().post(new UGCVideoDislikeEvent(dislikeVideo.getId()));
                    ToastUtil.showLongToast(activity, R.string.ugc_feed_dislike_toast);
                    ItemFeedbackRequest.create(dislikeVideo, LoginManager.isLoggedIn()
                            ? LoginManager.getUid() : "", "2").execute();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onLikeToggled(boolean liked) {
        UgcVideo video = model.getVideo();
        // Toggling to the state the video already has returns early, so no request is sent and the
        // counts do not change.
        if (video == null || liked == video.isLiked()) {
            return;
        }
        if (liked) {
            model.sendLike();
        } else {
            model.sendDislike();
        }
        // The count below is adjusted using video.isLiked() read after this flag change. With
        // liked true and likeNum "5" it becomes "6". Unliking at "0" gives -1, which is clamped to
        // "0".
        video.setLikeFlag(liked ? "1" : "0");
        try {
            int likeCount = Integer.valueOf(video.getLikeNum());
            likeCount = video.isLiked() ? likeCount + 1 : likeCount - 1;
            String count = String.valueOf(likeCount < 0 ? 0 : likeCount);
            video.setLikeNum(count);
            view.setLikeCount(count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.updateLikeState(video.isLiked(), video.isLiked(), video.sourceType == 1);
        // The event is posted even if counting failed, so subscribers still learn of the new like
        // state.
        EventBus.getDefault().post(new UGCVideoLikeEvent(video, video.isLiked()));
    }

    @Override
    public void onShareClick(int source) {
        if (isBlockedByUploader()) {
            Toast.makeText(activity, R.string.blocked_operation_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        UgcVideo video = model.getVideo();
        if (video != null) {
            // Source 1 is reported as the top button; any other value as the right one.
            String refer = source == 1
                    ? "detail_top" : "detail_right";
            UGCVideoShareHelper.share(activity, video, VideoDetailState.currentRefer
                    , "UGCVideoDetail", refer);
        }
    }

    @Override
    public void onFollowClick(int source) {
        UgcVideo video = model.getVideo();
        if (video != null) {
            // The checks run in order: a block the viewer placed on the uploader, then a block the
            // uploader placed on the viewer, then login, then the follow itself. Only the last
            // branch sends anything.
            if (BlockService.getInstance().isBlocked(video.getUploaderUid())) {
                Toast.makeText(activity, R.string.blocked_direct_tips, Toast.LENGTH_SHORT).show();
            } else if (BlockService.getInstance().isBeenBlocked(video.getUploaderUid())) {
                Toast.makeText(activity, R.string.blocked_operation_tips, Toast.LENGTH_SHORT).show();
            } else if (!LoginManager.isLoggedIn()) {
                HashMap<String, Object> from = new HashMap<>();
                from.put("user_id", video.getUploaderUid());
                // These click_from values are the ones onUserEventMainThread replays after a
                // successful login.
                from.put("click_from", source == 1
                        ? "detail_follow_top" : "detail_follow_right");
                LoginManager.showFollowLogin(activity, from);
            } else {
                Analytics.getInstance().logEvent("ugc_follow", "action"
                        , "start_follow", "uid"
                        , video.getUploaderUid(), "vid", video.getId(), "scene"
                        , "UGCVideoDetail", "refer", VideoDetailState.currentRefer
                        , "abtag", video.extraA, "zipper", video.extraB);
                model.requestFollow(source);
                // The view is set to following before any response arrives. A successful response
                // later posts a UGCFollowEvent, which sets it again through
                // onUGCFollowEventMainThread.
                view.updateFollowState(true, true, source);
            }
        }
    }

    @Override
    public void onDuetClick() {
        if (isBlockedByUploader()) {
            Toast.makeText(activity, R.string.blocked_operation_tips, Toast.LENGTH_SHORT).show();
            DuetReporter.reportDuetBlocked("disable for user", model.getVideo());
        } else {
            exportHelper.export(activity, model.getVideo());
        }
    }

    @Override
    public void onAuthorClick() {
        openAuthorProfile(false);
    }

    @Override
    public boolean isBlockedByUploader() {
        UgcVideo video = model.getVideo();
        // This reads the block state that refreshVideo asks BlockService to fetch. It is false
        // when no video is bound.
        return video == null ? false : BlockService.getInstance().isBeenBlocked(video.getUploaderUid());
    }

    private void openAuthorProfile(boolean anchor) {
        UgcVideo video = model.getVideo();
        if (video != null) {
            String uid = anchor ? video.getMergeVideoUid() : video.getUploaderUid();
            if (TextUtils.isEmpty(uid) || "0".equals(uid)) {
                // 是匿名贴
                ToastUtil.showLongToast(activity, activity.getString(R.string.ugc_video_anonymous_detail_tip));
            } else {
                NavigationUtils.openUserInfoWithDetail(activity, uid, userDetail, "UGCVideoDetail");
                // When the detail page was opened from the author video list, this activity
                // finishes after the profile opens.
                if (PageRoutes.PageName.author_video_list.toString().equals(VideoDetailState.currentRefer)) {
                    activity.finish();
                }
            }
        }
    }

    private void confirmDelete(final UgcVideo video) {
        if (video != null && activity != null) {
            DialogManager manager = new DialogManager(activity);
            manager.showDeleteConfirm(new DialogManager.DeleteConfirmListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    UGCVideoActions.deleteVideo(video, VideoDetailState.currentRefer);
                    Analytics.getInstance().logEvent("ugc_video", "action", "video_delete_confirm"
                            , "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", VideoDetailState.currentRefer);
                }
            });
            // "video_delete_show" is logged as soon as the dialog is requested.
            // "video_delete_confirm" is logged only after deleteVideo runs in onConfirm.
            Analytics.getInstance().logEvent("ugc_video", "action", "video_delete_show"
                    , "uid", UgcUtils.getLocalUid(), "video_id", video.getId(), "refer", VideoDetailState.currentRefer);
        }
    }

    private String buildReportUrl() {
        String url = ApiUrls.buildVideoReportUrl();
        if (model.getVideo() != null) {
            // The video id is appended as the only query parameter. With no video bound, the base
            // report URL is returned unchanged.
            url += "?id=" + model.getVideo().getId();
        }
        return url;
    }

}
