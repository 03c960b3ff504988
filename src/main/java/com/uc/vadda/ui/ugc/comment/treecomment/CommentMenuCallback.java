/*
 * Names the menu action listener type for Comment items, which CommentActionHandler accepts.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuActionListener;

public interface CommentMenuCallback extends MenuActionListener<Comment> {
}
