package com.uc.vadda.ui.ugc.videodetail.interaction;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * Gives access to the current video and takes progress, follow state, and the like, share, comment
 * and more actions.
 */
public interface InteractionHost {
    UgcVideo getVideo();

    void showProgress(int progress);

    void bindVideo(UgcVideo video);

    void setFollowed(boolean followed);

    void onLike();

    void onShare();

    void onComment();

    void onMore();
}
