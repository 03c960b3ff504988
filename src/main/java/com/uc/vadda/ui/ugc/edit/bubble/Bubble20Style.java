package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Paint;

import com.uc.vadda.R;

public class Bubble20Style extends DefaultBubbleStyle {

    public Bubble20Style() {
        super(R.drawable.bubble20, R.drawable.cover_bubble20, 20);
    }

    @Override
    public int getTintColor() {
        return 0xffffffff;
    }

    /**
     * The paddings are uneven, 15 left and 10 right, so the text sits slightly right of centre. It
     * is pushed down by 25.
     */
    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft() + 15;
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop() + 25;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight() + 10;
    }

    @Override
    public int getMinHeight() {
        return 120;
    }

    @Override
    public String toString() {
        return "bubble20";
    }

    @Override
    public int getRotationOffset() {
        return 40;
    }

    /**
     * Shadow with blur radius 8, shifted 8 pixels right and not at all vertically.
     */
    @Override
    public void applyPaint(Paint paint) {
        paint.setShadowLayer(8, 8, 0, 0xffff007d);
    }
}
