package com.uc.vadda.ui.ugc.comment;

import com.uc.vadda.common.eventbus.EventMessage;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;

public class CommentEvent extends EventMessage {

    private int type;
    private Comment treeComment;

    public int getType() {
        return type;
    }

    /**
     * Without a tree comment, treeComment stays null.
     */
    public CommentEvent(int mmsgType, int type) {
        this(mmsgType, type, null);
    }

    /**
     * mmsgType goes to EventMessage; type is this event's own kind, read through getType.
     */
    public CommentEvent(int mmsgType, int type, Comment treeComment) {
        super(mmsgType);
        this.type = type;
        this.treeComment = treeComment;
    }

}
