/*
 * Static connectivity checks built on the active NetworkInfo from ConnectivityManager, plus a
 * lookup of the device's own IP address through NetworkInterface. The no-argument checks use the
 * application context from AppGlobals.
 */
package com.uc.vadda.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.uc.vadda.common.AppGlobals;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Connectivity checks on the active network.
 */
public class NetworkUtils {

    private static NetworkInfo activeInfo(Context context) {
        // A null context or a missing service yields null, which every check below treats as
        // disconnected.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(AppGlobals.getContext());
    }

    /**
     * Same as isNetworkAvailable() with no context.
     */
    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        // True only for a connected Wi-Fi network; a connected mobile network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The label of NetworkTypeUtils: "WIFI", a mobile subtype such as "LTE", or "Disconnect". */
    public static String getNetworkType(Context context) {
        return new NetworkTypeUtils(context).getNetworkType();
    }

    /** The first non-loopback address of this device, IPv4 or IPv6 as asked, or "". */
    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces are scanned in enumeration order, and the first matching address is
            // returned.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    boolean v4 = addr instanceof Inet4Address;
                    // useIPv4 false matches only IPv6 addresses, and true only IPv4 addresses.
                    if (useIPv4 == v4) {
                        String host = addr.getHostAddress();
                        int zone = host.indexOf('%');
                        // Drops the IPv6 scope suffix: "fe80::1%wlan0" becomes "fe80::1".
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
