package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.MessageResult;
import com.uc.vadda.ui.ugc.im.sender.SendCallback;

/**
 * Connection used to send messages and to answer pushed ones with a MessageResult; a send that
 * times out is reported through SendCallback.
 */
public interface ImSession {
    void sendMessage(ChatMessage message, SendCallback callback);

    void sendResult(MessageResult result, SendCallback callback);

    void disconnect();

    void connect();
}
