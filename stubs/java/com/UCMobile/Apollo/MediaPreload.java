// Stand-in for the Apollo player SDK's preloader (com.UCMobile.Apollo.MediaPreload). Without the
// native core it hands the fetch on to OkHttp: each added URL is downloaded, then its listener hears
// whether that worked.
package com.UCMobile.Apollo;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MediaPreload {

    public interface IPreloadListener {
        void onInfo(String uri, int status, int err);
    }

    public interface IStatisticUploadListener {
        boolean onUpload(HashMap<String, String> stats);
    }

    /** Status given to a preload listener when the entry can't be fetched; err is the HTTP code, or -1. */
    public static final int STATUS_FAILED = -1;
    /** Status given to a preload listener when the entry's bytes are fetched. */
    public static final int STATUS_CACHED = 1;

    private static final OkHttpClient client = new OkHttpClient();
    private static final Map<String, String> options = new HashMap<String, String>();
    private static final Map<String, Call> entries = new HashMap<String, Call>();
    private static IStatisticUploadListener statisticListener;

    public static synchronized void SetStatisticUploadListener(IStatisticUploadListener listener) {
        statisticListener = listener;
    }

    public static synchronized void SetOption(String key, String value) {
        options.put(key, value);
    }

    public static synchronized void Add(final String key, final String uri, Map<String, String> headers,
                                        final IPreloadListener listener) {
        Call call = client.newCall(new Request.Builder().url(uri).build());
        entries.put(key, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                report(listener, uri, STATUS_FAILED, -1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    report(listener, uri, STATUS_FAILED, response.code());
                    return;
                }
                response.body().bytes();
                report(listener, uri, STATUS_CACHED, 0);
            }
        });
    }

    public static synchronized void Remove(String key) {
        Call call = entries.remove(key);
        if (call != null) {
            call.cancel();
        }
    }

    private static void report(final IPreloadListener listener, final String uri, final int status, final int err) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInfo(uri, status, err);
                }
            });
        }
    }
}
