package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.MessageResult;

import java.util.List;

/**
 * Delivers what the chat connection receives: the result of a send, and messages the server
 * pushed under a token.
 */
public interface ImListCallback {
    void onSendResult(MessageResult result);

    void onMessagesPushed(String token, List<ChatMessage> messages);
}
