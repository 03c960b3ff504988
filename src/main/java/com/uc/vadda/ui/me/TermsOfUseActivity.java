/*
 * Shows the terms of use from a page bundled in the app's assets inside a WebView, under a header
 * whose back button closes the activity.
 */
package com.uc.vadda.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.widgets.header.HeaderView;

/**
 * 使用规则
 */
public class TermsOfUseActivity extends BaseActivity {
    private HeaderView headerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        initHeader();
        initWebView();
    }

    private void initHeader() {
        headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setTitle(getString(R.string.settings_about_terms_of_use));
    }


    private void initWebView(){
        WebView webView = (WebView) findViewById(R.id.webview1);

        WebSettings settings = webView.getSettings();
        // Together with wide viewport mode, the page follows its viewport settings and starts
        // zoomed out to fit the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Transparent so that the layout's own background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.loadUrl("file:///android_asset/www/terms.html");
    }

}
