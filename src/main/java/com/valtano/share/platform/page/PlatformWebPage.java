/*
 * Shows a URL in a WebView inside a dialog and reports through a WebPageCallback. showDialog
 * inflates and shows the dialog, then starts loading. The WebView stays hidden behind a progress
 * view until PlatformWebViewClient sees a page finish without an error. Subclasses can replace the
 * client through bindClient and intercept navigation through shouldOverrideUrl.
 */
package com.valtano.share.platform.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtano.share.core.error.BaseShareException;
import com.uc.vadda.R;

public class PlatformWebPage implements DialogInterface.OnDismissListener {

    protected WebView webView;

    protected View progressView;
    protected View dialogView;
    protected Dialog dialog;
    protected Bundle savedState;
    protected WebPageCallback callback;

    public void show(Activity activity, Bundle data, String webPageUrl, WebPageCallback callback) {
        showDialog(activity, data, webPageUrl);
        this.callback = callback;
    }


    private void showDialog(Activity activity, Bundle data, String webPageUrl) {
        this.savedState = data;
        dialogView = View.inflate(activity, R.layout.platform_assit_web_dialog, null);
        progressView = dialogView.findViewById(R.id.progress);
        webView = (WebView) dialogView.findViewById(R.id.webview);
        final Dialog dialog = new Dialog(activity, R.style.Platform_WebDialog);
        dialog.setContentView(dialogView);
        // A cancel, such as the back key, dismisses the dialog and calls onCancel. Calling
        // dismiss() directly does not reach onCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        // onDismiss is empty, so a plain dismiss reports nothing to the callback.
        dialog.setOnDismissListener(this);
        if (Build.VERSION.SDK_INT >= 21) {
            // Window.setStatusBarColor exists from API 21.
            dialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        this.dialog = dialog;
        this.dialog.show();
        loadUrl(webPageUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String url) {
        try {
            bindClient(webView);
            webView.getSettings().setJavaScriptEnabled(true);
            // Colour 0 is fully transparent, so the dialog's own background shows until content
            // draws.
            webView.setBackgroundColor(0);
            if (Build.VERSION.SDK_INT >= 11) {
                // Type 1 is View.LAYER_TYPE_SOFTWARE; setLayerType exists from API 11.
                webView.setLayerType(1, null);
            }
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setSaveFormData(false);
            // The WebView starts hidden with progress showing; onPageFinished swaps them once a
            // load succeeds.
            webView.setVisibility(View.INVISIBLE);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            progressView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } catch (Exception ex) {
            if (callback != null) {
                callback.onComplete(null, new BaseShareException("webview exception"));
            }
            dismiss();
        }
    }

    protected void bindClient(WebView webView) {
        webView.setWebViewClient(new PlatformWebViewClient(this));
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    public static class PlatformWebViewClient extends WebViewClient {

        /**
         * Cleared by onReceivedError and set back to true when a navigation is allowed to proceed.
         * Example: the first load fails, so loaded is false and onPageFinished keeps the progress
         * showing; a later link or redirect that loads sets it true, and that finish reveals the
         * page.
         */
        protected boolean loaded = true;

        protected PlatformWebPage page;
        public PlatformWebViewClient(PlatformWebPage page) {
            this.page = page;
        }

        /**
         * Subclass hook. Returning true blocks the load and leaves loaded unchanged.
         */
        public boolean shouldOverrideUrl(String url) {
            return false;

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (shouldOverrideUrl(url)) {
                return true;
            }
            loaded = true;
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loaded = false;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (loaded) {
                if (page.progressView != null) {
                    page.progressView.setVisibility(View.GONE);
                }
                webView.setVisibility(View.VISIBLE);
            }
        }
    }
}
