package com.uc.vadda.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Implemented by DAO objects so that {@link com.uc.vadda.database.manager.DbManager} can inject its
 * database connection by calling {@link #setDatabase(android.database.sqlite.SQLiteDatabase)}.
 */
public interface DatabaseAware
{

    /**
     * Called by DbManager.getMapper each time a mapper is handed out while open.
     */
    public void setDatabase(SQLiteDatabase db);
}
