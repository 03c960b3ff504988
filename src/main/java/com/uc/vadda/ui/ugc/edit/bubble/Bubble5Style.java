/*
 * Bubble style 5 keeps the default tint, adds 10 to the top padding and sets both side paddings to
 * zero, so the text can span the renderer's full wrap width.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble5Style extends DefaultBubbleStyle {
    public Bubble5Style() {
        super(R.drawable.bubble5, R.drawable.cover_bubble5,5);
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop()+10;
    }

    @Override
    public int getPaddingLeft() {
        return 0;
    }

    @Override
    public int getPaddingRight() {
        return 0;
    }

    @Override
    public String toString() {
        return "bubble5";
    }
}
