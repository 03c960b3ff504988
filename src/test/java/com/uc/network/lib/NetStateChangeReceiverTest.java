package com.uc.network.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetStateChangeReceiverTest {

    /** J47: the registered receiver follows connectivity broadcasts into type and connection level. */
    @Test
    public void followsConnectivityBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        connect(app, ConnectivityManager.TYPE_WIFI, 0);
        NetStateChangeReceiver.register(app);
        assertEquals(NetworkType.NETWORK_WIFI, NetStateChangeReceiver.currentNetworkType);

        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(NetworkType.NETWORK_2G, NetStateChangeReceiver.currentNetworkType);
        assertEquals(2, NetStateChangeReceiver.connectionLevel);

        connect(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(NetworkType.NETWORK_4G, NetStateChangeReceiver.currentNetworkType);
        assertEquals(3, NetStateChangeReceiver.connectionLevel);
        NetStateChangeReceiver.unregister(app);
    }

    /** Makes the given network the active one and broadcasts the change, as the system does. */
    private static void connect(Application app, int type, int subType) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
