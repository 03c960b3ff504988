package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.MessageResult;
import com.uc.vadda.ui.ugc.im.sender.SendCallback;

/**
 * Connection used to send messages and cards; results arrive through SendCallback.
 */
public interface ImSession {
    void sendMessage(ChatMessage message, SendCallback callback);

    void sendCard(MessageResult chatUser, SendCallback callback);

    void disconnect();

    void connect();
}
