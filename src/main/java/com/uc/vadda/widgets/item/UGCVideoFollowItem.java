/*
 * Renders one card on the follow page: the cover at the poster's aspect ratio, the uploader's
 * avatar and, in the like field, the relative upload time, while the title is bound but hidden.
 * bindItem stores the video in the inherited ugcVideo field, which a delayed avatar load checks
 * before running. It resizes the cover image and its mask to the same height, then gives the whole
 * card that height plus UgcFeedAdapter.smallIconSize as its RecyclerView params. It returns the
 * requested cover URL, or an empty string when the video is null.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcFeedAdapter;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

/**
 * Follow页的视频item
 */
public class UGCVideoFollowItem extends FlUGCVideoShowLogItem {
    /**
     * Both are taken from the layout on the first bind and edited in place afterwards; keeping
     * them at the same height lets the placeholder mask line up with the image.
     */
    private FrameLayout.LayoutParams coverLayoutParams;
    private FrameLayout.LayoutParams maskLayoutParams;

    private ImageView coverImage;
    private View coverMask;
    private ImageView authorAvatar;
    private TextView titleText;
    private TextView likeCount;

    private int avatarSize;
    private int avatarSizeCopy;

    private int position;

    private float cornerRadius;
    private int paddingPx;
    /**
     * One drawable is used both as the mask background and as the cover placeholder; its colour is
     * overwritten on each uncached bind.
     */
    private GradientDrawable cornerBackground;

    public UGCVideoFollowItem(Context context) {
        this(context, null, 0);
    }

    public UGCVideoFollowItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoFollowItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.ugc_video_follow_list_item, this);

        avatarSize = DensityUtil.dpToPx(context, 24f);
        avatarSizeCopy = avatarSize;

        coverImage = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        authorAvatar = (ImageView) findViewById(R.id.iv_author_cover);
        titleText = (TextView) findViewById(R.id.tv_video_title);
        likeCount = (TextView) findViewById(R.id.tv_video_like);

        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);
        paddingPx = (int) getResources().getDimension(R.dimen.general_size_10dp);

        cornerBackground = new GradientDrawable();
        cornerBackground.setCornerRadius(cornerRadius);
    }

    /**
     * A null video leaves every view as it was and returns an empty string; otherwise the cover
     * width is screenWidth minus horizontalPadding, and pos chooses the placeholder colour.
     */
    public String bindItem(UgcVideo video, int screenWidth, int horizontalPadding, int pos,
                           DisplayImageOptions coverOptions, DisplayImageOptions avatarOptions, ImageLoadingListener listener) {
        this.ugcVideo = video;
        this.position = pos;

        String url = "";
        if (video != null) {
            titleText.setText(video.getTitle());
            titleText.setVisibility(View.GONE);
            likeCount.setText(getResources().getString(R.string.ugc_feed_likes, UgcUtils.formatCount(video.getLikeNum())));
            // 显示上传时间
            likeCount.setText(UgcUtils.formatRelativeTime(getContext(), video.getUploadTime()));

            int coverWidth = screenWidth - horizontalPadding;
            int coverHeight = 0;
            // The height keeps the poster's aspect ratio. For example, a 1280x720 poster on a
            // 340px-wide cover gives 720/1280*340 = 191.25, truncated to 191. A poster width of
            // zero or less makes the cover square.
            if (video.getPosterWidth() > 0) {
                coverHeight = (int) (video.getPosterHeight() * 1.0f / video.getPosterWidth() * (coverWidth));
            } else {
                coverHeight = coverWidth;
            }

            // Here the cover ImageView itself is resized, not a wrapper layout, and the mask below
            // is resized to the same height separately.
            if (coverLayoutParams == null) {
                coverLayoutParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
                if (coverLayoutParams == null) {
                    coverLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight);
                }
            }

            // 不相等时，重新设置
            if (coverLayoutParams.width != coverWidth || coverLayoutParams.height != coverHeight) {
                // The width is stored as MATCH_PARENT, so only the computed height actually
                // constrains the cover.
                coverLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                coverLayoutParams.height = coverHeight;
                coverImage.setLayoutParams(coverLayoutParams);
            }

            if (maskLayoutParams == null) {
                maskLayoutParams = (FrameLayout.LayoutParams) coverMask.getLayoutParams();
                if (maskLayoutParams == null) {
                    maskLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight);
                }
            }

            if (maskLayoutParams.width != coverWidth || maskLayoutParams.height != coverHeight) {
                maskLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                maskLayoutParams.height = coverHeight;
                coverMask.setLayoutParams(maskLayoutParams);
            }

            try {
                url = UgcUtils.buildDefaultCoverUrl(video);
                // A memory-cache hit shows the cover without a mask and without calling the
                // caller's listener; otherwise the position-coloured rounded placeholder fills
                // both views until the load finishes.
                if (ImageLoaderManager.isInMemoryCache(url)) {
                    coverMask.setVisibility(View.GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverImage, coverOptions);
                } else {
                    cornerBackground.setColor(getResources().getColor(UgcUtils.getCoverColor(pos)));
                    coverMask.setBackgroundDrawable(cornerBackground);
                    coverMask.setVisibility(View.VISIBLE);

                    coverImage.setImageDrawable(cornerBackground);
                    ImageLoaderManager.getInstance().displayImageDirectWithListener(url, coverImage, coverOptions, listener);
                }
            } catch (OutOfMemoryError | Exception e) {

            }

            // The card height is the cover height plus UgcFeedAdapter.smallIconSize, so this must
            // follow the cover params update above.
            setLayoutParams(new RecyclerView.LayoutParams(coverLayoutParams.width, coverLayoutParams.height+UgcFeedAdapter.smallIconSize));

            try {
                // The avatar is shown immediately only when the small-image cache holds it;
                // otherwise the default avatar appears and the load is retried after 200 ms.
                if (ImageLoaderManager.getInstance().isSmallImageCached(video.getUploaderPoster())) {
                    ImageLoaderManager.getInstance().displaySmallImageNoListener(video.getUploaderPoster(), authorAvatar, avatarOptions);
                } else {
                    authorAvatar.setImageResource(R.drawable.ugc_user_default_avatar);
                    coverImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the card was rebound to a different video during the delay, this
                            // reference check drops the stale avatar load.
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
        return url;
    }
}
