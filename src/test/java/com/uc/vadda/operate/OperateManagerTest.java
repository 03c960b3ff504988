/*
 * Checks OperateManager's remote configs against the stub servers. A fetched discover config comes
 * back from queryConfig as the type its provider parses. A config whose time window is over
 * answers index -1 with no item. An A/B config answers the variant whose range holds the draw and
 * records it in the res codes. A separate check on OperateModel shows two queries made before its
 * data is read are both answered.
 */
package com.uc.vadda.operate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.ServerHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServers;

/** The remote operate configs are fetched and the discover banners are handed out from them; time windows and A/B ranges. */
@RunWith(RobolectricTestRunner.class)
public class OperateManagerTest {

    @Test
    public void fetchedDiscoverConfigIsHandedToItsQuery() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            OperateManager.getInstance().fetchRemoteConfigs();
            final Object[] answer = new Object[1];
            // Each poll issues a new query, because the fetch is asynchronous and a query made
            // before it lands may answer nothing.
            ServerHost.waitFor(() -> {
                OperateManager.getInstance().queryConfig("discover", new ResultCallback<ItemRange>() {
                    @Override
                    public void onResult(int index, ItemRange item) {
                        answer[0] = item;
                    }
                });
                return answer[0] != null;
            });
            assertNotNull(answer[0]);
            // The discover provider registered at start parses the fetched banners.
            assertEquals("com.ucweb.vmate.feed.BannerConfig", answer[0].getClass().getName());
        }
    }

    @Test
    public void expiredConfigAnswersNothingAndAnABConfigGivesTheVariantWhoseRangeHoldsTheDraw() throws Exception {
        // Starts from the stub servers' default data and appends two operate entries, so the other
        // configs stay as they are.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServers.DEFAULT_DATA)), "UTF-8"));
        // old_banner's window ends at 1000, which the test expects to be over; ab_banner's ends at
        // 2000000000, which it expects to be open, and ab_banner has two variants with ranges
        // "0,0" and "0,100".
        data.getJSONArray("operate")
                .put(new JSONObject().put("res_code", "old_banner").put("start_time", 0).put("end_time", 1000)
                        .put("item", new JSONArray().put(new JSONObject().put("range", "0,100"))))
                .put(new JSONObject().put("res_code", "ab_banner").put("start_time", 0).put("end_time", 2000000000)
                        .put("item", new JSONArray().put(new JSONObject().put("range", "0,0")).put(new JSONObject().put("range", "0,100"))));
        File dataFile = File.createTempFile("operate", ".json");
        Files.write(dataFile.toPath(), data.toString().getBytes("UTF-8"));
        // The servers are started on the edited copy instead of the default data.
        try (StubServers servers = ServerHost.startServers(dataFile)) {
            OperateManager.getInstance().fetchRemoteConfigs();
            final Object[] ab = new Object[2];
            ServerHost.waitFor(() -> {
                OperateManager.getInstance().queryConfig("ab_banner", (index, item) -> {
                    ab[0] = index;
                    ab[1] = item;
                });
                return ab[1] != null;
            });
            // [0,0) holds no draw, so every draw lands in the second range, and the analytics tag names it
            assertEquals(1, ab[0]);
            // The res codes record the chosen variant as the res code, an underscore, the variant
            // index and a closing "|".
            assertTrue(OperateManager.getInstance().getResCodes().contains("ab_banner_1|"));

            // Both slots start null, so the wait can tell an answer, even one with a null item,
            // from no answer yet.
            final Object[] old = {null, null};
            OperateManager.getInstance().queryConfig("old_banner", (index, item) -> {
                old[0] = index;
                old[1] = item;
            });
            ServerHost.waitFor(() -> old[0] != null);
            // The expired config is answered rather than ignored, with index -1 and a null item.
            assertEquals(-1, old[0]);
            assertNull(old[1]);
        } finally {
            // The temporary data file is deleted in finally, whether or not the test passes.
            dataFile.delete();
        }
    }

    @Test
    public void twoQueriesMadeBeforeTheConfigIsReadAreBothAnswered() throws Exception {
        // Uses OperateModel directly, with no servers, to queue queries against data persisted
        // just before.
        OperateModel model = new OperateModel();
        model.persistJson(new JSONArray().put(new JSONObject().put("res_code", "twice").put("start_time", 0)
                .put("end_time", 2000000000).put("item", new JSONArray().put(new JSONObject().put("range", "0,100")))).toString());
        final int[] answers = {0};
        // Both queries are made at once, before the model can have read the persisted data; each
        // callback counts once, so the wait ends only when both have been answered.
        model.queryConfig("twice", (index, item) -> answers[0]++);
        model.queryConfig("twice", (index, item) -> answers[0]++);
        ServerHost.waitFor(() -> answers[0] == 2);
    }
}
