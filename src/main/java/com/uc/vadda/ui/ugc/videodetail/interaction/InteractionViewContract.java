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

    void setLikeCount(String likeCount);

    void clickFollowButton(String clickFrom);

    void setDuetVisible(boolean visible);

    void setShareCount(String shareCount);

    void setCommentCount(String commentCount);

    void bindVideoData(UgcVideo video);

    void setEventListener(InteractionEventListener interactionEventListener);

    void setMoreButtonVisible(boolean visible);

    void showLoading();

    void hideLoading();

    void updateFollowState(boolean isFollowed, boolean needAnimation, int type);

    /**
     * All three flags travel together, so each call supplies every one.
     */
    void updateLikeState(boolean likeFlag, boolean shouldShowAnimation, boolean isRunningAnimation);

    void refreshVideo(UgcVideo video);

    void showVideoInfo(UgcVideo video);
}
