/*
 * Creates an in-memory SQLite database wrapped for greenDAO, creates all the session's tables and
 * inserts messages and conversations for two owners. It then queries one owner's conversations and
 * checks their order and the last messages they load through the session. It also counts that
 * owner's messages sent before a time bound.
 */
package com.uc.vadda.db.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoSessionTest {

    private static ChatMessage message(String owner, String from, String to, long time) {
        // A null id lets greenDAO assign one on insert. The content is from@time, so each content
        // names its sender and send time.
        return new ChatMessage(null, from, to, from + "@" + time, time, owner, 1, true);
    }

    private static Conversation conversation(String owner, String user, ChatMessage last) {
        Conversation c = new Conversation();
        c.setUserId(user);
        // The owner goes in through setRemark; the OwnerId filter below finds these rows by that
        // same value.
        c.setRemark(owner);
        // Read after the messages were inserted, which is why messages go in first: before
        // insertInTx the id is still null.
        c.setLastMessageId(last.getId());
        return c;
    }

    /** An owner's conversations come back with their last messages loaded through the session, newest first, without other owners' rows. */
    @Test
    public void loadsOwnersConversationsWithLastMessagesNewestFirst() {
        // create(null) opens an in-memory database, so each run starts empty.
        StandardDatabase db = new StandardDatabase(SQLiteDatabase.create(null));
        DaoSession.createAllTables(db, false);
        // IdentityScopeType.None turns off the identity cache, so each query builds new entities
        // rather than handing back the inserted objects.
        DaoSession session = new DaoSession(db, IdentityScopeType.None);
        ImMessageDao messages = session.getImMessageDao();
        ChatMessage old = message("1001", "1002", "1001", 100);
        ChatMessage recent = message("1001", "1001", "1003", 300);
        ChatMessage foreign = message("1009", "1002", "1009", 500);
        messages.insertInTx(old, recent, foreign);
        ImUserInfoDao users = session.getImUserInfoDao();
        users.insertInTx(conversation("1001", "1002", old), conversation("1001", "1003", recent),
                conversation("1009", "1002", foreign));

        List<Conversation> mine = users.queryBuilder().where(ImUserInfoDao.Properties.OwnerId.eq("1001")).list();
        // Sorts by Conversation's own ordering. The expected list puts the conversation whose last
        // message is at 300 ahead of the one at 100.
        Collections.sort(mine);
        List<String> seen = new ArrayList<>();
        for (Conversation c : mine) {
            seen.add(c.getUserId() + ":" + c.getLastMessage().getContent());
        }
        assertEquals("[1003:1001@300, 1002:1002@100]", seen.toString());
        // Owner 1001 has messages at 100 and 300, both below 400. The message at 500 belongs to
        // owner 1009 and is excluded on both counts.
        assertEquals(2, messages.queryBuilder().where(ImMessageDao.Properties.OwnerId.eq("1001"),
                ImMessageDao.Properties.SendTime.lt(400L)).buildCount().count());
    }
}
