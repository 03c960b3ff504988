/*
 * Maps ChatMessage objects to IM_MESSAGE rows for greenDAO. The Properties ordinals, the column
 * order in createTable, the values array and the cursor offsets in readEntity all follow the same
 * eight positions. A column added in one place has to be added at the same position in all four.
 * On insert, the key comes from the row id that SQLite assigns.
 */
package com.uc.vadda.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.uc.vadda.ui.ugc.im.entity.ChatMessage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO of ChatMessage, table IM_MESSAGE. The message's extra holds the id of the logged-in user who
 * owns the row (OwnerId).
 */
public class ImMessageDao extends AbstractDao<ChatMessage, Long> {
    public static final String TABLENAME = "IM_MESSAGE";

    public static class Properties {
        /**
         * Each Property's ordinal is its column index, and its second name is the entity field it
         * maps, so OwnerId reads and writes the extra field.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property FromId = new Property(1, String.class, "sender", false, "FROM_ID");
        public static final Property ToId = new Property(2, String.class, "receiver", false, "TO_ID");
        public static final Property Content = new Property(3, String.class, "content", false, "CONTENT");
        public static final Property SendTime = new Property(4, Long.class, "sendTime", false, "SEND_TIME");
        public static final Property OwnerId = new Property(5, String.class, "extra", false, "OWNER_ID");
        public static final Property Type = new Property(6, Integer.class, "type", false, "TYPE");
        public static final Property Read = new Property(7, Boolean.class, "read", false, "READ");
    }

    public ImMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // An AUTOINCREMENT key means the ids of deleted rows are not reused.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"IM_MESSAGE\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"FROM_ID\" TEXT,\"TO_ID\" TEXT,\"CONTENT\" TEXT,"
                + "\"SEND_TIME\" INTEGER,\"OWNER_ID\" TEXT,\"TYPE\" INTEGER,\"READ\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IM_MESSAGE\"");
    }

    /**
     * Entity values in column order; nulls stay null so that bindValues can leave those parameters
     * unbound.
     */
    private static Object[] values(ChatMessage e) {
        return new Object[]{e.getId(), e.getSender(), e.getReceiver(), e.getContent(), e.getSendTime(),
                e.getExtra(), e.getType(), e.isRead()};
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessage entity) {
        // Clearing first makes every unbound parameter NULL instead of a value left over from the
        // previous entity on a reused statement.
        stmt.clearBindings();
        Object[] v = values(entity);
        // Parameters are 1-based, so value i binds at i + 1. Example: for a read message of type
        // 3, index 7 binds the Integer as 3L and index 8 binds true as 1L. A null id stays unbound
        // and SQLite picks the row id.
        for (int i = 0; i < v.length; i++) {
            if (v[i] instanceof String) {
                stmt.bindString(i + 1, (String) v[i]);
            } else if (v[i] instanceof Boolean) {
                stmt.bindLong(i + 1, (Boolean) v[i] ? 1L : 0L);
            } else if (v[i] != null) {
                stmt.bindLong(i + 1, ((Number) v[i]).longValue());
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessage entity) {
        // Both statement kinds share one binding path through the wrapper.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public ChatMessage readEntity(Cursor cursor, int offset) {
        ChatMessage entity = new ChatMessage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatMessage entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setSender(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReceiver(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSendTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setExtra(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // READ is stored as 0 or 1, so any nonzero value reads back as true and NULL reads back as
        // null.
        entity.setRead(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(ChatMessage entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChatMessage entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ChatMessage entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
