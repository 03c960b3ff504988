/*
 * Tests BridgeWebView's message passing in both directions without loading a page. fromPage plays
 * the page's part. It finds the object the view registered as a JavaScript interface under
 * NATIVE_NAME, calls its send method by reflection with a JSON array of messages, and idles the
 * main looper so queued handling runs. lastMessageToPage reads the other direction: the view talks
 * to the page by loading a javascript: URL, and the helper decodes that call's argument. Calls and
 * replies are matched by callbackId and responseId.
 */
package com.uc.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BridgeWebViewTest {

    public static void fromPage(BridgeWebView view, String json) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(BridgeWebView.NATIVE_NAME);
        Method send = bridge.getClass().getMethod("send", String.class);
        // getMethod finds only public methods. setAccessible lets invoke succeed even when the
        // interface's class itself is not public.
        send.setAccessible(true);
        send.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JSONObject lastMessageToPage(BridgeWebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        // Cutting from the first '(' to the last ')' keeps any parentheses inside the message
        // intact.
        String arg = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'));
        // The argument is a JavaScript string literal holding JSON. Wrapping it as the value of m
        // lets JSONObject undo the quoting and escapes. The resulting string is then parsed as the
        // message.
        return new JSONObject(new JSONObject("{\"m\":" + arg + "}").getString("m"));
    }

    /** A page call reaches the registered handler and its reply goes back with the call's id; unknown names reach the default handler. */
    @Test
    public void pageCallsReachHandlersAndRepliesCarryTheirId() throws Exception {
        BridgeWebView view = new BridgeWebView(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        view.registerHandler("get_api_list", new JsHandler() {
            @Override
            public void handle(String name, String data, ResponseCallback callBack) {
                calls.add(name + ":" + data);
                // The handler replies synchronously, so the reply is already in the last loaded
                // URL when fromPage returns.
                callBack.onResponse("{\"api_ver\":1}");
            }
        });
        fromPage(view, "[{\"handlerName\":\"get_api_list\",\"data\":\"x\",\"callbackId\":\"js_cb_1\"}]");
        assertEquals("[get_api_list:x]", calls.toString());
        JSONObject reply = lastMessageToPage(view);
        assertEquals("js_cb_1", reply.getString("responseId"));
        assertEquals("{\"api_ver\":1}", reply.getString("responseData"));

        // No handler is registered under nope, so the default handler answers with its fixed text.
        fromPage(view, "[{\"handlerName\":\"nope\",\"callbackId\":\"js_cb_2\"}]");
        assertEquals("DefaultHandler response data", lastMessageToPage(view).getString("responseData"));
    }

    /** A call to the page keeps its callback until the page answers with that callback's id, once. */
    @Test
    public void pageAnswersReachTheMatchingCallbackOnce() throws Exception {
        BridgeWebView view = new BridgeWebView(RuntimeEnvironment.getApplication());
        final List<String> answers = new ArrayList<>();
        view.callHandler("ugc_share_from_native", "", new ResponseCallback() {
            @Override
            public void onResponse(String data) {
                answers.add(data);
            }
        });
        JSONObject call = lastMessageToPage(view);
        assertEquals("ugc_share_from_native", call.getString("handlerName"));
        // The view generates the callback id, so the test reads it from the outgoing call instead
        // of assuming its form.
        String id = call.getString("callbackId");
        // A reply with a foreign id is ignored. The matching reply is delivered with its
        // responseData unescaped. A second reply with the same id no longer reaches the callback.
        fromPage(view, "[{\"responseId\":\"other\",\"responseData\":\"no\"}]");
        fromPage(view, "[{\"responseId\":\"" + id + "\",\"responseData\":\"{\\\"url\\\":\\\"u\\\"}\"}]");
        fromPage(view, "[{\"responseId\":\"" + id + "\",\"responseData\":\"again\"}]");
        assertEquals("[{\"url\":\"u\"}]", answers.toString());
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
    }
}
