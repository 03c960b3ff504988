package com.uc.vadda.ui.ugc.im.ui.chat;

import android.content.Context;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuPopup;

/**
 * Callers must pass a ChatMessage as the Object argument, or the casts fail.
 */
public class ChatItemProvider extends MenuPopup{
    @Override
    public String[] buildItems(Object m) {
        return getCommentTexts((ChatMessage) m);
    }

    @Override
    public int getItemType(Object m) {
        return getLayoutId((ChatMessage) m);
    }

    public ChatItemProvider(Context context) {
        super(context);
    }

    /**
     * Messages of type 2 get a different layout and the send-fail menu texts. All other types use
     * the comment_my texts.
     */
    public int getLayoutId(ChatMessage message){
        return message.getType() == 2 ? 788 : 49;
    }

    public String[] getCommentTexts(ChatMessage sender) {
        String[] normal = context.getResources().getStringArray(R.array.comment_my);
        return sender.getType() == 2 ? context.getResources().getStringArray(R.array.comment_my_send_fail) : normal;
    }
}
