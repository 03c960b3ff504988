package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.view.View;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * View side of the overlay: exposes the primary and secondary views, shows the counts and the
 * like, follow and duet state, and is told when comments load, playback starts and it is released.
 */
public interface InteractionViewContract {

    View getPrimaryView();

    View getSecondaryView();

    void onCommentsLoaded(int count);

    void showLikeEffect(float x, float y, boolean isIpl);

    void setLikeCount(String likeCount);

    void clickFollowButton(String clickFrom);

    void setDuetVisible(boolean visible);

    void setShareCount(String shareCount);

    void setCommentCount(String commentCount);

    void bindVideoData(UgcVideo video);

    void setEventListener(InteractionEventListener interactionEventListener);

    void setMoreButtonVisible(boolean visible);

    void release();

    void onPlaybackStarted();

    void updateFollowState(boolean isFollowed, boolean needAnimation, int type);

    /**
     * All three flags travel together, so each call supplies every one.
     */
    void updateLikeState(boolean likeFlag, boolean shouldShowAnimation, boolean isIpl);

    void refreshVideo(UgcVideo video);

    void showVideoInfo(UgcVideo video);
}
