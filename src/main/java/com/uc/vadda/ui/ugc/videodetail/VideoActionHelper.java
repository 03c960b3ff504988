package com.uc.vadda.ui.ugc.videodetail;

import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.ui.ugc.videodetail.comment.RefreshCallback;

public class VideoActionHelper {

    private boolean busy;

    /**
     * Guide codes 1 to 4 select the comment, like, follow and follow-again guides. Any other code
     * does nothing. After a guide is shown, every later request is ignored until reset().
     */
    public void showGuideOnce(int guide, RefreshCallback callback) {
        if (busy) {
            return;
        }

        boolean guideDue = false;
        switch (guide) {
        case 1:
            if (GuideManager.isCommentGuideNeeded()) {
                GuideManager.setCommentGuideShown(true);
                guideDue = true;
            }
            break;
        case 2:
            if (GuideManager.isLikeGuideNeeded()) {
                GuideManager.setLikeGuideShown(true);
                guideDue = true;
            }
            break;
        case 3:
            // The follow guide needs both flags, but only the follow guide is marked as shown.
            if (GuideManager.isFollowGuideNeeded() && GuideManager.isFollowAgainGuideNeeded()) {
                GuideManager.setFollowGuideShown(true);
                guideDue = true;
            }
            break;
        case 4:
            if (GuideManager.isFollowAgainGuideNeeded()) {
                GuideManager.setFollowAgainGuideShown(true);
                guideDue = true;
            }
            break;
        }

        if (guideDue && callback != null) {
            // busy is set before the callback, so calls made from inside onShowGuide are ignored.
            // With a null callback the guide is still marked but busy stays false.
            busy = true;
            callback.onShowGuide();
        }
    }

    public void reset() {
        busy = false;
    }
}
