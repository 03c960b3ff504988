package com.uc.vadda.ui.ugc.videodetail.interaction;

/**
 * Show and hide notices carry no arguments; receivers read any state themselves.
 */
public interface InteractionCallbacks {
    void onShow();

    void onHide();
}
