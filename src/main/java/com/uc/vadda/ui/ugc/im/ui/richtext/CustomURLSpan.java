/*
 * URL span that opens http links in the in-app web view through NavigationUtils, and otherwise
 * falls back to URLSpan's default click handling.
 */
package com.uc.vadda.ui.ugc.im.ui.richtext;

import android.text.style.URLSpan;
import android.view.View;

import com.uc.vadda.manager.NavigationUtils;

public class CustomURLSpan extends URLSpan {

    private boolean interceptHttp;

    public CustomURLSpan(String url) {
        this(url, true);
    }

    public CustomURLSpan(String url, boolean interceptHttp) {
        super(url);
        this.interceptHttp = interceptHttp;
    }

    @Override
    public void onClick(View widget) {
        String url = getURL();
        // The prefix check also matches https; passing false to the constructor sends every link
        // to the default handler.
        if (url.startsWith("http") && interceptHttp) {
            NavigationUtils.openWebView(widget.getContext(), url, "", "", false, "span");
        } else {
            super.onClick(widget);
        }
    }
}
