/*
 * Checks how the chat list shapes conversations, in two ways. Two tests hand ChatListModel
 * prepared conversations through onUsersLoaded and record each list it emits to an observer: one
 * checks folding and ordering, the other checks ordering across a large time gap. The third runs
 * the real IMActivity and StrangerListActivity with messages pushed through ImMessageManager, and
 * checks the strangers' row, its icon and the list it opens. That test removes its conversations
 * and stops TcpPushClient at the end, because both outlive it.
 */
package com.uc.vadda.ui.ugc.im.ui.chatlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.R;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.service.ImMessageManagerTest;
import com.uc.vadda.ui.ugc.im.ui.main.IMActivity;
import com.uc.vadda.ui.ugc.im.ui.stranger.StrangerListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatListModelTest {

    /**
     * Builds a conversation whose only message carries lastSent as its send time; the tests pass
     * their followed flag through setMuted.
     */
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
     * The chat list folds the users not followed into one strangers' row, which shows the
     * newest of their messages and sorts by it among the other rows, newest first; a blocked
     * user's row stays on top.
     */
    @Test
    public void foldsStrangersIntoOneRowSortedByTheirNewestMessage() {
        ChatListModel model = new ChatListModel(RuntimeEnvironment.getApplication());
        final List<String> rows = new ArrayList<>();
        // The observer clears rows on every emission, so rows always holds the latest list the
        // model produced and never an accumulation.
        model.observeList(StandIns.resumedOwner(), list -> {
            rows.clear();
            for (Conversation c : list) {
                rows.add(c.getUserId() + ":" + c.getLastMessage().getContent());
            }
        });
        // 1002 is followed (300), 1003 and 1004 are strangers (200 and 400), and 1005 is blocked
        // (100).
        model.onUsersLoaded(Arrays.asList(chat("1002", true, false, 300), chat("1003", false, false, 200),
                chat("1004", false, false, 400), chat("1005", false, true, 100)));

        // 1005 is blocked and leads despite its oldest time. The strangers' row has id -1 and
        // shows 1004's message, the newest of 1003 and 1004. At 400 it sorts above 1002's 300, and
        // 1003 gets no row of its own.
        assertEquals("[1005:from 1005, -1:from 1004, 1002:from 1002]", rows.toString());
        // Item 1 is the folded row, which carries a fixed title instead of a user's nickname.
        assertEquals("Messages from strangers", model.getItem(1).getNickname());
    }

    /** Rows whose last messages are a month apart still sort newest first. */
    @Test
    public void sortsChatsAMonthApartNewestFirst() {
        ChatListModel model = new ChatListModel(RuntimeEnvironment.getApplication());
        final List<String> rows = new ArrayList<>();
        model.observeList(StandIns.resumedOwner(), list -> {
            rows.clear();
            for (Conversation c : list) {
                rows.add(c.getUserId());
            }
        });
        // 30 days is 2,592,000,000 ms, more than Integer.MAX_VALUE (2,147,483,647), so the two
        // send times differ by more than an int can hold. The L suffix keeps that product in long
        // arithmetic.
        long now = 1700000000000L;
        model.onUsersLoaded(Arrays.asList(chat("1002", true, false, now - 30L * 24 * 3600 * 1000),
                chat("1003", true, false, now)));

        assertEquals("[1003, 1002]", rows.toString());
    }

    /**
     * A followed user's first message shows in a row of its own, under the user's name from the
     * server. A stranger's first message, come while the chat list is open, shows as the strangers'
     * row, which opens the strangers' screen: it lists each user not followed in a row of their own,
     * by name, and leaves the followed ones out.
     */
    @Test
    public void strangersRowOpensTheListOfStrangersOnly() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            ImMessageManager manager = ImMessageManager.getInstance();
            // Asha follows Meera (1003), not Ravi (1002)
            manager.onMessagesPushed("k1", Arrays.asList(ImMessageManagerTest.incoming("1003", "from a friend", 100)));
            ActivityController<IMActivity> im = Robolectric.buildActivity(IMActivity.class).setup();
            final RecyclerView rows = (RecyclerView) im.get().findViewById(R.id.rv_message);
            // The row appears only after the name arrives from the server, so the test polls for
            // it.
            StandIns.await(() -> StandIns.texts(rows).contains("|Meera|from a friend|"));
            // the first message of a stranger comes while the list is open
            manager.onMessagesPushed("k2", Arrays.asList(ImMessageManagerTest.incoming("1002", "from a stranger", 200)));
            // Idling the main looper delivers the list update that the push posted, and the layout
            // then attaches the new rows.
            shadowOf(Looper.getMainLooper()).idle();
            rows.layout(0, 0, 1080, 1920);
            // The strangers' row is on top because its message at 200 is newer than the friend's
            // at 100.
            assertTrue(StandIns.texts(rows), StandIns.texts(rows).startsWith("|Messages from strangers|from a stranger|"));
            // the row's icon is the app's own drawable, named by an android.resource URI
            final ImageView icon = (ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
            // The icon loads asynchronously from its resource URI, so the test waits for a
            // drawable before clicking the row.
            StandIns.await(() -> icon.getDrawable() != null);
            rows.getChildAt(0).performClick();
            ActivityController<StrangerListActivity> strangers = Robolectric.buildActivity(StrangerListActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            final View screen = strangers.get().getWindow().getDecorView();
            StandIns.await(() -> StandIns.texts(screen).contains("|Ravi|from a stranger|"));
            // No "friend" text means the followed user 1003 is left out of the strangers' screen.
            assertFalse(StandIns.texts(screen).contains("friend"));
            strangers.pause().stop().destroy();
            im.pause().stop().destroy();
            // the store outlives the test: leave no messages for the next one
            manager.removeConversation("1003");
            manager.removeConversation("1002");
        } finally {
            TcpPushClient.getInstance().stopService();
        }
    }
}
