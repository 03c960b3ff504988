package com.uc.vadda.ui.ugc.videodetail.comment;

/**
 * Told when comment or reply entries are added and when a loaded count is known.
 */
public interface CommentCountListener {
    void onCommentAdded();

    void onCountUpdated(int count);

    void onReplyAdded();
}
