package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;

import java.util.List;

/**
 * Receives message removals, new messages, send-state updates, pages of older history and
 * conversation-clear events.
 */
public interface ImMessageCallback {
    void onMessageRemoved(String targetId, long messageId);

    void onMessageUpdated(ChatMessage message);

    void onHistoryLoaded(List<ChatMessage> messages);

    void onMessagesReceived(List<ChatMessage> msgs);

    void onConversationCleared(String targetId);
}
