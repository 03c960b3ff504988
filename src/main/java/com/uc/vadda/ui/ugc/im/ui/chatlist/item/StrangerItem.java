/*
 * Shows the folded strangers row like any chat list row, except that bindUnread always hides the
 * unread badge.
 */
package com.uc.vadda.ui.ugc.im.ui.chatlist.item;

import android.content.Context;

import com.uc.vadda.ui.ugc.im.entity.Conversation;

/**
 * The row that folds every stranger's conversation into one ("-1"); it shows the latest of their
 * messages and no count of its own.
 */
public class StrangerItem extends SimpleChatListItem {

    public StrangerItem(Context context) {
        super(context);
    }

    @Override
    protected void bindUnread(Conversation conversation) {
        unreadView.setVisibility(GONE);
    }
}
