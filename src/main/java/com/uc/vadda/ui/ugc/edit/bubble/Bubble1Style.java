/*
 * Defines the bubble1 style, passing -1 as the second constructor argument and overriding only
 * toString.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import com.uc.vadda.R;

public class Bubble1Style extends DefaultBubbleStyle {

    public Bubble1Style() {
        super(R.drawable.bubble1, -1, 1);
    }

    @Override
    public String toString() {

        return "bubble1";
    }
}
