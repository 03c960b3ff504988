/*
 * Opens the app database through SQLiteOpenHelper. The CREATE scripts registered with addTable run
 * when the file is new, and run again on an upgrade to version 5.
 */
package com.uc.vadda.database.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DbHelper extends SQLiteOpenHelper {

    private Map<String, String> tableSql;

    public DbHelper(Context context, String name, int version) {
        super(context, name, null, version);
        tableSql = new HashMap<String, String>();
    }

    public void addTable(String tableName, String sql) {
        tableSql.put(tableName, sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // HashMap iteration order is not defined, so no script may depend on another having run
        // first.
        for (String sql : tableSql.values()) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a target of version 5 does anything. The registered script uses if not exists, so
        // rerunning it leaves an existing UgcMusic table unchanged.
        switch (newVersion) {
            case 5:
                for (String sql : tableSql.values()) {
                    db.execSQL(sql);
                }
                break;
        }
    }

}
