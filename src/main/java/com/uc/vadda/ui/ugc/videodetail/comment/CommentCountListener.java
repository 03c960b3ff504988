package com.uc.vadda.ui.ugc.videodetail.comment;

/**
 * Told when a comment is added or deleted and when a loaded count is known.
 */
public interface CommentCountListener {
    void onCommentDeleted();

    void onCountUpdated(int count);

    void onReplyAdded();
}
