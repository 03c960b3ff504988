/*
 * Base for DAO classes: keeps the SQLiteDatabase passed to setDatabase, and offers a small cache
 * of cursor column indexes looked up by name.
 */
package com.uc.vadda.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDao {
    public SQLiteDatabase db;

    public void setDatabase(SQLiteDatabase db) { this.db = db; }

    public class ColumnIndexCache {
        private android.support.v4.util.ArrayMap<String, Integer> indexes = new android.support.v4.util.ArrayMap<String, Integer>();

        public int getColumnIndex(Cursor cursor, String columnName) {
            // Unknown names are cached too, as the -1 that getColumnIndex returns. One cache
            // should serve cursors that share one column layout.
            if (!this.indexes.containsKey(columnName)) {
                this.indexes.put(columnName, cursor.getColumnIndex(columnName));
            }
            return this.indexes.get(columnName);
        }

        public void clear() {
            this.indexes.clear();
        }
    }
}
