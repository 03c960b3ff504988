/*
 * Adds two fixed 32dp icons to the base header. Both sit at the right edge and are centred
 * vertically. The favourites icon is 10dp from the right and the history icon is 54dp from the
 * right, so history sits left of favourites with a 12dp gap (54 − 32 − 10). They are added after
 * the super constructor has inflated the base layout, so they are drawn above it.
 */
package com.uc.vadda.widgets.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uc.vadda.R;

public class DiscoverHeaderView extends HeaderView{

    protected ImageView favImage;
    protected ImageView historyImage;
    
    public DiscoverHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        favImage = new ImageView(context);
        favImage.setImageResource(R.drawable.icon_video_fav);
        favImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The cast truncates the float pixel size; both icons share this size.
        int size = (int) getResources().getDimension(R.dimen.general_size_32dp);
        FrameLayout.LayoutParams fvgLayoutParams = new FrameLayout.LayoutParams(size ,size);
        int margin = (int) getResources().getDimension(R.dimen.general_size_10dp);
        fvgLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        fvgLayoutParams.rightMargin = margin ;
        addView(favImage, fvgLayoutParams);
       
        historyImage = new ImageView(context);
        historyImage.setImageResource(R.drawable.icon_video_play_history);
        historyImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FrameLayout.LayoutParams historyLayoutParams = new FrameLayout.LayoutParams(size ,size);
        historyLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // 54dp leaves room for the 32dp favourites icon plus its 10dp margin, with 12dp to spare.
        historyLayoutParams.rightMargin = (int) getResources().getDimension(R.dimen.general_size_54dp);
        addView(historyImage, historyLayoutParams);
       
    }
    
    public DiscoverHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public DiscoverHeaderView(Context context) {
        this(context, null);
    }

}
