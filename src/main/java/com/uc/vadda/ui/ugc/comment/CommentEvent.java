package com.uc.vadda.ui.ugc.comment;

import com.uc.vadda.common.eventbus.EventMessage;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;

public class CommentEvent extends EventMessage {

    private int position;
    private Comment treeComment;

    public int getPosition() {
        return position;
    }

    /**
     * Without a tree comment, treeComment stays null.
     */
    public CommentEvent(int msg, int position) {
        this(msg, position, null);
    }

    /**
     * msg goes to EventMessage; position is the comment row the event is about (-1 for none), read
     * through getPosition.
     */
    public CommentEvent(int msg, int position, Comment treeComment) {
        super(msg);
        this.position = position;
        this.treeComment = treeComment;
    }

}
