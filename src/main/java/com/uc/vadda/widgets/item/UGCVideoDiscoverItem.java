/*
 * Shows one video tile on the discover grid: a cover image, the uploader's avatar and name, and
 * taps reported to an OnItemClickListener along with the bound video and its position. The
 * constructor inflates the layout and builds a rounded drawable that serves as the placeholder.
 * bind must be called on every reuse. It stores the video in the inherited ugcVideo field, along
 * with the position and listener that the click handler reads later. Avatars load through one
 * shared ImageLoadingListener, which checks the URL stored as the avatar view's tag so callbacks
 * from an earlier bind do not overwrite the current one.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

/**
 * Discover页面的视频item
 */
public class UGCVideoDiscoverItem extends FlUGCVideoShowLogItem {
    private ImageView coverImage;
    private View coverMask;
    private ImageView authorAvatar;
    private TextView authorName;

    /**
     * Replaced on every bind and may be null, in which case a tap does nothing.
     */
    private OnItemClickListener itemClickListener;

    private int position;

    private float cornerRadius;
    /**
     * A single drawable is used both as the mask background and as the cover placeholder; its
     * colour is overwritten on each uncached bind.
     */
    private GradientDrawable cornerBackground;

    /**
     * 16dp converted to pixels for the current density, passed to resizeUrl as the avatar's width
     * and height.
     */
    private int avatarPadding;
    private int avatarPaddingCopy;

    /**
     * Both stay zero unless the sizing constructor is used; itemWidth is the width requested in
     * the cover URL.
     */
    private int itemWidth;
    private int itemHeight;

    public interface OnItemClickListener {
        public void onItemClick(UgcVideo video, int position);
    }

    public UGCVideoDiscoverItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoDiscoverItem(Context context) {
        this(context, null, 0);
    }

    public UGCVideoDiscoverItem(Context context, int itemWidth, int itemHeight) {
        this(context, null, 0);
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        // Layout params are applied only when both sizes are positive; otherwise the tile takes
        // whatever size its parent gives it, though the fields are still stored.
        if (itemWidth > 0 && itemHeight > 0) {
            if (coverImage != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, itemHeight);
                setLayoutParams(params);
            }
        }
    }

    public UGCVideoDiscoverItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating into this view must come before the lookups below, which search the inflated
        // children.
        inflate(context, R.layout.ugc_video_dicover_list_item, this);

        coverImage = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        authorAvatar = (ImageView) findViewById(R.id.iv_author_cover);
        authorName = (TextView) findViewById(R.id.tv_author_name);

        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);

        cornerBackground = new GradientDrawable();
        cornerBackground.setCornerRadius(cornerRadius);

        avatarPadding = DensityUtil.dpToPx(context, 16f);
        avatarPaddingCopy = avatarPadding;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards a click only after bind has set both a video and a listener, passing
                // the position from the most recent bind.
                if (ugcVideo != null) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(ugcVideo, position);
                    }
                }
            }
        });
    }

    public void bind(UgcVideo video, int position, OnItemClickListener listener,
                     DisplayImageOptions coverOptions, DisplayImageOptions avatarOptions) {
        // A null video still overwrites ugcVideo, so clicks stop firing, but the name, cover and
        // avatar from the previous bind stay on screen.
        ugcVideo = video;
        this.position = position;
        this.itemClickListener = listener;

        if (ugcVideo != null) {
            authorName.setText(video.getUploaderName());

            // 设置封面图
            try {
                String coverUrl = ImageLoaderManager.resizeUrl(video.getPoster(), itemWidth, 0);
                // A resized cover already in memory is shown at once without a mask; otherwise
                // both the mask and the image show a rounded placeholder coloured by position
                // until the loader replaces the image.
                if (ImageLoaderManager.isInMemoryCache(coverUrl)) {
                    coverMask.setVisibility(GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(
                            coverUrl, coverImage, coverOptions);
                } else {
                    cornerBackground.setColor(getResources().getColor(UgcUtils.getCoverColor(position)));
                    coverMask.setBackgroundDrawable(cornerBackground);
                    coverMask.setVisibility(View.VISIBLE);

                    coverImage.setImageDrawable(cornerBackground);
                    ImageLoaderManager.getInstance().displayImageDirect(
                            coverUrl, coverImage, coverOptions);
                }
            } catch (OutOfMemoryError | Exception e) {

            }

            // 设置作者头像
            try {
                String authorPosterUrl = ImageLoaderManager.resizeUrl(video.getUploaderPoster(), avatarPadding, avatarPaddingCopy);
                // The tag records which URL this view currently expects; the listener compares
                // against it before changing the view.
                authorAvatar.setTag(authorPosterUrl);
                // An empty URL shows the default avatar and starts no load.
                if (TextUtils.isEmpty(authorPosterUrl)) {
                    authorAvatar.setImageResource(R.drawable.ugc_user_default_avatar);
                } else {
                    // This call does not take the view, so the bitmap reaches the avatar only
                    // through imageLoadingListener.
                    ImageLoaderManager.getInstance().loadImageDirect(authorPosterUrl, avatarOptions, imageLoadingListener);
                }
            } catch (OutOfMemoryError | Exception e) {

            }
        }
    }

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Resets to the default avatar whenever any load starts, with no tag check, so the
            // previous picture is not left showing during the load.
            authorAvatar.setImageResource(R.drawable.ugc_user_default_avatar);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failure for a URL other than the current tag belongs to an earlier bind and is
            // ignored.
            if (imageUri != null && imageUri.equals(authorAvatar.getTag())) {
                authorAvatar.setImageResource(R.drawable.ugc_user_default_avatar);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Recycled bitmaps are never set, and a stale URL is dropped just as in
            // onLoadingFailed.
            if (loadedImage != null && !loadedImage.isRecycled()) {
                if (imageUri != null && imageUri.equals(authorAvatar.getTag())) {
                    authorAvatar.setImageBitmap(loadedImage);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    @Override
    public String getVideoId() {
        // Returns an empty string rather than null when no video is bound.
        if (ugcVideo != null) {
            return ugcVideo.getId();
        }

        return "";
    }

    public UgcVideo getUGCVideo() {
        return ugcVideo;
    }

    public int getPosition() {
        return position;
    }
}
