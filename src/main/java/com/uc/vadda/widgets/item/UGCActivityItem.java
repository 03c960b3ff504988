package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * A list cell for activity videos. bindVideo fills in the title and description and sizes the
 * cover to the poster's aspect ratio. It then loads the cover through ImageLoaderManager, showing
 * a rounded placeholder coloured by level whenever the image is not already in the memory cache.
 */
public class UGCActivityItem extends FlUGCVideoShowLogItem {

    private ImageView coverImage;
    private View coverMask;
    /**
     * Cached after the first bind and reused on later binds to avoid repeated lookups.
     */
    private FrameLayout.LayoutParams coverParams;
    private TextView titleText;
    private TextView subscriptText;

    private float cornerRadius;
    private int smallMargin;
    private int level;
    private GradientDrawable maskDrawable;

    public UGCActivityItem(Context context) {
        this(context, null);
    }

    public UGCActivityItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCActivityItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.ugc_activity_list_item, this);
        coverImage = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        titleText = (TextView) findViewById(R.id.tv_video_title);
        subscriptText = (TextView) findViewById(R.id.tv_video_subscript);
        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);
        smallMargin = (int) getResources().getDimension(R.dimen.general_size_10dp);
        // One drawable is shared by the mask background and the cover placeholder, and it is
        // recoloured on each bind.
        maskDrawable = new GradientDrawable();
        maskDrawable.setCornerRadius(cornerRadius);
    }

    /**
     * 活动列表展示数据
     * 
     * @param video
     * @param frameWidth
     * @param extraWidth
     * @param options
     */
    public void bindVideo(UgcVideo video, int frameWidth, int extraWidth, int level, DisplayImageOptions options) {
        // These are stored even when video is null, so the inherited callbacks then report an
        // unbound item.
        this.ugcVideo = video;
        this.level = level;
        if (video != null) {
            titleText.setText(video.getTitle());
            // An empty or null description hides the subscript entirely instead of leaving a blank
            // line.
            if(TextUtils.isEmpty(video.description)){
                subscriptText.setVisibility(View.GONE);
            }else{
                subscriptText.setVisibility(View.VISIBLE);
                subscriptText.setText(video.description);
            }
            // The height follows the poster's height-to-width ratio, or is square when no poster
            // width is known. For example, frameWidth 720 and extraWidth 40 give imgW 680. A
            // 1280×720 poster gives a scale of 0.5625, so imgH is 382 (382.5 truncated).
            int imgW = frameWidth - extraWidth;
            int imgH = imgW;
            if (video.getPosterWidth() > 0) {
                float scale = 1.0f * video.getPosterHeight() / video.getPosterWidth();
                int scaledWidth = (int) (scale * frameWidth);
                imgH = (int) (scale * imgW);
            }
            
            // The params come from the inflated layout the first time. A new object is built only
            // if the view has none.
            if(coverParams == null){
                coverParams = (LayoutParams) coverImage.getLayoutParams();
                if(coverParams == null){
                    coverParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imgH);
                }
            }
            if(coverParams.width != imgW || coverParams.height != imgH){
                // The width is always set to MATCH_PARENT so the cover fills the frame
                // horizontally; imgW only drives the height.
                coverParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                coverParams.height = imgH;
                coverImage.setLayoutParams(coverParams);
            }
            
            // An OutOfMemoryError or any exception from loading is swallowed. The cover and mask
            // keep whatever state was set before the failure.
            try{
                String coverUrl = UgcUtils.buildDefaultCoverUrl(video);
                // When the image is cached, it shows at once and the placeholder mask is hidden.
                if (ImageLoaderManager.isInMemoryCache(coverUrl)) {
                    coverMask.setVisibility(View.GONE);
                    ImageLoaderManager.getInstance().displayImageDirect(coverUrl, coverImage, options);
                } else {
                    //根据level设置封面颜色
                    int cover_color = UgcUtils.getCoverColor(level);
                    // UgcUtils maps level to a colour resource id, which is resolved here.
                    maskDrawable.setColor(getResources().getColor(cover_color));
                    coverMask.setBackgroundDrawable(maskDrawable);
                    coverMask.setVisibility(View.VISIBLE);
                    
                    //同时设置imageview
                    coverImage.setImageDrawable(maskDrawable);
                    
                    // The loader replaces the placeholder drawable once the image arrives.
                    ImageLoaderManager.getInstance().displayImageDirect(coverUrl, coverImage, options);
                }    
            } catch (OutOfMemoryError e) {
                
            } catch (Exception e) {
            }
        }
    
    }

}
