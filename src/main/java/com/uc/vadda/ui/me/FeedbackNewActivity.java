/*
 * Hosts a remote feedback web page in a WebView and lets that page pick images from the device.
 * onCreate builds the page URL from FeedbackManager.FEEDBACK_URL plus device and app values read
 * from AppConfig, sets up the header, then configures and loads the WebView. When the page asks
 * for a file, the WebView's callback is stored in a field and a system image chooser is started
 * with request code 10000. onActivityResult then hands the chosen URIs back through that stored
 * callback and clears it. The WebView is destroyed in onDestroy.
 */
package com.uc.vadda.ui.me;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.manager.FeedbackManager;
import com.uc.vadda.util.KeyboardUtil;
import com.uc.vadda.widgets.header.HeaderView;

import java.net.URLEncoder;

public class FeedbackNewActivity extends BaseActivity {
    private Context context;

    private View loadingBar;

    private HeaderView headerView;

    private WebView webView;
    /**
     * The query string is appended to this base in buildFeedbackUrl, which must run before
     * initWebView loads the URL.
     */
    private String feedbackUrl = FeedbackManager.FEEDBACK_URL;

    /**
     * Single-URI callback form. When it is non-null and no array callback is pending,
     * onActivityResult delivers one Uri (or null) to it and clears it.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Array callback stored by onShowFileChooser. It takes precedence in onActivityResult and is
     * cleared after one delivery.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_new_activity);

        context = this;
        loadingBar = findViewById(R.id.loadingProgressBar);

        buildFeedbackUrl();
        initHeader();
        initWebView();
    }

    private void buildFeedbackUrl() {
        // Both default to empty strings, so if encoding or reading the screen size throws, the URL
        // still builds with empty mi or ss values.
        String model = "";
        String ss = "";
        try {
            // Only the model is URL-encoded, using the "UTF8" charset name.
            model = URLEncoder.encode(android.os.Build.MODEL, "UTF8");
            // The screen size is formatted as width "x" height; for example, 1080 and 1920 give
            // "1080x1920".
            ss = AppConfig.readValue( "screen_width") + "x" + AppConfig.readValue( "screen_height");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called once from onCreate, so the query is appended once per activity instance.
        // clientid, appid, network_type and appver are inserted exactly as AppConfig returns them.
        feedbackUrl += "?instance=Vmate_Client&pf=145&uc_param_str=einibicppfmivefrlantcunwsssvjbktchnnsnddds"
                + "&la=en&sn="
                + AppConfig.readValue("clientid")
                + "&ch=" + AppConfig.readValue("appid") + "&fr=android&mi="
                + model + "&nt=" + AppConfig.readValue("network_type") + "&ss="
                + ss + "&ve=" + AppConfig.readValue("appver");
    }

    private void initHeader() {
        headerView = (HeaderView)findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideKeyboard((Activity)context);

                finish();
            }
        });
        headerView.setTitle(getString(R.string.me_page_feedback));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView = (WebView)findViewById(R.id.wb_fb);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);

        //设置 js 支持
        webSettings.setJavaScriptEnabled(true);
        // DOM storage is enabled alongside JavaScript so the page can use web storage APIs such as
        // localStorage.
        webSettings.setDomStorageEnabled(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading bar is shown at each page start and hidden at each page finish,
                // including navigations inside the page.
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingBar.setVisibility(View.GONE);
            }

            // Loads every link in this same WebView and returns true, so navigation stays inside
            // this activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Keeps the callback until onActivityResult answers it. Returning true tells the
                // WebView that the chooser request is being handled.
                filePathCallbackLollipop = filePathCallback;
                FeedbackNewActivity.this.openFileChooser();

                return true;
            }
        });

        webView.loadUrl(feedbackUrl);
    }

    private void openFileChooser() {
        try {
            // Must match the literal 10000 checked in onActivityResult and handleFileResult.
            final int fileSelectCode = 10000;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Limits the picker to openable image content. createChooser shows the app picker
            // under the given title.
            i.setType("image/*");
            startActivityForResult(
                    Intent.createChooser(i, "Image Chooser"),
                    fileSelectCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 10000 && (filePathCallback != null || filePathCallbackLollipop != null)) {
            // A cancelled pick or a missing intent yields null.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            // The array callback wins when both callbacks are set. Its result is built separately
            // in handleFileResult.
            if (filePathCallbackLollipop != null) {
                handleFileResult(requestCode, resultCode, intent);
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            if (null == filePathCallbackLollipop) {
                return;
            }

            // Stays null on cancel or when no data came back. Passing null to onReceiveValue
            // reports that no file was chosen.
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                // Multiple selections arrive as ClipData, one Uri per item; for example, two
                // picked images give a two-element array.
                if (clipData != null) {
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        result[i] = item.getUri();
                    }
                }

                // A data string, when present, replaces the ClipData array with a one-element
                // array holding its parsed Uri.
                if (dataString != null)
                    result = new Uri[]{Uri.parse(dataString)};
            }

            filePathCallbackLollipop.onReceiveValue(result);
            // Cleared so the next onShowFileChooser call supplies a fresh callback and the old one
            // is not answered twice.
            filePathCallbackLollipop = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (webView != null) {
                // Destroys the WebView after super.onDestroy and resets the field. Any exception
                // is only printed.
                webView.destroy();
                webView = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
