/*
 * Connectivity probe that uses the application stored in UploadConfig.
 */
package com.lanreza.rainbow.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanreza.rainbow.UploadConfig;

public class NetworkUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        Context ctx = UploadConfig.getInstance().getApplication();
        // Before an application is set there is no context, so the network counts as unavailable.
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one that is not yet connected, gives false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
