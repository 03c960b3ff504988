/*
 * Receives the install referrer broadcast, reads its "referrer" extra, stores a type and info pair
 * parsed from it and logs an analytics event, then, when enabled, uploads the encrypted referrer
 * to a server. onReceive filters the broadcast, parseReferrer decodes and stores, and
 * scheduleUpload defers uploadReferrer onto the main thread by one second. A static RateLimiter
 * shared by all instances caps how many broadcasts are handled.
 */
package com.uc.vadda.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.log.Logger;

import java.net.URLDecoder;

public class GPReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = GPReferrerReceiver.class.getSimpleName();
    /**
     * Static so the budget holds across receiver instances: capacity 5 with one token back every
     * 60000 ms, so at most five broadcasts pass in a burst, then about one per minute.
     */
    private static RateLimiter rateLimiter = new RateLimiter(5, 60000);
    final String baseUrl = "http://app.example?";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The rate check comes last, so through short-circuiting a null or malformed intent
        // returns without spending a token.
        if (context == null || intent == null || !isValidIntent(intent) || !rateLimiter.tryAcquire()) {
            return;
        }
        Bundle bd = intent.getExtras();
        if (bd != null) {
            final String referrer = bd.getString("referrer");
            Logger.logObject(TAG, referrer);
            if (!TextUtils.isEmpty(referrer)) {
                parseReferrer(referrer);
                // Parsing runs first and synchronously; the upload gets the raw, still encoded
                // referrer, not the decoded string.
                scheduleUpload(referrer);
            }
        }
    }

    /**
     * Returns false for a null intent or when reading an extra throws; the value read is
     * discarded.
     */
    private boolean isValidIntent(Intent intent) {
        if (intent != null) {
            try {
                // Reading an extra unparcels the extras, which throws on a malformed bundle
                intent.getStringExtra("IntentType");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void parseReferrer(String referrer) {
        String decoded;
        try {
            decoded = URLDecoder.decode(referrer);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        // The decoded referrer is appended after a fixed base URL ending in "?" so Uri can split
        // it as a query: "type%3Dpromo%26info%3Dx" decodes to "type=promo&info=x", giving type
        // "promo" and info "x".
        Uri uri = Uri.parse("http://app.example?" + decoded);
        String type = uri.getQueryParameter("type");
        String info = uri.getQueryParameter("info");
        Logger.logObject(TAG, "type\uff1a " + type + ", info: " + info);
        // The event is logged even when type or info is missing, in which case those values are
        // null.
        Analytics.getInstance().logEvent("gp_referrer", "type", type, "info", info, "referrer", referrer);
        // Both values must be non-empty for either to be saved, so a referrer carrying only one
        // keeps the earlier stored pair.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(info)) {
            AppConfig.putString("gp_ref_type", type);
            AppConfig.putString("gp_ref_info", info);
        }
    }

    private void scheduleUpload(final String referrer) {
        // A stored "af_enable" of zero turns the upload off; any other value turns it on.
        if (AppConfig.getInt("af_enable") != 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadReferrer(referrer);
                }
            }, 1000);
        }
    }

    private void uploadReferrer(String referrer) {
        RequestParams paras = RequestParams.createDefault();
        // The referrer travels AES-encrypted in the "data" URL parameter of an asynchronous POST.
        paras.addUrlParam("data", AesCipher.encrypt(referrer));
        HttpManager.getInstance().postAsync(ApiUrls.buildConfiguredUrl(ApiUrls.gpReferrerPath), paras, new HttpManager.ResponseHandler() {
            @Override
            public boolean onData(String response) {
                Logger.logObject(TAG, "dataBackFlow response=" + response);
                return false;
            }

            @Override
            public void onError(HttpException e) {

            }
        });
    }
}
