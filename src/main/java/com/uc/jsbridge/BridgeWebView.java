/*
 * Runs a two-way message bridge between Java and the page in this WebView. Page messages arrive
 * through the interface object's send and move to the main thread. There handleMessages either
 * completes a pending Java callback by responseId, or calls a registered handler (falling back to
 * defaultHandler) with a reply that dispatches a response back. callHandler goes the other way: it
 * stores its callback under a generated id. dispatch turns every outgoing message into a
 * javascript: URL loaded on the main thread.
 */
package com.uc.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView with a message bridge between Java handlers and the page. The page script that
 * BridgeWebViewClient injects sends JSON arrays of JsBridgeMessage through the "JsBridgeNative"
 * interface; Java answers and calls the page through window.JsBridge._handleMessageFromNative.
 * A message with responseId answers an earlier callHandler; one with handlerName calls a Java
 * handler, the default one when no handler has that name.
 */
public class BridgeWebView extends WebViewEx {
    static final String NATIVE_NAME = "JsBridgeNative";

    private final Map<String, JsHandler> handlers = new HashMap<>();
    private final Map<String, ResponseCallback> callbacks = new HashMap<>();
    private JsHandler defaultHandler = new DefaultJsHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter behind outgoing callback ids: the first callHandler with a callback uses
     * "java_cb_1", the next "java_cb_2".
     */
    private long callbackSeq;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(final String messages) {
                // Methods of a JavascriptInterface object run on a WebView background thread, so
                // page messages are posted to the main looper and handled there, where dispatch
                // can call loadUrl directly.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessages(messages);
                    }
                });
            }
        }, NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, JsHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    public void callHandler(String handlerName, String data, ResponseCallback callback) {
        JsBridgeMessage message = new JsBridgeMessage();
        message.setHandlerName(handlerName);
        message.setData(data);
        if (callback != null) {
            String id = "java_cb_" + (++callbackSeq);
            callbacks.put(id, callback);
            message.setCallbackId(id);
        }
        dispatch(message);
    }

    /** Handles a JSON array of messages from the page, on the main thread. */
    void handleMessages(String json) {
        List<JsBridgeMessage> list = JsBridgeMessage.fromJsonArray(json);
        for (JsBridgeMessage message : list) {
            if (message.getResponseId() != null) {
                // remove makes each callback fire at most once; a responseId with no stored
                // callback is dropped.
                ResponseCallback callback = callbacks.remove(message.getResponseId());
                if (callback != null) {
                    callback.onResponse(message.getResponseData());
                }
                continue;
            }
            final String callbackId = message.getCallbackId();
            ResponseCallback reply = null;
            if (callbackId != null) {
                // A reply exists only when the page sent a callbackId; otherwise the handler
                // receives null for reply.
                reply = new ResponseCallback() {
                    @Override
                    public void onResponse(String responseData) {
                        JsBridgeMessage response = new JsBridgeMessage();
                        response.setResponseId(callbackId);
                        response.setResponseData(responseData);
                        dispatch(response);
                    }
                };
            }
            JsHandler handler = handlers.get(message.getHandlerName());
            if (handler == null) {
                handler = defaultHandler;
            }
            if (handler != null) {
                handler.handle(message.getHandlerName(), message.getData(), reply);
            }
        }
    }

    private void dispatch(JsBridgeMessage message) {
        String json = message.toJson();
        if (json == null) {
            return;
        }
        // The JSON is quoted as a JavaScript string literal for _handleMessageFromNative to parse,
        // and the window.JsBridge guard turns the call into a no-op until the page script has been
        // injected.
        final String script = "javascript:window.JsBridge&&JsBridge._handleMessageFromNative("
                + org.json.JSONObject.quote(json) + ");";
        // WebView.loadUrl has to run on the main thread, so calls made on other threads are posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }
}
