/*
 * Adds the WebViewHost through which subclasses run page JavaScript to the shared player state.
 */
package com.uc.vadda.mediaplayer.iframe;

import com.uc.vadda.mediaplayer.webview.WebViewHost;

public abstract class WebViewIFramePlayer extends BaseIFramePlayer {

    private static final String LOG_TAG = WebViewIFramePlayer.class.getSimpleName();

    protected WebViewHost webView;

}
