package com.uc.vadda.ui.ugc.videodetail.interaction;

/**
 * Back and comment clicks passed up from the interaction overlay; they carry no arguments, so
 * receivers read any state themselves.
 */
public interface InteractionCallbacks {
    void onBackClick();

    void onCommentClick();
}
