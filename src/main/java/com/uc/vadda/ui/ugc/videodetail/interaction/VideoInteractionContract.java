/*
 * Declares no members of its own; everything comes from CommentCountListener.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import com.uc.vadda.ui.ugc.videodetail.comment.CommentCountListener;

public interface VideoInteractionContract extends CommentCountListener {
}
