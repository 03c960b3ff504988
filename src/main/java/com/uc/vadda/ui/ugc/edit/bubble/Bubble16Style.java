/*
 * Defines the bubble16 style: a fixed tint, a 70 minimum height, a 40 rotation offset, 3 extra
 * padding on the left and right, and bold text with a coloured shadow.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Paint;

import com.uc.vadda.R;

public class Bubble16Style extends DefaultBubbleStyle {

    public Bubble16Style() {
        super(R.drawable.bubble16, R.drawable.cover_bubble16, 16);
    }

    @Override
    public int getTintColor() {
        return 0xffff9ac2;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingTop() + 12;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft() + 3;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight() + 3;
    }

    @Override
    public int getMinHeight() {
        return 70;
    }

    @Override
    public String toString() {
        return "bubble16";
    }

    @Override
    public int getRotationOffset() {
        return 40;
    }

    @Override
    public void applyPaint(Paint paint) {
        // Blur radius 8 with an offset of 8 on x and 0 on y, so the shadow falls straight to the
        // right of the glyphs.
        paint.setShadowLayer(8, 8, 0, 0xffffef00);
        paint.setFakeBoldText(true);
    }
}
