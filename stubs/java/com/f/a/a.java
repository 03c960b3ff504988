// Stand-in for the UTDID device-id SDK (obfuscated com.f.a.a, UTDevice), which no registry
// serves. a(Context) gives this device's id: 24 Base64 characters made once from random bytes
// and kept in the app's preferences.
package com.f.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class a {

    private static final String PREFS = "utdid_store";
    private static final String KEY = "utdid";

    public static synchronized String a(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY, null);
        if (id == null) {
            byte[] bytes = new byte[18];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.NO_WRAP);
            sp.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
