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
 * Downloads one media file to a path on a worker thread: the bytes go to path + ".tmp", which is
 * renamed on success. Callbacks run on the worker thread.
 */
public class MediaDownloader {

    /** errorCode: 0 on success, the HTTP status on a bad reply, -1 on an I/O error, -2 when stopped. */
    public interface DownloadCallback {
        void onStateChanged(boolean succeed, int errorCode);

        void onProgress(int progress);
    }

    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final Map<String, String> headers;
    private String savePath;
    private DownloadCallback callback;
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = download();
                if (callback != null) {
                    callback.onStateChanged(code == 0, code);
                }
            }
        }, "MediaDownloader").start();
    }

    public void stop() {
        stopped = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    private int download() {
        File tmp = new File(savePath + ".tmp");
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    builder.header(e.getKey(), e.getValue());
                }
            }
            call = client.newCall(builder.build());
            Response response = call.execute();
            try {
                if (!response.isSuccessful()) {
                    return response.code();
                }
                long total = response.body().contentLength();
                File parent = tmp.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[16 * 1024];
                    long done = 0;
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (stopped) {
                            return -2;
                        }
                        out.write(buf, 0, n);
                        done += n;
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
            File target = new File(savePath);
            target.delete();
            return tmp.renameTo(target) ? 0 : -1;
        } catch (Exception e) {
            tmp.delete();
            return stopped ? -2 : -1;
        }
    }
}
