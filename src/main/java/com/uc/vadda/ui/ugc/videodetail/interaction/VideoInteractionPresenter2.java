/*
 * Drives the interaction overlay of a video detail page: it inflates an interaction layout and a
 * separate views layout, wires controls in the top bar and the right bar, and forwards taps to an
 * InteractionEventListener. The host calls bindVideoData first to fill avatars, counts, duet and
 * title tags, then showVideoInfo to apply follow and like state, rebuild the music and tag chips
 * and schedule guides. Scroll callbacks from the detail recycler view swap the right bar for a
 * fading top bar once the first item has scrolled past 120dp. The flags isAnimating and
 * isTopBarShown keep those two transitions from overlapping. The comment, like, follow and
 * follow-again guides go through VideoActionHelper.showGuideOnce with ids 1 to 4.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.action.UGCTagSpanHelper;
import com.uc.vadda.ui.ugc.action.UGCTextSegment;
import com.uc.vadda.ui.ugc.topic.TopicLauncher;
import com.uc.vadda.ui.ugc.topic.animation.PanelAnimator;
import com.uc.vadda.ui.ugc.videodetail.VideoActionHelper;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailAnimator;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailRecyclerView;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailState;
import com.uc.vadda.ui.ugc.videodetail.comment.RefreshCallback;
import com.uc.vadda.ui.ugc.widget.MarqueeTextView;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.KeyboardUtil;
import com.uc.vadda.widgets.FlowLayout;
import com.uc.vadda.widgets.LikeToggleButton;
import com.uc.vadda.widgets.easing.EasingFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one activity. The constructor looks up many views by id in the activity's
 * content view, so that view must already be set and contain them, or the setup calls on those
 * views fail with a NullPointerException.
 */
public class VideoInteractionPresenter2
        implements View.OnClickListener,
        VideoDetailRecyclerView.DetailScrollListener,
        VideoInteractionLayout.InteractionListener,
        InteractionViewContract {
    /**
     * Host activity, used for view lookups, inflation, resources, toasts and finishing the page on
     * back.
     */
    private Activity activity;

    /**
     * Top-bar controls live in the activity layout, not in the inflated interaction view. The bar
     * starts GONE and becomes visible only while the list is scrolled past scrollThreshold.
     */
    private RelativeLayout topBar;
    private ImageView moreButtonTop;
    private ImageView shareButtonTop;
    private LikeToggleButton likeButtonTop;
    private ImageView authorAvatarTop;
    private View followBgTop;
    private ImageView followButtonTop;
    private ImageView followedIconTop;
    private RelativeLayout followCoverLayoutTop;
    private ImageView backButton;

    /**
     * Source of scroll events. The constructor registers this presenter as a scroll listener, and
     * release unregisters it.
     */
    private VideoDetailRecyclerView recyclerView;

    /**
     * Root of the inflated interaction layout. interactionLayout is the same object cast to
     * VideoInteractionLayout. The caller attaches it through getPrimaryView.
     */
    private View interactionView;
    private VideoInteractionLayout interactionLayout;

    /**
     * Right-side column. It is VISIBLE while the top bar is hidden and INVISIBLE while the top bar
     * is shown, and both states are set in the fade end listeners.
     */
    private View rightBar;
    private LinearLayout buttonLayoutRight;
    private RelativeLayout authorLayoutRight;
    private ImageView authorAvatarRight;
    private ImageView followButtonRight;
    private ImageView followedIconRight;
    private ImageView moreButtonRight;
    private TextView likeCountText;
    private TextView commentCountText;
    private TextView shareCountText;
    private LikeToggleButton likeButtonRight;
    private LinearLayout commentLayoutRight;
    private LinearLayout shareLayoutRight;
    private LinearLayout duetLayoutRight;

    /**
     * Header area under the video: author name, title, music marquee and tag flows. hideTagViews
     * hides these views, and bindMusicTag and bindTagList show them again.
     */
    private RelativeLayout videoHeaderLayout;
    private TextView authorNameText;
    private MarqueeTextView musicTagNormal;
    private MarqueeTextView musicTagCycle;
    private TextView videoTitleText;
    private FlowLayout duetTagContainer;
    private FlowLayout videoTagContainer;
    private LinearLayout musicTagLayout;

    /**
     * Shared animation helper. It runs the hideTopBar fades, the floating music notes, the
     * tap-to-like icon, the like pulse and the IPL burst.
     */
    private HeartAnimator interactionAnimator;
    private PanelAnimator followAnimator;
    /**
     * Declared as VideoDetailAnimator, but the constructor assigns the guide GuideManager from the
     * ugc.guide package. It shows the like guide, binds the comment scroll guide to the recycler
     * view and animates the follow guide bubble.
     */
    private VideoDetailAnimator guideController = null;

    /**
     * Views of the secondary layout, returned by getSecondaryView. It holds the view count and the
     * title tags parsed in bindVideoData.
     */
    private View viewsLayout;
    private FlowLayout titleTagContainer;
    private TextView viewsCountText;
    private TextView otherInfoText;
    private ImageView likeIcon;

    /**
     * Icons for the IPL like burst. They start GONE and are passed together to playHeartBurst.
     */
    private ImageView iplHeartIcon;
    private ImageView iplBatIcon;
    private ImageView iplBallIcon;
    private ImageView ipl6Icon;

    /**
     * Music note container and its three notes, shown together with the music tag and animated by
     * playFloatingHearts.
     */
    private FrameLayout musicNoteLayout;
    private ImageView musicNoteFirst;
    private ImageView musicNoteSecond;
    private ImageView musicNoteThird;

    /**
     * True only after showTopBar's fade-in has ended. It turns false again only when hideTopBar's
     * fade-out ends.
     */
    private boolean isTopBarShown = false;
    /**
     * Set true when onScrolled starts a bar transition and cleared in that transition's end
     * listener, so no second transition starts while one is running.
     */
    private boolean isAnimating;
    /**
     * 120dp converted to pixels. For example, at a density of 3.0 it is 360px, so the top bar
     * appears once the first item has moved more than 360px up.
     */
    private int scrollThreshold;
    private boolean playbackStarted;
    /**
     * True from the start of playFollowAnimation until its collapse ends. While it is set,
     * setFollowVisibility(GONE) and updateFollowState leave the top follow background, width and
     * followed icon to the running animation.
     */
    private boolean isFollowAnimating = false;
    private InteractionEventListener actionListener;

    /**
     * Guide scheduler. Each showGuideOnce call passes a guide id (1 comment scroll, 2 like, 3
     * follow, 4 follow again) and a callback that draws that guide.
     */
    private VideoActionHelper scheduler;

    /**
     * Time of the previous top-bar tap, compared in onClick to detect a double tap.
     */
    private long lastTopBarClickTime;
    private int likeIconOffsetX;
    private int likeIconOffsetY;
    /**
     * Main-thread handler used for the delayed like guide, the like icon and pulse animations, and
     * the delayed marquee start.
     */
    private Handler mainHandler;

    /**
     * The order matters: the interaction view must be inflated before any lookups in it, and every
     * listener registered here calls back into fields assigned in this constructor.
     */
    public VideoInteractionPresenter2(Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Inflated with a null parent, so the view has no parent until the caller adds what
        // getPrimaryView returns.
        this.interactionView =
                LayoutInflater.from(this.activity)
                        .inflate(R.layout.video_detail_interaction_view, null);
        // The root element of this layout must be a VideoInteractionLayout, or this cast throws
        // ClassCastException. The layout reports double taps and long presses through onDoubleTap
        // and onLongPress.
        this.interactionLayout = (VideoInteractionLayout) interactionView;
        this.interactionLayout.setEventListener(this);
        this.scrollThreshold = DeviceUtils.dipToPx(120.0F, this.activity);
        // Assigned once here and never reassigned in this class, so the guide callbacks can use it
        // without a null check.
        this.guideController = new com.uc.vadda.ui.ugc.guide.GuideManager(this.activity);

        this.scheduler = new VideoActionHelper();

        this.topBar = (RelativeLayout) activity.findViewById(R.id.rlTopBar);
        topBar.setVisibility(View.GONE);
        topBar.setOnClickListener(this);

        this.moreButtonTop = (ImageView) activity.findViewById(R.id.iv_video_more_top);
        moreButtonTop.setOnClickListener(this);

        this.shareButtonTop = (ImageView) activity.findViewById(R.id.iv_video_share_top);
        shareButtonTop.setOnClickListener(this);

        this.likeButtonTop = (LikeToggleButton) activity.findViewById(R.id.tb_video_like_top);
        likeButtonTop.setOnClickListener(this);
        this.likeButtonTop.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public synchronized void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        // Only user presses, or a toggle marked by a non-null tag, are forwarded.
                        // The setChecked calls in updateLikeState leave the tag null and the button
                        // unpressed, so syncing the like state from data never echoes back as a
                        // new like or unlike.
                        if (likeButtonTop.isPressed() || likeButtonTop.getTag() != null) {
                            // actionListener must be set through setEventListener before the
                            // first toggle reaches here. While a request is loading, the toast is
                            // shown and the tag is left as it was.
                            if (actionListener.isBlockedByUploader()) {
                                Toast.makeText(
                                                activity,
                                                R.string.blocked_operation_tips,
                                                Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                actionListener.onLikeToggled(isChecked);
                                // Clearing the tag after forwarding means a tag set to force a
                                // toggle through is used for one change only. A later setChecked
                                // from updateLikeState is then filtered out again.
                                likeButtonTop.setTag(null);
                            }
                        }
                    }
                });

        this.authorAvatarTop = (ImageView) activity.findViewById(R.id.iv_author_cover_top);
        authorAvatarTop.setOnClickListener(this);

        this.backButton = (ImageView) activity.findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        this.followCoverLayoutTop =
                (RelativeLayout) activity.findViewById(R.id.follow_cover_layout_top);
        this.followBgTop = activity.findViewById(R.id.follow_bg_view_top);
        this.followButtonTop = (ImageView) activity.findViewById(R.id.ivFollow_top);
        followButtonTop.setOnClickListener(this);
        this.followedIconTop = (ImageView) activity.findViewById(R.id.ivFollowed_top);
        // Starts the top follow area collapsed to 32dp with its background hidden.
        // isFollowAnimating is still false, so the width is reset too.
        setFollowVisibility(View.GONE);

        this.recyclerView =
                (VideoDetailRecyclerView) activity.findViewById(R.id.video_detail_recyclerview_id);
        // Registered here and removed in release. Until then, every scroll runs onScrolled.
        recyclerView.addScrollListener(this);

        this.otherInfoText = (TextView) interactionView.findViewById(R.id.tvOtherInfo);
        otherInfoText.setVisibility(View.GONE);

        this.likeIcon = (ImageView) interactionView.findViewById(R.id.ivLikeIcon);
        likeIcon.setVisibility(View.GONE);

        this.rightBar = interactionView.findViewById(R.id.llRightBar);
        // Wrapper of the right-side buttons. translateBottomContent shifts it together with the
        // header when the interaction view is taller than the screen.
        this.buttonLayoutRight = (LinearLayout) interactionView.findViewById(R.id.button_layout_right);

        this.likeIconOffsetX = DeviceUtils.dipToPx(15.0F, activity);
        // The vertical offset is twice 30dp, so the like icon sits 15dp left of and 60dp above the
        // tap point.
        this.likeIconOffsetY = DeviceUtils.dipToPx(30.0F, activity) * 2;

        this.authorLayoutRight = (RelativeLayout) interactionView.findViewById(R.id.author_layout_right);
        this.authorAvatarRight = (ImageView) interactionView.findViewById(R.id.iv_author_cover_right);
        authorAvatarRight.setOnClickListener(this);
        // Unlike the other right-bar controls, the more button is looked up in the activity, not
        // in the inflated view. setMoreButtonVisible and the top-bar fades still toggle it.
        this.moreButtonRight = (ImageView) activity.findViewById(R.id.iv_more);
        moreButtonRight.setOnClickListener(this);

        this.likeCountText = (TextView) interactionView.findViewById(R.id.tv_video_like_right);
        this.shareCountText = (TextView) interactionView.findViewById(R.id.tv_video_share_right);
        this.commentCountText = (TextView) interactionView.findViewById(R.id.tv_video_comment_right);

        this.likeButtonRight = (LikeToggleButton) interactionView.findViewById(R.id.tb_video_like_right);
        likeButtonRight.setOnClickListener(this);
        // Mirrors the top like listener. Only a press or a non-null tag forwards the new checked
        // state to actionListener, and a blocked uploader shows a toast instead.
        likeButtonRight.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public synchronized void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        if (likeButtonRight.isPressed() || likeButtonRight.getTag() != null) {
                            if (actionListener.isBlockedByUploader()) {
                                Toast.makeText(
                                                activity,
                                                R.string.blocked_operation_tips,
                                                Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                actionListener.onLikeToggled(isChecked);
                                likeButtonRight.setTag(null);
                            }
                        }
                    }
                });

        this.commentLayoutRight = (LinearLayout) interactionView.findViewById(R.id.comment_layout_right);
        commentLayoutRight.setOnClickListener(this);
        this.shareLayoutRight = (LinearLayout) interactionView.findViewById(R.id.share_layout_right);
        shareLayoutRight.setOnClickListener(this);
        this.followButtonRight = (ImageView) interactionView.findViewById(R.id.ivFollow_right);
        followButtonRight.setOnClickListener(this);
        // Hidden until showVideoInfo calls updateFollowState for a video the viewer does not own.
        followButtonRight.setVisibility(View.GONE);
        this.followedIconRight = (ImageView) interactionView.findViewById(R.id.ivFollowed_right);
        this.duetLayoutRight = (LinearLayout) interactionView.findViewById(R.id.duet_layout_right);
        duetLayoutRight.setOnClickListener(this);

        this.videoHeaderLayout = (RelativeLayout) interactionView.findViewById(R.id.rl_video_header);

        this.authorNameText = (TextView) interactionView.findViewById(R.id.tv_author_name);
        authorNameText.setOnClickListener(this);
        this.videoTitleText = (TextView) interactionView.findViewById(R.id.tv_video_title);

        this.duetTagContainer = (FlowLayout) interactionView.findViewById(R.id.rl_duet_tag_container);
        // Both tag flows use 4dp between items and 8dp between rows. The title flow in the views
        // layout uses 4dp both ways.
        duetTagContainer.setHorizontalSpacing(DensityUtil.dpToPx(this.activity, 4.0F));
        duetTagContainer.setVerticalSpacing(DensityUtil.dpToPx(this.activity, 8.0F));
        this.videoTagContainer = (FlowLayout) interactionView.findViewById(R.id.rl_video_tag_container);
        videoTagContainer.setHorizontalSpacing(DensityUtil.dpToPx(this.activity, 4.0F));
        videoTagContainer.setVerticalSpacing(DensityUtil.dpToPx(this.activity, 8.0F));

        this.musicTagLayout = (LinearLayout) interactionView.findViewById(R.id.rl_music_tag_layout);
        this.musicTagNormal = (MarqueeTextView) interactionView.findViewById(R.id.rl_music_tag_normal);
        this.musicTagCycle = (MarqueeTextView) interactionView.findViewById(R.id.rl_music_tag_cycle);

        this.interactionAnimator = new HeartAnimator();
        this.followAnimator = new PanelAnimator();

        // Inflated separately with no parent and handed out by getSecondaryView. It holds the view
        // count and the parsed title tags.
        this.viewsLayout =
                LayoutInflater.from(this.activity).inflate(R.layout.video_detail_views_layout, null);
        this.viewsCountText = (TextView) viewsLayout.findViewById(R.id.tv_video_views);
        // Shows a count of "0" until setViewsText receives non-empty text.
        viewsCountText.setText(
                String.format(
                        this.activity.getResources().getString(R.string.video_views),
                        "0"));

        this.titleTagContainer = (FlowLayout) viewsLayout.findViewById(R.id.video_title_layout);
        titleTagContainer.setVerticalSpacing(DensityUtil.dpToPx(this.activity, 4.0F));
        titleTagContainer.setHorizontalSpacing(DensityUtil.dpToPx(this.activity, 4.0F));

        this.musicNoteLayout = (FrameLayout) interactionView.findViewById(R.id.music_note_layout);
        this.musicNoteFirst = (ImageView) interactionView.findViewById(R.id.music_note_1);
        this.musicNoteSecond = (ImageView) interactionView.findViewById(R.id.music_note_2);
        this.musicNoteThird = (ImageView) interactionView.findViewById(R.id.music_note_3);

        // The four IPL icons stay GONE until playHeartBurst animates them.
        this.iplHeartIcon = (ImageView) interactionView.findViewById(R.id.ipl_heart);
        iplHeartIcon.setVisibility(View.GONE);

        this.iplBatIcon = (ImageView) interactionView.findViewById(R.id.ipl_bat);
        iplBatIcon.setVisibility(View.GONE);

        this.iplBallIcon = (ImageView) interactionView.findViewById(R.id.ipl_ball);
        iplBallIcon.setVisibility(View.GONE);

        this.ipl6Icon = (ImageView) interactionView.findViewById(R.id.ipl_6);
        ipl6Icon.setVisibility(View.GONE);
    }

    @Override
    public void bindVideoData(UgcVideo video) {
        if (video != null) {
            // An OutOfMemoryError while loading either avatar is caught and printed, so the counts
            // and tags below are still bound.
            try {
                ImageLoaderManager.getInstance().displaySmallImageNoListener(
                        video.getUploaderPoster(), authorAvatarTop,
                        ImageLoaderManager.buildFadeOptions(R.drawable.ugc_user_default_avatar));

                ImageLoaderManager.getInstance().displaySmallImageNoListener(
                        video.getUploaderPoster(), authorAvatarRight,
                        ImageLoaderManager.buildFadeOptions(R.drawable.ugc_user_default_avatar));

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // For the signed-in viewer's own video, the whole author column (avatar and follow
            // button) is hidden.
            if (isOwnVideo(video)) {
                this.authorLayoutRight.setVisibility(View.GONE);
            } else {
                this.authorLayoutRight.setVisibility(View.VISIBLE);
            }

            this.likeButtonRight.setUserId(video.getUploaderUid());
            this.likeButtonTop.setUserId(video.getUploaderUid());

            // Also hides the author name. In this class only refreshVideo shows it again, and only
            // for the viewer's own video.
            hideTagViews();
            setDescription(video);
            this.setLikeCount(video.getLikeNum());
            this.setCommentCount(video.getCommentNum());
            this.setShareCount(video.getShareNum());
            // hasDuet requires that interaction is allowed for the video and that its merge
            // succeeded. The duet button is shown and its impression reported only then.
            this.setDuetVisible(this.hasDuet(video));
            if (this.hasDuet(video)) {
                DuetReporter.reportDuetIconShow(video);
            }
            this.setViewsText(video.getViewNum());

            // Tags are parsed from the title together with the entity list from getComments, and
            // rendered into the title flow of the secondary view.
            List<UGCTextSegment> tags =
                    UGCTagSpanHelper.parseTags(video.getTitle(), video.getComments());
            UGCTagSpanHelper.renderTags(this.activity, video, tags, titleTagContainer);

            hideFollowButton();
            // Resets only the backgrounds. The checked state of both like buttons is left for
            // updateLikeState.
            resetLikeBackground();
        }
    }

    @Override
    public void showVideoInfo(UgcVideo video) {
        if (video != null) {
            boolean isOwnVideo = isOwnVideo(video);
            if (isOwnVideo) {
                hideFollowButton();
            } else {
                // A followFlag of 1 counts as followed. needAnimation is false, so type 0 has no
                // effect here.
                updateFollowState(video.getFollowFlag() == 1, false, 0);
            }

            // No animation is requested, so the third argument does not change anything here. Only
            // the backgrounds and checked states are synced.
            updateLikeState(video.isLiked(), false, video.sourceType == 1);

            this.setCommentCount(video.getCommentNum());

            this.setDuetVisible(this.hasDuet(video));
            if (this.hasDuet(video)) {
                DuetReporter.reportDuetIconShowDetail(video);
            }
            // Rebuilds the music tag and tag chips. bindTags calls hideTagViews first, so any
            // header views shown earlier are hidden again.
            bindTags(video);

            if (!isOwnVideo) {
                /*show follow again guide*/
                if (GuideManager.isFollowAgainGuideNeeded()
                        && authorLayoutRight.getVisibility() == View.VISIBLE
                        && "author_video_list".equals(VideoDetailState.currentRefer)) {
                    scheduler.showGuideOnce(4, new RefreshCallback() {
                        @Override
                        public void onShowGuide() {
                            showFollowGuide();
                        }
                    });
                }
                // The delayed guide task is posted only while the auto_play_video config is false.
                // release forces that flag back to false.
                if (!AppConfig.getBoolean("auto_play_video", false)) {
                    // likeGuideTask runs 2 seconds later on the main thread and checks its own
                    // conditions again at that point. The right bar might have turned invisible or
                    // the video been liked by then.
                    mainHandler.postDelayed(likeGuideTask, 2000L);
                }
            }
        }
    }

    /**
     * Shows the like guide (id 2) when needed, the right bar is visible and the video is not yet
     * liked. When that guide's animation ends, it asks for the follow guide (id 3) if that guide
     * is needed and the right follow button is visible. The scheduler is reset just before guide 3
     * is requested.
     */
    private Runnable likeGuideTask = new Runnable() {
        @Override
        public void run() {
            if (GuideManager.isLikeGuideNeeded()
                    && rightBar.getVisibility() == View.VISIBLE
                    && !likeButtonRight.isChecked()) {
                scheduler.showGuideOnce(2, new RefreshCallback() {
                    @Override
                    public void onShowGuide() {
                        guideController.showLikeGuide(new AnimatorEndListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (GuideManager.isFollowGuideNeeded()
                                        && followButtonRight.getVisibility() == View.VISIBLE) {

                                    scheduler.reset();
                                    scheduler.showGuideOnce(3, new RefreshCallback() {
                                        @Override
                                        public void onShowGuide() {
                                            showFollowGuide();
                                        }
                                    });
                                }

                            }
                        });
                    }
                });

            }
        }
    };

    @Override
    public View getPrimaryView() {
        return this.interactionView;
    }

    @Override
    public View getSecondaryView() {
        return this.viewsLayout;
    }

    @Override
    public void setEventListener(InteractionEventListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void release() {
        recyclerView.removeScrollListener(this);
        if (AppConfig.getBoolean("auto_play_video", false)) {
            AppConfig.putBoolean("auto_play_video", false);
        }
        if (this.interactionAnimator != null) {
            this.interactionAnimator.reset();
        }
    }

    @Override
    public void onPlaybackStarted() {
        // The comment guide needs at least 10 adapter items. onCommentsLoaded applies the same
        // threshold, but only after the first onPlaybackStarted has set playbackStarted.
        if (GuideManager.isCommentGuideNeeded()
                && this.recyclerView != null
                && this.recyclerView.getAdapter() != null
                && this.recyclerView.getAdapter().getItemCount() >= 10) {
            // Goes through showGuideOnce with id 1, so the scheduler decides whether the comment
            // scroll guide is actually shown.
            showScrollGuide();
        }
        // playbackStarted only ever goes from false to true. It gates the guide in
        // onCommentsLoaded.
        if (!this.playbackStarted) {
            this.playbackStarted = true;
        }
    }

    @Override
    public void setMoreButtonVisible(boolean visible) {
        if (this.moreButtonRight != null) {
            this.moreButtonRight.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.moreButtonRight.setTag(visible ? "1" : "0");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Notifies the listener before the keyboard is hidden and the activity finishes.
            case R.id.ivBack:
                if (actionListener != null) {
                    actionListener.onBackClick();
                }
                KeyboardUtil.hideKeyboard(this.activity);
                activity.finish();
                break;
            case R.id.tv_author_name:
            case R.id.iv_author_cover_right:
                Analytics.getInstance()
                        .logEvent("video_detail_to_author", "type", 1);
                if (actionListener != null) {
                    actionListener.onAuthorClick();
                }
                break;
            case R.id.iv_more:
            case R.id.iv_video_more_top:
                if (actionListener != null) {
                    actionListener.onMoreClick();
                }
                break;
            case R.id.ivFollow_right:
                if (actionListener != null) {
                    actionListener.onFollowClick(2);
                }
                break;
            case R.id.comment_layout_right:
                if (actionListener != null) {
                    actionListener.onCommentClick();
                }
                break;
            case R.id.share_layout_right:
                if (actionListener != null) {
                    actionListener.onShareClick(2);
                }
                break;
            case R.id.duet_layout_right:
                if (actionListener != null) {
                    actionListener.onDuetClick();
                }
                break;
            case R.id.rlTopBar:
                // a second tap within 800 ms scrolls back to the top
                long current = System.currentTimeMillis();
                // For example, taps at 1000 ms and 1700 ms are 700 ms apart, which is within 800,
                // so the list jumps to position 0. Taps 900 ms apart do nothing.
                if (current - lastTopBarClickTime <= 800L) {
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                        KeyboardUtil.hideKeyboard(this.activity);
                    }
                }

                // Updated on every tap, including one that scrolled. A third tap 700 ms after the
                // second scrolls again.
                lastTopBarClickTime = current;
                break;
            case R.id.iv_video_share_top:
                if (actionListener != null) {
                    actionListener.onShareClick(1);
                }
                break;
            case R.id.iv_author_cover_top:
                Analytics.getInstance()
                        .logEvent("video_detail_to_author", "type", 3);
                if (actionListener != null) {
                    actionListener.onAuthorClick();
                }
                break;
            case R.id.ivFollow_top:
                if (actionListener != null) {
                    actionListener.onFollowClick(1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

    }

    @Override
    public void onReachTop() {
    }

    @Override
    public void onReachBottom() {
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        if (recyclerView != null) {
            int scrollTop = recyclerView.getScrollTop();
            updateContentOffset(scrollTop);
            boolean pastThreshold = isScrolledPastThreshold();
            if (!isAnimating) {
                // The top bar is shown only while the right bar is VISIBLE. It is made VISIBLE
                // before its alpha animates from 0 to 1.
                if (!isTopBarShown && pastThreshold && rightBar.getVisibility() == View.VISIBLE) {
                    topBar.setVisibility(View.VISIBLE);
                    showTopBar();
                    // Set after starting the animators. Their end callbacks run on a later frame
                    // of the main thread, so the flag is already true when they clear it.
                    isAnimating = true;
                } else if (isTopBarShown
                        && !pastThreshold
                        && topBar.getVisibility() == View.VISIBLE) {
                    // The right bar is INVISIBLE after showTopBar. It is made VISIBLE here so that
                    // its fade back in can be seen.
                    rightBar.setVisibility(View.VISIBLE);
                    hideTopBar();
                    isAnimating = true;
                }
            }
        }
    }

    @Override
    public void onScrolledUp(RecyclerView rv, int dy) {
    }

    @Override
    public void onScrolledDown(RecyclerView rv, int dy) {
    }

    @Override
    public void onItemCountChanged() {

    }

    @Override
    public void onFirstLayout() {
        int deviceHeight = DeviceUtils.getScreenHeight(this.activity);
        int viewHeight = this.interactionView.getHeight();
        if (viewHeight > deviceHeight) {
            translateBottomContent(deviceHeight - viewHeight);
        }
    }

    /**
     * Moves only the header and the right button column. The rest of the interaction view stays in
     * place.
     */
    private void translateBottomContent(int dy) {
        this.videoHeaderLayout.setTranslationY(dy);
        this.buttonLayoutRight.setTranslationY(dy);
    }

    /**
     * Reduces the upward shift as the list scrolls. For example, with a view of 2200px and a
     * screen of 1920px, scrollTop 100 gives dy 180 and a shift of -180. At scrollTop 300, dy is
     * -20 and is clamped to 0. Once scrollTop exceeds the view height, the last shift is kept.
     */
    private void updateContentOffset(int scrollTop) {
        int deviceHeight = DeviceUtils.getScreenHeight(this.activity);
        int viewHeight = this.interactionView.getHeight();
        if (deviceHeight < viewHeight) {
            if (scrollTop <= viewHeight) {
                int dy = viewHeight - deviceHeight - scrollTop;
                if (dy < 0) {
                    dy = 0;
                }
                translateBottomContent(-dy);
            }
        }
    }

    /**
     * Any first visible position above 0 counts as past the threshold. At position 0 the
     * expression reduces to -top of the first child. For example, top -400 gives 400 > 360 (true
     * at density 3). A null child counts as not past. The layout manager must be a
     * LinearLayoutManager for the cast to hold.
     */
    private boolean isScrolledPastThreshold() {
        boolean pastThreshold = true;
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisiblePosition = manager.findFirstVisibleItemPosition();
        if (firstVisiblePosition <= 0) {
            View firstChild = manager.findViewByPosition(firstVisiblePosition);
            if (firstChild == null) {
                pastThreshold = false;
            } else {
                pastThreshold =
                        firstVisiblePosition * firstChild.getHeight() - firstChild.getTop()
                                > scrollThreshold;
            }
        }
        return pastThreshold;
    }

    private void showTopBar() {
        // The top bar fades in while the right bar fades out, both over 300 ms with the same
        // easing. Only the fade-in has an end listener, and that listener finalizes the state.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(topBar, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setInterpolator(EasingFactory.create(9));
        fadeIn.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        topBar.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the right bar's layout space. Its visibility is checked
                        // in onScrolled, so a later show transition is not started while it is
                        // INVISIBLE.
                        rightBar.setVisibility(View.INVISIBLE);

                        // The back icon switches to a dark variant while the top bar is shown and
                        // back to a light one in hideTopBar.
                        backButton.setImageResource(R.drawable.detail_back_black);

                        // The tag "1" records that setMoreButtonVisible asked for the more button to be
                        // shown. Only in that case is it hidden here and restored in hideTopBar,
                        // so a button hidden by setMoreButtonVisible(false) stays hidden across top bar
                        // toggles.
                        if ("1".equals(moreButtonRight.getTag())) {
                            moreButtonRight.setVisibility(View.GONE);
                        }
                        isAnimating = false;
                        isTopBarShown = true;
                    }
                });
        fadeIn.start();

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rightBar, "alpha", 1f, 0f);
        fadeOut.setInterpolator(EasingFactory.create(9));
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    private void hideTopBar() {
        // The fade-out end listener hides the top bar, shows the right bar and clears both flags.
        // The right bar fades in at the same time through fadeInView.
        interactionAnimator.fadeOutView(
                topBar,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        topBar.setVisibility(View.GONE);
                        rightBar.setVisibility(View.VISIBLE);

                        backButton.setImageResource(R.drawable.detail_back_white);

                        if ("1".equals(moreButtonRight.getTag())) {
                            moreButtonRight.setVisibility(View.VISIBLE);
                        }

                        isAnimating = false;
                        isTopBarShown = false;
                    }
                });
        interactionAnimator.fadeInView(rightBar);
    }

    /**
     * GONE always hides the top follow button, but collapses the background and the width to 32dp
     * only when no follow animation is running. Any other value shows both and widens the area to
     * 65dp. The cover layout's parent must be a LinearLayout for the params cast.
     */
    private void setFollowVisibility(int visibility) {
        if (View.GONE == visibility) {
            followButtonTop.setVisibility(View.GONE);
            if (!isFollowAnimating) {
                followBgTop.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) followCoverLayoutTop.getLayoutParams();
                lp.width =
                        activity.getResources()
                                .getDimensionPixelSize(R.dimen.general_size_32dp);
            }
        } else {
            followButtonTop.setVisibility(View.VISIBLE);
            followBgTop.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) followCoverLayoutTop.getLayoutParams();
            lp.width =
                    activity.getResources()
                            .getDimensionPixelSize(R.dimen.general_size_65dp);
        }
    }

    /*play follow animation*/
    private void playFollowAnimation() {
        isFollowAnimating = true;
        followAnimator.crossFade(
                followButtonTop,
                followedIconTop,
                new AnimatorEndListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        followedIconTop.postDelayed(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        new PanelAnimator()
                                                .collapseWidthAndFade(
                                                        followCoverLayoutTop,
                                                        followBgTop,
                                                        activity
                                                                .getResources()
                                                                .getDimensionPixelSize(
                                                                        R.dimen
                                                                                .general_size_65dp),
                                                        activity
                                                                .getResources()
                                                                .getDimensionPixelSize(
                                                                        R.dimen
                                                                                .general_size_32dp),
                                                        followedIconTop,
                                                        new AnimatorEndListener() {
                                                            @Override
                                                            public void onAnimationEnd(
                                                                    Animator animation) {
                                                                isFollowAnimating = false;
                                                                setFollowVisibility(View.GONE);
                                                            }
                                                        });
                                        // The button's alpha and rotation are restored as soon as
                                        // the collapse starts, so a later
                                        // setFollowVisibility(VISIBLE) shows it in its normal
                                        // state.
                                        followButtonTop.setAlpha(1);
                                        followButtonTop.setRotation(0);
                                    }
                                },
                                300);
                    }
                });
    }

    /**
     * Right-bar counterpart of the follow animation. After the cross-fade, it waits 500 ms, hides
     * both icons and restores the follow button's alpha and rotation.
     */
    private void hideFollowIcons() {
        followAnimator.crossFade(
                followButtonRight,
                followedIconRight,
                new AnimatorEndListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        followedIconRight.postDelayed(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        followedIconRight.setVisibility(View.GONE);
                                        followButtonRight.setVisibility(View.GONE);
                                        followButtonRight.setAlpha(1);
                                        followButtonRight.setRotation(0);
                                    }
                                },
                                500);
                    }
                });
    }

    /**
     * Empty or null text leaves the previous count, initially "0", in place.
     */
    private void setViewsText(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.viewsCountText.setText(
                    String.format(
                            activity.getResources().getString(R.string.video_views),
                            UgcUtils.formatCount(text)));
        }
    }

    private boolean isDuetEligible(UgcVideo video) {
        return InteractionAvailability.isInteractionAllowed(video);
    }

    /**
     * Both checks must pass: interaction must be allowed and the video's merge must have
     * succeeded.
     */
    private boolean hasDuet(UgcVideo video) {
        return this.isDuetEligible(video) && video != null && video.isMergeSucceeded();
    }

    /**
     * The music tag is bound first because its presence lowers the chip limit. getTagLimit is
     * called with hasDuet false, so the limit is 3 without music and 2 with it.
     */
    private void bindTags(UgcVideo video) {
        hideTagViews();

        if (video != null) {
            boolean hasMusic = bindMusicTag(video);
            int normalShowCount = getTagLimit(false, hasMusic);
            bindTagList(video, normalShowCount);
        }
    }

    private void hideTagViews() {
        this.authorNameText.setVisibility(View.GONE);
        this.videoTitleText.setVisibility(View.GONE);
        this.duetTagContainer.setVisibility(View.GONE);
        this.videoTagContainer.setVisibility(View.GONE);
        this.musicTagLayout.setVisibility(View.GONE);
        this.musicNoteLayout.setVisibility(View.GONE);
    }

    /**
     * The first enabled entity in getComments becomes the music tag, and the method returns true
     * right after it, so any later enabled entities are ignored. It returns false when the list is
     * null, empty or has no enabled entity.
     */
    private boolean bindMusicTag(UgcVideo video) {
        if (video.getComments() != null && !video.getComments().isEmpty()) {
            for (final UGCSearchEntity tag : video.getComments()) {
                if (tag.isEnabled()) {
                    this.musicTagLayout.setVisibility(View.VISIBLE);
                    this.musicNoteLayout.setVisibility(View.VISIBLE);

                    this.musicTagNormal.setText(tag.getKeyword());
                    this.musicTagCycle.setText(tag.getKeyword());
                    this.musicTagCycle.hideOffscreen();
                    this.musicTagLayout.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The entity's text selects the action: a hashtag opens the
                                    // topic by URL, and a webview opens a web page. Either way,
                                    // and for any other text, the click is reported.
                                    if (ShareManager.ShareTarget.hashtag.toString().equals(tag.getText())) {
                                        TopicLauncher.launchTopicById(
                                                activity,
                                                tag.getUrl(),
                                                PageRoutes.PageName.video_detail.toString());
                                    }
                                    else if (ShareManager.ShareTarget.webview.toString().equals(tag.getText())) {
                                        NavigationUtils.openWebView(activity, tag.getCover(), tag.getUrl(), tag.getKeyword(), true, PageRoutes.PageName.video_detail.toString());
                                    }
                                    DuetReporter.reportMusicTagClick();
                                }
                            });

                    interactionAnimator.playFloatingHearts(
                            this.musicNoteFirst, this.musicNoteSecond, this.musicNoteThird);

                    // The marquee starts 500 ms after binding, on the main handler.
                    mainHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    musicTagNormal.start();
                                    musicTagCycle.restart();
                                }
                            },
                            500l);
                    DuetReporter.reportMusicTagShow();

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disabled entities become plain tag chips, capped at normalShowCount. For example, five
     * disabled entities with a music tag present give a cap of 2, so the first two in list order
     * are shown. The container is made visible even when no chip is added.
     */
    private void bindTagList(final UgcVideo video, int normalShowCount) {
        if (video.getComments() != null && !video.getComments().isEmpty()) {
            this.videoTagContainer.removeAllViews();
            videoTagContainer.setVisibility(View.VISIBLE);

            List<UGCTextSegment> normalTags =
                    new ArrayList<UGCTextSegment>(video.getComments().size());

            for (UGCSearchEntity tag : video.getComments()) {
                if (!tag.isEnabled()) {
                    UGCTextSegment item = new UGCTextSegment();
                    item.text = tag.getKeyword();
                    item.tag = tag;

                    normalTags.add(item);
                }
            }

            int num = normalShowCount > normalTags.size() ? normalTags.size() : normalShowCount;
            for (int i = 0; i < num; ++i) {
                final UGCTextSegment segment = normalTags.get(i);
                View itemView =
                        LayoutInflater.from(activity)
                                .inflate(R.layout.ugc_video_tag_item, videoTagContainer, false);
                TextView itemDesp = (TextView) itemView.findViewById(R.id.item_desp);
                // The keyword must be non-null and non-empty: its first character is dropped and
                // the rest is trimmed for display.
                itemDesp.setText(segment.text.substring(1).trim());

                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Chips use the same text-based routing as the music tag (topic
                                // for a hashtag, web page for webview) but report nothing.
                                if (segment.tag != null) {
                                    if (ShareManager.ShareTarget.hashtag.toString().equals(segment.tag.getText())) {
                                        TopicLauncher.launchTopicById(
                                                activity,
                                                segment.tag.getUrl(),
                                                PageRoutes.PageName.video_detail.toString());
                                    }
                                    else if (ShareManager.ShareTarget.webview.toString().equals(segment.tag.getText())) {
                                        NavigationUtils.openWebView(activity, segment.tag.getCover(), segment.tag.getUrl(), segment.tag.getKeyword(), true, PageRoutes.PageName.video_detail.toString());
                                    }
                                }
                            }
                        });
                videoTagContainer.addView(itemView);
            }
        }
    }

    /**
     * Starts at 3 and subtracts one for each of duet and music. Both give 1, either one alone
     * gives 2, and neither gives 3.
     */
    private int getTagLimit(boolean hasDuet, boolean hasMusic) {
        int normalShowCount = 3;
        if (hasDuet) {
            if (hasMusic) {
                normalShowCount -= 2;
            } else {
                normalShowCount -= 1;
            }
        } else {
            if (hasMusic) {
                normalShowCount -= 1;
            }
        }

        return normalShowCount;
    }

    /**
     * Only in developer mode with a non-empty ugcId is that id shown. Otherwise the text stays
     * hidden.
     */
    private void setDescription(UgcVideo video) {
        if (AppConfig.developerMode && video != null && !TextUtils.isEmpty(video.ugcId)) {
            this.otherInfoText.setText(video.ugcId);
            this.otherInfoText.setVisibility(View.VISIBLE);
        } else {
            this.otherInfoText.setVisibility(View.GONE);
        }
    }

    /**
     * Guide id 1. When the scheduler runs the callback, the guide controller is bound to the
     * recycler view.
     */
    private void showScrollGuide() {
        scheduler.showGuideOnce(1, new RefreshCallback() {
            @Override
            public void onShowGuide() {
                guideController.bindRecyclerView(recyclerView);
            }
        });
    }

    /**
     * Builds a 100x44dp bubble with a 6x4dp arrow on its right side, centered, and adds it to the
     * interaction layout. It is positioned 12dp right of the right avatar's window x, at half the
     * avatar's measured height below its window y.
     */
    private void showFollowGuide() {
        final int arrowHeight = DensityUtil.dpToPx(activity, 4.0F),
                arrowWidth = DensityUtil.dpToPx(activity, 6.0F),
                guideWidth = DensityUtil.dpToPx(activity, 100.0F),
                guideHeight = DensityUtil.dpToPx(activity, 44.0F),
                followButtonWidth = DensityUtil.dpToPx(activity, 12.0F);
        final UgcGuide guide = new UgcGuide(activity, guideWidth, guideHeight);
        guide.setArrowSize(arrowHeight, arrowWidth);
        guide.setArrow(GuideBackgroud.ArrowSide.RIGHT, GuideBackgroud.ArrowAlign.CENTER, 0);
        interactionLayout.addView(guide);
        int[] location = new int[2];
        View avatarView = interactionView.findViewById(R.id.iv_author_cover_right);
        avatarView.getLocationInWindow(location);
        guide.positionViews(
                location[0] + followButtonWidth, location[1] + avatarView.getMeasuredHeight() / 2);
        guide.setText(R.string.guide_follow);
        if (guideController != null) {
            guideController.animateTransition(
                    guide,
                    followButtonRight,
                    new AnimatorEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            guide.setVisibility(View.GONE);
                            interactionLayout.setOnTouchListener(null);
                        }
                    });
            // While the guide shows, the layout consumes every touch, and an UP or CANCEL resets
            // the guide controller. The transition's end listener hides the bubble and removes
            // this touch listener.
            interactionLayout.setOnTouchListener(
                    new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    guideController.reset();
                                    break;
                            }
                            return true;
                        }
                    });
        }
    }

    /**
     * Logged-out taps go through the like button's click instead of playing effects. An IPL video
     * (isIpl) plays the burst icons, and any other spawns the like icon at (x, y), offset 15dp
     * left and 60dp up.
     */
    @Override
    public void showLikeEffect(float x, float y, boolean isIpl) {
        if (!LoginManager.isLoggedIn()) {
            this.likeButtonRight.performClick();
        } else {
            if (isIpl) {
                interactionAnimator.playHeartBurst(activity, iplHeartIcon, iplBatIcon, iplBallIcon, ipl6Icon);
            } else {
                interactionAnimator.showLikeIcon(
                        activity,
                        x,
                        y,
                        likeIconOffsetX,
                        likeIconOffsetY,
                        interactionLayout,
                        mainHandler);
            }
        }
    }

    @Override
    public void onCommentsLoaded(int count) {
        if (GuideManager.isCommentGuideNeeded()
                && playbackStarted
                && count >= 10) {
            showScrollGuide();
        }
    }

    @Override
    public void refreshVideo(UgcVideo video) {
        if (LoginManager.isLoggedIn()
                && video != null
                && video.getUploaderUid() != null
                && video.getUploaderUid().equals(LoginManager.getUid())) {
            User currentUser = LoginManager.getCurrentUser();
            if (currentUser != null) {
                try {
                    ImageLoaderManager.getInstance().displayImageDirect(
                            currentUser.getAvatar_url(), authorAvatarTop,
                            ImageLoaderManager.buildFadeOptions(R.drawable.ugc_user_default_avatar));

                    ImageLoaderManager.getInstance().displayImageDirect(
                            currentUser.getAvatar_url(), authorAvatarRight,
                            ImageLoaderManager.buildFadeOptions(R.drawable.ugc_user_default_avatar));
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }

                String userName = currentUser.getNickname();
                if (TextUtils.isEmpty(userName)) {
                    authorNameText.setVisibility(View.GONE);
                } else {
                    authorNameText.setVisibility(View.VISIBLE);
                    authorNameText.setText(userName);
                }
            }
        }
    }

    /**
     * Hides the right follow button and collapses the top follow area, unless a top follow
     * animation is still running.
     */
    private void hideFollowButton() {
        this.followButtonRight.setVisibility(View.GONE);
        setFollowVisibility(View.GONE);
    }

    private void resetLikeBackground() {
        this.likeButtonRight.setBackgroundResource(R.drawable.detail_like);
        this.likeButtonTop.setBackgroundResource(R.drawable.detail_top_like);
    }

    @Override
    public void updateFollowState(boolean isFollowed, boolean needAnimation, int type) {
        if (needAnimation) {
            if (type == 1) {
                playFollowAnimation();
            } else {
                hideFollowIcons();
            }
        } else {
            followedIconRight.setVisibility(View.GONE);
            followButtonRight.setVisibility(isFollowed ? View.GONE : View.VISIBLE);
            // Left alone during playFollowAnimation, whose collapse fades this icon itself.
            if (!isFollowAnimating) {
                followedIconTop.setVisibility(View.GONE);
            }
            if (isFollowed) {
                followButtonTop.setImageResource(R.drawable.detail_followed);
                setFollowVisibility(View.GONE);
            } else {
                followButtonTop.setImageResource(R.drawable.detail_follow);
                setFollowVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Backgrounds and checked states of both like buttons are set together so they always match.
     * The animation plays only when asked for. isIpl (the video's ipl666 flag) picks the burst
     * icons over the single pulse.
     */
    @Override
    public void updateLikeState(boolean likeFlag, boolean shouldShowAnimation,
            boolean isIpl) {
        likeButtonRight.setBackgroundResource(likeFlag ? R.drawable.detail_liked : R.drawable.detail_like);
        likeButtonRight.setChecked(likeFlag);
        likeButtonTop.setBackgroundResource(
                likeFlag ? R.drawable.detail_top_liked : R.drawable.detail_top_like);
        likeButtonTop.setChecked(likeFlag);
        if (shouldShowAnimation) {
            if (isIpl) {
                interactionAnimator.playHeartBurst(activity, iplHeartIcon, iplBatIcon, iplBallIcon, ipl6Icon);
            } else {
                // The single pulse uses the like icon view, and the main handler is passed for its
                // timing.
                interactionAnimator.pulseView(likeIcon, mainHandler);
            }
        }
    }

    @Override
    public void setLikeCount(String likeCount) {
        if (likeCountText != null && !TextUtils.isEmpty(likeCount)) {
            try{
                likeCountText.setText(UgcUtils.formatCount(likeCount));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setCommentCount(String commentCount) {
        if (!TextUtils.isEmpty(commentCount)) {
            this.commentCountText.setText(UgcUtils.formatCount(commentCount));
        }
    }

    @Override
    public void setShareCount(String shareCount) {
        if(!TextUtils.isEmpty(shareCount)){
            this.shareCountText.setText(UgcUtils.formatCount(shareCount));
        }
        if (shareCountText != null && !TextUtils.isEmpty(shareCount)) {
            try{
                int intShareNum =Integer.parseInt(shareCount);
                if(intShareNum > 0) {
                    shareCountText.setText(UgcUtils.formatCount(shareCount));
                } else {
                    shareCountText.setText(R.string.ugc_video_share);
                }
            } catch(Exception e) {
                e.printStackTrace();
                shareCountText.setText(R.string.ugc_video_share);
            }
        }
    }

    @Override
    public void setDuetVisible(boolean visible) {
        this.duetLayoutRight.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each key maps to a follow button click, which goes through onClick to onFollowClick(1) for the
     * top bar and onFollowClick(2) for the right bar. Unknown keys do nothing.
     */
    @Override
    public void clickFollowButton(String clickFrom) {
        switch(clickFrom) {
            case "detail_follow_top":
                followButtonTop.performClick();
                break;
            case "detail_follow_right":
                followButtonRight.performClick();
                break;
            default:
                break;
        }
    }

    private boolean isOwnVideo(UgcVideo video) {
        // A signed-out viewer gets an empty uid, so no video counts as their own.
        String uid = (LoginManager.isLoggedIn() ? LoginManager.getUid() : "");
        return !TextUtils.isEmpty(uid) && video != null && uid.equals(video.getUploaderUid());
    }

    @Override
    public void onDoubleTap(float x, float y) {
        actionListener.onDoubleTapLike(x, y);
    }

    @Override
    public void onLongPress() {
        actionListener.onLongPress();
    }
}
