/*
 * Connection classes reported by NetworkUtil.getNetworkType.
 */
package com.uc.network.lib;

public enum NetworkType {
    NETWORK_UNKNOWN, NETWORK_NONE, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G
}
