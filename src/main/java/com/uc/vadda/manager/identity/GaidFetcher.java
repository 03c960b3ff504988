/*
 * Fetches the device's advertising ID once and stores it under the "gid" config key. fetchGaid
 * returns at once when a value is already stored; otherwise an AsyncTask reads the ID on a
 * background thread and hands it to saveGaid on the main thread, which stores it, logs it and
 * reports it with the time elapsed since the call. Any failure yields null and nothing is stored,
 * so a later call tries again.
 */
package com.uc.vadda.manager.identity;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.mediaplayer.network.StackTraces;
import com.uc.vadda.util.AsyncTaskCompat;
import com.uc.vadda.util.log.Logger;

import java.io.IOException;

public class GaidFetcher {
    
    /**
     * Initiates an asynchronous fetch of the Google Advertising ID and caches it locally.
     * If a cached GAID already exists, no new request is made.
     *
     * The GAID is retrieved via {@link AdvertisingIdClient} on a background thread.
     * Both the GAID value and the time taken to obtain it are reported to analytics.
     */
    public static void fetchGaid() {
        String gaid = AppConfig.readValue("gid");
        if (!TextUtils.isEmpty(gaid)) {
            return;
        }
        // Captured before the task is queued, so used_time covers waiting as well as the lookup; a
        // start at 1000 ms and a result at 1450 ms reports 450.
        final long startMillis = System.currentTimeMillis();
        AsyncTaskCompat.executeAsyncTask(new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return fetchGaidInBackground();
            }

            @Override
            protected void onPostExecute(String id) {
                saveGaid(id);
            }

            protected String fetchGaidInBackground() {
                try {
                    // Holding the class lock makes overlapping tasks query the client one at a
                    // time.
                    synchronized (GaidFetcher.class) {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.getAppContext());
                        return info.getId();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    Analytics.getInstance().logEvent("gid",
                            "type", "runtime_exception",
                            "crash", StackTraces.stackTraceToString(e));
                }
                return null;
            }

            protected void saveGaid(String id) {
                if (!TextUtils.isEmpty(id)) {
                    long usedTimeMillis = System.currentTimeMillis() - startMillis;
                    Logger.logInfo("GAIDHelper", "gaid=" + id + " usedTime=" + usedTimeMillis);
                    AppConfig.writeValue("gid", id);
                    Analytics.getInstance().logEvent("gid",
                            "gid", id, "used_time", usedTimeMillis);
                }
            }
        }, new String[0]);
    }
}
