package com.uc.vadda.ui.ugc.im.ui.chatlist;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatListModelTest {

    private static Conversation chat(String userId, boolean followed, boolean blocked, long lastSent) {
        Conversation c = new Conversation();
        c.setUserId(userId);
        c.setMuted(followed);
        c.setBlocked(blocked);
        ChatMessage m = new ChatMessage();
        m.setContent("from " + userId);
        m.setSendTime(lastSent);
        c.attachLastMessage(m);
        return c;
    }

    /**
     * J44: the chat list folds the users not followed into one strangers' row, which shows the
     * newest of their messages and sorts by it among the other rows, newest first; a blocked
     * user's row stays on top.
     */
    @Test
    public void foldsStrangersIntoOneRowSortedByTheirNewestMessage() {
        ChatListModel model = new ChatListModel(RuntimeEnvironment.getApplication());
        final List<String> rows = new ArrayList<>();
        model.observeList(StandIns.resumedOwner(), list -> {
            rows.clear();
            for (Conversation c : list) {
                rows.add(c.getUserId() + ":" + c.getLastMessage().getContent());
            }
        });
        model.onUsersLoaded(Arrays.asList(chat("1002", true, false, 300), chat("1003", false, false, 200),
                chat("1004", false, false, 400), chat("1005", false, true, 100)));

        assertEquals("[1005:from 1005, -1:from 1004, 1002:from 1002]", rows.toString());
        assertEquals("Messages from strangers", model.getItem(1).getNickname());
    }
}
