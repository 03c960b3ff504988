/*
 * Lazily opens the SQLite file "im.db" through an SQLiteOpenHelper and wraps it in one DaoSession
 * shared by all callers; a new database gets its tables from DaoSession.createAllTables.
 */
package com.uc.vadda.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.db.dao.DaoSession;

import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Opens the chat database "im.db" once and hands out its DaoSession.
 */
public class DatabaseManager {
    private static final int VERSION = 1;
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile DatabaseManager instance;
    private final DaoSession daoSession;

    private DatabaseManager(Context context) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "im.db", null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only for a new file, so the tables are created without IF NOT
                // EXISTS.
                DaoSession.createAllTables(new StandardDatabase(db), false);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // getWritableDatabase opens or creates the file here, on whichever thread first calls
        // getInstance. The Session identity scope makes repeated loads of one row in this session
        // return the same object.
        daoSession = new DaoSession(new StandardDatabase(helper.getWritableDatabase()), IdentityScopeType.Session);
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager(BaseApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
