/*
 * A single fixed-size video thumbnail for the card video strips. It is built with its pixel size
 * and a click listener, and each bind records the adapter position, rounds the cover corners and
 * loads the fallback cover URL through ImageLoaderManager. A per-position placeholder color
 * appears only when that image is not already in the memory cache.
 */
package com.uc.vadda.ui.ugc.propaganda.itemview.videolist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * 专题卡片视频列表中的视频Item，带缩略图
 */
public class CardVideoItem extends FrameLayout{

    private RoundedImageView coverView;
    private ItemClickListener clickListener;
    private float cornerRadius;

    private int cardWidth;
    private int cardHeight;

    /**
     * Updated on every bind, so a recycled view reports its current position, not the one it was
     * created for.
     */
    private int position;

    public interface ItemClickListener{
        void onItemClick(int position);
    }

    private GradientDrawable placeholder;

    public CardVideoItem(Context context, int width, int height, ItemClickListener clickListener) {
        super(context);
        // 4 dp converted to pixels once, then applied to the cover on each bind.
        this.cornerRadius = DeviceUtils.dipToPx(4.0F, context);
        this.cardWidth = width;
        this.cardHeight = height;
        inflate(context, R.layout.propaganda_item_videoitem, this);
        coverView = (RoundedImageView) findViewById(R.id.iv_video_cover);
        // One drawable per item view, recolored on each bind instead of being allocated again.
        placeholder =  new GradientDrawable();
        this.clickListener = clickListener;
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CardVideoItem.this.clickListener != null) {
                    // position is read when the click happens, so the callback gets the position
                    // from the most recent bind.
                    CardVideoItem.this.clickListener.onItemClick(position);
                }
            }
        });

        // Fixed width and height make every thumbnail the size the owning card computed, whatever
        // the inflated layout declares.
        setLayoutParams(new ViewGroup.LayoutParams(width, height));

    }


    public void bind(UgcVideo item, int position, DisplayImageOptions options) {
        this.position = position;

        coverView.setCornerRadius(cornerRadius);

        String fallbackUrl = UgcUtils.buildFallbackCoverUrl(item);
        //如果不再内存中才出现占位色
        if (!ImageLoaderManager.isInMemoryCache(fallbackUrl)) {
            // The color resource is chosen from the position, so neighbouring thumbnails can show
            // different placeholder colors while loading.
            placeholder.setColor(getResources().getColor(UgcUtils.getCoverColor(position)));
            coverView.setImageDrawable(placeholder);
        }
        // The load is started whether or not the image is cached; only the placeholder step
        // depends on the cache check.
        ImageLoaderManager.getInstance().displayImageDirect(fallbackUrl, coverView, options);


    }
}
