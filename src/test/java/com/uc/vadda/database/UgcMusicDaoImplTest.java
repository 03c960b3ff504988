/*
 * Before each test, builds a file-backed SQLite database with the UgcMusic table through DbHelper
 * and hands its connection to UgcMusicDaoImpl. One test inserts three rows, then checks paging,
 * the JSON search and deleting by each of the three ids until nothing is left. The other checks
 * that a DAO never given a connection refuses inserts and returns null for a page.
 */
package com.uc.vadda.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.uc.vadda.database.manager.DbHelper;
import com.uc.vadda.entity.UgcMusicPersistData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UgcMusicDaoImplTest {

    /**
     * A new DAO per test instance, so the setDatabase call in openDatabase applies to that test
     * only.
     */
    private final UgcMusicDaoImpl dao = new UgcMusicDaoImpl();

    @Before
    public void openDatabase() {
        // The table DbManager declares for the music store.
        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication(), "music-test.db", 5);
        // The remark columns and jsonDatas are not null, which is why music fills every remark
        // before inserting.
        helper.addTable("UgcMusic", "create table if not exists UgcMusic (dbId integer primary key autoincrement, createTime integer, saveType integer, remarkOne text not null, remarkTwo text not null, remarkThree text not null, musicType integer,"
                + "onlineId integer,localId integer," + "jsonDatas text not null); ");
        SQLiteDatabase db = helper.getWritableDatabase();
        dao.setDatabase(db);
    }

    /**
     * Inserts one row and returns the same object. The test then reads its dbId, so insert is
     * expected to write the generated key back into it.
     */
    private UgcMusicPersistData music(int onlineId, int localId, String json) throws InterruptedException {
        UgcMusicPersistData data = new UgcMusicPersistData();
        data.remarkOne = "";
        data.remarkTwo = "";
        data.remarkThree = "";
        data.onlineId = onlineId;
        data.localId = localId;
        data.jsonDatas = json;
        assertTrue(dao.insert(data));
        // Spaces the inserts apart in time, so rows ordered by creation time cannot tie.
        Thread.sleep(2);
        return data;
    }

    @Test
    public void storesPagesNewestFirstSearchesAndDeletesByEachId() throws Exception {
        UgcMusicPersistData first = music(11, 0, "{\"title\":\"Rain song\"}");
        music(12, 0, "{\"title\":\"Sun dance\"}");
        UgcMusicPersistData third = music(0, 7, "{\"title\":\"rain walk\"}");
        // Ids grow with insertion order, so the page check below can name third as the newest row.
        assertTrue(third.dbId > first.dbId);

        // The arguments act as offset and size. With three rows, (0, 2) gives two and (2, 2) gives
        // the one remaining; a page-number reading of (2, 2) would start at row 4 and give none.
        List<UgcMusicPersistData> page = dao.queryPage(0, 2);
        assertEquals(2, page.size());
        assertEquals(third.dbId, page.get(0).dbId);
        assertEquals(1, dao.queryPage(2, 2).size());

        // LIKE is a substring match that ignores ASCII case.
        assertEquals(2, dao.searchByJson("RAIN").size());

        assertTrue(dao.deleteByOnlineId(12));
        // A second delete of the same online id finds no row and returns false, so the result
        // tells whether a row was removed.
        assertFalse(dao.deleteByOnlineId(12));
        assertTrue(dao.deleteByLocalId(7));
        assertTrue(dao.deleteByDbId(first.dbId));
        assertTrue(dao.queryPage(0, 10).isEmpty());
    }

    @Test
    public void withoutConnectionNothingIsStored() {
        UgcMusicDaoImpl closed = new UgcMusicDaoImpl();
        assertFalse(closed.insert(new UgcMusicPersistData()));
        // null rather than an empty list marks the missing connection.
        assertNull(closed.queryPage(0, 10));
    }
}
