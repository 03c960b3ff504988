/*
 * Stores UgcMusicPersistData rows in the UgcMusic table, using the connection that BaseDao holds.
 * toContentValues maps fields to columns and toEntity maps them back. The three deletes and insert
 * each run inside a transaction while holding the db object's monitor. The two queries read
 * without locking. Every method returns false or null when no connection has been set, and logs
 * errors instead of throwing them.
 */
package com.uc.vadda.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.uc.vadda.entity.UgcMusicPersistData;
import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class UgcMusicDaoImpl extends BaseDao implements UgcMusicDao {

    /**
     * Both queries fetch these columns, and toEntity reads each one by name, so this list and
     * toEntity must change together.
     */
    private String[] columns = new String[]{"dbId", "createTime", "saveType", "remarkOne", "remarkTwo",
            "remarkThree", "jsonDatas", "musicType", "onlineId", "localId"};


    /**
     * dbId is left out so the table's autoincrement key assigns it. The entity field type is
     * stored in the saveType column.
     */
    private ContentValues toContentValues(UgcMusicPersistData ugcMusicPersistData) {
        ContentValues values = new ContentValues();
        values.put("createTime", ugcMusicPersistData.createTime);
        values.put("saveType", ugcMusicPersistData.type);
        values.put("remarkOne", ugcMusicPersistData.remarkOne);
        values.put("remarkTwo", ugcMusicPersistData.remarkTwo);
        values.put("remarkThree", ugcMusicPersistData.remarkThree);
        values.put("jsonDatas", ugcMusicPersistData.jsonDatas);
        values.put("musicType", ugcMusicPersistData.musicType);
        values.put("onlineId", ugcMusicPersistData.onlineId);
        values.put("localId", ugcMusicPersistData.localId);
        return values;
    }

    /**
     * The shared cache looks each column up only on the first row, which works because all rows of
     * one cursor share the same layout.
     */
    private UgcMusicPersistData toEntity(Cursor cursor, ColumnIndexCache columnIndexCache) {
        UgcMusicPersistData data = new UgcMusicPersistData();
        data.dbId = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "dbId"));
        data.createTime = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "createTime"));
        data.type = cursor.getInt(columnIndexCache.getColumnIndex(cursor, "saveType"));
        data.remarkOne = cursor.getString(columnIndexCache.getColumnIndex(cursor, "remarkOne"));
        data.remarkTwo = cursor.getString(columnIndexCache.getColumnIndex(cursor, "remarkTwo"));
        data.remarkThree = cursor.getString(columnIndexCache.getColumnIndex(cursor, "remarkThree"));
        data.jsonDatas = cursor.getString(columnIndexCache.getColumnIndex(cursor, "jsonDatas"));
        data.musicType = cursor.getInt(columnIndexCache.getColumnIndex(cursor, "musicType"));
        data.onlineId = cursor.getInt(columnIndexCache.getColumnIndex(cursor, "onlineId"));
        data.localId = cursor.getInt(columnIndexCache.getColumnIndex(cursor, "localId"));
        return data;
    }


    /**
     * Overwrites createTime with the current time and writes the new row id back into data.dbId.
     * Returns false for null data, no connection, a failed insert, or an exception.
     */
    @Override
    public boolean insert(UgcMusicPersistData data) {
        if (data == null) {
            return false;
        }
        if (db == null) {
            return false;
        }

        // Locking on the connection object keeps this transaction from interleaving with the
        // delete methods here, which lock the same object.
        synchronized (db) {
            try {
                db.beginTransaction();
                // createTime is set before the insert, so it is overwritten even when the insert
                // fails.
                data.createTime = System.currentTimeMillis();
                ContentValues contentValues = toContentValues(data);
                data.dbId = db.insert("UgcMusic", null, contentValues);
                // SQLiteDatabase.insert reports an error as -1, for example when a null remark or
                // jsonDatas hits a not null column. Returning before setTransactionSuccessful lets
                // the finally block roll back, and data.dbId stays at -1.
                if (data.dbId == -1) {
                    return false;
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                Logger.logTaggedThrowable(this, e, "insertUgcMusicData error");
            } finally {
                try {
                    // inTransaction covers the case where beginTransaction itself threw. An error
                    // here is only logged, and the method still returns the result decided above.
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Logger.logTaggedThrowable(this, e, "insertUgcMusicData error");
                }
            }
            return false;
        }
    }

    @Override
    public boolean deleteByOnlineId(int onlineId) {
        // Every row whose onlineId matches is removed. The result is true only if at least one row
        // was removed; a delete of zero rows still commits but returns false.
        boolean result = false;
        if (db == null) {
            return result;
        }
        synchronized (db) {
            try {
                db.beginTransaction();
                String[] args = new String[]{String.valueOf(onlineId)};
                // The id is bound as an argument rather than built into the SQL text.
                int count = db.delete("UgcMusic", "onlineId=?", args);
                db.setTransactionSuccessful();
                if (count > 0) {
                    result = true;
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "deleteOnlineUgcMusic error", e, new Object[0]);
            } finally {
                try {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Logger.logTaggedWithThrowable(this, "deleteOnlineUgcMusic endTransaction error", e, new Object[0]);
                }
            }
            return result;
        }
    }

    @Override
    public boolean deleteByLocalId(int localId) {
        // Same flow as deleteByOnlineId, matched on localId, so it can remove several rows.
        boolean result = false;
        if (db == null) {
            return result;
        }
        synchronized (db) {
            try {
                db.beginTransaction();
                String[] args = new String[]{String.valueOf(localId)};
                int count = db.delete("UgcMusic", "localId=?", args);
                db.setTransactionSuccessful();
                if (count > 0) {
                    result = true;
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "deleteLocalUgcMusic error", e, new Object[0]);
            } finally {
                try {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Logger.logTaggedWithThrowable(this, "deleteLocalUgcMusic endTransaction error", e, new Object[0]);
                }
            }
            return result;
        }
    }

    @Override
    public boolean deleteByDbId(long dbId) {
        // dbId is the primary key, so at most one row can match.
        boolean result = false;
        if (db == null) {
            return result;
        }
        synchronized (db) {
            try {
                db.beginTransaction();
                String[] args = new String[]{String.valueOf(dbId)};
                int count = db.delete("UgcMusic", "dbId=?", args);
                db.setTransactionSuccessful();
                if (count > 0) {
                    result = true;
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "deleteUgcMusicData error", e, new Object[0]);
            } finally {
                try {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Logger.logTaggedWithThrowable(this, "deleteUgcMusicData endTransaction error", e, new Object[0]);
                }
            }
            return result;
        }
    }



    @Override
    public List<UgcMusicPersistData> queryPage(int pageIndex, int pageSize) {
        if (db == null) {
            return null;
        }

        // pageIndex is used directly as a row offset; it is not multiplied by pageSize.
        int offset = pageIndex;
        int count = pageSize;
        List<UgcMusicPersistData> result = null;
        try {
            // This string becomes the LIMIT clause in SQLite's offset,count form. For example,
            // queryPage(20, 10) gives "20,10", which returns the 21st to 30th rows, newest first.
            String sql = offset + "," + count;
            Cursor cursor = db.query("UgcMusic", columns, null, null, null, null, "createTime desc", sql);
            ColumnIndexCache columnIndexCache = new ColumnIndexCache();
            result = new ArrayList<UgcMusicPersistData>();

            // An empty page gives an empty list, not null. Null means there was no connection or
            // an error while reading.
            while (cursor.moveToNext()) {
                result.add(toEntity(cursor, columnIndexCache));
            }

            cursor.close();
            columnIndexCache.clear();
        } catch (Exception e) {
            Logger.logTaggedThrowable(this, e, "queryUgcMusicInfos error");
            result = null;
        }

        return result;
    }

    @Override
    public List<UgcMusicPersistData> searchByJson(String key) {
        if (db == null) {
            return null;
        }

        List<UgcMusicPersistData> result = null;
        try {
            String whereClause = "jsonDatas LIKE ?";
            // The key is wrapped in % on both sides, so "abc" matches any jsonDatas containing
            // abc. A % or _ inside the key also acts as a wildcard, and a null key becomes the
            // text null.
            String[] whereArgs = new String[]{String.valueOf("%" + key + "%")};
            // No limit is passed, so every match is returned, newest createTime first.
            Cursor cursor = db.query("UgcMusic", columns, whereClause, whereArgs, null, null, "createTime desc", null);
            ColumnIndexCache columnIndexCache = new ColumnIndexCache();

            result = new ArrayList<UgcMusicPersistData>();
            while (cursor.moveToNext()) {
                result.add(toEntity(cursor, columnIndexCache));
            }

            cursor.close();
            columnIndexCache.clear();
        } catch (Exception e) {
            Logger.logTaggedThrowable(this, e, "queryUgcMusicInfos error");
            result = null;
        }

        return result;
    }

}
