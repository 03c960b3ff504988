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
        return getMenuTexts((ChatMessage) m);
    }

    @Override
    public int getItemType(Object m) {
        return getMenuActions((ChatMessage) m);
    }

    public ChatItemProvider(Context context) {
        super(context);
    }

    /**
     * The packed action codes of the menu rows: messages of type 2 (send failed) get Resend,
     * Delete and Copy with the send-fail menu texts. All other types get Delete and Copy with the
     * comment_my texts.
     */
    public int getMenuActions(ChatMessage message){
        return message.getType() == 2 ? 788 : 49;
    }

    public String[] getMenuTexts(ChatMessage sender) {
        String[] normal = context.getResources().getStringArray(R.array.comment_my);
        return sender.getType() == 2 ? context.getResources().getStringArray(R.array.comment_my_send_fail) : normal;
    }
}
