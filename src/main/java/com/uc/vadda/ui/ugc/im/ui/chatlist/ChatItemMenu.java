package com.uc.vadda.ui.ugc.im.ui.chatlist;

import android.content.Context;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuPopup;

/**
 * Popup for a conversation row. Every conversation gets item type 1 and the same delete action
 * list.
 */
public class ChatItemMenu extends MenuPopup<Conversation> {

    ChatItemMenu(Context context) {
        super(context);
    }

    @Override
    public int getItemType(Conversation conversation) {
        return 1;
    }

    @Override
    public String[] buildItems(Conversation conversation) {
        return context.getResources().getStringArray(R.array.item_action_delete);
    }
}
