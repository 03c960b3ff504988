/*
 * Ensures a "utdid" value is stored in AppConfig and exposes it as a "ds" query parameter.
 * initUtdid does nothing when a value is already stored. Otherwise it calls a.a in the background
 * and, back on the main thread, saves a non-empty result together with its M9Secure encoding under
 * "uc_ds". getDsParam returns "" until that save has happened.
 */
package com.uc.vadda.manager;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.f.a.a;
import com.uc.M9Secure;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.AsyncTaskCompat;

public class UtdidHelper {

    public static void initUtdid() {
        String utdid = AppConfig.readValue("utdid");
        if (TextUtils.isEmpty(utdid)) {
            // doInBackground runs off the main thread and onPostExecute on it afterwards; two
            // calls made before the first save can each start a fetch.
            AsyncTaskCompat.executeAsyncTask(new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    return fetchUtdid(params);
                }

                @Override
                protected void onPostExecute(String utdid) {
                    saveUtdid(utdid);
                }

                protected String fetchUtdid(String... params) {
                    return a.a(BaseApplication.getInstance());
                }

                protected void saveUtdid(String utdid) {
                    // A null or empty result stores nothing, so the next initUtdid call tries
                    // again.
                    if (!TextUtils.isEmpty(utdid)) {
                        AppConfig.writeValue("utdid", utdid);
                        if (M9Secure.encode(utdid) != utdid) {
                            AppConfig.writeValue("uc_ds", M9Secure.encode(utdid));
                        }

                    }
                }
            }, new String[0]);
        }
    }

    public static String getDsParam() {
        String utdid = AppConfig.readValue("utdid");
        String dsKey = "";
        if (!TextUtils.isEmpty(utdid)) {
            // A stored utdid "abc" gives "ds=abc"; the value is appended as is, without URL
            // encoding.
            dsKey = "ds=" + utdid;
        }
        return dsKey;
    }
}
