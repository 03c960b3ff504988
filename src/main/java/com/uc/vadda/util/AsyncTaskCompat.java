/*
 * Starts an AsyncTask on the shared thread-pool executor on API 11 and later, or with plain
 * execute on older releases. Any exception, such as a second start of the same task, is printed
 * and swallowed.
 */
package com.uc.vadda.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public class AsyncTaskCompat {
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> asyncTask, P... params) {
        AsyncTaskCompat.executeAsyncTaskWithPool(asyncTask, true, params);
    }

    private static <P> void executeAsyncTaskWithPool(AsyncTask<P, ?, ?> asyncTask, boolean pool, P... params) {
        if (Build.VERSION.SDK_INT >= 11) {
            HoneycombCompat.executeOnExecutor(asyncTask, pool, params);
        } else {
            try {
                asyncTask.execute(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static class HoneycombCompat {
        @TargetApi(value = 11)
        public static <P> void executeOnExecutor(AsyncTask<P, ?, ?> asyncTask, boolean pool, P... params) {
            // executeAsyncTask always passes true, so the serial executor is used only when
            // another caller passes false.
            Executor executor = pool ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
            try {
                asyncTask.executeOnExecutor(executor, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
