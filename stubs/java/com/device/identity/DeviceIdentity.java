// Stand-in for the DeviceIdentity SDK (com.device.identity.DeviceIdentity), which no registry
// serves. getId gives the device's ANDROID_ID, or, where the device has none, a random id made
// once and kept in the app's preferences.
package com.device.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdentity {

    private static final String PREFS = "device_identity";
    private static final String KEY = "id";

    public static synchronized String getId(Context context) {
        if (context == null) {
            return null;
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = sp.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
