/*
 * A FrameLayout with the three standard constructors, so it can be inflated from a layout or built
 * in code; it adds no behaviour of its own.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layer over the video that holds the sticker and text views; it is captured as one bitmap
 * when the video is exported.
 */
public class StickerContainer extends FrameLayout {
    public StickerContainer(Context context) {
        super(context);
    }

    public StickerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
