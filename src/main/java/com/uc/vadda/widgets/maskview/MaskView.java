/*
 * Plain View whose only content is the mask; it passes its construction attributes, size changes
 * and drawing to a MaskDelegateImpl.
 */
package com.uc.vadda.widgets.maskview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {

    private MaskDelegate delegate = new MaskDelegateImpl();

    public MaskView(Context context) {
        // Every constructor leads into the three-argument one, so init runs exactly once per view.
        this(context, null, 0);
    }

    public MaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        delegate.init(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        delegate.onSizeChanged(getResources(), w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	// There is no super.onDraw call, so the mask is the only thing drawn.
    	delegate.draw(canvas);
    }

}
