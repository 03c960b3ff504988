/*
 * Lays out a topic video cell with a cover whose height follows the poster's aspect ratio and an
 * optional text subscript built from the description. bind() stores the video and sets the
 * subscript. It then computes the cover height, shows or hides a colored placeholder mask
 * depending on whether the cover is already in the memory cache, and starts displaying the cover.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.widgets.round.RoundTextView;

public class UGCTopicItemNew extends FlUGCVideoShowLogItem {
    private ImageView coverView;
    private View coverMask;
    private GradientDrawable maskDrawable;
    private RoundTextView subscriptView;

    public UGCTopicItemNew(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.ugc_topic_list_item_new, this);

        coverView = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        subscriptView = (RoundTextView) findViewById(R.id.video_subscript);

        maskDrawable = new GradientDrawable();
        maskDrawable.setCornerRadius(DensityUtil.dpToPx(context, 3.0F));
    }

    /**
     * ugcVideo is dereferenced without a null check, so it must not be null.
     */
    public void bind(UgcVideo ugcVideo,
                     int itemWidth,
                     int height,
                     int colorId,
                     DisplayImageOptions options) {
        this.ugcVideo = ugcVideo;

        setSubscript(ugcVideo.description);
        bindVideo(ugcVideo, itemWidth, height, colorId, options);
    }

    private void setSubscript(String subscription) {
        // A null or empty description hides the subscript. Otherwise every '#' is removed, so
        // "#dance #fun" shows "dance fun".
        if (TextUtils.isEmpty(subscription)) {
            subscriptView.setVisibility(GONE);
        } else {
            subscriptView.setVisibility(VISIBLE);
            subscriptView.setText(subscription.replace("#", ""));
        }
    }

    private void bindVideo(UgcVideo ugcVideo, int width, int height, int colorId,
                           DisplayImageOptions options) {
        // video cover
        int itemHeight;
        // Scales the poster's aspect ratio to the given width; the 1.0f forces float division.
        // Example: a 720x1280 poster at width 300 gives 1280/720*300 = 533.3, truncated to 533. A
        // non-positive poster width falls back to a square.
        if(ugcVideo.getPosterWidth() > 0) {
            itemHeight = (int) (1.0f * ugcVideo.getPosterHeight() /
                    ugcVideo.getPosterWidth() * width);
        } else {
            itemHeight = width;
        }
        // A "video" type with a merged video is always square, overriding the ratio.
        if ("video".equals(ugcVideo.type) && ugcVideo.hasMergeVideo()) {
            itemHeight = width;
        }

        String coverUrl = UgcUtils.buildDefaultCoverUrl(ugcVideo);
        // The mask's visibility must be decided before setCoverHeight(), which resizes the mask
        // only while it is visible.
        setMaskColor(coverUrl, colorId);

        setCoverHeight(itemHeight);
        ImageLoaderManager.getInstance().displayImageDirect(coverUrl, coverView, options);
    }

    private void setCoverHeight(int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) coverView.getLayoutParams();
        // Params are reassigned only on change, which spares a layout request when a reused cell
        // keeps its height.
        if (params.height != height) {
            params.height = height;
            coverView.setLayoutParams(params);
        }

        if (coverMask.getVisibility() == VISIBLE) {
            params = (FrameLayout.LayoutParams) coverMask.getLayoutParams();
            if (params.height != height) {
                params.height = height;
                coverMask.setLayoutParams(params);
            }
        }
    }

    private void setMaskColor(String coverUrl, int colorId) {
        // A cover already in memory shows at once, so the mask is hidden. Otherwise the same
        // rounded color drawable fills both the mask and the cover until the image arrives.
        if (ImageLoaderManager.isInMemoryCache(coverUrl)) {
            coverMask.setVisibility(GONE);
        } else {
            int colorResId = UgcUtils.getCoverColor(colorId);
            maskDrawable.setColor(getResources().getColor(colorResId));

            coverMask.setBackgroundDrawable(maskDrawable);
            coverMask.setVisibility(VISIBLE);
            coverView.setImageDrawable(maskDrawable);
        }
    }
}
