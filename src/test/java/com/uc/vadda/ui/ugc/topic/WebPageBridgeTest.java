/*
 * Robolectric tests that drive the web page screen the way its page would, through the JavaScript
 * bridge and through intents. The helper `call` delivers one bridge message and reads back the
 * reply, so the first test can check each handler in turn: client data, the API list, login
 * status, opening a profile and closing the page. The second test checks that a fresh intent sent
 * to the open screen loads its url. `StandIns` is opened in try-with-resources, so it is closed
 * even when an assertion fails.
 */
package com.uc.vadda.ui.ugc.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.uc.jsbridge.BridgeWebView;
import com.uc.jsbridge.BridgeWebViewTest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.userinfo.UserInfoActivity;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageBridgeTest {

    /** Sends a call as the page's bridge script does and returns the reply the page gets. */
    private static JSONObject call(BridgeWebView view, String json) throws Exception {
        // Only the last message sent back is returned, so each reply must be read right after its
        // own call, before the next one replaces it.
        BridgeWebViewTest.fromPage(view, json);
        return BridgeWebViewTest.lastMessageToPage(view);
    }

    /** The web page screen (Router type "webview") registers the bridge, whose calls reach the app's API handler: client data, a profile, closing the page. */
    @Test
    public void pageCallsGetAnswersFromTheApp() throws Exception {
        try (StandIns env = new StandIns()) {
            // Written before the screen starts, so that `get_client_data` reports this uid later
            // on.
            AppConfig.writeValue("uid", "1003");
            org.robolectric.android.controller.ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
            // The route is started from the host, and its intent is taken from the host's shadow
            // to build the screen, so the extras set by the router reach `UGCWebViewActivity`.
            com.uc.base.route.Router.route(host.get(), "webview", env.servers.apiUrl() + "/feedback", "test");
            org.robolectric.android.controller.ActivityController<UGCWebViewActivity> screen =
                    Robolectric.buildActivity(UGCWebViewActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup();
            // The host is only needed for that intent, so it is torn down at once.
            host.pause().stop().destroy();
            BridgeWebView view = screen.get().findViewById(com.uc.vadda.R.id.wb_fb);

            JSONObject reply = call(view, "[{\"handlerName\":\"get_client_data\",\"data\":\"\",\"callbackId\":\"cb_1\"}]");
            // `responseId` echoes the request's `callbackId`, which ties this reply to `cb_1`.
            assertEquals("cb_1", reply.getString("responseId"));
            // `responseData` is a JSON string, and its `data` field is another JSON string, so
            // each one is parsed again.
            JSONObject answer = new JSONObject(reply.getString("responseData"));
            assertEquals(1, answer.getInt("status"));
            assertEquals("1003", new JSONObject(answer.getString("data")).getString("uid"));

            JSONObject list = new JSONObject(new JSONObject(
                    call(view, "[{\"handlerName\":\"get_api_list\",\"callbackId\":\"cb_2\"}]").getString("responseData")).getString("data"));
            assertEquals(1, list.getInt("api_ver"));
            assertEquals(10, list.getJSONArray("api_list").length());

            // A signed-in user's status names no ticket as the email.
            AppConfig.writeValue("ticket", "t1003");
            JSONObject status = new JSONObject(new JSONObject(
                    call(view, "[{\"handlerName\":\"get_fblogin_status\",\"callbackId\":\"cb_5\"}]").getString("responseData")).getString("data"));
            // `openid` carries the uid written earlier, "1003".
            assertEquals("1003", status.getString("openid"));
            assertFalse(status.toString().contains("t1003"));

            // The page can open a profile and close itself.
            assertEquals(1, new JSONObject(call(view, "[{\"handlerName\":\"ugc_user\",\"data\":\"{\\\"user_id\\\":\\\"1002\\\"}\",\"callbackId\":\"cb_3\"}]")
                    .getString("responseData")).getInt("status"));
            // The `ugc_user` handler started `UserInfoActivity` from the screen, and the start is
            // recorded on the screen's shadow.
            Intent profile = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals("1002", profile.getStringExtra("user_id"));
            // The reply is not read, because the check is only that the screen closes.
            BridgeWebViewTest.fromPage(view, "[{\"handlerName\":\"ugc_back\",\"callbackId\":\"cb_4\"}]");
            assertTrue(screen.get().isFinishing());
            screen.pause().stop().destroy();
        }
    }

    /** A new intent to the open page loads the url it carries. */
    @Test
    public void aNewIntentLoadsItsUrl() {
        Intent first = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UGCWebViewActivity.class).putExtra("web_url", "http://127.0.0.1:1/a");
        org.robolectric.android.controller.ActivityController<UGCWebViewActivity> screen = Robolectric.buildActivity(UGCWebViewActivity.class, first).setup();
        // A copy of the first intent with `web_url` replaced, delivered to the screen that is
        // already open.
        screen.newIntent(new Intent(first).putExtra("web_url", "http://127.0.0.1:1/b"));
        // The WebView shadow records each url passed to it, so the last one must be `/b`.
        assertEquals("http://127.0.0.1:1/b", shadowOf((android.webkit.WebView) screen.get().findViewById(com.uc.vadda.R.id.wb_fb)).getLastLoadedUrl());
        screen.pause().stop().destroy();
    }
}
