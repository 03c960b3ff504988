package com.uc.vadda.ui.ugc.im.store;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;

import java.util.List;

/**
 * Local storage for conversations and chat messages, scoped to the user set through
 * setCurrentUser.
 */
public interface ImStore {
    void setCurrentUser(String userId);

    // Conversation related
    void saveUser(Conversation user);

    void deleteConversation(String targetId);

    List<Conversation> getConversations();

    // Message related
    void saveMessage(ChatMessage message);

    void replaceMessage(ChatMessage message);

    void deleteMessage(ChatMessage message);

    /**
     * Pages backwards in time: lastMsg null gives the newest page, otherwise messages older than
     * lastMsg.
     */
    List<ChatMessage> loadMessages(String targetId, ChatMessage lastMsg, int limit);

    void saveMessages(List<ChatMessage> messages);

    long countUnread(String targetId);

    void clearMessages(String targetId);
}
