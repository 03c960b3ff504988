/*
 * Builds the chat store's two DAOs over one Database, each with its own DaoConfig and identity
 * scope, and registers them by entity class so that generic session calls reach the right DAO.
 */
package com.uc.vadda.db.dao;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The chat store's DAOs over one database, with an identity scope per session.
 */
public class DaoSession extends AbstractDaoSession {
    private final ImMessageDao imMessageDao;
    private final ImUserInfoDao imUserInfoDao;

    public DaoSession(Database db, IdentityScopeType type) {
        super(db);
        DaoConfig messageConfig = new DaoConfig(db, ImMessageDao.class);
        // The identity scope must be set on the config before the DAO is built from it.
        messageConfig.initIdentityScope(type);
        DaoConfig userConfig = new DaoConfig(db, ImUserInfoDao.class);
        userConfig.initIdentityScope(type);
        imMessageDao = new ImMessageDao(messageConfig, this);
        imUserInfoDao = new ImUserInfoDao(userConfig, this);
        // ChatMessage rows go to IM_MESSAGE and Conversation rows go to IM_USER_INFO.
        registerDao(com.uc.vadda.ui.ugc.im.entity.ChatMessage.class, imMessageDao);
        registerDao(com.uc.vadda.ui.ugc.im.entity.Conversation.class, imUserInfoDao);
    }

    public static void createAllTables(Database db, boolean ifNotExists) {
        // ifNotExists is passed through, so the same call can run on a database that may already
        // hold the tables.
        ImMessageDao.createTable(db, ifNotExists);
        ImUserInfoDao.createTable(db, ifNotExists);
    }

    public ImMessageDao getImMessageDao() {
        return imMessageDao;
    }

    public ImUserInfoDao getImUserInfoDao() {
        return imUserInfoDao;
    }
}
