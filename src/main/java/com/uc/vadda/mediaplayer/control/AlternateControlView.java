/*
 * Reuses the default controls but keeps the scale button hidden, both once it is built and every
 * time the controls come back.
 */
package com.uc.vadda.mediaplayer.control;

import android.content.Context;

/**
 * The controls of screen type 1, a full-screen player reached from an inline one: the default
 * controls without the scale button.
 */
public class AlternateControlView extends DefaultControlView {

    public AlternateControlView(Context context) {
        super(context);
        scaleButton.setVisibility(GONE);
    }

    @Override
    public void showControls() {
        super.showControls();
        // The base call sets the scale button visible again, so hiding it has to come after it.
        scaleButton.setVisibility(GONE);
    }
}
