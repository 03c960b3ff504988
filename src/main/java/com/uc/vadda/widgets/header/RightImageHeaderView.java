/*
 * Adds a right-aligned, vertically centred "more" icon to the base header. The icon wraps its
 * content and has no margin, so it sits flush with the right edge. Its 6dp padding on every side
 * enlarges the view's bounds, and so its touch area, around the drawable. It is added after the
 * base layout is inflated, so it draws above it.
 */
package com.uc.vadda.widgets.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.uc.vadda.R;

public class RightImageHeaderView extends HeaderView{
    
    private ImageView moreImage;

    public RightImageHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
 
        moreImage = new ImageView(context);
        moreImage.setImageResource(R.drawable.video_detail_more);
        moreImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // getDimensionPixelOffset truncates the pixel value to an int. The same value is used on
        // all four sides.
        final int padding = getResources().getDimensionPixelOffset(R.dimen.general_size_6dp);
        moreImage.setPadding(padding, padding, padding, padding);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(moreImage, layoutParams);
    }

    public RightImageHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public RightImageHeaderView(Context context) {
        this(context, null, 0);
    }

}
