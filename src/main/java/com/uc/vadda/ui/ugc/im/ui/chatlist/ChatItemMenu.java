package com.uc.vadda.ui.ugc.im.ui.chatlist;

import android.content.Context;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuPopup;

/**
 * Popup for a conversation row. Every conversation gets item type 3, the action that the list's
 * presenter answers by removing the conversation, and the same delete action list.
 */
public class ChatItemMenu extends MenuPopup<Conversation> {

    ChatItemMenu(Context context) {
        super(context);
    }

    @Override
    public int getItemType(Conversation conversation) {
        return 3;
    }

    @Override
    public String[] buildItems(Conversation conversation) {
        return context.getResources().getStringArray(R.array.item_action_delete);
    }
}
