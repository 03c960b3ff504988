package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;

import java.util.List;

/**
 * Receives message acks, arrivals, send results and conversation-clear events.
 */
public interface ImMessageCallback {
    void onMessageAcked(String targetId, long oldId);

    void onMessageReceived(ChatMessage msg);

    void onMessagesSent(List<ChatMessage> failed);

    void onMessagesReceived(List<ChatMessage> msgs);

    void onConversationCleared(String acquaintance);
}
