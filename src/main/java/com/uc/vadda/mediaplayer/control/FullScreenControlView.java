/*
 * Always reports full screen: the constructor sets the flag, and isFullScreen answers true even
 * after exitFullScreen or a screen-type change clears the field.
 */
package com.uc.vadda.mediaplayer.control;

import android.content.Context;

/**
 * The controls of screen type 3, the stand-alone player page: always full screen, with no scale
 * button.
 */
public class FullScreenControlView extends AlternateControlView {

    public FullScreenControlView(Context context) {
        super(context);
        enterFullScreen();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
