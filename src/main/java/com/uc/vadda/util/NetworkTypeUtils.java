/*
 * Reports the current connection as a short label. It returns "Disconnect" when there is no active
 * network and names Wi-Fi, WiMAX, Bluetooth, dummy and Ethernet connections. For any of the five
 * mobile types it names the radio technology, such as LTE or HSPA, and every other type gives
 * "OTHER". The ConnectivityManager is kept in a static field filled by the first constructor call
 * and reused by all later instances, so their contexts are ignored. getNetworkType asks for the
 * active NetworkInfo on every call and hands mobile networks to getNetworkSubtypeName.
 */
package com.uc.vadda.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkTypeUtils {
    /**
     * Shared by every instance; set once and never replaced.
     */
    private static ConnectivityManager connectivityManager;

    public NetworkTypeUtils(Context context) {
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public String getNetworkType() {
        String netType;
        // Queried on every call, so the label follows network changes; null means there is no
        // active connection.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "Disconnect";
        }
        int nType = networkInfo.getType();
        switch (nType) {

            case ConnectivityManager.TYPE_WIFI:
                netType = "WIFI";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                netType = "WIMAX";
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                netType = "BLUETOOTH";
                break;
            case ConnectivityManager.TYPE_DUMMY:
                netType = "DUMMY";
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                netType = "ETHERNET";
                break;
            // All mobile types share one branch and are reported by radio subtype, so a
            // TYPE_MOBILE_HIPRI network on LTE yields "LTE".
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                netType = getNetworkSubtypeName(networkInfo);
                break;
            default:
                netType = "OTHER";
                break;
        }
        return netType;
    }

    /**
     * Only when the type is ConnectivityManager.TYPE_MOBILE... the function will be invoked.
     * Return Network Type Name
     */
    private String getNetworkSubtypeName(NetworkInfo info) {

        // Labels mostly repeat the constant's name, with the EVDO underscores dropped:
        // NETWORK_TYPE_EVDO_A gives "EVDOA". Subtypes not listed, including 0 for an unknown
        // radio, stay "UNKNOWN".
        String networkTypeName = "UNKNOWN";

        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                /* Networks based on Interim Standard 95 */
                networkTypeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = "EVDO0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = "EVDOA";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = "EVDOB";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                /* Networks based Motorola iDEN protocol. */
                networkTypeName = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                /* Networks based 3gpp LTE (Long Term Evolution) protocol. */
                networkTypeName = "LTE";
                break;
            default:
                networkTypeName = "UNKNOWN";
                break;
        }

        return networkTypeName;
    }
}
