/*
 * Checks that the connectivity receiver reports each change of network type once, passing the old
 * and new type, even when one change arrives through both the connectivity and the Wi-Fi state
 * broadcast. It registers on the app, sets the shadow's active network, sends broadcasts, and
 * idles the main looper to deliver them.
 */
package com.lanreza.rainbow.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectChangedReceiverTest {

    /** One change heard through several actions reaches listeners once, with the old and new type. */
    @Test
    public void reportsEachNetworkChangeOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<String> changes = new ArrayList<>();
        // as at the process's start: earlier tests' network changes reached the receiver too
        int lastType = ConnectChangedReceiver.lastNetworkType;
        // Starting from −2 makes the first broadcast, with no active network, differ and report
        // −2>−1.
        ConnectChangedReceiver.lastNetworkType = -2;
        ConnectChangedReceiver.register(app);
        ConnectChangedReceiver.getInstance().addListener(new ConnectChangedReceiver.NetworkChangeListener() {
            public void onNetworkChanged(int oldType, int newType) {
                changes.add(oldType + ">" + newType);
            }
        });
        // With no active network, the receiver reads the type as −1.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same Wi-Fi state arrives through a second action; the type is already 1, so no
        // second change is reported.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ConnectChangedReceiver.unregister(app);
        // Restored before asserting, so a failed assertion still leaves the shared field as later
        // tests expect.
        ConnectChangedReceiver.lastNetworkType = lastType;
        assertEquals("[-2>-1, -1>1]", changes.toString());
    }
}
