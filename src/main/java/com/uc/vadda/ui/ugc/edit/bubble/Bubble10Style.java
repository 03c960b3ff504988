/*
 * Defines the bubble10 style on top of DefaultBubbleStyle: a fixed tint, a 160 maximum width, a 60
 * minimum height, a 50 rotation offset, and extra top, bottom and left padding.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble10Style extends DefaultBubbleStyle {

    public Bubble10Style() {
        super(R.drawable.bubble10, R.drawable.cover_bubble10, 10);
        // Both vertical paddings grow by 3, so the text keeps its vertical centre. The left
        // grows by 10.
        setMaxWidth(160);
    }

    @Override
    public int getTintColor() {
        return 0xff773300;
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop() + 3;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom() + 3;
    }

    @Override
    public int getMinHeight() {
        return 60;
    }

    @Override
    public String toString() {
        return "bubble10";
    }

    @Override
    public int getRotationOffset() {
        return 50;
    }

    @Override
    public int getPaddingLeft() {
        // Only the left side grows, so the text sits 10 to the right of where the inherited
        // paddings would put it; the right padding is unchanged.
        return super.getPaddingLeft() + 10;
    }
}
