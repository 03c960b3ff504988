/*
 * Keeps the device's current network type and a coarse connection level in static fields, and
 * refreshes them on each connectivity broadcast. register installs one shared receiver instance
 * and takes an immediate reading. unregister removes that instance. The registered flag on the
 * instance makes repeated register or unregister calls do nothing.
 */
package com.uc.network.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.LinkedList;

public class NetStateChangeReceiver extends BroadcastReceiver {

    private final static String TAG = NetStateChangeReceiver.class.getSimpleName();
    /**
     * Starts at 3 and is set only to 3 or 2 by updateNetworkState.
     */
    public static int connectionLevel = 3;

    public static NetworkType currentNetworkType = NetworkType.NETWORK_UNKNOWN;

    private LinkedList<Object> listeners =  new LinkedList<Object> ();

    private boolean registered = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ){
            updateNetworkState(context);
        }
    }

    public static void updateNetworkState(Context context) {
        try {
            currentNetworkType = NetworkUtil.getNetworkType(context);
            // 4G or Wi-Fi gives 3, and 3G or 2G gives 2. Any other type, including unknown, leaves
            // the previous level in place, and an exception leaves both fields unchanged.
            if (currentNetworkType == NetworkType.NETWORK_4G || currentNetworkType == NetworkType.NETWORK_WIFI) {
                connectionLevel = 3;
            } else if (currentNetworkType == NetworkType.NETWORK_3G ||
                    currentNetworkType  == NetworkType.NETWORK_2G) {
                connectionLevel = 2;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static void register(Context context){
        if (!ReceiverHolder.INSTANCE.registered) {
            ReceiverHolder.INSTANCE.registered = true;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(ReceiverHolder.INSTANCE, filter);

            // Reads the state right away, so the fields are current without waiting for a
            // broadcast.
            updateNetworkState(context);
        }
    }

    public static void unregister(Context context){
        if (ReceiverHolder.INSTANCE.registered) {
            ReceiverHolder.INSTANCE.registered = false;
            context.unregisterReceiver(ReceiverHolder.INSTANCE);
        }
    }

    /**
     * The single instance is created on first use of this holder and is shared by register and
     * unregister.
     */
    private static class ReceiverHolder {
        private static final NetStateChangeReceiver INSTANCE = new NetStateChangeReceiver();
    }
}
