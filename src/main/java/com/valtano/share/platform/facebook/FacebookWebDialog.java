/*
 * A web page for Facebook dialogs whose WebView client sends every URL to handleRedirect, which
 * ends the dialog on the fbconnect scheme and turns the redirect into a callback.
 */
package com.valtano.share.platform.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.valtano.share.core.error.CodedResultException;
import com.valtano.share.platform.page.PlatformWebPage;

/**
 * Facebook's web dialog: it ends when the page redirects to fbconnect://success (values from the
 * query and fragment) or fbconnect://cancel.
 */
public class FacebookWebDialog extends PlatformWebPage {
    static final String REDIRECT = "fbconnect://success";

    @Override
    protected void bindClient(WebView webView) {
        webView.setWebViewClient(new PlatformWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrl(String url) {
                return handleRedirect(url);
            }
        });
    }

    /** True when url ends the dialog. */
    public boolean handleRedirect(String url) {
        // Other URLs return false so the WebView loads them as usual.
        if (url == null || !url.startsWith("fbconnect://")) {
            return false;
        }
        dismiss();
        if (callback == null) {
            return true;
        }
        // Any fbconnect URL other than the success redirect, including cancel, ends as a cancel.
        if (!url.startsWith(REDIRECT)) {
            callback.onCancel();
            return true;
        }
        Bundle values = parseUrl(url);
        // error_code wins over error; with neither present, the values count as a success.
        String error = values.getString("error_code", values.getString("error"));
        if (error == null) {
            callback.onComplete(values, null);
        } else if ("4201".equals(error) || "access_denied".equals(error)) {
            callback.onCancel();
        } else {
            callback.onComplete(values, new CodedResultException("Facebook", 22007, values.getString("error_message", error)));
        }
        return true;
    }

    static Bundle parseUrl(String url) {
        Bundle values = new Bundle();
        Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
        for (String name : uri.getQueryParameterNames()) {
            values.putString(name, uri.getQueryParameter(name));
        }
        return values;
    }
}
