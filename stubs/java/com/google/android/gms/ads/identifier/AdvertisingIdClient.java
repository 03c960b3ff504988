// Stand-in for Google Play services' advertising-id client (an ad service). The id is a random
// UUID made once per install and kept in the app's preferences; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * This works on any thread in this stub, unlike Play services, which throws
     * IllegalStateException when getAdvertisingIdInfo is called on the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences sp = context.getSharedPreferences("ads_identifier", Context.MODE_PRIVATE);
        String id = sp.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("adid", id).apply();
        }
        return new Info(id, false);
    }
}
