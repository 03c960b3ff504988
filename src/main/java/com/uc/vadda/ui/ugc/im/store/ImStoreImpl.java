/*
 * greenDAO-backed store that keeps conversations and messages per owner: every query filters on
 * OwnerId equal to the current user, and a message belongs to a conversation when its FromId or
 * ToId is the target id. Until setCurrentUser gets a non-empty id, saves are skipped and reads
 * return null or zero. Callers therefore set the user before any other call.
 */
package com.uc.vadda.ui.ugc.im.store;

import android.text.TextUtils;

import com.uc.vadda.db.DatabaseManager;
import com.uc.vadda.db.dao.ImMessageDao;
import com.uc.vadda.db.dao.ImUserInfoDao;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;

import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class ImStoreImpl implements ImStore {
    private ImUserInfoDao userDao = DatabaseManager.getInstance().getDaoSession().getImUserInfoDao();
    private ImMessageDao messageDao = DatabaseManager.getInstance().getDaoSession().getImMessageDao();
    /**
     * Owner id that scopes every query; TextUtils.isEmpty treats both null and "" as no user.
     */
    private String currentUserId;

    @Override
    public long countUnread(String targetId) {
        // Returns 0 when there is no conversation row for the target, including when the current
        // user or target id is empty.
        long count = 0;
        Conversation user = findUser(targetId);
        if (user != null) {
            ChatMessage pinned = user.loadPinnedMessage();
            // The pinned message's send time becomes the threshold, so only later messages count;
            // with a pin at 100 and messages at 90, 110 and 120 the result is 2. With no pin the
            // threshold stays 0.
            if (pinned != null) {
                count = pinned.getSendTime();
            }
            QueryBuilder<ChatMessage> qb = messageDao.queryBuilder();
            count = qb.where(ImMessageDao.Properties.OwnerId.eq(currentUserId),
                    qb.or(ImMessageDao.Properties.FromId.eq(targetId), ImMessageDao.Properties.ToId.eq(targetId)),
                    ImMessageDao.Properties.SendTime.gt(count))
                    .buildCount().count();
        }
        return count;
    }

    @Override
    public void deleteConversation(String targetId) {
        // Messages are removed before the conversation row; both steps do nothing when no user is
        // set.
        removeMessages(targetId);
        removeUser(targetId);
    }

    @Override
    public void clearMessages(String targetId) {
        removeMessages(targetId);
    }

    @Override
    public void saveMessage(ChatMessage message) {
        // A plain insert, unlike replaceMessage's insertOrReplace, does not overwrite a stored row
        // with the same key.
        if (!TextUtils.isEmpty(currentUserId)) {
            messageDao.insert(message);
        }
    }

    @Override
    public void saveMessages(List<ChatMessage> messages) {
        if (!TextUtils.isEmpty(currentUserId)) {
            messageDao.insertInTx(messages);
        }
    }

    @Override
    public void replaceMessage(ChatMessage message) {
        if (!TextUtils.isEmpty(currentUserId)) {
            messageDao.insertOrReplace(message);
        }
    }

    @Override
    public void deleteMessage(ChatMessage message) {
        // Deletes by the entity's key without checking the current user.
        if (message != null) {
            messageDao.delete(message);
        }
    }

    @Override
    public List<Conversation> getConversations() {
        if (!TextUtils.isEmpty(currentUserId)) {
            QueryBuilder<Conversation> qb = userDao.queryBuilder();
            qb.where(ImUserInfoDao.Properties.OwnerId.eq(currentUserId));
            Query<Conversation> result = qb.build();
            // forCurrentThread returns a query instance usable on the calling thread, so this can
            // run on a background scheduler.
            return result.forCurrentThread().list();
        }
        return null;
    }

    @Override
    public List<ChatMessage> loadMessages(String targetId, ChatMessage lastMsg, int limit) {
        if (!TextUtils.isEmpty(currentUserId)) {
            QueryBuilder<ChatMessage> qb = messageDao.queryBuilder();
            // The first page has no lower bound; later pages take only messages sent strictly
            // before lastMsg.
            if (lastMsg == null) {
                qb.where(qb.and(ImMessageDao.Properties.OwnerId.eq(currentUserId),
                        qb.or(ImMessageDao.Properties.FromId.eq(targetId), ImMessageDao.Properties.ToId.eq(targetId))));
            } else {
                qb.where(qb.and(ImMessageDao.Properties.OwnerId.eq(currentUserId),
                        qb.or(ImMessageDao.Properties.FromId.eq(targetId), ImMessageDao.Properties.ToId.eq(targetId))),
                        ImMessageDao.Properties.SendTime.lt(lastMsg.getSendTime()));
            }

            // Takes the newest limit rows, then reverses them to oldest-first. With send times 10,
            // 20, 30 and 40 and a limit of 2, the first page is 30, 40; passing the message at 30
            // as lastMsg gives 10, 20.
            List<ChatMessage> list = qb.limit(limit).orderDesc(ImMessageDao.Properties.SendTime).build().forCurrentThread().list();
            if (list != null && list.size() > 1) {
                Collections.reverse(list);
            }
            return list;
        }
        return null;
    }

    @Override
    public void saveUser(Conversation user) {
        if (!TextUtils.isEmpty(currentUserId)) {
            userDao.insertOrReplace(user);
        }
    }

    @Override
    public void setCurrentUser(String userId) {
        this.currentUserId = userId;
    }

    private Conversation findUser(String targetId) {
        // Both ids must be non-empty; unique returns the single matching row or null when none
        // matches.
        if (!TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(targetId)) {
            QueryBuilder<Conversation> qb = userDao.queryBuilder();
            qb.where(ImUserInfoDao.Properties.OwnerId.eq(currentUserId), ImUserInfoDao.Properties.UserId.eq(targetId));
            Query<Conversation> query = qb.build();
            return query.unique();
        }
        return null;
    }

    private void removeUser(String targetId) {
        if (!TextUtils.isEmpty(currentUserId)) {
            Conversation user = findUser(targetId);
            if (user != null) {
                userDao.delete(user);
            }
        }
    }

    private void removeMessages(String targetId) {
        if (!TextUtils.isEmpty(currentUserId)) {
            QueryBuilder<ChatMessage> qb = messageDao.queryBuilder();
            qb.where(qb.and(ImMessageDao.Properties.OwnerId.eq(currentUserId),
                    qb.or(ImMessageDao.Properties.FromId.eq(targetId), ImMessageDao.Properties.ToId.eq(targetId))));

            Query<ChatMessage> query = qb.build();
            // Matching messages are loaded first and then deleted together in one transaction.
            List<ChatMessage> messages = query.list();
            if (messages != null) {
                messageDao.deleteInTx(messages);
            }
        }
    }
}
