/*
 * Describes a host that exposes a View of type T and loads URLs. ClientCallbacks gives no-op
 * defaults: no error handling, no URL override (false) and no request interception (null).
 */
package com.uc.vadda.mediaplayer.webview;

import android.view.View;

import com.uc.webview.export.WebResourceResponse;

public interface WebViewHost<T extends View> {

    T getView();

    void loadUrl(String url);

    public abstract class ClientCallbacks {
        public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
        }

        public boolean shouldOverrideUrlLoading(View view, String url) {
            return false;
        }

        public WebResourceResponse shouldInterceptRequest(View view, String url) {
            return null;
        }
    }
}
