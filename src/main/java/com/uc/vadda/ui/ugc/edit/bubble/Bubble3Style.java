/*
 * Bubble style 3 uses black text and a 160 max width set at construction, and it adds top, bottom
 * and left padding to the defaults.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.graphics.Color;

import com.uc.vadda.R;

public class Bubble3Style extends DefaultBubbleStyle {
    public Bubble3Style() {
        super(R.drawable.bubble3, R.drawable.cover_bubble3,3);
        setMaxWidth(160);
    }

    @Override
    public int getTintColor() {
        return Color.BLACK;
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop()+3;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom()+3;
    }

    /**
     * In BubbleRenderer, 60 becomes the dp floor for bubble width and 50 the dp floor for its
     * height.
     */
    @Override
    public int getMinHeight() {
        return 60;
    }

    @Override
    public int getRotationOffset() {
        return 50;
    }

    @Override
    public int getPaddingLeft() {
        // Only the left side grows, which shifts the text 10 dp to the right of its default place.
        return super.getPaddingLeft()+10;
    }

    @Override
    public String toString() {
        return "bubble3";
    }
}
