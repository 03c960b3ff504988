/*
 * Answers connectivity questions from ConnectivityManager. getConnectedNetworkInfo prefers the
 * active network when it is connected, and otherwise scans all networks for the first connected
 * one. isNetworkConnected and getNetworkTypeCode build on it, and getNetworkTypeName turns the
 * code into a label. isNetworkAvailable and isWifiConnected look only at the active network.
 */
package com.uc.vadda.mediaplayer.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.util.log.Logger;

public class NetworkUtil {
	public static boolean isNetworkConnected() {
		return getConnectedNetworkInfo() != null;
	}

	public static NetworkInfo getConnectedNetworkInfo() {
		NetworkInfo nwInfo = null;
		ConnectivityManager connectivity = null;
		try {
			connectivity = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				Logger.logVerbose("ConnectivityStatus", "isQuickNet,ConnectivityManager==null");
				return null;
			}
			nwInfo = connectivity.getActiveNetworkInfo();
			if ((nwInfo != null) && (nwInfo.isConnected())) {
				return nwInfo;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On an exception this returns whatever nwInfo held, either null or an unconnected
			// active network, and skips the scan below.
			return nwInfo;
		}
		// the active network is missing or not connected: look for any connected one
		try {
			// Array order decides which network wins: the first non-null connected entry is
			// returned.
			NetworkInfo[] nwInfoList = connectivity.getAllNetworkInfo();
			if (nwInfoList != null) {
				for (int i = 0; i < nwInfoList.length; i++) {
					if (nwInfoList[i] != null) {
						if (nwInfoList[i].isConnected()) {
							return nwInfoList[i];
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager)
						context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// Uses isAvailable rather than isConnected, so a network that could connect but
				// has not yet done so still counts. A null context or any exception gives false.
				return activeNetwork != null && activeNetwork.isAvailable();
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The context argument is ignored in favor of the application context, and only the active
	 * network's type is tested.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean flag = false;
		try {
			ConnectivityManager cm = (ConnectivityManager)
					BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			flag = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Codes map to labels: -1 means no connected network, 5 is Wi-Fi, and an unlisted subtype such
	 * as 20 gives "UNKNOWN20".
	 */
	public static String getNetworkTypeName() {
		String type;
		int ntCode = getNetworkTypeCode();
		switch (ntCode) {
			case 1:
				type = "2G";
				break;
			case 2:
				type = "2.5G";
				break;
			case 3:
				type = "2.75G";
				break;
			case 4:
				type = "3G";
				break;
			case 5:
				type = "WIFI";
				break;
			case 6:
				type = "4G";
				break;
			case -1:
				type = "-1";
				break;
			case 0:
				type = "0";
				break;
			default:
				type = "UNKNOWN" + ntCode;
		}
		return type;
	}

	public static int getNetworkTypeCode() {
		NetworkInfo nwInfo = getConnectedNetworkInfo();
		if (nwInfo == null)
			return -1;
		// Wi-Fi is checked before the subtype.
		if (nwInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return 5;
		}
		int subType = nwInfo.getSubtype();
		switch (subType) {
			// GPRS gives 2 ("2.5G"); 1xRTT is grouped with EDGE as 3 ("2.75G"), and LTE and IWLAN
			// are grouped as 6 ("4G").
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return 2;
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return 1;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return 3;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return 4;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return 6;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return 3;
		}
		// Any subtype not listed above is returned as its raw value.
		return subType;
	}

	public static String getNetworkDescription() {
		return getNetworkTypeName();
	}
}
