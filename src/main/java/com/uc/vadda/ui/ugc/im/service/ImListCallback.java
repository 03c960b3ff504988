package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.MessageResult;

import java.util.List;

/**
 * Delivers a loaded user and a page of messages for one target.
 */
public interface ImListCallback {
    void onUserLoaded(MessageResult user);

    void onMessagesLoaded(String targetId, List<ChatMessage> messages);
}
