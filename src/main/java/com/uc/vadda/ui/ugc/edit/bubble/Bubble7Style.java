/*
 * Bubble style 7 differs from the defaults only in its drawables and type, since getMinHeight just
 * returns the inherited value.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble7Style extends DefaultBubbleStyle {
    public Bubble7Style() {
        super(R.drawable.bubble7, R.drawable.cover_bubble7,7);
    }

    @Override
    public int getMinHeight() {
        return super.getMinHeight();
    }

    @Override
    public String toString() {
        return "bubble7";
    }
}
