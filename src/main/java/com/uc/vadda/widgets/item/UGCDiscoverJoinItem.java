/*
 * Draws a rounded cover card that the activity strip uses for its "hashtag" items, with a coloured
 * mask while the poster loads. The sized constructor stores the card width and height, and bind
 * uses the width to request a resized poster URL. bind either shows a cached poster directly, or
 * first paints a position-based colour placeholder. In both cases it then starts the load into the
 * cover view. Taps report the bound video and position to the shared OnItemClickListener.
 */
package com.uc.vadda.widgets.item;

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

public class UGCDiscoverJoinItem extends FrameLayout {
    private ImageView coverView;
    private View maskView;
    private View shadowView;
    private TextView joinTextView;

    /**
     * One 3 dp radius is shared by the mask and the shadow, so both match the card's rounded
     * corners.
     */
    private float cornerRadius;

    private UgcVideo video;
    private int position;

    private GradientDrawable maskDrawable;
    private GradientDrawable shadowDrawable;

    private UGCVideoDiscoverItem.OnItemClickListener itemListener;

    private int itemWidth, itemHeight;

    public UGCDiscoverJoinItem(Context context) {
        this(context, null, 0);
    }

    public UGCDiscoverJoinItem(Context context,int width, int height){
        this(context, null, 0);
        itemWidth = width;
        itemHeight = height;
        // The size is applied only when both values are positive and the cover view exists. The
        // other constructors leave itemWidth and itemHeight at 0.
        if (width >0 && height>0 && null!= coverView)
            setLayoutParams(new ViewGroup.LayoutParams(width,height));
    }

    public UGCDiscoverJoinItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDiscoverJoinItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.ugc_dicover_join_list_item, this);
        coverView = (ImageView) findViewById(R.id.iv_video_cover);
        maskView = findViewById(R.id.iv_video_cover_mask);
        shadowView = findViewById(R.id.iv_video_cover_shadow);
        joinTextView = (TextView) findViewById(R.id.tv_join);

        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);

        maskDrawable = new GradientDrawable();
        maskDrawable.setCornerRadius(cornerRadius);

        shadowDrawable = new GradientDrawable();
        shadowDrawable.setCornerRadius(cornerRadius);
        // The shadow's colour is fixed here once, while the mask's colour is set again on each
        // uncached bind.
        shadowDrawable.setColor(getResources().getColor(R.color.black_50_p));
        shadowView.setBackgroundDrawable(shadowDrawable);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (video != null && itemListener != null) {
                    itemListener.onItemClick(video, position);
                }
            }
        });
    }

    public void bind(UgcVideo video, int position, UGCVideoDiscoverItem.OnItemClickListener listener, DisplayImageOptions options) {
        this.video = video;
        this.position = position;
        itemListener = listener;
        try {
            // A null video leaves the previous cover in place, but the click handler then ignores
            // taps.
            if (video != null) {
                // Only the width comes from the card. For example, itemWidth 288 and a 720 by 1280
                // poster give h = 288 * 1280 / 720 = 512, while a poster width of 0 leaves h at 0.
                int w = itemWidth,h = 0;
                if (video.getPosterWidth() > 0) {
                    // keep the poster's aspect ratio at the item width
                    h = (int) (itemWidth * video.getPosterHeight() * 1.0F
                            / video.getPosterWidth());
                }
                String url = ImageLoaderManager.resizeUrl(video.getPoster(), w, h);
                // A poster already in the memory cache is shown with the mask hidden, so the card
                // does not flash a colour first.
                if (ImageLoaderManager.isInMemoryCache(url)) {
                    maskView.setVisibility(View.GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverView, options);
                } else {
                    // The colour depends only on the card's position. The same drawable serves as
                    // the mask background and as the cover's placeholder until the load replaces
                    // it.
                    maskDrawable.setColor(getResources().getColor(UgcUtils.getCoverColor(position)));
                    maskView.setBackgroundDrawable(maskDrawable);
                    maskView.setVisibility(View.VISIBLE);
                    coverView.setImageDrawable(maskDrawable);
                    ImageLoaderManager.getInstance().displayImageDirect(url, coverView, options);
                }
            }
        } catch (OutOfMemoryError e) {

        } catch (Exception e) {
        }
    }

    public String getVideoId() {
        // Returns an empty string rather than null when no video is bound.
        return video != null ? video.getId() : "";
    }

    public UgcVideo getUGCVideo() {
        return video;
    }

    public int getPosition() {
        return position;
    }
}
