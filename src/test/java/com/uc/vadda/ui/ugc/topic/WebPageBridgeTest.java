package com.uc.vadda.ui.ugc.topic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.uc.jsbridge.BridgeWebView;
import com.uc.jsbridge.BridgeWebViewTest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.StandIns;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageBridgeTest {

    /** Sends a call as the page's bridge script does and returns the reply the page gets. */
    private static JSONObject call(BridgeWebView view, String json) throws Exception {
        BridgeWebViewTest.fromPage(view, json);
        return BridgeWebViewTest.lastMessageToPage(view);
    }

    /** J25: the web page screen (Router type "webview") registers the bridge, whose calls reach the app's API handler, which answers with the client data. */
    @Test
    public void pageCallsGetAnswersFromTheApp() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.writeValue("uid", "1003");
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            com.uc.base.route.Router.route(from, "webview", env.servers.apiUrl() + "/feedback", "test");
            org.robolectric.android.controller.ActivityController<UGCWebViewActivity> screen =
                    Robolectric.buildActivity(UGCWebViewActivity.class, shadowOf(from).getNextStartedActivity()).setup();
            BridgeWebView view = screen.get().findViewById(com.uc.vadda.R.id.wb_fb);

            JSONObject reply = call(view, "[{\"handlerName\":\"get_client_data\",\"data\":\"\",\"callbackId\":\"cb_1\"}]");
            assertEquals("cb_1", reply.getString("responseId"));
            JSONObject answer = new JSONObject(reply.getString("responseData"));
            assertEquals(1, answer.getInt("status"));
            assertEquals("1003", new JSONObject(answer.getString("data")).getString("uid"));

            JSONObject list = new JSONObject(new JSONObject(
                    call(view, "[{\"handlerName\":\"get_api_list\",\"callbackId\":\"cb_2\"}]").getString("responseData")).getString("data"));
            assertEquals(1, list.getInt("api_ver"));
            assertEquals(10, list.getJSONArray("api_list").length());
            screen.pause().stop().destroy();
        }
    }
}
