// Stand-in for the UC WebView SDK's view (com.uc.webview.export.WebView), whose native core no
// registry serves. It hands on to android.webkit.WebView and reports scrolls through the SDK's
// coreOnScrollChanged hook.
package com.uc.webview.export;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        coreOnScrollChanged(l, t, oldl, oldt);
    }

    /** Called for every scroll of the page; subclasses that override it call super. */
    public void coreOnScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
