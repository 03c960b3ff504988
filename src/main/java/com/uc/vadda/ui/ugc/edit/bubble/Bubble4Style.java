/*
 * Bubble style 4 uses black text with 3 dp added on each side, a 70 dp width floor and a 40 dp
 * height floor in BubbleRenderer.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Color;

import com.uc.vadda.R;

/**
 * The extra 10 of top padding adds space above the text.
 */
public class Bubble4Style extends DefaultBubbleStyle {
    public Bubble4Style() {
        super(R.drawable.bubble4, R.drawable.cover_bubble4,4);
    }

    /**
     * The layout numbers match Bubble8Style and Bubble9Style; only this tint differs.
     */
    @Override
    public int getTintColor() {
        return Color.BLACK;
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
        return "bubble4";
    }
}
