/*
 * Binds one UgcVideo into a feed cell with its text, a cover sized to the poster's aspect ratio
 * and a small uploader avatar. bindVideo first sizes the cover and mask views from the given
 * width. If the cover is cached it is shown directly; if not, a rounded solid-color placeholder is
 * painted while the image loads through the caller's listener. The avatar loads asynchronously
 * into one shared listener, which compares each result with the URL stored in the avatar view's
 * tag, so a result that arrives after the cell is rebound is ignored. The cell's own RecyclerView
 * height becomes the cover height plus UgcFeedAdapter.smallIconSize, and the cover URL is
 * returned.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcFeedAdapter;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

/**
 * Feed cell whose inherited ugcVideo field is replaced on every bindVideo call.
 */
public class UGCVideoNewItem extends FlUGCVideoShowLogItem {
    private ImageView coverView;
    private View      coverMaskView;
    private ImageView authorAvatarView;
    private TextView  titleView;
    private TextView  uploadTimeView;
    private TextView  subscriptView;

    /**
     * Taken from the views on the first bind and kept afterwards; later binds change them in place
     * and reapply them only when the size differs.
     */
    private FrameLayout.LayoutParams maskLayoutParams, coverLayoutParams;

    /**
     * Index passed to UgcUtils.getCoverColor to choose the placeholder color.
     */
    private int   colorLevel;
    private int   avatarSize;
    /**
     * Equal to avatarSize, so resizeUrl is asked for a square image of 24dp in pixels.
     */
    private int   avatarRequestSize;
    private float cornerRadius;
    private int   paddingSize;

    /**
     * One drawable serves as both the mask background and the cover placeholder, so both share one
     * color and corner radius; each uncached bind recolors it.
     */
    private GradientDrawable backgroundDrawable;

    public UGCVideoNewItem(Context context) {
        this(context, null);
    }

    public UGCVideoNewItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoNewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout has to be inflated before the findViewById calls below can find anything.
        inflate(context, R.layout.ugc_video_new_list_item, this);
        avatarSize = DensityUtil.dip2px(context, 24);
        avatarRequestSize = avatarSize;
        coverView = (ImageView) findViewById(R.id.iv_video_cover);
        coverMaskView = findViewById(R.id.iv_video_cover_mask);
        authorAvatarView = (ImageView) findViewById(R.id.iv_author_cover);
        titleView = (TextView) findViewById(R.id.tv_video_title);
        uploadTimeView = (TextView) findViewById(R.id.tv_video_upload_time);
        subscriptView = (TextView) findViewById(R.id.tv_video_subscript);
        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);
        paddingSize = (int) getResources().getDimension(R.dimen.general_size_10dp);
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(cornerRadius);
    }

    /**
     * Shared by every avatar request this cell makes; the tag checks keep a late result for an
     * earlier video from replacing the current avatar.
     */
    private ImageLoadingListener avatarLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            // Resets to the default avatar as soon as a load starts, so the previous video's face
            // is not left showing.
            authorAvatarView.setImageResource(R.drawable.ugc_user_default_avatar);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (s != null && s.equals(authorAvatarView.getTag())) {
                authorAvatarView.setImageResource(R.drawable.ugc_user_default_avatar);
            }
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // A recycled bitmap cannot be drawn, so it is skipped along with any result whose URL
            // no longer matches the tag.
            if (bitmap != null && !bitmap.isRecycled() && s != null && s.equals(authorAvatarView.getTag())) {
                authorAvatarView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };

    /**
     * Returns the cover URL from UgcUtils.buildDefaultCoverUrl, or an empty string when video is
     * null or building the URL threw. The cover width is itemWidth minus previousLeftMargin.
     * colorLevel picks the placeholder color, and coverListener is attached only when the cover is
     * not already cached.
     */
    public String bindVideo(UgcVideo video, int itemWidth, int previousLeftMargin, int colorLevel,
                            DisplayImageOptions coverOpt, final DisplayImageOptions avatarOpt, ImageLoadingListener coverListener) {
        ugcVideo = video;
        this.colorLevel = colorLevel;
        String url = "";
        if (video != null) {
            titleView.setText(video.getTitle());
            // The title text is still set, but the view is hidden.
            titleView.setVisibility(View.GONE);
            uploadTimeView.setText(UgcUtils.formatRelativeTime(getContext(), video.getUploadTime()));
            if (TextUtils.isEmpty(video.description)) {
                subscriptView.setVisibility(View.GONE);
            } else {
                subscriptView.setVisibility(View.VISIBLE);
                subscriptView.setText(video.description);
            }
            // Example: itemWidth 360 and previousLeftMargin 10 give a width of 350; a 720x1280
            // poster gives rate 1.777…, so the height is (int) 622.2 = 622. Without a positive
            // poster width the cover stays square and no division by zero happens.
            int coverItemWidth = itemWidth - previousLeftMargin;
            int coverItemHeight = coverItemWidth;
            if (video.getPosterWidth() > 0) {
                float rate = 1f * video.getPosterHeight() / video.getPosterWidth();
                int coverMaskHeight = (int) (rate * itemWidth);
                coverItemHeight = (int) (coverItemWidth * rate);
            }
            //Cover
            if (coverLayoutParams == null) {
                coverLayoutParams = (FrameLayout.LayoutParams) coverView.getLayoutParams();
                if (coverLayoutParams == null) {
                    coverLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverItemHeight);
                }
            }
            // Width is always written as MATCH_PARENT, so the cover fills the cell horizontally
            // and only the height follows the poster ratio.
            if (coverLayoutParams.width != coverItemWidth || coverLayoutParams.height != coverItemHeight) {
                coverLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                coverLayoutParams.height = coverItemHeight;
                coverView.setLayoutParams(coverLayoutParams);
            }
            //Cover mask
            if (maskLayoutParams == null) {
                maskLayoutParams = (FrameLayout.LayoutParams) coverMaskView.getLayoutParams();
                if (maskLayoutParams == null) {
                    maskLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverItemHeight);
                }
            }
            // The mask is kept the same height as the cover so the color block covers exactly the
            // image area.
            if (maskLayoutParams.width != coverItemWidth || maskLayoutParams.height != coverItemHeight) {
                maskLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                maskLayoutParams.height = coverItemHeight;
                coverMaskView.setLayoutParams(maskLayoutParams);
            }
            try {
                url = UgcUtils.buildDefaultCoverUrl(video);
                //If the image is not existed in the cache or disk, show color placeholder;else attempt to show the original image
                if (ImageLoaderManager.isImageCached(url)) {
                    coverMaskView.setVisibility(GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverView, coverOpt);
                } else {
                    // getCoverColor yields a color resource id, which getColor resolves to ARGB
                    // before it is put on the shared drawable.
                    int color = UgcUtils.getCoverColor(colorLevel);
                    backgroundDrawable.setColor(getResources().getColor(color));
                    coverMaskView.setBackgroundDrawable(backgroundDrawable);
                    // The mask stays visible after this call; only the cached branch hides it.
                    coverMaskView.setVisibility(View.VISIBLE);
                    coverView.setImageDrawable(backgroundDrawable);
                    ImageLoaderManager.getInstance().displayImageDirectWithListener(url, coverView, coverOpt, coverListener);
                }
            } catch (OutOfMemoryError error) {

            } catch (Exception e) {

            }
            // The height adds UgcFeedAdapter.smallIconSize pixels below the cover. Example: a 622
            // px cover with a smallIconSize of 40 gives a 662 px item.
            setLayoutParams(new RecyclerView.LayoutParams(coverLayoutParams.width, coverLayoutParams.height + UgcFeedAdapter.smallIconSize));
            try {
                final String avatarUrl = ImageLoaderManager.resizeUrl(video.getUploaderPoster(), avatarSize, avatarRequestSize);
                // The tag is set before the load begins so the listener can match results. An
                // empty URL still replaces the tag, so pending results for the old URL are
                // dropped.
                authorAvatarView.setTag(avatarUrl);
                if (TextUtils.isEmpty(avatarUrl)) {
                    authorAvatarView.setImageResource(R.drawable.ugc_user_default_avatar);
                } else {
                    ImageLoaderManager.getInstance().loadImageDirect(avatarUrl, avatarOpt, avatarLoadingListener);
                }
            } catch (OutOfMemoryError err) {

            } catch (Exception e) {

            }
        }
        return url;
    }
}
