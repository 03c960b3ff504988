/*
 * ImageView that draws its image first and then a mask from a MaskDelegateImpl over it, passing
 * its construction attributes, size changes and draws to the delegate.
 */
package com.uc.vadda.widgets.maskview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskImageView extends ImageView {

    /**
     * Initialized after the super constructor returns and before init is called in the constructor
     * body.
     */
    private MaskDelegate delegate = new MaskDelegateImpl();

    public MaskImageView(Context context) {
        this(context, null);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        delegate.init(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        delegate.onSizeChanged(getResources(), w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The super call draws the image before the mask, so the mask ends up on top.
        super.onDraw(canvas);
        delegate.draw(canvas);
    }
}
