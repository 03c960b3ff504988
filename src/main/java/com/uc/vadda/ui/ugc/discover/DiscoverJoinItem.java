/*
 * Draws one thumbnail cell, which ActivityAdapter uses for items of type "activity". The cell is a
 * poster with a rounded colored placeholder before loading and a rounded shadow layer from the
 * inflated layout. bind stores the video, its position and the click listener, then loads a poster
 * sized to the cell width. A click forwards the stored video and position to that listener, and
 * the getters expose what the last bind stored.
 */
package com.uc.vadda.ui.ugc.discover;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.ImageLoaderManager;

public class DiscoverJoinItem extends FrameLayout {
    private ImageView cover;
    private View mask;
    private View shadow;
    private TextView joinText;

    private UgcVideo ugcVideo;
    private int position;
    private DiscoverVideoItem.OnVideoClickListener itemListener;

    private float radius;
    private GradientDrawable normalBackground;
    private GradientDrawable maskBackground;

    private int thumbWidth;
    private int thumbHeight;

    public DiscoverJoinItem(Context context) {
        this(context, null, 0);
    }

    /**
     * This constructor is used by the adapter. Layout params are set only when both sides are
     * positive, and the cover check confirms the layout was inflated.
     */
    public DiscoverJoinItem(Context context, int width, int height) {
        this(context, null, 0);

        this.thumbWidth = width;
        this.thumbHeight = height;

        if (width > 0 && height > 0 && this.cover != null) {
            this.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
    }

    public DiscoverJoinItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscoverJoinItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.ugc_dicover_join_list_item, this);
        cover = (ImageView) findViewById(R.id.iv_video_cover);
        mask = findViewById(R.id.iv_video_cover_mask);
        shadow = findViewById(R.id.iv_video_cover_shadow);
        joinText = (TextView) findViewById(R.id.tv_join);

        radius = getResources().getDimension(R.dimen.general_radius_3dp);
        // normalBackground is one drawable shared by the mask and the cover placeholder, so the
        // color set in bind changes both.
        normalBackground = new GradientDrawable();
        normalBackground.setCornerRadius(radius);

        maskBackground = new GradientDrawable();
        maskBackground.setCornerRadius(radius);
        maskBackground.setColor(getResources().getColor(R.color.black_50_p));

        shadow.setBackgroundDrawable(maskBackground);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before bind, or after binding a null video, clicks do nothing.
                if (ugcVideo != null && itemListener != null) {
                    itemListener.onVideoClick(ugcVideo, position);
                }
            }
        });
    }

    public void bind(UgcVideo ugcVideo, int position, DiscoverVideoItem.OnVideoClickListener onVideoClickListener, DisplayImageOptions options) {
        this.ugcVideo = ugcVideo;
        this.position = position;
        this.itemListener = onVideoClickListener;

        // Any failure while binding, OutOfMemoryError included, is swallowed and the cell keeps
        // what it showed before. The fields above are already set, so clicks still work.
        try {
            if (ugcVideo != null) {
                // The requested height keeps the poster's aspect ratio at the cell width: a 720 ×
                // 1280 poster at width 312 gives 312 × 1280 / 720 = 554 after truncation. A poster
                // width of 0 leaves the height at 0.
                int w = this.thumbWidth;
                int h = 0;
                if (ugcVideo.getPosterWidth() > 0) {
                    h = (int) (this.thumbWidth * ugcVideo.getPosterHeight() * 1.0f / ugcVideo.getPosterWidth());
                }

                String url = ImageLoaderManager.resizeUrl(ugcVideo.getPoster(), w, h);

                // A cached image is shown at once with the mask hidden. Otherwise a rounded
                // placeholder colored by position is put on both the mask and the cover before the
                // load starts.
                if (ImageLoaderManager.isInMemoryCache(url)) {
                    this.mask.setVisibility(View.GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(url, this.cover, options);
                } else {
                    normalBackground.setColor(getResources().getColor(UgcUtils.getCoverColor(position)));
                    mask.setBackgroundDrawable(normalBackground);
                    mask.setVisibility(View.VISIBLE);
                    cover.setImageDrawable(normalBackground);
                    ImageLoaderManager.getInstance().displayImageDirect(url, this.cover, options);
                }
            }
        } catch (OutOfMemoryError e) {

        } catch (Exception e) {

        }
    }

    /**
     * Returns an empty string rather than null when no video is bound.
     */
    public String getVideoId() {
        return ugcVideo != null ? ugcVideo.getId() : "";
    }

    public UgcVideo getUGCVideo() {
        return ugcVideo;
    }

    public int getPosition() {
        return position;
    }
}
