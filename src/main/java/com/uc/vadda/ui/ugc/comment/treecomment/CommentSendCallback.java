/*
 * Result callbacks for posting a comment, each carrying a list position.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

public interface CommentSendCallback<T> {
    void onSent(int position, T result);
    void onSentPending(int position, T result);
    void onFailure(int position, Exception e);
}
