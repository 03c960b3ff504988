/*
 * Hosts the profile page of one UGC user. It reads the user id, referrer and an optional
 * prefetched detail from the launching intent, then builds a detail presenter and a video-tabs
 * presenter from them. Both presenters are driven through the activity lifecycle: created or
 * loaded in onCreate, started on resume, stopped on pause and destroyed with the activity.
 * Main-thread event bus handlers route follow, like, delete, profile and login changes to the
 * presenters. A header event with message code 3 reloads the detail and refreshes the video lists.
 */
package com.uc.vadda.ui.ugc.userinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.eventbus.BaseEventBusFragmentActivity;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.event.CommonEvent;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.entity.event.UGCVideoDeleteSuccessEvent;
import com.uc.vadda.entity.event.UGCVideoLikeEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.entity.event.UserInfoRefreshEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.uploadhead.UploadHeaderView;
import com.uc.vadda.ui.ugc.userinfo.uservideos.UserVideosPresenter;
import com.uc.vadda.ui.ugc.userinfo.uservideos.VideoTabsView;
import com.uc.vadda.ui.ugc.userinfo.userdetail.UserDetailPresenter;
import com.uc.vadda.ui.ugc.userinfo.userdetail.UserDetailView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * UGC个人信息页
 */

public class UserInfoActivity extends BaseEventBusFragmentActivity {

    private UserDetailPresenter userDetailPresenter;
    private UserVideosPresenter userVideoPresenter;
    private UGCUserDetail userDetail;

    private String userId;
    private String refer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_userinfo_activity);

        // Must run before the presenters are built, since they capture userId, refer and
        // userDetail; all three stay null when the intent or its extras are missing.
        readIntentExtras();

        // 初始化个人信息&个人信息展现逻辑
        userDetailPresenter = new UserDetailPresenter(this, new UserDetailView(this, userId, userDetail, refer), userId);
        userDetailPresenter.create(null);

        // 初始化客态页视频列表，包括作品和喜欢列表
        userVideoPresenter = new UserVideosPresenter(new VideoTabsView(this), userId, refer);
        userVideoPresenter.load();

        initUploadHeader();
        reportEnterAuthor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Presenters start after the framework's resume and stop before the framework's pause, so
        // their work is bracketed by the resumed state.
        userDetailPresenter.start();
        userVideoPresenter.start();
    }

    @Override
    protected void onPause() {
        userDetailPresenter.stop();
        userVideoPresenter.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        userDetailPresenter.destroy();
        userVideoPresenter.destroy();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                userId = extras.getString("user_id");
                refer = extras.getString("refer");
                // Optional; when absent the detail view receives null alongside the id.
                userDetail = (UGCUserDetail)extras.getSerializable("user");
            }
        }
    }

    private void reportEnterAuthor() {
        String localUid = UgcUtils.getLocalUid();
        // status is 2 when the viewed user is the local user and 1 otherwise, e.g. localUid "42"
        // with userId "42" logs 2.
        Analytics.getInstance().logEvent("ugc_video", "action", "enter_author", "uid", localUid, "uploader_uid", userId, "refer", refer,
                "status", userId.equals(localUid) ? 2 : 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        // Only follow changes for the user shown on this page update the follow state; events for
        // other users are ignored.
        if (event != null && event.mUesrId != null && event.mUesrId.equals(userId)) {
            userDetailPresenter.updateFollowState(event.mFollowFlag);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoRefreshEvent(UserInfoRefreshEvent e) {
        // A refresh request reloads both the profile detail and the video lists.
        userDetailPresenter.loadUserDetail();
        userVideoPresenter.refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserProfileUpdateSuccessEventMainThread(CommonEvent event) {
        // Only the profile-update-succeeded status re-syncs the logged-in user's data; other
        // CommonEvent statuses are ignored.
        if (event != null && event.mStatus == CommonEvent.MSG_USER_UPDATE_PROFILE_SUCC) {
            userDetailPresenter.syncLoginUser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoLikeEventMainThread(UGCVideoLikeEvent event) {
        if (event != null && event.mUGCVideo != null) {
            // A like flag of "1" counts as a like and raises the count; any other value counts as
            // an unlike.
            boolean like = "1".equals(event.mUGCVideo.getLikeFlag());
            userDetailPresenter.updateLikeCount(like);
        }
    }

    //处理视频删除的时候，减少视频个数
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoDeleteSuccessEvent(UGCVideoDeleteSuccessEvent event) {
        // Any deletion with a non-empty video id decrements the shown count; the event is not
        // checked against userId.
        if (event != null && !TextUtils.isEmpty(event.videoId)) {
            userDetailPresenter.decreaseVideoCount();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {

        // Ignored entirely while logged out.
        if (!LoginManager.isLoggedIn() || event == null) {
            return;
        }

        // Reacts only when the event's user is the one this page shows; it then re-syncs the login
        // user, reloads the detail and reloads the video lists.
        if (event.getmUser() != null && !TextUtils.isEmpty(userId) && userId.equals(event.getmUser().getUid())) {
            userDetailPresenter.syncLoginUser();
            userDetailPresenter.loadUserDetail();
            userVideoPresenter.load();
        }
    }

    private void initUploadHeader() {
        UploadHeaderView uploadHeaderView = (UploadHeaderView) findViewById(R.id.ugc_uploading_layout);
        uploadHeaderView.setVideoEventListener(new UploadHeaderView.VideoEventListener() {
            @Override
            public void onVideoEvent(com.uc.vadda.ui.ugc.UgcVideoEvent event) {
                // Only message code 3 acts; every other code is ignored.
                switch (event.getMsg()) {
                    case 3:
                        userDetailPresenter.loadUserDetail();
                        userVideoPresenter.refresh();
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
