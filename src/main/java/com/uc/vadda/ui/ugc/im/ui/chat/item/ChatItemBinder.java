/*
 * Contract both chat row views implement: fill one row from a message and its conversation, and
 * route taps to the listener.
 */
package com.uc.vadda.ui.ugc.im.ui.chat.item;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;

public interface ChatItemBinder {

    public void bind(boolean showTimeLabel, final ChatMessage message, Conversation chatUser, final int position, final ImPanelListener listener);
}
