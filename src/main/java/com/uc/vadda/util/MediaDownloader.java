/*
 * Streams an HTTP response into a temporary file next to the save path and renames it to the save
 * path only after the whole body has been read. start() runs one download on a new thread and then
 * reports the result code through the callback, on that same thread. stop() may be called from any
 * thread: it sets a flag checked on every buffer and cancels the in-flight OkHttp call to break a
 * blocking read. setSavePath must be called before start(), because download() builds Files from
 * it.
 */
package com.uc.vadda.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one media file (the video kept for a duet) to a given path on a worker thread. The
 * callback hears the progress in percent and, once, whether it succeeded with an error code:
 * 0 on success, the HTTP status for a refused request, -1 when stopped or on any other failure.
 */
public class MediaDownloader {

    public interface DownloadCallback {
        void onStateChanged(boolean succeed, int errorCode);

        void onProgress(int progress);
    }

    /**
     * One OkHttpClient shared by every downloader, created lazily by httpClient().
     */
    private static OkHttpClient client;
    private final String url;
    private final Map<String, String> headers;
    private String savePath;
    private DownloadCallback callback;
    /**
     * Volatile so stop(), on another thread, sees the call set by the download thread.
     */
    private volatile Call call;
    private volatile boolean stopped;

    public MediaDownloader(Context context, String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void start() {
        // Clearing the flag lets a stopped downloader be started again.
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result callback always runs on the download thread, never on the caller's
                // thread.
                int code = download();
                if (callback != null) {
                    callback.onStateChanged(code == 0, code);
                }
            }
        }, "MediaDownloader").start();
    }

    public void stop() {
        // The flag is set before cancelling, so a read that ends because of the cancel is reported
        // as -1.
        stopped = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    private int download() {
        File target = new File(savePath);
        // Bytes go to savePath + ".tmp", so the target never holds a partial file.
        File temp = new File(savePath + ".tmp");
        try {
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Request.Builder request = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.header(header.getKey(), header.getValue());
                }
            }
            call = httpClient().newCall(request.build());
            Response response = call.execute();
            try {
                if (!response.isSuccessful()) {
                    // A non-2xx answer returns its status, e.g. 404, which the caller sees as a
                    // failed download with code 404.
                    return response.code();
                }
                // contentLength is -1 when the server gives no length; progress then stays at 0
                // until the end.
                long total = response.body().contentLength();
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    long done = 0;
                    int lastPercent = -1;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked after each read, so a stop takes effect within one 16 KB buffer.
                        if (stopped) {
                            return -1;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        // E.g. 8 MB done of 20 MB gives 40; the callback fires only when the whole
                        // percentage changes, at most about 101 times.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != lastPercent && callback != null) {
                            lastPercent = percent;
                            callback.onProgress(percent);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            // A stop that arrives after the last read, or a failed rename, still counts as
            // failure.
            return !stopped && temp.renameTo(target) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        } finally {
            // Always runs; after a successful rename the temp file no longer exists, so this only
            // clears leftovers from failures.
            temp.delete();
        }
    }

    /**
     * Synchronized so two threads starting downloads at once cannot create two clients.
     */
    private static synchronized OkHttpClient httpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
