package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.view.View;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * View side of the overlay: exposes the left and right views and takes text, counts, flags and
 * loading state to display.
 */
public interface InteractionViewContract {

    View getLeftView();

    View getRightView();

    void setProgressValue(int progressLoading);

    void setTouchPosition(float x, float y, boolean pressed);

    void setTitle(String title);

    void setCount(String lickCount);

    void setEnabled(boolean enable);

    void setAvatarUrl(String avatarUrl);

    void setSubtitle(String name);

    void bindVideoData(UgcVideo video);

    void setEventListener(InteractionEventListener interactionEventListener);

    void setVisible(boolean visible);

    void showLoading();

    void hideLoading();

    void updateState(boolean videoListVisible, boolean imageViewVisible, int mPageSelectPosition);

    /**
     * All three flags travel together, so each call supplies every one.
     */
    void updateFlags(boolean isLiked, boolean isFollowed, boolean isTopAreaVisible);

    void refreshVideo(UgcVideo video);

    void showVideoInfo(UgcVideo video);
}
