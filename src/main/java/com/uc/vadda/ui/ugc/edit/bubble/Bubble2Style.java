/*
 * Defines the bubble2 style with its own drawables; getMinHeight only delegates to the parent, so
 * sizing follows DefaultBubbleStyle.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble2Style extends DefaultBubbleStyle {

    public Bubble2Style() {
        super(R.drawable.bubble2, R.drawable.cover_bubble2, 2);
    }

    @Override
    public int getMinHeight() {

        return super.getMinHeight();
    }

    @Override
    public String toString() {

        return "bubble2";
    }

}
