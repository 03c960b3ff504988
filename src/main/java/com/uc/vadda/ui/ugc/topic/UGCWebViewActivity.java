/*
 * Hosts a bridge-enabled WebView that shows a page given either directly by URL or by an id that
 * WebviewDataRequest resolves first. start builds the intent and logs the entry. onCreate and
 * onNewIntent both read the extras and run setupWebView, which configures the view, installs
 * progress and title handling, and then loads the page or finishes when there is neither URL nor
 * id. Once a URL is loaded, setupShare registers the JS bridge handlers and, if requested, a share
 * button that the page can reconfigure. The progress bar animates toward each reported value and
 * fades out while filling to 100.
 */
package com.uc.vadda.ui.ugc.topic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.uc.jsbridge.BridgeWebView;
import com.uc.jsbridge.BridgeWebViewClient;
import com.uc.jsbridge.ResponseCallback;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.manager.ShareManager;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.WebviewDataRequest;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.UgcVideo;
import com.uc.vadda.webapi.JsBridgeRegistrar;
import com.uc.vadda.widgets.header.HeaderView;

import org.json.JSONException;
import org.json.JSONObject;

public class UGCWebViewActivity extends BaseActivity {
    private BridgeWebView webView;
    private ProgressBar progressBar;
    private HeaderView headerView;
    private String title;
    private String url;
    private String webId;
    private boolean showShare;

    private RequestTask loadTask;
    private JsBridgeRegistrar shareHelper;

    /**
     * The bar value at the last progress callback, used as the start of the next animation.
     */
    private int progress;
    /**
     * Set when 100 is first reported and cleared at the end of the fade, so a page that reports
     * 100 several times finishes only once per load.
     */
    private boolean progressDone = false;

    /**
     * Does nothing when the URL is empty, even if an id is passed. refer goes only into the
     * analytics event, not into the intent.
     */
    public static void start(Context context, String url, String webId, String title, boolean showShare, String refer) {
        if (context != null && !TextUtils.isEmpty(url)){
            Intent intent = new Intent(context, UGCWebViewActivity.class);
            intent.putExtra("web_url", url);
            intent.putExtra("web_id", webId);
            intent.putExtra("web_title", title);
            intent.putExtra("web_show_share", showShare);
            context.startActivity(intent);
            Analytics.getInstance().logEvent("ugc_web_view",
                    "action", "enter_webview",
                    "uid", UgcUtils.getLocalUid(),
                    "type", "url",
                    "value", url,
                    "refer", refer
            );
        }
    }

    /**
     * A new intent reuses the existing views. Only the extras are re-read and the web view
     * reconfigured, so the header title set in initViews is not reset here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
        setupWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        readIntentExtras();
        initViews();
        setupWebView();
    }

    /**
     * Extras missing from the bundle fall back to empty strings and false. Without a bundle, the
     * previous values stay.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                title = bundle.getString("web_title", "");
                url = bundle.getString("web_url", "");
                webId = bundle.getString("web_id", "");
                showShare = bundle.getBoolean("web_show_share");
            }
        }
    }

    private void initViews() {
        headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header back steps through web history before leaving the activity, the same as
                // onBackPressed.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        headerView.setTitle(title);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (BridgeWebView) findViewById(R.id.wb_fb);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new BridgeWebViewClient(webView){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Restores the bar that an earlier finishProgress faded to alpha 0 and hid.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setAlpha(1);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The current bar value becomes the animation start, e.g. a bar at 40 receiving 60
                // animates from 40 to 60 over 300 ms. On the first report of 100, the bar jumps to
                // 100 and finishProgress fades it with no fill left to animate. Later reports of
                // 100 in the same load go through animateProgress.
                progress = progressBar.getProgress();
                if (newProgress >= 100 && !progressDone) {
                    progressDone = true;
                    progressBar.setProgress(newProgress);
                    finishProgress(progressBar.getProgress());
                } else {
                    animateProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page title is used only when the intent gave none.
                if (TextUtils.isEmpty(UGCWebViewActivity.this.title)) {
                    UGCWebViewActivity.this.title = title;
                    headerView.setTitle(UGCWebViewActivity.this.title);
                }
            }
        });
        // A URL takes precedence over an id; with neither, the activity finishes.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            setupShare();
        } else if (!TextUtils.isEmpty(webId)) {
            // No url given: fetch the page url and title by its id first
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAlpha(1);
            loadTask = WebviewDataRequest.create(webId,
                    new RequestTask.ResultListener() {
                        @Override
                        public void onSuccess(RequestTask.ParsedResult result) {
                            // Results that arrive after finish are ignored, and exceptions while
                            // applying a result are swallowed.
                            if (!isFinishing()) {
                                try {
                                    if (result != null && result.status == 1 && result.data != null) {
                                        UgcVideo video = (UgcVideo) result.data;
                                        url = video.getUrl();
                                        title = video.getTitle();
                                        if (!TextUtils.isEmpty(url)) {
                                            webView.loadUrl(url);
                                            setupShare();
                                        }
                                        if (!TextUtils.isEmpty(title)) headerView.setTitle(title);
                                    } else {
                                        // A failed response fades the bar out from its current
                                        // value.
                                        finishProgress(progressBar.getProgress());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (!isFinishing()) {
                                finishProgress(progressBar.getProgress());
                            }
                        }
                    }
            ).execute();

        } else {
            finish();
        }
    }

    /**
     * Runs after each load, so every new intent creates and registers a new set of bridge
     * handlers.
     */
    private void setupShare() {
        shareHelper = new JsBridgeRegistrar(this);
        shareHelper.registerHandlers(webView);
        // Until the page answers, the share button shares the activity's url field as it reads at
        // click time.
        if(showShare) {
            headerView.setRightLayout(R.layout.view_share);
            headerView.findViewById(R.id.header_share_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShareManager(UGCWebViewActivity.this,
                            ShareManager.ShareTarget.webview,
                            "ugc_webview",
                            url,
                            ""
                    ).showDialog();
                }
            });
            // The page may supply its own share link and texts; use them once they arrive
            webView.callHandler("ugc_share_from_native", "", new ResponseCallback() {
                @Override
                public void onResponse(String data) {
                    // Missing keys give empty strings through optString. Malformed JSON keeps the
                    // default share listener.
                    try {
                        JSONObject obj = new JSONObject(data);
                        final String href = obj.optString("href");
                        final String fbDescr = obj.optString("fbdescr");
                        final String twitterDescr = obj.optString("twitterdescr");
                        final String othersDescr = obj.optString("othersdescr");
                        headerView.findViewById(R.id.header_share_img).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShareManager shareManager = new ShareManager(
                                        UGCWebViewActivity.this,
                                        ShareManager.ShareTarget.webview,
                                        "ugc_webview",
                                        href,
                                        "");
                                shareManager.setFacebookText(fbDescr);
                                shareManager.setTwitterText(twitterDescr);
                                shareManager.setDefaultText(othersDescr);
                                shareManager.showDialog();
                            }
                        });
                    } catch (JSONException e) {}
                }
            });
        } else {
            headerView.hideRightView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The pending id lookup is cancelled. The web view is then detached from its clients,
            // blanked, cleared of history, removed from its parent and destroyed. Any exception
            // along the way is printed.
            if (loadTask != null) loadTask.setCancelled(true);
            if (webView != null) {
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.loadDataWithBaseURL(null,"", "text/html", "utf-8",null);
                webView.clearHistory();

                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animates from the progress field, not the live bar value, over 300 ms with deceleration.
     */
    private void animateProgress(int to) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progress, to);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Fades the bar over 1500 ms while filling it from the given value to 100. From 40 the offset
     * is 60, so halfway through the bar shows 70. At the end, the bar resets to 0 and is hidden,
     * and progressDone is cleared for the next load.
     */
    private void finishProgress(final int progress) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, "alpha", 1.0f, 0.0f);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                int offset = 100 - progress;
                progressBar.setProgress((int) (progress + offset * fraction));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                progressDone = false;
            }
        });
        animator.start();
    }
}
