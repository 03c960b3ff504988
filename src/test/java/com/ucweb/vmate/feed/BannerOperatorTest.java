/*
 * Builds a banners JSON with three entries placed around the current time: one live, one that
 * ended a minute ago and one that starts in a minute. BannerOperator parses it into the config
 * object it hands out, and the test checks that only the live entry remains, with its type, url,
 * poster and sub-item id copied.
 */
package com.ucweb.vmate.feed;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Discover banners come from the operate config; only those inside their time window stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BannerOperatorTest {

    private static JSONObject banner(String url, long start, long end) throws Exception {
        return new JSONObject().put("type", "webview").put("url", url).put("poster", "http://img/" + url)
                .put("start_time", start).put("end_time", end).put("sub_item_id", "s-" + url);
    }

    @Test
    public void keepsOnlyBannersInsideTheirTimeWindow() throws Exception {
        // The start_time and end_time values are built from this count of seconds, so the live
        // banner spans now-60 to now+60.
        long now = System.currentTimeMillis() / 1000;
        JSONObject json = new JSONObject().put("banners", new JSONArray()
                .put(banner("live", now - 60, now + 60))
                .put(banner("expired", now - 120, now - 60))
                .put(banner("later", now + 60, now + 120)));

        BannerOperator operator = new BannerOperator();
        BannerConfig config = (BannerConfig) operator.getItem();
        operator.parseItem(config, json);

        assertEquals(1, config.items.size());
        BannerConfig.BannerItem item = config.items.get(0);
        assertEquals("webview", item.type);
        assertEquals("live", item.url);
        assertEquals("http://img/live", item.poster);
        assertEquals("s-live", item.subItemId);
    }
}
