package com.uc.vadda.ui.ugc.videodetail.interaction;

/**
 * Clicks and gestures from the interaction view; isBlockedByUploader is the only member that
 * returns a value.
 */
public interface InteractionEventListener {

    void onLikeToggled(boolean liked);

    void onDoubleTapLike(float x, float y);

    void onMoreMenuItemClick(InteractionData interactionData);

    void onShareClick(int source);

    void onBackClick();

    void onFollowClick(int source);

    void onMoreClick();

    void onCommentClick();

    void onDuetClick();

    void onAuthorClick();

    void onLongPress();

    boolean isBlockedByUploader();

}
