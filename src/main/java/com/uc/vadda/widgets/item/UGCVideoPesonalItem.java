/*
 * Binds a UgcVideo into a fixed-height grid cell showing the cover, view and like counts, and a
 * liked or unliked icon. The constructor fixes the cell at 158dp as RecyclerView layout params.
 * bindVideo shows the cover directly when it is cached. Otherwise it paints a solid color chosen
 * by colorLevel as both mask and cover placeholder, then runs the same display call. The title is
 * set but kept hidden.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

/**
 * Personal-list cell; the stored index and color level are recorded on each bind.
 */
public class UGCVideoPesonalItem extends FlUGCVideoShowLogItem {
    private int colorLevel;
    private int itemIndex;
    /**
     * 158dp in pixels, applied once in the constructor, so every cell has the same height whatever
     * the poster's shape.
     */
    private int itemHeight;

    private ImageView coverView;
    private View      coverMaskView;
    private ImageView likeIconView;
    private TextView  titleView;
    private TextView  viewsCountView;
    private TextView  likeCountView;

    /**
     * Reused across binds for both the mask and the cover placeholder; unlike the feed cell it has
     * no corner radius.
     */
    private GradientDrawable maskBackground;
    private UgcVideo         videoInfo;

    public UGCVideoPesonalItem(Context context) {
        this(context, null);
    }

    public UGCVideoPesonalItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoPesonalItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.ugc_video_personal_list_item, this);
        itemHeight = DensityUtil.dip2px(context, 158);
        // The RecyclerView layout params are set here, so the height is not recomputed on bind.
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        coverView = (ImageView) findViewById(R.id.iv_video_cover);
        coverMaskView = findViewById(R.id.iv_video_cover_mask);
        likeIconView = (ImageView) findViewById(R.id.iv_video_like);
        titleView = (TextView) findViewById(R.id.tv_video_title);
        viewsCountView = (TextView) findViewById(R.id.tv_video_views);
        likeCountView = (TextView) findViewById(R.id.tv_video_like);
        maskBackground = new GradientDrawable();
    }

    /**
     * If video is null, only the fields are updated and the views keep whatever the previous bind
     * showed.
     */
    public void bindVideo(UgcVideo video, int index, int colorLevel, DisplayImageOptions coverOpt) {
        videoInfo = video;
        this.colorLevel = colorLevel;
        this.itemIndex = index;
        if (video != null) {
            // Uses the fallback cover URL builder, not the default one used by the feed cell.
            String url = UgcUtils.buildFallbackCoverUrl(video);
            //If the image is not existed in the cache | disk, show color placeholder;else attempt to show the original image
            if (ImageLoaderManager.isImageCached(url)) {
                // With a cached image no placeholder is needed, so the mask is hidden before the
                // display call.
                coverMaskView.setVisibility(GONE);
                try {
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverView, coverOpt);
                } catch (OutOfMemoryError e) {

                } catch (Exception ex) {

                }
            } else {
                // getCoverColor gives a resource id; getColor turns it into the ARGB value the
                // drawable needs.
                int colorId = getResources().getColor(UgcUtils.getCoverColor(colorLevel));
                maskBackground.setColor(colorId);
                coverMaskView.setBackgroundDrawable(maskBackground);
                coverMaskView.setVisibility(View.VISIBLE);
                // The cover shows the color block until the loader replaces it; the mask stays
                // visible after binding.
                coverView.setImageDrawable(maskBackground);
                try {
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverView, coverOpt);
                } catch (OutOfMemoryError e) {

                } catch (Exception ex) {

                }
            }
            titleView.setText(video.getTitle());
            titleView.setVisibility(View.GONE);
            // Both counts go through UgcUtils.formatCount before display.
            viewsCountView.setText(UgcUtils.formatCount(video.getViewNum()));
            likeCountView.setText(UgcUtils.formatCount(video.getLikeNum()));
            // The icon reflects the liked flag as bound; it is only updated when the cell is
            // rebound.
            if (video.isLiked()) {
                likeIconView.setImageResource(R.drawable.ugc_feed_item_like);
            } else {
                likeIconView.setImageResource(R.drawable.ugc_feed_item_dislike);
            }
        }
    }


}
