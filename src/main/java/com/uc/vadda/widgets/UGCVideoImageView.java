/*
 * An ImageView that sets CENTER_CROP in its constructors, after any scale type read from XML
 * attributes, so the picture covers the whole view and the overflow is cut off.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cover image shown over a video until it plays; it fills its box, cropping the picture.
 */
public class UGCVideoImageView extends ImageView {

    public UGCVideoImageView(Context context) {
        this(context, null);
    }

    public UGCVideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
