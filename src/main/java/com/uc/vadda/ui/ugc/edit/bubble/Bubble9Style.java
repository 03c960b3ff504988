/*
 * Bubble style 9 has the same layout numbers as style 8, with a fixed custom tint in place of
 * white.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble9Style extends DefaultBubbleStyle {
    public Bubble9Style() {
        super(R.drawable.bubble9, R.drawable.cover_bubble9,9);
    }

    @Override
    public int getTintColor() {
        // BubbleRenderer.updateLayout passes this to paint.setColor, so it sets the text colour.
        return 0xFF005A46;
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop()+10;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft()+3;
    }

    @Override
    public int getMinHeight() {
        return 70;
    }

    @Override
    public int getRotationOffset() {
        return 40;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight()+3;
    }

    @Override
    public String toString() {
        return "bubble9";
    }
}
