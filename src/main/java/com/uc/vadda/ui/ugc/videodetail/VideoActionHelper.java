package com.uc.vadda.ui.ugc.videodetail;

import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.ui.ugc.videodetail.comment.RefreshCallback;

public class VideoActionHelper {

    private boolean busy;

    /**
     * Action codes 1 to 4 select the comment, like, follow and follow-again guides. Any other code
     * does nothing. After a refresh fires, every later action is ignored until reset().
     */
    public void performAction(int action, RefreshCallback callback) {
        if (busy) {
            return;
        }

        boolean allowRefresh = false;
        switch (action) {
        case 1:
            if (GuideManager.isCommentGuideNeeded()) {
                GuideManager.setCommentGuideShown(true);
                allowRefresh = true;
            }
            break;
        case 2:
            if (GuideManager.isLikeGuideNeeded()) {
                GuideManager.setLikeGuideShown(true);
                allowRefresh = true;
            }
            break;
        case 3:
            // The follow guide needs both flags, but only the follow guide is marked as shown.
            if (GuideManager.isFollowGuideNeeded() && GuideManager.isFollowAgainGuideNeeded()) {
                GuideManager.setFollowGuideShown(true);
                allowRefresh = true;
            }
            break;
        case 4:
            if (GuideManager.isFollowAgainGuideNeeded()) {
                GuideManager.setFollowAgainGuideShown(true);
                allowRefresh = true;
            }
            break;
        }

        if (allowRefresh && callback != null) {
            // busy is set before the callback, so calls made from inside onRefreshed are ignored.
            // With a null callback the guide is still marked but busy stays false.
            busy = true;
            callback.onRefreshed();
        }
    }

    public void reset() {
        busy = false;
    }
}
