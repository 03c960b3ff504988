/*
 * Renders one feed card for a UgcVideo whose type string decides its content: ordinary videos,
 * hashtag topics, and web or operation entries get different titles, like rows, subscripts and
 * avatar icons. bindItem is the entry point. It stores the video and position, calls bindLike,
 * bindSubscript and bindShare, sizes the cover from the poster's aspect ratio, and gives the card
 * a RecyclerView height of the cover plus UgcFeedAdapter.smallIconSize. A long press on a video
 * card shows a dislike overlay that posts a UGCVideoDislikeEvent and sends a feedback request. On
 * detaching from the window, the card closes the inherited draw record and notifies the visibility
 * listener.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.api.request.ItemFeedbackRequest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.event.UGCVideoDislikeEvent;
import com.uc.vadda.manager.ShareChannel;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcFeedAdapter;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

import org.greenrobot.eventbus.EventBus;

/**
 * feed页的视频item
 */

public class UGCVideoFeedItem extends FlUGCVideoShowLogItem {
    private ImageView coverImage;
    private View coverMask;

    private ImageView authorAvatar;
    private ImageView likeIcon;
    private int avatarSize;
    private int avatarSizeCopy;

    private RelativeLayout warpLayout;
    private TextView titleText;
    private TextView likeCount;
    private TextView subscriptText;
    private View titleBackground;

    /**
     * The wrapper's layout params are read once on the first bind and then edited in place on
     * every later bind.
     */
    private FrameLayout.LayoutParams coverLayoutParams;

    /**
     * The share controls stay uninflated until a followed video makes this stub visible.
     */
    private ViewStub shareStub;
    private TextView debugText;
    /**
     * Kept so that bindShare can construct a ShareManager.
     */
    private Context context;
    private int position;

    private float cornerRadius;
    private int spacingPx;
    private GradientDrawable cornerBackground;

    /**
     * The dislike overlay is inflated by the first long press on a video card.
     */
    private ViewStub dislikeStub;

    public UGCVideoFeedItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoFeedItem(Context context) {
        this(context, null, 0);
    }

    public UGCVideoFeedItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        inflate(context, R.layout.ugc_video_feed_list_item, this);

        avatarSize = DensityUtil.dpToPx(context, 24f);
        avatarSizeCopy = avatarSize;

        coverImage = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        warpLayout = (RelativeLayout) findViewById(R.id.rlWarrp);
        authorAvatar = (ImageView) findViewById(R.id.iv_author_cover);
        likeIcon = (ImageView) findViewById(R.id.iv_video_like);
        titleText = (TextView) findViewById(R.id.tv_video_title);
        likeCount = (TextView) findViewById(R.id.tv_video_like);
        subscriptText = (TextView) findViewById(R.id.tv_video_subscript);
        titleBackground = findViewById(R.id.viewTitlebg);
        shareStub = (ViewStub) findViewById(R.id.viewStub1);
        debugText = (TextView) findViewById(R.id.tvDebug);
        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);
        spacingPx = (int) getResources().getDimension(R.dimen.general_size_10dp);

        cornerBackground = new GradientDrawable();
        cornerBackground.setCornerRadius(cornerRadius);

        dislikeStub = (ViewStub) findViewById(R.id.view_stub_dislike);

        // 长按显示不喜欢
        setOnLongClickListener(longClickListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Only cards of type "video" react; returning false for other types leaves the long
            // press unconsumed.
            if ("video".equals(ugcVideo.type)) {
                dislikeStub.setVisibility(VISIBLE);
                // Making the stub visible inflates it, so the dislike icon can only be found after
                // the previous line; its click listener is reassigned on every long press.
                findViewById(R.id.iv_dislike_icon).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击不喜欢后立即隐藏
                        dislikeStub.setVisibility(GONE);
                        // The dislike is broadcast by video id, and the feedback request carries
                        // an empty user id when nobody is logged in.
                        EventBus.getDefault().post(new UGCVideoDislikeEvent(ugcVideo.getId()));
                        String userId = "";
                        if (LoginManager.isLoggedIn()) {
                            userId = LoginManager.getUid();
                        }
                        ItemFeedbackRequest.create(ugcVideo, userId, "1").execute();
                    }
                });

                // A one-shot listener: the first scroll change in this view tree removes it and
                // hides the overlay, and each long press registers a fresh one.
                getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // 滚动时立即隐藏
                        getViewTreeObserver().removeOnScrollChangedListener(this);
                        dislikeStub.setVisibility(GONE);
                    }
                });
                return true;
            }
            return false;
        }
    };

    /**
     * Returns the cover URL requested from the loader, or null when video is null, in which case
     * the views keep their previous content. The cover width is screenWidth minus
     * horizontalPadding, and pos chooses the placeholder colour.
     */
    public String bindItem(UgcVideo video, int screenWidth, int horizontalPadding, int pos,
                           DisplayImageOptions coverOptions, DisplayImageOptions avatarOptions, ImageLoadingListener listener) {
        this.ugcVideo = video;
        this.position = pos;

        String url = null;
        if (video != null) {
            // Reset to two lines on every bind because hashtag cards lower it to one, and the view
            // may be reused for another type.
            titleText.setMaxLines(2);
            titleText.setText(video.getTitle());

            // 设置赞的数量和图标
            bindLike(video);
            // 设置subscript
            bindSubscript(video);

            int coverWidth = screenWidth - horizontalPadding;
            int coverHeight = 0;
            // The height keeps the poster's aspect ratio. For example, a 720x1280 poster on a
            // 340px-wide cover gives 1280/720*340 = 604.4, truncated to 604. A poster width of
            // zero or less skips the division and makes the cover square.
            if (video.getPosterWidth() > 0) {
                coverHeight = (int) (video.getPosterHeight() * 1.0f / video.getPosterWidth() * (coverWidth));
            } else {
                coverHeight = coverWidth;
            }

            // 合成视频的封面宽高相等
            if ("video".equals(video.type) && video.hasMergeVideo()) {
                coverHeight = coverWidth;
            }

            // Taken from the wrapper's inflated layout; a new FrameLayout params object is created
            // only when the wrapper has none, and it is applied by the block below.
            if (coverLayoutParams == null) {
                coverLayoutParams = (FrameLayout.LayoutParams)warpLayout.getLayoutParams();
                if (coverLayoutParams == null){
                    coverLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight);
                }
            }

            //不相等时，重新设置LayoutParams
            if (coverLayoutParams.width != coverWidth || coverLayoutParams.height != coverHeight) {
                // The width is written as MATCH_PARENT, so the cover fills the card horizontally
                // and only the computed height takes effect.
                coverLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                coverLayoutParams.height = coverHeight;
                warpLayout.setLayoutParams(coverLayoutParams);
            }

            //设置分享按钮
            bindShare(video);

            try {
                url = UgcUtils.buildDefaultCoverUrl(video);
                // A memory-cache hit shows the cover at once without a mask; otherwise both the
                // mask and the image show a rounded placeholder coloured by pos until the load
                // finishes.
                if (ImageLoaderManager.isInMemoryCache(url)) {
                    coverMask.setVisibility(GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverImage, coverOptions);
                } else {
                    cornerBackground.setColor(getResources().getColor(UgcUtils.getCoverColor(pos)));
                    coverMask.setBackgroundDrawable(cornerBackground);
                    coverMask.setVisibility(View.VISIBLE);

                    coverImage.setImageDrawable(cornerBackground);
                    // The caller's listener is passed only on this uncached path; a cache hit
                    // displays the cover without calling it.
                    ImageLoaderManager.getInstance().displayImageDirectWithListener(url, coverImage, coverOptions, listener);
                }
            } catch (OutOfMemoryError | Exception e) {

            }

            // The card's own height is the wrapper height plus UgcFeedAdapter.smallIconSize, taken
            // from the params updated above, so this must run after them.
            setLayoutParams(new RecyclerView.LayoutParams(coverLayoutParams.width, coverLayoutParams.height + UgcFeedAdapter.smallIconSize));

            // Video cards hide the title and its background; every other type shows both.
            if ("video".equals(video.type)) {
                titleText.setVisibility(View.GONE);
                titleBackground.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleBackground.setVisibility(View.VISIBLE);
            }

            // hashtag 设置icon
            if ("hashtag".equals(video.type)) {
                titleText.setMaxLines(1);
                if ("Prize".equalsIgnoreCase(video.description)) {
                    authorAvatar.setImageResource(R.drawable.hashtag_icon_prize);
                    subscriptText.setBackgroundResource(R.drawable.activity_feed_bg_list_item_prize);
                    subscriptText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hashtag_icon_prize_feed, 0, 0, 0);
                } else if ("Location".equalsIgnoreCase(video.description)) {
                    authorAvatar.setImageResource(R.drawable.hashtag_icon_location);
                    subscriptText.setBackgroundResource(R.drawable.activity_feed_bg_list_item_location);
                    subscriptText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hashtag_icon_location_feed, 0, 0, 0);
                } else if ("Music".equalsIgnoreCase(video.description)) {
                    authorAvatar.setImageResource(R.drawable.hashtag_icon_music);
                    subscriptText.setBackgroundResource(R.drawable.activity_feed_bg_list_item_music);
                    subscriptText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hashtag_icon_music_feed, 0, 0, 0);
                } else {
                    authorAvatar.setImageResource(R.drawable.hashtag_icon_hot);
                    subscriptText.setBackgroundResource(R.drawable.activity_feed_bg_list_item_hot);
                    subscriptText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hashtag_icon_hot_feed, 0, 0, 0);
                }
            } else if ("webview".equals(video.type) || "operation".equals(video.type)) {
                // Web and operation entries show the launcher icon instead of an uploader avatar.
                authorAvatar.setImageResource(R.drawable.ic_launcher);
            } else {
                try {
                    String authorPosterUrl = video.getUploaderPoster();
                    // A cached small avatar is shown at once; otherwise the default avatar appears
                    // and the load is posted on the cover view with a 200 ms delay.
                    if (ImageLoaderManager.getInstance().isSmallImageCached(authorPosterUrl)) {
                        ImageLoaderManager.getInstance().displaySmallImageNoListener(authorPosterUrl, authorAvatar, avatarOptions);
                    } else {
                        authorAvatar.setImageResource(R.drawable.ugc_user_default_avatar);
                        coverImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This compares references with the currently bound video: if the
                                // card was rebound during the delay, the stale avatar load is
                                // dropped.
                                if (ugcVideo != video) {
                                    return;
                                }
                                ImageLoaderManager.getInstance().displaySmallImageNoListener(video.getUploaderPoster(), authorAvatar, avatarOptions);
                            }
                        }, 200);
                    }
                } catch (OutOfMemoryError | Exception e) {

                }
            }

            // The ugcId overlay appears only in developer mode with a non-empty id; otherwise it
            // is hidden so a reused card does not keep it.
            if (AppConfig.developerMode && !TextUtils.isEmpty(video.ugcId)) {
                debugText.setText(video.ugcId);
                debugText.setBackgroundColor(Color.parseColor("#50000000"));
                debugText.setPadding(5, 5, 5, 5);
                debugText.setVisibility(VISIBLE);
            } else {
                debugText.setVisibility(GONE);
            }
        }

        return url;
    }

    private void bindLike(UgcVideo ugcVideo) {
        // 设置赞的数量和图标
        if ("webview".equals(ugcVideo.type) || "operation".equals(ugcVideo.type)) {
            // Web and operation entries show no like row at all.
            likeIcon.setVisibility(View.GONE);
            likeCount.setVisibility(View.GONE);
        } else {
            likeIcon.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);

            // 是否点赞
            boolean isLiked = ugcVideo.isLiked();
            if ("hashtag".equals(ugcVideo.type)) {
                // 个数
                likeIcon.setImageResource(R.drawable.topic_participant_icon);
                likeCount.setText(UgcUtils.formatCount(String.valueOf(ugcVideo.state)));
            } else {
                // The text is the formatted like number inserted into the ugc_feed_likes string,
                // and the icon colour follows isLiked.
                likeCount.setText(getResources().getString(R.string.ugc_feed_likes, UgcUtils.formatCount(ugcVideo.getLikeNum())));
                likeIcon.setImageResource(isLiked ? R.drawable.icon_rank_like_red : R.drawable.icon_rank_like_black);
            }
        }
    }

    private void bindSubscript(UgcVideo ugcVideo) {
        if (!"hashtag".equals(ugcVideo.type)) {
            subscriptText.setVisibility(GONE);
        } else {
            // An empty description is shown as "Hot", which matches the fallback icon set in
            // bindItem.
            String hashtag = !TextUtils.isEmpty(ugcVideo.description) ? ugcVideo.description : "Hot";
            subscriptText.setVisibility(VISIBLE);
            subscriptText.setText(hashtag);
        }
    }

    private void bindShare(final UgcVideo ugcVideo) {
        // Only followed videos show share controls; a new ShareManager is built on each bind so
        // the click handlers act on this video.
        if (ugcVideo.isFollowed()) {
            // Making the stub visible inflates it on first use, which is why the share views are
            // looked up only after this line.
            shareStub.setVisibility(View.VISIBLE);

            final ShareManager shareManager = new ShareManager(context, ShareManager.ShareTarget.ugc_video, "ugc_upload_video", ugcVideo);
            TextView shareMoreView = (TextView) findViewById(R.id.tvShareMore);
            shareMoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareManager.showUploadShareDialog(false);
                }
            });

            ImageView shareIconView = (ImageView) findViewById(R.id.ivShareIcon);
            final ShareChannel channel = shareManager.getDefaultPlatform();
            // With no default channel, the more button is hidden and tapping the icon opens the
            // share dialog instead.
            if (channel != null) {
                shareIconView.setImageResource(channel.getIconRes());
            } else {
                shareMoreView.setVisibility(View.GONE);
            }

            shareIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel == null) {
                        shareManager.showUploadShareDialog(false);
                    } else {
                        // A recognised channel name selects the matching platform; an unrecognised
                        // name goes to shareDirect without setting one.
                        if (channel.getName().equals("Facebook")) {
                            shareManager.setPlatform(ShareManager.SharePlatform.Facebook);
                        } else if (channel.getName().equals("WhatsApp")) {
                            shareManager.setPlatform(ShareManager.SharePlatform.WhatsApp);
                        } else if (channel.getName().equals("Messenger")) {
                            shareManager.setPlatform(ShareManager.SharePlatform.Messenger);
                        } else if (channel.getName().equals("Line")) {
                            shareManager.setPlatform(ShareManager.SharePlatform.Line);
                        }
                        shareManager.shareDirect();
                    }
                }
            });
        } else {
            shareStub.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Does nothing unless a bound video has a draw record. An endTime of zero marks the record
        // as still open, so only the first detach stamps the time; later detaches leave it
        // unchanged but still notify the listener.
        if (ugcVideo != null && ugcVideo.drawRecord != null) {
            //deactive
            if (ugcVideo.drawRecord.endTime == 0) {
                ugcVideo.drawRecord.endTime = System.currentTimeMillis();
            }
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(false);
            }
        }
    }
}
