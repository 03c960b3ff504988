/*
 * Represents a chat with one other user: profile text, muted, pinned, hidden and blocked flags,
 * and the ids of its last and pinned messages. The last and pinned message objects load lazily
 * through the attached DaoSession's message DAO and are cached against the id they were loaded
 * for, so changing an id makes the next load fetch again. attachDao must run before any lazy load,
 * or loading throws DaoException. Conversations sort by last-message send time, newest first, and
 * count as equal when their user ids match.
 */
package com.uc.vadda.ui.ugc.im.entity;

import com.uc.vadda.db.dao.DaoSession;
import com.uc.vadda.db.dao.ImUserInfoDao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;

/**
 * Raw Comparable, so compareTo casts its argument and any non-Conversation throws
 * ClassCastException.
 */
public class Conversation implements Comparable{
    private Long id;
    private String userId;
    private String nickname;
    private String avatar;
    private String signature;
    private boolean muted;
    private boolean pinned;
    private boolean hidden;
    private boolean blocked;
    private String remark;
    private Long lastMessageId;
    private Long pinnedMessageId;
    private ChatMessage lastMessage;
    /**
     * The lastMessageId value that lastMessage was loaded for; null means nothing has been loaded
     * yet.
     */
    private transient Long loadedKey;
    private transient Long loadedPinnedKey;
    private ChatMessage pinnedMessage;
    /**
     * Null until attachDao is called, and the lazy loaders refuse to run while it is null.
     */
    private transient DaoSession dao;

    private transient ImUserInfoDao userInfoDao;

    @Override
    public int compareTo(Object o) {
        return compareSendTime((Conversation) o);
    }

    /**
     * True only when the conversation is not muted, hidden or blocked; pinned does not affect the
     * result.
     */
    public boolean isNormal(){
        return !muted && !hidden && !blocked;
    }

    /**
     * Compares the other send time with this one, so newer conversations sort first. A conversation
     * whose send time cannot be read, such as a missing last message, a null send time or a
     * detached DAO, sorts after those that have one.
     */
    public int compareSendTime(Conversation other) {
        int result = -1;
        try {
            // Example: other sent at 200 and this at 100 gives Long.compare(200, 100) = 1, so this
            // sorts after other.
            result = Long.compare(other.getLastMessage().getSendTime(), this.getLastMessage().getSendTime());
        } catch (Exception e) {
            // Reached when either side throws, such as a DaoException or unboxing a null send
            // time. Example: other has a time and this does not, so Boolean.compare(true, false) =
            // 1 puts this later; neither having one gives 0.
            result = Boolean.compare(hasSendTime(other), hasSendTime(this));
        }
        return result;
    }

    private static boolean hasSendTime(Conversation c) {
        try {
            // Unboxing a null send time throws, which is how a missing time is detected.
            long sendTime = c.getLastMessage().getSendTime();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Conversation) {
            // Compares user ids only, so two rows with different ids but the same user are equal.
            return ((Conversation) obj).getUserId().equals(this.getUserId());
        } else {
            return super.equals(obj);
        }

    }

    /**
     * A non-null cached message is returned without checking it against lastMessageId; only a null
     * cache falls through to loadLastMessage.
     */
    public ChatMessage getLastMessage() {
        if (lastMessage != null) {
            return lastMessage;
        }
        return loadLastMessage();
    }

    public Conversation(Long id, String userId, String nickname, String avatar, String signature, boolean muted, boolean pinned, boolean hidden, boolean blocked, String remark, Long lastMessageId, Long pinnedMessageId) {
        this.id = id;
        this.userId = userId;
        this.nickname = nickname;
        this.avatar = avatar;
        this.signature = signature;
        this.muted = muted;
        this.pinned = pinned;
        this.hidden = hidden;
        this.blocked = blocked;
        this.remark = remark;
        this.lastMessageId = lastMessageId;
        this.pinnedMessageId = pinnedMessageId;
    }

    public Conversation() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    /**
     * Sets only the object, not lastMessageId or loadedKey; attachLastMessage keeps all three in
     * step.
     */
    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Long getPinnedMessageId() {
        return pinnedMessageId;
    }

    public void setPinnedMessageId(Long pinnedMessageId) {
        this.pinnedMessageId = pinnedMessageId;
    }

    public ChatMessage loadLastMessage() {
        Long __key = this.lastMessageId;
        // Reloads when nothing is cached yet or the id changed. Example: loadedKey 5 and
        // lastMessageId 7 load message 7; loadedKey 7 returns the cached message.
        if (loadedKey == null || !loadedKey.equals(__key)) {
            final DaoSession daoSession = this.dao;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AbstractDao targetDao = daoSession.getImMessageDao();
            ChatMessage lastMessageNew = (ChatMessage) targetDao.load(__key);
            // The database load runs outside the lock; only the paired update of message and key
            // is guarded, so a reader holding the lock sees them together.
            synchronized (this) {
                lastMessage = lastMessageNew;
                loadedKey = __key;
            }
        }
        return lastMessage;
    }

    /**
     * Sets the id from the message and marks it loaded, so the next loadLastMessage skips the
     * database; a null message clears both id and key.
     */
    public void attachLastMessage(ChatMessage lastMessage){
        synchronized (this) {
            this.lastMessage = lastMessage;
            lastMessageId = lastMessage == null ? null : lastMessage.getId();
            loadedKey = lastMessageId;
        }
    }

    /**
     * Same key-tracking scheme as loadLastMessage, kept separately through loadedPinnedKey.
     */
    public ChatMessage loadPinnedMessage() {
        Long __key = this.pinnedMessageId;
        if (loadedPinnedKey == null || !loadedPinnedKey.equals(__key)) {
            final DaoSession daoSession = this.dao;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AbstractDao targetDao = daoSession.getImMessageDao();
            ChatMessage pinnedMessageNew = (ChatMessage) targetDao.load(__key);
            synchronized (this) {
                pinnedMessage = pinnedMessageNew;
                loadedPinnedKey = __key;
            }
        }
        return pinnedMessage;
    }

    /**
     * Passing null detaches the conversation, after which both lazy loaders throw.
     */
    public void attachDao(DaoSession dao){
        this.dao = dao;
        userInfoDao = dao != null ? dao.getImUserInfoDao() : null;
    }
}
