/*
 * Drives the profile screen: looks up its views in the activity's layout, sets up the follow
 * widgets and tabs, attaches listeners, then renders any detail passed in. As the LiveData
 * observer, onChanged redraws every field and switches between owner controls (edit button, tabs)
 * and visitor controls (follow, chat, More, post count bar). Clicks are forwarded to the
 * presenter, which calls setPresenter from its constructor. A scroll listener turns scroll
 * distance into progress values. These fade the id, slide the nickname into the title bar using
 * offsets measured in onChanged, and cross-fade the top follow and chat controls against the More
 * button. Pull-to-refresh posts a UserInfoRefreshEvent, and the spinner stops on the next
 * onChanged.
 */
package com.uc.vadda.ui.ugc.userinfo.userdetail;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.event.UserInfoRefreshEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.userinfo.UserIdentityHelper;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.NumberFormatUtils;
import com.uc.vadda.widgets.PullRefreshLayout;
import com.uc.vadda.widgets.ScrollableLayout;
import com.uc.vadda.widgets.navigation.BottomNavigationLayout;
import com.uc.vadda.widgets.navigation.OnTabSelectedListener;
import com.uc.vadda.widgets.navigation.TabItem;

import org.greenrobot.eventbus.EventBus;

public class UserDetailView implements Observer<UGCUserDetail>, View.OnClickListener {

    private ImageView backButton;
    private TextView nicknameView;
    private TextView idView;
    private PullRefreshLayout refreshLayout;
    /**
     * Initial detail, rendered once by loadInitialDetail. onChanged uses its own parameter and
     * leaves this field as it is.
     */
    private UGCUserDetail detail;
    private ScrollableLayout scrollLayout;
    private ImageView avatarView;
    private View followingContainer;
    private View followerContainer;
    private BottomNavigationLayout tabLayout;
    private LinearLayout tabContainer;
    private TextView followingNumView;
    private TextView followerNumView;
    private TextView likesNumView;
    private View editButton;
    private View guestContainer;
    private View genderAgeContainer;
    private View positionContainer;
    private TextView positionView;
    private TextView awesomeView;
    private View topRightContainer;

    private ImageView genderView;
    private TextView ageView;
    private ImageView moreView;
    private ViewPager viewPager;
    private UserFollowWidget followWidget;
    private UserImEntranceView imEntranceView;
    private UserDetailPresenter presenter;
    private Activity activity;
    private String userId;
    private TabItem videoTab;
    private TabItem likeTab;

    private ImageView imEntranceTopView;

    private UserFollowWidget followTopWidget;
    /**
     * Stay 0 until the first onChanged measures the nickname, so scrolling before that leaves the
     * nickname in place.
     */
    private int nicknameOffsetX = 0;
    private int nicknameOffsetY = 0;
    private View userInfoContainer;
    private String refer;

    /**
     * The activity's content view must already be set, since every view is found with
     * findViewById. The presenter arrives later through setPresenter.
     */
    public UserDetailView(Activity activity, String userId, UGCUserDetail detail, String refer) {
        this.activity = activity;
        this.userId = userId;
        this.detail = detail;
        this.refer = refer;
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) activity.findViewById(R.id.iv_user_back);
        nicknameView = (TextView) activity.findViewById(R.id.tv_user_nickname);
        idView = (TextView) activity.findViewById(R.id.tv_user_id);
        refreshLayout = (PullRefreshLayout) activity.findViewById(R.id.pf_Layout);
        scrollLayout = (ScrollableLayout) activity.findViewById(R.id.sl_root);
        avatarView = (ImageView) activity.findViewById(R.id.iv_user_avatar);
        followingContainer = activity.findViewById(R.id.ll_following);
        followerContainer = activity.findViewById(R.id.ll_follower);
        followingNumView = (TextView) activity.findViewById(R.id.tv_following_num);
        followerNumView = (TextView) activity.findViewById(R.id.tv_follower_num);
        likesNumView = (TextView) activity.findViewById(R.id.tv_likes_num);
        editButton = activity.findViewById(R.id.tv_user_host_edit);
        guestContainer = activity.findViewById(R.id.ll_user_guest_container);
        genderAgeContainer = activity.findViewById(R.id.ll_user_gender_age);
        genderView = (ImageView) activity.findViewById(R.id.iv_user_gender);
        ageView = (TextView) activity.findViewById(R.id.tv_user_age);
        positionContainer = activity.findViewById(R.id.ll_user_position);
        positionView = (TextView) activity.findViewById(R.id.tv_user_position);
        userInfoContainer = activity.findViewById(R.id.ll_user_info);
        awesomeView = (TextView) activity.findViewById(R.id.tv_user_awosome);
        viewPager = (ViewPager) activity.findViewById(R.id.sl_vp);
        tabLayout = (BottomNavigationLayout) activity.findViewById(R.id.sl_tabs);
        tabContainer = (LinearLayout) activity.findViewById(R.id.ll_tab);
        followWidget = (UserFollowWidget) activity.findViewById(R.id.ll_user_follow);
        followTopWidget = (UserFollowWidget) activity.findViewById(R.id.ll_user_follow_top);
        imEntranceView = (UserImEntranceView) activity.findViewById(R.id.ll_im_entrance);
        moreView = (ImageView) activity.findViewById(R.id.iv_detail_more);
        topRightContainer = activity.findViewById(R.id.ll_top_right_container);
        imEntranceTopView = (ImageView) activity.findViewById(R.id.iv_im_entrance_top);

        // The top chat icon starts invisible, and the scroll listener fades it in.
        ViewHelper.setAlpha(imEntranceTopView, 0f);

        // Tabs must be built before loadInitialDetail, because rendering sets titles on videoTab
        // and likeTab.
        setupFollowWidgets();
        initTabs();
        bindListeners();
        loadInitialDetail();
    }

    public void setPresenter(UserDetailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onChanged(final UGCUserDetail detail) {
        // Stops the pull-to-refresh spinner on every change, including a null value.
        refreshLayout.stopRefreshing();
        if (detail != null) {
            nicknameView.setText(detail.mUserName);
            // offsets used to move the nickname into the collapsed title bar while scrolling
            nicknameView.post(new Runnable() {
                @Override
                public void run() {
                    View parent = (View) nicknameView.getParent();
                    int nicknameW = nicknameView.getMeasuredWidth();
                    int nicknameH = nicknameView.getMeasuredHeight();
                    int offset = DeviceUtils.dipToPx(4, activity);
                    // Horizontal shift moves the nickname from its centered left edge to 46dp from
                    // the parent's left. E.g. at density 3 with parent 300px and nickname 100px:
                    // 138 - (200 >> 1) = 38px. Vertical shift is half the leftover height minus
                    // 4dp, e.g. (60 - 20) >> 1 minus 12 gives 8px.
                    int distanceX = DeviceUtils.dipToPx(46, activity) - ((parent.getWidth() - nicknameW) >> 1);
                    int distanceY = ((parent.getHeight() - nicknameH) >> 1) - offset;
                    nicknameOffsetX = distanceX;
                    nicknameOffsetY = distanceY;
                }
            });

            idView.setText("ID:" + detail.mUserId);

            followingNumView.setText(NumberFormatUtils.formatCount(detail.mFollowingNum));

            followerNumView.setText(NumberFormatUtils.formatCount(detail.mFollowerNum));

            likesNumView.setText(NumberFormatUtils.formatCount(detail.mLikedNum));

            awesomeView.setText(detail.mBiography);
            // Bio row is hidden when the biography is empty.
            if (TextUtils.isEmpty(detail.mBiography)) {
                awesomeView.setVisibility(View.GONE);
            } else {
                awesomeView.setVisibility(View.VISIBLE);
            }

            updateGender(detail);

            updateHometown(detail);

            // The info container is hidden only when both rows are hidden. It depends on
            // updateGender and updateHometown having run just above.
            if (genderAgeContainer.getVisibility() != View.VISIBLE && positionContainer.getVisibility() != View.VISIBLE) {
                userInfoContainer.setVisibility(View.GONE);
            } else {
                userInfoContainer.setVisibility(View.VISIBLE);
            }

            updateButtonsByOwnership(detail);

            updateVideoCount(detail);

            updateLikeCount(detail);

            ImageLoaderManager.getInstance().displayLargeImageNoListener(detail.mUserAvatar, avatarView,
                    ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));

            // The listener is replaced on each change, so it opens the avatar of the detail just
            // rendered.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtils.openPicture(activity, detail.mUserAvatar, avatarView);
                    Analytics.getInstance().logEvent("ugc_video", "action", "avatar_click", "uid", userId, "refer", refer);
                }
            });
        }
    }

    private void initTabs() {
        videoTab = new TabItem.Builder(activity)
                .setTag(0)
                .setImageResId(R.drawable.userinfo_tab_video_selector)
                .setTextColorResId(R.color.tab_ugc_author_text_color_selector)
                .build();

        likeTab = new TabItem.Builder(activity)
                .setTag(1)
                .setImageResId(R.drawable.userinfo_tab_like_selector)
                .setTextColorResId(R.color.tab_ugc_author_text_color_selector)
                .build();

        // Tab positions 0 and 1 map straight to pager pages through setCurrentItem.
        tabLayout.builder()
                .addTab(videoTab)
                .addTab(likeTab)
                .setOnTabSelectedListener(new OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(int position, Object tag) {
                        viewPager.setCurrentItem(position, true);
                    }
                })
                .selectIndex(0)
                .build();
    }

    private void updateGender(UGCUserDetail detail) {
        if (detail.isMale()) {
            genderView.setVisibility(View.VISIBLE);
            genderView.setImageResource(R.drawable.userinfo_gender_male);
        } else if (detail.isFemale()) {
            genderView.setVisibility(View.VISIBLE);
            genderView.setImageResource(R.drawable.userinfo_gender_female);
        } else {
            // Unknown gender hides the icon.
            genderView.setVisibility(View.GONE);
        }

        // An age of zero or less hides the age text.
        if (detail.mAge > 0) {
            ageView.setVisibility(View.VISIBLE);
            ageView.setText(String.valueOf(detail.mAge));
            genderAgeContainer.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ugc_userinfo_gender_male_bg_radius_shape));
        } else {
            ageView.setVisibility(View.GONE);
        }

        // The gender/age row is hidden only when both its icon and its text are hidden.
        if (genderView.getVisibility() != View.VISIBLE && ageView.getVisibility() != View.VISIBLE) {
            genderAgeContainer.setVisibility(View.GONE);
        } else {
            genderAgeContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateHometown(UGCUserDetail detail) {
        if (TextUtils.isEmpty(detail.mHomeTown)) {
            positionContainer.setVisibility(View.GONE);
        } else {
            positionContainer.setVisibility(View.VISIBLE);
            positionView.setText(detail.mHomeTown);
        }
    }

    private void updateButtonsByOwnership(UGCUserDetail detail) {
        // On the viewer's own profile, the edit button shows and the visitor controls hide. The
        // top chat, follow and More controls are disabled, so the scroll listener leaves their
        // alpha and visibility alone. The video/like tab bar replaces the post count bar.
        if (UserIdentityHelper.isCurrentUser(detail)) {
            editButton.setVisibility(View.VISIBLE);
            guestContainer.setVisibility(View.GONE);

            imEntranceTopView.setVisibility(View.GONE);
            imEntranceTopView.setEnabled(false);
            followTopWidget.setEnable(false);
            // Disabled plus state 1 makes the top follow widget GONE.
            followTopWidget.setFollowState(1);
            moreView.setVisibility(View.GONE);
            moreView.setEnabled(false);

            tabLayout.setVisibility(View.VISIBLE);
            tabContainer.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
            guestContainer.setVisibility(View.VISIBLE);

            // More is shown again only while fully opaque. Once scrolling has faded it, the scroll
            // listener owns its visibility.
            if (moreView.getAlpha() >= 1f) {
                moreView.setVisibility(View.VISIBLE);
                moreView.setEnabled(true);
            }
            followWidget.setEnable(true);
            // Both follow widgets are bound to the same user and the current following flag.
            followWidget.bind(userId, detail.isFollowing(), "userinfo", refer, "", "");
            followTopWidget.bind(userId, detail.isFollowing(), "userinfo", refer, "", "");
            // Already following: the top follow control turns off and shows the followed state,
            // the main follow widget shrinks to a square and chat takes the wide slot. Not
            // following: the reverse.
            if (detail.isFollowing()) {
                followTopWidget.setEnable(false);
                followTopWidget.setFollowState(3);
                followWidget.setFollowState(3);
                imEntranceView.expand();

                followWidget.collapse();
            } else {
                followTopWidget.setEnable(true);
                followTopWidget.setFollowState(2);
                // Kept transparent until scroll progress fades it in.
                followTopWidget.setAlpha(0f);
                followWidget.setFollowState(2);
                followWidget.expand();
                imEntranceView.collapse();
            }

            // Visitors see the post count bar instead of the tabs.
            tabLayout.setVisibility(View.GONE);
            tabContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateVideoCount(UGCUserDetail detail) {
        String video = NumberFormatUtils.formatCount(detail.mVideoNum);
        // The count fills both the video tab title and the "<count> posts" text in the visitor
        // bar.
        videoTab.setTitle(NumberFormatUtils.formatCount(detail.mVideoNum));
        ((TextView) tabContainer.findViewById(R.id.tv_user_post)).setText(video + " " + activity.getResources().getString(R.string.user_posts));
    }

    private void updateLikeCount(UGCUserDetail detail) {
        likeTab.setTitle(NumberFormatUtils.formatCount(detail.mLikeVideoNum));
    }

    private void loadInitialDetail() {
        if (detail != null) {
            onChanged(detail);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user_back:
                activity.finish();
                break;
            // The top chat icon and the chat entrance row open the same chat.
            case R.id.iv_im_entrance_top:
            case R.id.ll_im_entrance:
                presenter.onChatClick();
                break;
            case R.id.iv_detail_more:
                presenter.onMoreClick();
                break;
            case R.id.ll_following:
                presenter.onFollowingClick();
                break;
            case R.id.ll_follower:
                presenter.onFollowerClick();
                break;
            case R.id.tv_user_host_edit:
                presenter.onEditProfileClick();
                break;
        }
    }

    private void setupFollowWidgets() {
        followTopWidget.setIconSize(DeviceUtils.dipToPx(16, activity));
        followTopWidget.setTextSize(12);
        // Setting state 2 makes the widget visible, so the GONE on the next line must come after
        // it to keep the top widget hidden at start.
        followTopWidget.setFollowState(2);
        followTopWidget.setVisibility(View.GONE);

        followWidget.setIconSize(DeviceUtils.dipToPx(24, activity));
        // The main follow widget is bigger than the top one: 24dp icon and 14 text, against 16dp
        // and 12.
        followWidget.setTextSize(14);
    }

    private void bindListeners() {
        refreshLayout.setRunnable(new Runnable() {
            @Override
            public void run() {
                // Refresh only posts an event. The reload is done by its subscribers, and the
                // spinner stops in onChanged.
                EventBus.getDefault().post(new UserInfoRefreshEvent());
            }
        });
        backButton.setOnClickListener(this);
        followingContainer.setOnClickListener(this);
        followerContainer.setOnClickListener(this);
        editButton.setOnClickListener(this);
        imEntranceTopView.setOnClickListener(this);
        imEntranceView.setOnClickListener(this);
        moreView.setOnClickListener(this);

        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int scrollY, int scrollDistance) {
                // progress is scrollY over 100dp, clamped to 0..1. E.g. at density 3, scrollY 150
                // gives 150/300 = 0.5, which leaves the id half transparent and moves the nickname
                // half its offsets.
                float progress = (float) (scrollY) / (DeviceUtils.dipToPx(100, activity));
                if (progress > 1f) {
                    progress = 1f;
                }
                if (progress < 0f) {
                    progress = 0f;
                }
                ViewHelper.setAlpha(idView, 1f - progress);
                nicknameView.setTranslationX(nicknameOffsetX * progress);
                nicknameView.setTranslationY(nicknameOffsetY * progress);

                int startY = DeviceUtils.dipToPx(76f, activity);
                // topProgress ramps between 76dp and 88dp of scroll. E.g. at density 3, scrollY
                // 246 gives (246 - 228)/(264 - 228) = 0.5.
                float topProgress = (float) (scrollY - startY) / (DeviceUtils.dipToPx(88, activity) - startY);
                if (topProgress > 1f) {
                    topProgress = 1f;
                }
                if (topProgress < 0f) {
                    topProgress = 0f;
                }
                // Only enabled controls are faded, so controls turned off for the own profile or
                // the followed state stay untouched.
                if (followTopWidget.getEnable()) {
                    ViewHelper.setAlpha(followTopWidget, topProgress);
                }
                if (imEntranceTopView.isEnabled()) {
                    ViewHelper.setAlpha(imEntranceTopView, topProgress);
                }
                if (moreView.isEnabled()) {
                    ViewHelper.setAlpha(moreView, 1f - topProgress);
                }

                // At full progress the top container appears and More is removed. At zero the
                // reverse happens. Values in between keep the current visibility while the alphas
                // change.
                if (topProgress >= 1f) {
                    topRightContainer.setVisibility(View.VISIBLE);
                    if (moreView.isEnabled()) {
                        moreView.setVisibility(View.GONE);
                    }
                } else if (topProgress <= 0f) {
                    topRightContainer.setVisibility(View.GONE);
                    if (moreView.isEnabled()) {
                        moreView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
