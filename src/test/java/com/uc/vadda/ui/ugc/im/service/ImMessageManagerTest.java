/*
 * Pushes three out-of-order messages into the manager for the robot-asha session and checks the
 * results from three sides: the order in which a registered callback receives them, the
 * conversation records with their unread counts, and a second ImStoreImpl bound to another owner.
 * The callback is registered with a predicate before the push, so only user 1002's traffic reaches
 * it. openConversation then replays the stored page through the same callback and resets the
 * unread count. Cleanup removes both conversations and stops TcpPushClient in finally, because the
 * store and the client outlive the test.
 */
package com.uc.vadda.ui.ugc.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.store.ImStoreImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImMessageManagerTest {

    /**
     * Builds an unread message addressed to 1001, the id these tests use as robot-asha's store
     * owner. It is public so ChatListModelTest can push the same shape of message.
     */
    public static ChatMessage incoming(String from, String text, long time) {
        ChatMessage m = new ChatMessage();
        m.setSender(from);
        m.setReceiver("1001");
        m.setContent(text);
        m.setRead(false);
        m.setSendTime(time);
        return m;
    }

    /**
     * Pushed messages are stored in send-time order for their owner, counted unread until the
     * chat opens, and reach the chat's listener in order; each new conversation gets the sender's
     * name and follow state from the server.
     */
    @Test
    public void storesPushedMessagesInOrderPerOwnerAndCountsUnread() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            final ImMessageManager manager = ImMessageManager.getInstance();
            // Each entry is prefixed "new" or "page", so one list shows both which callback
            // delivered a message and in what order.
            final List<String> seen = new ArrayList<>();
            Object chat = new ImMessageCallback() {
                public void onMessageRemoved(String targetId, long oldId) { }
                public void onMessageUpdated(ChatMessage msg) { }
                public void onHistoryLoaded(List<ChatMessage> failed) { for (ChatMessage m : failed) seen.add("page " + m.getContent()); }
                public void onMessagesReceived(List<ChatMessage> msgs) { for (ChatMessage m : msgs) seen.add("new " + m.getContent()); }
                public void onConversationCleared(String acquaintance) { }
            };
            // Matching either sender or receiver keeps both directions of the 1002 chat, while
            // 1003's "other" is filtered out, which is why it never appears in seen.
            manager.registerMessageListener(chat, new Predicate<ChatMessage>() {
                public boolean matches(ChatMessage m) { return "1002".equals(m.getSender()) || "1002".equals(m.getReceiver()); }
            });
            // The send times arrive as 200, 100, 150, but the callback sees "first" (100) before
            // "second" (200), so delivery follows send time and not arrival order.
            manager.onMessagesPushed("k1", Arrays.asList(incoming("1002", "second", 200), incoming("1002", "first", 100), incoming("1003", "other", 150)));

            assertEquals("[new first, new second]", seen.toString());
            Conversation c = manager.getConversation("1002");
            // "second" has the largest send time (200), so it is the last message even though it
            // was pushed first.
            assertEquals("second", c.getLastMessage().getContent());
            // Both messages from 1002 are unread and the chat has not been opened yet, so the
            // count is 2.
            assertEquals(2, manager.getUnreadCount("1002"));
            // Asha follows Meera (1003), not Ravi (1002)
            StandIns.await(() -> c.getNickname() != null && manager.getConversation("1003").getNickname() != null);
            assertEquals("Ravi", c.getNickname());
            assertFalse(c.isMuted());
            assertEquals("Meera", manager.getConversation("1003").getNickname());
            assertTrue(manager.getConversation("1003").isMuted());

            // A store for owner 1009 sees no 1002 rows, which shows that messages are kept per
            // owner and not only per peer.
            ImStoreImpl otherOwner = new ImStoreImpl();
            otherOwner.setCurrentUser("1009");
            assertTrue(otherOwner.loadMessages("1002", null, 20).isEmpty());

            seen.clear();
            manager.openConversation("1002");
            assertEquals("[page first, page second]", seen.toString());
            assertEquals(0, manager.getUnreadCount("1002"));
            // The manager comes from getInstance and outlives this test, so a callback left
            // registered would keep appending to this list.
            manager.unregisterListener(chat);
            // the chat database outlives a test: give its rows back
            manager.removeConversation("1002");
            manager.removeConversation("1003");
        } finally {
            // Runs even when an assertion fails, so the shared push client is always stopped for
            // the next test.
            TcpPushClient.getInstance().stopService();
        }
    }
}
