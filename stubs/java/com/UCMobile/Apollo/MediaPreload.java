// Stand-in for the Apollo player SDK's preloader (com.UCMobile.Apollo.MediaPreload). Without the
// native core nothing is fetched: each added URL is reported as failed to its listener.
package com.UCMobile.Apollo;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MediaPreload {

    public interface IPreloadListener {
        void onInfo(String uri, int status, int err);
    }

    public interface IStatisticUploadListener {
        boolean onUpload(HashMap<String, String> stats);
    }

    /** Status given to a preload listener when the entry can't be fetched. */
    public static final int STATUS_FAILED = -1;
    /** Error given with STATUS_FAILED: the native core is not present. */
    public static final int ERROR_NO_CORE = -1;

    private static final Map<String, String> options = new HashMap<String, String>();
    private static final Map<String, IPreloadListener> entries = new HashMap<String, IPreloadListener>();
    private static IStatisticUploadListener statisticListener;

    public static synchronized void SetStatisticUploadListener(IStatisticUploadListener listener) {
        statisticListener = listener;
    }

    public static synchronized void SetOption(String key, String value) {
        options.put(key, value);
    }

    public static synchronized void Add(final String key, final String uri, Map<String, String> headers,
                                        final IPreloadListener listener) {
        entries.put(key, listener);
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInfo(uri, STATUS_FAILED, ERROR_NO_CORE);
                }
            });
        }
    }

    public static synchronized void Remove(String key) {
        entries.remove(key);
    }
}
