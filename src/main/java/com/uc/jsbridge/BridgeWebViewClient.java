/*
 * Injects the page half of the bridge after every page load by loading BRIDGE_JS into the
 * BridgeWebView it was built with.
 */
package com.uc.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Injects the page side of the bridge when a page finishes loading: window.JsBridge with
 * callHandler(name, data, callback), registerHandler(name, fn(data, reply)) and
 * _handleMessageFromNative(json), talking to BridgeWebView through its Java interface.
 */
public class BridgeWebViewClient extends WebViewClient {
    /**
     * The early return stops a second onPageFinished from replacing window.JsBridge, which would
     * lose page handlers and pending callbacks. send always wraps one message in an array because
     * BridgeWebView.handleMessages parses arrays. Replies to page callbacks travel back as
     * responseId messages, and a message with no callbackId gets a reply that does nothing. The
     * JsBridgeReady event tells page code that the bridge now exists.
     */
    static final String BRIDGE_JS = "javascript:(function(){if(window.JsBridge)return;"
            + "var h={},cb={},seq=0,n=window." + BridgeWebView.NATIVE_NAME + ";"
            + "function send(m){n.send(JSON.stringify([m]));}"
            + "window.JsBridge={"
            + "registerHandler:function(name,fn){h[name]=fn;},"
            + "callHandler:function(name,data,fn){var m={handlerName:name,data:data};"
            + "if(fn){m.callbackId='js_cb_'+(++seq);cb[m.callbackId]=fn;}send(m);},"
            + "_handleMessageFromNative:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var f=cb[m.responseId];delete cb[m.responseId];if(f)f(m.responseData);return;}"
            + "var r=m.callbackId?function(d){send({responseId:m.callbackId,responseData:d});}:function(){};"
            + "var f=h[m.handlerName];if(f)f(m.data,r);}};"
            + "document.dispatchEvent(new Event('JsBridgeReady'));})();";

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.loadUrl(BRIDGE_JS);
    }
}
