package com.uc.vadda.ui.ugc.videodetail.interaction;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * Gives access to the current video and sends its like, dislike, follow and duet status requests,
 * fetches its uploader's detail, and is destroyed with the presenter.
 */
public interface InteractionHost {
    UgcVideo getVideo();

    void requestFollow(int type);

    void bindVideo(UgcVideo video);

    void updateDuetStatus(boolean enabled);

    void fetchUploaderDetail();

    void sendLike();

    void sendDislike();

    void destroy();
}
