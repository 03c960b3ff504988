/*
 * Shows a bundled privacy page in a WebView below a header whose back action finishes the
 * activity.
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

public class PrivacyActivity extends BaseActivity {

    private HeaderView headerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_activity);

        initHeader();
        initWebView();
    }

    private void initHeader() {
        headerView = (HeaderView)findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setTitle(getString(R.string.settings_about_privacy));
    }

    private void initWebView() {
        WebView webView = (WebView)findViewById(R.id.wb_privacy);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Transparent so the layout's background shows through behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Loaded from the APK's assets, so no network is needed. JavaScript stays at the WebView
        // default of off because it is never enabled here.
        String assetUrl = "file:///android_asset/www/privacy.html";
        webView.loadUrl(assetUrl);
    }
}
