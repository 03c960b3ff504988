package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble5Style extends DefaultBubbleStyle {
    public Bubble5Style() {
        super(R.drawable.bubble5, R.drawable.cover_bubble5,5);
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft()+10;
    }

    /**
     * Zero horizontal padding in BubbleRenderer, so text wraps at the full renderer width.
     */
    @Override
    public int getPaddingTop() {
        return 0;
    }

    @Override
    public int getPaddingBottom() {
        return 0;
    }

    @Override
    public String toString() {
        return "bubble5";
    }
}
