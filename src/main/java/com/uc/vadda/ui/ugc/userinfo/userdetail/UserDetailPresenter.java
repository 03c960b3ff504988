/*
 * Keeps one user's profile in a LiveData that the view observes. The constructor attaches the
 * view, subscribes it under this component's lifecycle and starts the network load. Click handlers
 * read the current value and open screens. Local changes (login-profile sync, like, video and
 * follow counts) edit that same object in place and set it again so the view redraws. The More
 * menu encodes block as 1, unblock as 2 and cancel as 0, and onItemSelected acts on those codes.
 * Start and stop refresh block data and add or remove a presence entry.
 */
package com.uc.vadda.ui.ugc.userinfo.userdetail;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.User;
import com.uc.vadda.lifecycle.tracker.ActivityPresentTracker;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.userinfo.UserIdentityHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the menu listener so the More dialog reports the chosen ActionItem back here.
 */
public class UserDetailPresenter extends LifecycleComponent implements MoreMenuDialog.MenuItemListener {

    private Context context;
    private String userId;
    /**
     * Holds no value until a load succeeds, so every reader checks getValue for null before use.
     */
    private MutableLiveData<UGCUserDetail> detailData;

    /**
     * userId must be assigned before loadUserDetail, because the request is built from it. Calling
     * the load earlier would request with a null id.
     */
    public UserDetailPresenter(Context context, UserDetailView view, String userId) {
        this.context = context;
        detailData = new MutableLiveData<>();
        view.setPresenter(this);
        // The view's onChanged runs for every later setValue while this component's lifecycle is
        // active.
        detailData.observe(this, view);
        this.userId = userId;
        loadUserDetail();
    }

    public void onEditProfileClick() {
        UGCUserDetail detail = detailData.getValue();
        // Opening the editor is limited to the viewer's own profile, and nothing happens before
        // the data has loaded.
        if (detail != null && UserIdentityHelper.isCurrentUser(detail)) {
            RouterManager.getPostcard("/ProfileEdit").navigate();
        }
    }

    public void onChatClick() {
        if (!LoginManager.isLoggedIn()) {
            // Chat needs a session, so a logged-out viewer gets the login prompt instead. The cast
            // requires the context to be an Activity.
            LoginManager.showImLogin((Activity) context);
        } else {
            UGCUserDetail detail = detailData.getValue();
            if (detail != null) {
                // Route extras are all strings, so the follow flag is converted, e.g. 1 becomes
                // "1".
                RouterManager.getPostcard("/Chat")
                        .withString("userid", detail.mUserId)
                        .withString("useravatar", detail.mUserAvatar)
                        .withString("username", detail.mUserName)
                        .withString("follow", String.valueOf(detail.mFollowFlag))
                        .withString("refer", "usercenter")
                        .navigate();
            }
        }
    }

    public void onFollowingClick() {
        UGCUserDetail detail = detailData.getValue();
        if (detail != null && UserIdentityHelper.isCurrentUser(detail)) {
            // The second argument picks the list to open: 0 for following here, 1 for followers
            // below.
            NavigationUtils.openMeFollow(context, 0, "userinfo");
        }
    }

    public void onFollowerClick() {
        UGCUserDetail detail = detailData.getValue();
        if (detail != null && UserIdentityHelper.isCurrentUser(detail)) {
            NavigationUtils.openMeFollow(context, 1, "userinfo");
        }
    }

    public void onMoreClick() {
        // The menu always has two items. The first is unblock (2) if the user is already blocked,
        // otherwise block (1). Cancel (0) always comes last.
        List<ActionItem> data = new ArrayList<>();
        if (BlockService.getInstance().isBlocked(userId)) {
            data.add(new ActionItem(2, R.string.userinfo_moreitem_unblock));
        } else {
            data.add(new ActionItem(1, R.string.userinfo_moreitem_block));
        }
        data.add(new ActionItem(0, R.string.g_cancel));

        MoreMenuDialog.show((Activity) context, data, this);
    }

    @Override
    public void onItemSelected(ActionItem item) {
        if (item != null) {
            // Cancel (0) and any unknown code fall through without action. Block and unblock pass
            // the currently loaded detail.
            switch (item.action) {
                case 1:
                    BlockService.getInstance().setBlocked(detailData.getValue(), true);
                    break;
                case 2:
                    BlockService.getInstance().setBlocked(detailData.getValue(), false);
                    break;
            }
        }
    }

    public void loadUserDetail() {
        // Taken before the request is sent so that both callbacks can report elapsed time.
        final long startTime = System.currentTimeMillis();
        UserDetailRequest.create(userId, new RequestTask.ResultListener() {
            @Override
            public void onSuccess(RequestTask.ParsedResult result) {
                long time = System.currentTimeMillis() - startTime;

                UGCUserDetail user = (UGCUserDetail) result.data;
                // Setting the value pushes the loaded profile to the observing view.
                detailData.setValue(user);

                reportLoad(userId, time, 0);
            }

            @Override
            public void onError(Exception e) {
                long time = System.currentTimeMillis() - startTime;

                // A failed load leaves detailData untouched, so the view keeps what it showed
                // before. Only the timing is logged.
                reportLoad(userId, time, 0);
            }

            private void reportLoad(String uid, long time, int succ) {
                // Arguments after the event name are key/value pairs.
                Analytics.getInstance().logEvent("ugc_video", "action", "load_userdetail", "uid", uid,
                        "time", time, "succ", succ);
            }
        }).execute();
    }

    /**
     * Copies the logged-in account's profile fields into the displayed detail so local edits show
     * without a reload. It does nothing unless this is the viewer's own page and the detail has
     * loaded.
     */
    public void syncLoginUser() {
        if (isSelf()) {
            UGCUserDetail detail = detailData.getValue();
            if (detail != null) {
                User user = getLoginUser();
                if (user != null) {
                    detail.mUserName = user.getNickname();
                    if (!TextUtils.isEmpty(user.birthday)) {
                        // Parses text shaped like "05 , Mar , 1990", with English month names
                        // because of Locale.US.
                        SimpleDateFormat format = new SimpleDateFormat("dd , MMM , yyyy", Locale.US);
                        Date date = null;
                        try {
                            date = format.parse(user.birthday);
                            // Age is the difference of calendar years only. A birthday twenty
                            // years back gives 20 even if it hasn't come yet this year. A future
                            // date would go negative and is clamped to 0.
                            detail.mAge = new Date().getYear() - date.getYear();
                            if (detail.mAge < 0) {
                                detail.mAge = 0;
                            }
                        } catch (ParseException e) {
                            // An unparseable birthday leaves the previous age in place.
                            e.printStackTrace();
                        }
                    }
                    detail.mUserGender = user.getGender();
                    // Builds "city,province". A comma is added only when both parts are present,
                    // and the result is empty when both are empty, which makes the view hide the
                    // hometown row.
                    StringBuffer buffer = new StringBuffer();
                    if (!TextUtils.isEmpty(user.cityName)) {
                        buffer.append(user.cityName);
                    }
                    if (!TextUtils.isEmpty(user.provinceName)) {
                        if (buffer.length() > 0) {
                            buffer.append(',');
                        }
                        buffer.append(user.provinceName);
                    }
                    detail.mHomeTown = buffer.toString();
                    detail.mUserAvatar = user.getAvatar_url();
                    detail.mBiography = user.getBiography();
                    // Setting the same object again still notifies observers, which redraws the
                    // view.
                    detailData.setValue(detail);
                }
            }
        }
    }

    /**
     * true adds one liked video and false removes one. No lower bound is applied.
     */
    public void updateLikeCount(boolean likes) {
        UGCUserDetail detail = detailData.getValue();
        if (detail != null) {
            if (likes) {
                detail.mLikeVideoNum++;
            } else {
                detail.mLikeVideoNum--;
            }
            detailData.setValue(detail);
        }
    }

    public void decreaseVideoCount() {
        UGCUserDetail detail = detailData.getValue();
        if (detail != null) {
            // Count is lowered in place with no lower bound and then republished.
            detail.mVideoNum--;
            detailData.setValue(detail);
        }
    }

    public void updateFollowState(int followState) {
        // Only 0 and 1 are accepted. The follower count changes only when the flag actually
        // changes, e.g. flag 0 and 10 followers becomes flag 1 and 11 followers, and repeating the
        // call with 1 leaves 11.
        if (followState == 0 || followState == 1) {
            UGCUserDetail user = detailData.getValue();
            if (user.mFollowFlag != followState) {
                user.mFollowFlag = followState;
                if (followState == 1) {
                    user.mFollowerNum += 1;
                } else {
                    user.mFollowerNum -= 1;
                }
            }
            // Republished even when nothing changed, so the view redraws anyway.
            detailData.setValue(user);
        }

    }


    @Override
    public void onInit(Bundle defaults) {
    }

    @Override
    public void onStarted() {
        // The block relation for this user and the full block list are fetched again on every
        // start.
        BlockService.getInstance().fetchBlockRelation(userId);
        BlockService.getInstance().fetchBlockList();
        // The presence entry uses a fixed key, added on start and removed on stop.
        ActivityPresentTracker.getInstance().addPresent("UserDetailPresenter");
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void onStopped() {
        ActivityPresentTracker.getInstance().removePresent("UserDetailPresenter");
    }

    public boolean isSelf() {
        // Own page means logged in with a uid equal to the page's userId.
        return LoginManager.isLoggedIn() && LoginManager.getUid().equals(userId);
    }

    public User getLoginUser() {
        return LoginManager.getCurrentUser();
    }
}
