/*
 * Defines the bubble20 style: a fixed tint, a 120 minimum height, a 40 rotation offset, extra top,
 * left and bottom padding, and a shadowed text paint.
 */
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
     * The paddings are uneven, 15 top and 10 bottom, so the text sits slightly below centre. It
     * is pushed right by 25.
     */
    @Override
    public int getPaddingTop() {
        return super.getPaddingTop() + 15;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft() + 25;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + 10;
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

    @Override
    public void applyPaint(Paint paint) {
        // Blur radius 8, offset 8 to the right and 0 down. Unlike bubble16 and bubble17, the text
        // is not made bold here.
        paint.setShadowLayer(8, 8, 0, 0xffff007d);
    }
}
