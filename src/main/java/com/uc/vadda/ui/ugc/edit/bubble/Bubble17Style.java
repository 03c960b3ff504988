/*
 * Defines the bubble17 style: a fixed tint, a 70 minimum height, a 40 rotation offset, 3 extra
 * padding on the left and right, and bold text with a coloured shadow.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Paint;

import com.uc.vadda.R;

public class Bubble17Style extends DefaultBubbleStyle {

    public Bubble17Style() {
        super(R.drawable.bubble17, R.drawable.cover_bubble17, 17);
    }

    @Override
    public int getTintColor() {
        return 0xff24aa7e;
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
        return "bubble17";
    }

    @Override
    public int getRotationOffset() {
        return 40;
    }

    @Override
    public void applyPaint(Paint paint) {
        // Blur radius 8 with an offset of 8 on x and 0 on y, so the shadow falls straight to the
        // right of the glyphs.
        paint.setShadowLayer(8, 8, 0, 0xff9ff5c5);
        paint.setFakeBoldText(true);
    }
}
