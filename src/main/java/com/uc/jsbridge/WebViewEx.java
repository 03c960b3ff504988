package com.uc.jsbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Every constructor ends with applySettings, so file-URL JavaScript restrictions hold however the
 * view is created.
 */
public class WebViewEx extends WebView {

    public WebViewEx(Context context) {
        super(context);
        applySettings();
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySettings();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applySettings();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applySettings();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        applySettings();
    }

    /**
     * Only API 16 and up have these setters. Older devices rely on the path check in loadUrl
     * instead.
     */
    private void applySettings() {
        WebSettings settings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            /**
             * Sets whether JavaScript running in the context of a file scheme URL should be allowed
             * to access content from other file scheme URLs.
             */
            settings.setAllowFileAccessFromFileURLs(false);

            /**
             * Sets whether JavaScript running in the context of a file scheme URL should be allowed
             * to access content from any origin.
             */
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Below API 16, a file URL may only load under /android_asset or /data/data; any other
        // path, or one with parent-directory segments, throws before loading. Non-file schemes,
        // and file URLs without a path, pass through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Uri uri = Uri.parse(url);

            if (uri != null && "file".equals(uri.getScheme())) {
                String path = uri.getPath();
                if (path != null && ((!path.startsWith("/android_asset") && !path.startsWith("/data/data"))
                        || ("/" + path + "/").contains("/../"))) {
                    throw new RuntimeException("webview could not access a local external file!!!");
                }
            }
        }
        super.loadUrl(url);
    }
}
