/*
 * Process-wide owner of the app's SQLiteDatabase and of the DAO objects that use it. getInstance
 * builds the manager once, which registers the UgcMusic table and opens the database. getDatabase
 * opens it through DbHelper; if that throws, it opens the file directly and applies the same
 * create or upgrade steps itself. getMapper hands out one cached instance per DAO class and
 * injects the current connection on each call.
 */
package com.uc.vadda.database.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.database.DatabaseAware;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.util.StringUtils;

import java.util.HashMap;

public class DbManager {

    private DbHelper helper;
    private SQLiteDatabase database;
    private Context context;
    private int version;
    private String name;
    private String fallbackName;

    private static DbManager instance;

    // Map<Class type, mapper object>
    private static final HashMap<Class<? extends DatabaseAware>, DatabaseAware> mappers = new HashMap<Class<? extends DatabaseAware>, DatabaseAware>();

    /**
     * Uses schema version 5, the one DbHelper.onUpgrade acts on, and opens the database at once
     * through init.
     */
    private DbManager() {
        init(BaseApplication.getAppContext(), 5, "tudoo.db", "");
    }

    public static DbManager getInstance() {
        if (instance == null) {
            synchronized (DbManager.class) {
                if (instance == null) {
                    instance = new DbManager();
                }
            }
        }

        return instance;
    }

    private void init(Context context, int version, String name, String fallbackName) {
        this.context = context;
        this.version = version;
        this.name = name;
        this.fallbackName = fallbackName;

        getDatabase();
    }

    public SQLiteDatabase getDatabase() {
        // Once opened, the same connection is returned on every call. A failed open leaves it
        // null, and the next call tries again.
        if (this.database != null) {
            return this.database;
        }

        if (helper == null) {
            // The table script must be registered before the first getWritableDatabase, because
            // that call is what runs onCreate or onUpgrade.
            helper = new DbHelper(context, name, version);
            helper.addTable("UgcMusic", "create table if not exists UgcMusic (dbId integer primary key autoincrement, createTime integer, saveType integer, remarkOne text not null, remarkTwo text not null, remarkThree text not null, musicType integer," +
                    "onlineId integer,localId integer," +
                    "jsonDatas text not null); ");
        }

        try {
            this.database = helper.getWritableDatabase();
        } catch (Exception e) {
            Logger.logTaggedThrowable("DBManager", e, "getWritableDatabase error", new Object[0]);
            try {
                this.database = SQLiteDatabase.openDatabase(
                        context.getDatabasePath(name).getPath(), null,
                        SQLiteDatabase.CREATE_IF_NECESSARY
                                | SQLiteDatabase.OPEN_READWRITE
                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                // Repeats SQLiteOpenHelper's version handling: version 0 is created, a lower
                // version is upgraded, and a higher one throws. For example, a file at 4 runs
                // onUpgrade(db, 4, 5); a file at 6 ends in the catch below with database null.
                int oldVersion = database.getVersion();
                if (oldVersion != version) {
                    if (database.isReadOnly()) {
                        throw new SQLiteException(
                                "Can't upgrade read-only database from version "
                                        + database.getVersion() + " to "
                                        + version + ": " + name);
                    }

                    database.beginTransaction();
                    try {
                        if (oldVersion == 0) {
                            helper.onCreate(database);
                        } else {
                            if (oldVersion > version) {
                                throw new SQLiteException(
                                        "Can't downgrade database from version "
                                                + oldVersion + " to " + version);
                            } else {
                                helper.onUpgrade(database, oldVersion, version);
                            }
                        }
                        // The version is written in the same transaction as the schema scripts. If
                        // they throw, endTransaction rolls both back and the next open retries.
                        database.setVersion(version);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }

            } catch (Exception e1) {
                this.database = null;
                // On failure the connection is cleared, and callers get null unless a fallback
                // name is set.
                if (!StringUtils.isEmpty(fallbackName)) {
                    // If the database cannot be opened, fall back to
                    // the alternative database name.
                    init(context, version, fallbackName, "");
                    return getDatabase();
                }
            }
        }

        return this.database;
    }

    public static DatabaseAware getMapper(Class<? extends DatabaseAware> mapperClass) {
        if (mapperClass == null) {
            return null;
        }

        // Mappers are cached by class, so every caller shares one DAO instance and its db field.
        DatabaseAware mapper = mappers.get(mapperClass);

        if (mapper == null) {
            try {
                // An interface cannot be instantiated, and only instantiated classes are stored in
                // mappers, so asking for UgcMusicDao gives null. Concrete classes need a public
                // no-argument constructor for newInstance.
                if (mapperClass.isInterface()) {
                    Logger.logTaggedError("DBManager", "No registered mapper class for: " + mapperClass.getName(), new Object[0]);
                } else {
                    mapper = mapperClass.newInstance();
                }

                if (mapper != null) {
                    mappers.put(mapperClass, mapper);
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable("DBManager", "DBManager", e, new Object[0]);
            }
        }

        // The connection is injected again on each call, so a cached mapper picks up the current
        // database. When the database is not open, the mapper keeps whatever it had before.
        if (mapper != null && getInstance().isOpen()) {
            mapper.setDatabase(getInstance().getDatabase());
        }

        return mapper;
    }

    public boolean isOpen() {
        if (database != null) {
            return database.isOpen();
        }

        return false;
    }

}
