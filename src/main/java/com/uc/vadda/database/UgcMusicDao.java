/*
 * Contract for storing UgcMusicPersistData records: insert, delete by database, online or local
 * id, read one page, and search their JSON text.
 */
package com.uc.vadda.database;

import com.uc.vadda.entity.UgcMusicPersistData;

import java.util.List;

public interface UgcMusicDao extends DatabaseAware {

    boolean deleteByDbId(long dbId);

    boolean deleteByOnlineId(int onlineId);

    boolean deleteByLocalId(int localId);

    boolean insert(UgcMusicPersistData data);

    List<UgcMusicPersistData> queryPage(int offset, int count);

    List<UgcMusicPersistData> searchByJson(String json);

}
