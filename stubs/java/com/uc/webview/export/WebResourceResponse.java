// Stand-in for the UC WebView SDK's resource response (com.uc.webview.export.WebResourceResponse);
// it hands on to android.webkit.WebResourceResponse.
package com.uc.webview.export;

import java.io.InputStream;

public class WebResourceResponse extends android.webkit.WebResourceResponse {

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
