/*
 * Shows one rounded video cover in the discover list and reports taps with the bound video and its
 * position. bind sets the corner radius and loads the cover URL through ImageLoaderManager; when
 * the image is not in the memory cache, a colored placeholder picked by position is shown on a
 * mask layer and under the cover while the image loads. getVideoId feeds the show-logging
 * superclass with the bound video's id.
 */
package com.uc.vadda.ui.ugc.discover;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.item.FlUGCVideoShowLogItem;
import com.makeramen.roundedimageview.RoundedImageView;

public class DiscoverVideoItem extends FlUGCVideoShowLogItem {
    private RoundedImageView coverImage;
    private RoundedImageView maskImage;
    private float cornerRadius;
    private int position;
    private OnVideoClickListener listener;
    private GradientDrawable placeholder;

    private int itemWidth;
    private int itemHeight;

    public DiscoverVideoItem(Context context) {
        this(context, null);
    }


    public DiscoverVideoItem(Context context, int w, int h) {
        this(context, null);
        itemWidth = w;
        itemHeight = h;
        // Fixed layout params are applied only when both sizes are positive; otherwise the item
        // keeps whatever size its parent gives it.
        if (itemWidth > 0 && itemHeight > 0 && null != coverImage) {
            setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        }
    }

    public DiscoverVideoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverVideoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.dicover_video_list_item, this);
        coverImage = (RoundedImageView) findViewById(R.id.iv_video_cover);
        maskImage = (RoundedImageView) findViewById(R.id.iv_video_cover_mask);
        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no video or no listener is bound.
                if (ugcVideo != null && listener != null) {
                    listener.onVideoClick(ugcVideo, position);
                }
            }
        });
        placeholder = new GradientDrawable();
    }

    /**
     * ugcVideo is the superclass field read by getVideoId; binding a null video clears it but
     * leaves the previous cover image in place.
     */
    public void bind(UgcVideo video, int position, OnVideoClickListener listener, DisplayImageOptions options) {
        ugcVideo = video;
        this.position = position;
        this.listener = listener;
        if (null != ugcVideo) {
            try {
                maskImage.setCornerRadius(cornerRadius);
                coverImage.setCornerRadius(cornerRadius);
                String coverUrl = UgcUtils.buildFallbackCoverUrl(ugcVideo);
                // A cover already in memory is shown at once with the mask hidden, so no
                // placeholder color appears.
                if (ImageLoaderManager.isInMemoryCache(coverUrl)) {
                    maskImage.setVisibility(GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(coverUrl, coverImage, options);
                } else {
                    // One placeholder drawable is reused across binds, its color chosen from
                    // position by UgcUtils.getCoverColor.
                    placeholder.setColor(getResources().getColor(UgcUtils.getCoverColor(position)));
                    maskImage.setVisibility(VISIBLE);
                    maskImage.setImageDrawable(placeholder);
                    coverImage.setImageDrawable(placeholder);
                    ImageLoaderManager.getInstance().displayImageDirect(coverUrl, coverImage, options);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getVideoId() {
        // Returns an empty string rather than null when no video is bound.
        return ugcVideo != null ? ugcVideo.getId() : "";
    }

    public UgcVideo getUGCVideo() {
        return ugcVideo;
    }

    public int getPosition() {
        return position;
    }

    public interface OnVideoClickListener {
        void onVideoClick(UgcVideo ugcVideo, int position);
    }
}
