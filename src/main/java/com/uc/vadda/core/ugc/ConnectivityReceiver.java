/*
 * Tracks the device's network state as a process-wide broadcast receiver and tells registered
 * callbacks when it changes. register subscribes the singleton to connectivity-change broadcasts
 * and reads the current state at once. Each broadcast re-reads the active network, and callbacks
 * fire with the old and new state only when the two differ. The state and the callback set live on
 * the single instance and are shared by every caller.
 */
package com.uc.vadda.core.ugc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.uc.vadda.util.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Created lazily in getInstance using double-checked locking on the class.
     */
    private static ConnectivityReceiver instance;
    /**
     * Stays unavailable until the first checkConnectivity call replaces it.
     */
    private NetworkType networkState = NetworkType.NetworkUnavailable;
    /**
     * A HashSet, so adding the same callback twice keeps one entry, and notification order is
     * unspecified.
     */
    private Set<ConnectivityCallback> listeners = new HashSet<>();

    private ConnectivityReceiver() {
    }

    public static ConnectivityReceiver getInstance() {
        if (instance == null) {
            synchronized (ConnectivityReceiver.class) {
                if (instance == null) {
                    instance = new ConnectivityReceiver();
                }
            }
        }

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logTagged(this, "ConnectivityReceiver onReceive");
        // The old state is captured before checkConnectivity overwrites the field; Wifi to Mobile
        // notifies every callback with (ConnectedWifi, ConnectedMobile), while a repeated Wifi
        // broadcast notifies none.
        NetworkType lastState = networkState;
        checkConnectivity(context);
        if (networkState != lastState) {
            for(ConnectivityCallback listener : listeners) {
                listener.onConnectivityChanged(lastState, networkState);
            }
        }
    }

    public void addListener(ConnectivityCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectivityCallback listener) {
        listeners.remove(listener);
    }

    /**
     * A null context does nothing; the immediate check means the next broadcast compares against
     * the real network instead of the unavailable default, and this first reading fires no
     * callbacks.
     */
    public static void register(Context context) {
        if (context != null) {
            ConnectivityReceiver receiver = ConnectivityReceiver.getInstance();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiver.checkConnectivity(context);
        }
    }

    /**
     * Connected Wi-Fi and mobile get their own values, any other connected type becomes
     * ConnectedOther, and no network or a disconnected one becomes NetworkUnavailable; a missing
     * manager leaves the state unchanged, and any Throwable is logged rather than propagated.
     */
    private void checkConnectivity(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            networkState = NetworkType.ConnectedWifi;
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            networkState = NetworkType.ConnectedMobile;
                            break;
                        default:
                            networkState = NetworkType.ConnectedOther;
                            break;
                    }
                } else {
                    networkState = NetworkType.NetworkUnavailable;
                }

                if (networkInfo != null) {
                    Logger.logTagged(this, "ConnectivityReceiver networt type " + networkInfo.getType() + " mState "
                            + networkInfo.getState() + " isAvailable " + networkInfo.isAvailable()
                            +" isConnected " + networkInfo.isConnected());
                }
            }else{
                Logger.logTaggedError(this, "ConnectivityReceiver unable to get ConnectivityManager");
            }
        } catch (Throwable e) {
            Logger.logTaggedWithThrowable(this, "ConnectivityReceiver checkConnectivity error! ", e);
        }
    }

}
