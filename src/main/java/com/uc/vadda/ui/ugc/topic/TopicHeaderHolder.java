/*
 * Drives the header and tab area of the topic screen, using views that the host activity has
 * already inflated. The constructor looks up the views and then wires clicks, which go to the
 * activity's TopicHeaderActions once it reports ready. showTopic fills the texts, role and avatar
 * from a UgcVideo. When asked to load, it also sets the follow state and rebuilds the two-page
 * pager. hideContent swaps the content for the error view. The record button appears only when
 * UgcUtils.isCodecSupported() holds, and its animated show and hide follow the scroll direction
 * reports from the pages, tracked in recordVisible.
 */
package com.uc.vadda.ui.ugc.topic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.ui.ugc.topic.animation.PanelAnimator;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.NumberFormatUtils;
import com.uc.vadda.widgets.PagerSlidingTab;
import com.uc.vadda.widgets.ScrollableLayout;
import com.uc.vadda.widgets.round.FollowButton;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

class TopicHeaderHolder implements ViewPager.OnPageChangeListener, View.OnClickListener, RecordVisibility, AbstractTopicFragment.ScrollDirectionListener {

    private Activity activity;
    private TopicHeaderActions actions;
    private FragmentManager fragmentManager;
    private PanelAnimator recordAnimator;
    private ImageLoadingListener avatarListener;

    private ImageView backButton;
    private ImageView shareButton;
    private TextView titleView;
    private ScrollableLayout scrollLayout;
    private RoundedImageView creatorAvatar;
    private TextView creatorName;
    private TextView identityView;
    private LinearLayout infoLayout;
    private ImageView operateIcon;
    private FollowButton followButton;
    private ImageView recordButton;
    private ImageView errorView;
    private ViewPager pager;
    private PagerSlidingTab tabs;
    private TextView videosCount;
    private TextView likesCount;

    /**
     * Pager pages in tab order: index 0 is the hot feed and index 1 the ranking. setupPager clears
     * and rebuilds the list.
     */
    private List<AbstractTopicFragment> pages = new ArrayList<>();
    /**
     * Selected tab index. setupPager keeps it, so a reload reopens the same tab.
     */
    private int currentPage = 0;
    /**
     * The last visibility applied to the record button by scroll direction, so repeated reports of
     * the same direction animate nothing.
     */
    private boolean recordVisible;

    /**
     * The activity must be a FragmentActivity that implements TopicHeaderActions, or the casts
     * throw ClassCastException. bindViews runs before bindListeners because the listeners attach
     * to the views it looks up.
     */
    TopicHeaderHolder(Activity activity) {
        this.activity = activity;
        actions = (TopicHeaderActions) activity;
        recordAnimator = new PanelAnimator();
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        backButton = (ImageView) activity.findViewById(R.id.back_img);
        shareButton = (ImageView) activity.findViewById(R.id.header_share_img);
        titleView = (TextView) activity.findViewById(R.id.tvTitle);
        scrollLayout = (ScrollableLayout) activity.findViewById(R.id.sl_root);
        creatorAvatar = (RoundedImageView) activity.findViewById(R.id.topic_creator_avatar);
        creatorName = (TextView) activity.findViewById(R.id.topic_creator_name);
        identityView = (TextView) activity.findViewById(R.id.topic_identity);
        operateIcon = (ImageView) activity.findViewById(R.id.topic_operate_icon);
        infoLayout = (LinearLayout) activity.findViewById(R.id.topic_info_layout);
        followButton = (FollowButton) activity.findViewById(R.id.follow_view);
        // The follow button starts as unfollowed until updateFollow or setFollowState applies a
        // real state.
        followButton.setFollowState(false);
        recordButton = (ImageView) activity.findViewById(R.id.topic_record);
        recordButton.setVisibility(UgcUtils.isCodecSupported() ? View.VISIBLE : View.GONE);
        // Seeded from the actual visibility, so on devices without codec support it starts false.
        recordVisible = recordButton.getVisibility() == View.VISIBLE;
        errorView = (ImageView) activity.findViewById(R.id.topic_content_error_layout);
        pager = (ViewPager) activity.findViewById(R.id.sl_vp);
        tabs = (PagerSlidingTab) activity.findViewById(R.id.sl_tabs);
        // Each tab gets a sixth of the screen width as left and right padding, e.g. 180 px on a
        // screen 1080 px wide.
        tabs.setTabPaddingLeftRight(DensityUtil.getScreenWidth(activity) / 6);
        videosCount = (TextView) activity.findViewById(R.id.tvHashVideos);
        likesCount = (TextView) activity.findViewById(R.id.tvHashLikes);

        // Logged once per holder, that is, each time the header is constructed.
        Analytics.getInstance().logEvent("ugc_video",
                "action", "show_join_topic",
                "entry_style", EntryStyles.getTopicBgStyle(),
                "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                "refer", "topic");
    }

    /**
     * Content is made visible first, so a screen that showed the error view recovers. With load
     * false, only the texts, role and avatar are refreshed, and the follow state and pages stay as
     * they were. The avatar is requested on every call through the shared listener.
     */
    void showTopic(UgcVideo topic, String refer, boolean load) {
        setContentVisible(true);
        // coverUrl with every '#' removed is shown as the title. The counts come from state and
        // getLikeNum(), formatted by NumberFormatUtils.
        titleView.setText(topic.coverUrl.replace("#", ""));
        creatorName.setText(topic.mergeInfo.quality);
        videosCount.setText(NumberFormatUtils.formatCount(String.valueOf(topic.state)));
        likesCount.setText(NumberFormatUtils.formatCount(String.valueOf(topic.getLikeNum())));
        // The role is Host only when mergeInfo.codec equals "Host" exactly. Any other value,
        // including null, shows Creator.
        applyRole("Host".equals(topic.mergeInfo.codec), topic);

        if (load) {
            updateFollow(topic);
            setupPager(topic.getId(), refer);
        }

        ImageLoaderManager.getInstance().loadSmallImage(topic.mergeInfo.format,
                ImageLoaderManager.buildOptions(), getAvatarListener());
    }

    void hideContent() {
        setContentVisible(false);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back works even before the activity reports ready, unlike the other buttons.
                if (actions != null) actions.onBackClick();
            }
        });
        shareButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped until the activity reports ready.
        if (actions != null && actions.isReady()) {
            switch (v.getId()) {
                case R.id.follow_view:
                    // The button's current state picks follow or unfollow. This handler leaves the
                    // button's state unchanged.
                    if (followButton.getFollowState()) {
                        actions.onUnfollowClick();
                    } else {
                        actions.onFollowClick();
                    }
                    break;
                case R.id.header_share_img:
                    TopicStats.reportShare();
                    actions.onShareClick();
                    break;
                case R.id.topic_info_layout:
                    actions.onInfoClick();
                    break;
                case R.id.topic_record:
                    actions.onRecordClick();
                    break;
            }
        }
    }

    /**
     * Created on first use and reused for every later avatar load. The default avatar is set when
     * a load starts, so it stays in place if the load fails or is cancelled.
     */
    private ImageLoadingListener getAvatarListener() {
        if (avatarListener == null) {
            avatarListener = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    creatorAvatar.setImageResource(R.drawable.ugc_user_default_avatar);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    creatorAvatar.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            };
        }
        return avatarListener;
    }

    /**
     * The button animates only when visibility actually changes and the codec is supported, so an
     * unsupported device never shows it.
     */
    @Override
    public void onScrollDirectionChanged(boolean visible) {
        if (recordVisible != visible && UgcUtils.isCodecSupported()) {
            recordVisible = visible;
            if (recordVisible) {
                recordAnimator.show(recordButton);
            } else {
                recordAnimator.hide(recordButton);
            }
        }
    }

    @Override
    public void onHide() {
    }

    /**
     * Makes the button visible at once, without animation and without updating recordVisible.
     */
    @Override
    public void onShow() {
        if (UgcUtils.isCodecSupported()) {
            recordButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The ScrollableLayout is pointed at the newly selected page, so header scrolling follows that
     * page's content. The tab is then reported by the page's feed key.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        scrollLayout.getHelper().setScrollableProvider(pages.get(currentPage));
        if (pages.get(position) != null)
            TopicStats.reportTab(pages.get(position).getFeedKey());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    void setFollowState(boolean isFollow) {
        followButton.setFollowState(isFollow);
        followButton.getParent().requestLayout();
    }

    /**
     * Otherwise the button shows mergeInfo.hd as the current follow state.
     */
    private void updateFollow(UgcVideo topic) {
        // No follow button on one's own topic
        if (UgcUtils.getLocalUid().equals(topic.mergeInfo.url)) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setFollowState(topic.mergeInfo.hd);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scroll layout and the error view always have opposite visibility. The record button is
     * touched only with codec support, so on other devices it stays GONE from bindViews.
     */
    private void setContentVisible(boolean visible) {
        scrollLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (UgcUtils.isCodecSupported())
            recordButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        errorView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void applyRole(boolean host, UgcVideo topic) {
        if (host) {
            showHostInfo(topic);
        } else {
            showCreatorInfo(topic);
        }
    }

    /**
     * topic.nickname serves as the image URI of the operate icon, and an empty value hides the
     * icon.
     */
    private void showHostInfo(UgcVideo topic) {
        identityView.setText("Host");
        if (!TextUtils.isEmpty(topic.nickname)) {
            operateIcon.setVisibility(View.VISIBLE);
            ImageLoaderManager.getInstance().displayImageDirect(topic.nickname,
                    operateIcon, ImageLoaderManager.buildOptions());
        } else {
            operateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Only the label changes; the operate icon keeps whatever visibility it had.
     */
    private void showCreatorInfo(UgcVideo topic) {
        identityView.setText("Creator");
    }

    /**
     * Rebuilds both pages from scratch on every loading showTopic call. The hot page gets this
     * holder for both of its extra arguments, since the holder implements RecordVisibility as well
     * as ScrollDirectionListener.
     */
    private void setupPager(String topicId, String refer) {
        pages.clear();
        pages.add(HotTopicFragment.newInstance(topicId, refer, this, this));
        pages.add(TopicRankFragment.newInstance(topicId, refer, this));

        // A limit of 2 keeps both pages alive when switching tabs.
        pager.setOffscreenPageLimit(2);
        TopicPagerAdapter adapter = new TopicPagerAdapter(fragmentManager, pages);
        // Any exception here is printed and ignored, and the remaining steps in the block are
        // skipped.
        try {
            pager.setAdapter(adapter);
            pager.setCurrentItem(currentPage);
            tabs.setViewPager(pager, currentPage);
            // The tabs carry the page change listener, so onPageSelected keeps currentPage and the
            // scroll provider in step with the selected tab.
            tabs.setOnPageChangeListener(this);
            scrollLayout.getHelper().setScrollableProvider(pages.get(currentPage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity. isReady gates every button except back.
     */
    interface TopicHeaderActions {
        void onBackClick();

        void onShareClick();

        void onFollowClick();

        void onUnfollowClick();

        void onInfoClick();

        void onRecordClick();

        boolean isReady();
    }
}
