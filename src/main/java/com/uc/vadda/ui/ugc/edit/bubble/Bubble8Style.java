/*
 * Bubble style 8 uses white text with the same paddings and floors as style 4: 10 more dp on top,
 * 3 on each side, a 70 dp width floor and a 40 dp height floor.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Color;

import com.uc.vadda.R;

public class Bubble8Style extends DefaultBubbleStyle {
    public Bubble8Style() {
        super(R.drawable.bubble8, R.drawable.cover_bubble8,8);
    }

    @Override
    public int getTintColor() {
        return Color.WHITE;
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
        return "bubble8";
    }
}
