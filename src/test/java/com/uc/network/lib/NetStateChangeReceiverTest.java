/*
 * Checks that NetStateChangeReceiver, once registered, tracks connectivity in its static fields
 * currentNetworkType and connectionLevel. ServerHost.connect sets the active network on
 * Robolectric's ConnectivityManager shadow, sends the connectivity broadcast and idles the main
 * looper. Each assertion therefore sees the broadcast already handled. The sequence goes from
 * Wi-Fi to EDGE to LTE, and the receiver is unregistered at the end.
 */
package com.uc.network.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.uc.vadda.ServerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetStateChangeReceiverTest {

    /** The registered receiver follows connectivity broadcasts into type and connection level. */
    @Test
    public void followsConnectivityBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        ServerHost.connect(ConnectivityManager.TYPE_WIFI, 0);
        // The Wi-Fi broadcast was sent before registering, yet the type already reads as Wi-Fi
        // right after register.
        NetStateChangeReceiver.register(app);
        assertEquals(NetworkType.NETWORK_WIFI, NetStateChangeReceiver.currentNetworkType);

        ServerHost.connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(NetworkType.NETWORK_2G, NetStateChangeReceiver.currentNetworkType);
        // EDGE counts as 2G with connection level 2, and LTE below counts as 4G with level 3.
        assertEquals(2, NetStateChangeReceiver.connectionLevel);

        ServerHost.connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(NetworkType.NETWORK_4G, NetStateChangeReceiver.currentNetworkType);
        assertEquals(3, NetStateChangeReceiver.connectionLevel);
        NetStateChangeReceiver.unregister(app);
    }
}
