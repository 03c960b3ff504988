/*
 * Decides, for each request from the player page, whether to answer it locally or let the WebView
 * load it. URLs ending in default.jpg always get an empty image response. When both cacheEnabled
 * and interceptEnabled are true, stylesheets, scripts, fonts and images are looked up in the
 * private ytb_cache directory under the MD5 of their URL. A miss queues a DownloadManager task
 * that saves the file under that name. cacheEnabled starts false and this class never changes it.
 */
package com.uc.vadda.mediaplayer.iframe;

import android.content.Context;
import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.download.DownloadManager;
import com.uc.vadda.download.SimpleDownloadTask;
import com.uc.vadda.util.MD5Utils;
import com.uc.vadda.util.log.Logger;
import com.uc.webview.export.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;

public class YTResourceInterceptor {

    private static final String TAG = YTResourceInterceptor.class.getSimpleName();
    private static YTResourceInterceptor instance = new YTResourceInterceptor();
    private boolean cacheEnabled = false;
    private boolean interceptEnabled = true;
    private String cacheDirPath;

    private YTResourceInterceptor() {
        cacheDirPath = BaseApplication.getAppContext().getDir("ytb_cache", Context.MODE_PRIVATE).getAbsolutePath() + "/";
        // Read once here, so a later change to this config key is not picked up.
        interceptEnabled = AppConfig.getBoolean("video_yt_intercept_request", true);
    }

    public static YTResourceInterceptor getInstance() {
        return instance;
    }

    /**
     * Returns null for an empty URL and for any URL that no rule covers, which sends the caller to
     * default loading.
     */
    public WebResourceResponse interceptRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        WebResourceResponse response = null;
        if (url.endsWith("default.jpg")) {
            Logger.logError(TAG, "load video cover image from local: " + url);
            // With no encoding and no stream, the page gets an image with no data. This check
            // ignores both flags, and "hqdefault.jpg" matches it too.
            response = new WebResourceResponse("image/png", null, null);
        } else if(cacheEnabled && interceptEnabled){
            // The key hashes the whole URL including any query, but the suffix tests use endsWith,
            // so a URL with a query after the extension is never cached.
            String fileMd5 = MD5Utils.md5(url);
            String cacheDirPath = this.cacheDirPath;
            if (url.endsWith(".css") || url.endsWith(".js") || url.endsWith(".ttf")) {
                if (hasCachedFile(fileMd5)) {
                    Logger.logError(TAG, "hit cache... : " + url);
                    response = loadCachedResponse(url, "text/html", true);
                } else {
                    startDownload(url, cacheDirPath, fileMd5);
                }
            } else if (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                if (hasCachedFile(fileMd5)) {
                    Logger.logError(TAG, "hit cache... :" + url);
                    if (url.endsWith(".png")) {
                        response = loadCachedResponse(url, "image/png", false);
                    } else {
                        response = loadCachedResponse(url, "image/jpeg", false);
                    }
                } else {
                    startDownload(url, cacheDirPath, fileMd5);
                }
            }
        }
        return response;
    }

    /**
     * Resolves the directory through getDir on each call. If that path exists but is not a
     * directory, it is deleted and false is returned. Any exception also gives false.
     */
    private boolean hasCachedFile(String fileMd5) {
        boolean hasCache = false;
        if (!TextUtils.isEmpty(fileMd5)) {
            try {
                File file = null;
                File ytbCache = BaseApplication.getAppContext().getDir("ytb_cache", Context.MODE_PRIVATE);
                if (ytbCache.exists()) {
                    if (!ytbCache.isDirectory()) {
                        ytbCache.delete();
                    } else {
                        file = new File(ytbCache.getAbsolutePath(), fileMd5);
                        if (file != null && file.exists()) {
                            hasCache = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return hasCache;
    }

    /**
     * Adds utf-8 as the encoding only when useEncoding is true. Returns null if no file exists at
     * the resolved path or anything throws. The opened stream is handed to the response.
     */
    private WebResourceResponse loadCachedResponse(String url, String mineType, boolean useEncoding) {
        final String CHARSET_UTF8 = "utf-8";
        if (!TextUtils.isEmpty(url)) {
            try {
                File file = null;
                File ytbCache = BaseApplication.getAppContext().getDir("ytb_cache", Context.MODE_PRIVATE);
                file = new File(ytbCache, url);
                if (file != null && file.exists() && file.isFile()) {
                    return new WebResourceResponse(mineType, useEncoding ? CHARSET_UTF8 : null, new FileInputStream(file));
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The target is cacheDirPath plus a separator plus the MD5. A failure to build or enqueue the
     * task is logged, and the request goes uncached.
     */
    private void startDownload(String url, String cacheDirPath, String fileMd5) {
        try {
            SimpleDownloadTask task = new SimpleDownloadTask(url, cacheDirPath + File.separator + fileMd5, null);
            DownloadManager.getInstance().enqueue(task);
            Logger.logVerbose(TAG, "no cache, start download: " + url);
        } catch (Exception e) {
            Logger.logWarning(TAG, "download error:" + e.toString());
        }
    }
}
