/*
 * Maps Conversation objects to IM_USER_INFO rows for greenDAO, one row per owner and chat partner.
 * Property ordinals, createTable's column order, bindValues indexes (ordinal + 1) and readEntity
 * offsets line up position by position. Loaded and inserted entities get the DaoSession through
 * attachEntity. On insert, the key comes from the SQLite row id.
 */
package com.uc.vadda.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.uc.vadda.ui.ugc.im.entity.Conversation;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO of Conversation, table IM_USER_INFO, one row per owner and chat partner. The remark holds
 * the id of the logged-in user who owns the row (OwnerId).
 */
public class ImUserInfoDao extends AbstractDao<Conversation, Long> {
    public static final String TABLENAME = "IM_USER_INFO";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public static final Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public static final Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
        public static final Property Signature = new Property(4, String.class, "signature", false, "SIGNATURE");
        public static final Property Muted = new Property(5, boolean.class, "muted", false, "MUTED");
        public static final Property Pinned = new Property(6, boolean.class, "pinned", false, "PINNED");
        public static final Property Hidden = new Property(7, boolean.class, "hidden", false, "HIDDEN");
        public static final Property Blocked = new Property(8, boolean.class, "blocked", false, "BLOCKED");
        /**
         * Ordinal 9 maps the remark field to the OWNER_ID column, so the unique index below treats
         * the remark as the owner.
         */
        public static final Property OwnerId = new Property(9, String.class, "remark", false, "OWNER_ID");
        public static final Property LastMessageId = new Property(10, Long.class, "lastMessageId", false, "LAST_MESSAGE_ID");
        public static final Property PinnedMessageId = new Property(11, Long.class, "pinnedMessageId", false, "PINNED_MESSAGE_ID");
    }

    /**
     * Kept because attachEntity hands this session to each entity.
     */
    private final DaoSession daoSession;

    public ImUserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // One flag controls both the table and the index, so a repeated call with true succeeds
        // while a repeated call with false fails at the table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"IM_USER_INFO\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"USER_ID\" TEXT,\"NICKNAME\" TEXT,\"AVATAR\" TEXT,"
                + "\"SIGNATURE\" TEXT,\"MUTED\" INTEGER NOT NULL ,\"PINNED\" INTEGER NOT NULL ,\"HIDDEN\" INTEGER NOT NULL ,"
                + "\"BLOCKED\" INTEGER NOT NULL ,\"OWNER_ID\" TEXT,\"LAST_MESSAGE_ID\" INTEGER,\"PINNED_MESSAGE_ID\" INTEGER);");
        // The unique index allows at most one row per (OWNER_ID, USER_ID) pair: inserting a second
        // row with remark "a" and userId "b" fails with a constraint error. SQLite treats NULLs as
        // distinct here, so rows with a null owner or a null user never collide.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_IM_USER_INFO_OWNER_ID_USER_ID ON \"IM_USER_INFO\" (\"OWNER_ID\" ASC,\"USER_ID\" ASC);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IM_USER_INFO\"");
    }

    @Override
    protected final void attachEntity(Conversation entity) {
        // Called for entities loaded or inserted by this DAO, so each Conversation holds the
        // session it came from.
        super.attachEntity(entity);
        entity.attachDao(daoSession);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Conversation e) {
        stmt.clearBindings();
        // Nullable columns are bound only when set; after clearBindings, the rest bind as NULL.
        if (e.getId() != null) stmt.bindLong(1, e.getId());
        if (e.getUserId() != null) stmt.bindString(2, e.getUserId());
        if (e.getNickname() != null) stmt.bindString(3, e.getNickname());
        if (e.getAvatar() != null) stmt.bindString(4, e.getAvatar());
        if (e.getSignature() != null) stmt.bindString(5, e.getSignature());
        // The four flags are primitive booleans and their columns are NOT NULL, so they are always
        // bound, as 1 or 0. Example: a pinned, unmuted chat binds 0 at index 6 and 1 at index 7.
        stmt.bindLong(6, e.isMuted() ? 1L : 0L);
        stmt.bindLong(7, e.isPinned() ? 1L : 0L);
        stmt.bindLong(8, e.isHidden() ? 1L : 0L);
        stmt.bindLong(9, e.isBlocked() ? 1L : 0L);
        if (e.getRemark() != null) stmt.bindString(10, e.getRemark());
        if (e.getLastMessageId() != null) stmt.bindLong(11, e.getLastMessageId());
        if (e.getPinnedMessageId() != null) stmt.bindLong(12, e.getPinnedMessageId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        Conversation entity = new Conversation();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor c, Conversation e, int offset) {
        e.setId(c.isNull(offset) ? null : c.getLong(offset));
        e.setUserId(c.isNull(offset + 1) ? null : c.getString(offset + 1));
        e.setNickname(c.isNull(offset + 2) ? null : c.getString(offset + 2));
        e.setAvatar(c.isNull(offset + 3) ? null : c.getString(offset + 3));
        e.setSignature(c.isNull(offset + 4) ? null : c.getString(offset + 4));
        // These four have no null checks because the columns are NOT NULL; any nonzero value reads
        // as true.
        e.setMuted(c.getShort(offset + 5) != 0);
        e.setPinned(c.getShort(offset + 6) != 0);
        e.setHidden(c.getShort(offset + 7) != 0);
        e.setBlocked(c.getShort(offset + 8) != 0);
        e.setRemark(c.isNull(offset + 9) ? null : c.getString(offset + 9));
        e.setLastMessageId(c.isNull(offset + 10) ? null : c.getLong(offset + 10));
        e.setPinnedMessageId(c.isNull(offset + 11) ? null : c.getLong(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // Copies the SQLite row id into the entity so that later updates and deletes can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Conversation entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Conversation entity) {
        // Entities with a null id have never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
