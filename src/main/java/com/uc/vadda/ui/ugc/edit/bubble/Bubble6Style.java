/*
 * Bubble style 6 adds 5 to every padding, so in the renderer a single line grows 10 dp wider and
 * the bubble 10 dp taller before the minimum floors apply.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble6Style extends DefaultBubbleStyle {
    public Bubble6Style() {
        super(R.drawable.bubble6, R.drawable.cover_bubble6,6);
    }

    @Override
    public int getPaddingTop() {
        return super.getPaddingTop()+5;
    }

    @Override
    public int getPaddingBottom() {
        return super.getPaddingBottom()+5;
    }

    @Override
    public int getPaddingLeft() {
        return super.getPaddingLeft()+5;
    }

    @Override
    public int getPaddingRight() {
        return super.getPaddingRight()+5;
    }

    @Override
    public String toString() {
        return "bubble6";
    }
}
