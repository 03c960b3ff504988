/*
 * Shows a video cover cell with a colored placeholder mask while the cover is not yet in the
 * memory cache. setHeight() replaces the cell's layout params with full-width RecyclerView params
 * of the given height. bind() stores the video and position, then displays the fallback cover URL
 * in either branch; only the mask handling differs.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcUtils;

public class UGCVideoAuthorItem extends FlUGCVideoShowLogItem {
    private ImageView coverView;
    private View coverMask;
    private GradientDrawable maskDrawable;

    private int position;

    public UGCVideoAuthorItem(Context context) {
        this(context, null);
    }

    public UGCVideoAuthorItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCVideoAuthorItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.ugc_video_author_list_item, this);

        coverView = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        // Plain drawable whose color is set on each bind from the background color id.
        maskDrawable = new GradientDrawable();
    }

    /**
     * Any earlier layout params, including margins, are discarded.
     */
    public void setHeight(int height){
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        setLayoutParams(params);
    }

    public void bind(UgcVideo ugcVideo, int position, int bgColorId,
                     DisplayImageOptions options) {
        this.ugcVideo = ugcVideo;
        this.position = position;

        // The fields are assigned first, so a null video clears ugcVideo but leaves the cover and
        // mask as they were.
        if(ugcVideo == null){
            return;
        }

        String fallbackCoverUrl = UgcUtils.buildFallbackCoverUrl(ugcVideo);
        // A cached cover appears immediately, so the mask is hidden. Load errors and
        // OutOfMemoryError are swallowed in both branches.
        if (ImageLoaderManager.isInMemoryCache(fallbackCoverUrl)) {
            coverMask.setVisibility(View.GONE);
            try {
                ImageLoaderManager.getInstance().displayImageDirect(fallbackCoverUrl, coverView,
                        options);
            } catch (OutOfMemoryError e) {// ignore
            } catch (Exception e) {// ignore
            }
        } else {
            // The color drawable serves as both the mask background and the placeholder image
            // until the loaded cover replaces it.
            int color = getResources().getColor(UgcUtils.getCoverColor(bgColorId));
            maskDrawable.setColor(color);

            coverMask.setBackgroundDrawable(maskDrawable);
            coverMask.setVisibility(View.VISIBLE);

            coverView.setImageDrawable(maskDrawable);
            try {
                ImageLoaderManager.getInstance().displayImageDirect(fallbackCoverUrl, coverView,
                        options);
            } catch (OutOfMemoryError e) {// ignore
            } catch (Exception e) {// ignore
            }
        }
    }
}
