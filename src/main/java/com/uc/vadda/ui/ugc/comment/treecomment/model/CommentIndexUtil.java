/*
 * Finds, by linear scan, the index of the first top comment (type 0) whose cid equals the given
 * root id, or -1 when none matches.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import java.util.List;

class CommentIndexUtil {

    static int indexOfTopComment(String rootId, List<Comment> comments) {
        int result = -1;
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            if (comment.getType() == 0 && comment.getCid().equals(rootId)) {
                result = i;
                break;
            }
        }
        return result;
    }
}
