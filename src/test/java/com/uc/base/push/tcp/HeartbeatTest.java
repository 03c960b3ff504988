/*
 * Checks that the TCP push client keeps a single socket alive past its read timeout when
 * heartbeats run every second and the timeout is two seconds. The settings are written to
 * AppConfig before PushService is created. The test then watches the TcpPushClient singleton: it
 * waits for a connection and samples the socket again after 2.5 seconds. The finally block writes
 * the default intervals back and calls DeviceInfo.applyConfig, so later tests in the process get
 * the usual timing.
 */
package com.uc.base.push.tcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.uc.base.push.PushService;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.StandIns;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    /**
     * The push connection sends a heartbeat each interval and the server answers it, so the
     * connection outlives its read timeout; without them the read times out and the socket is
     * dropped.
     */
    @Test
    public void heartbeatsKeepTheConnectionPastItsReadTimeout() throws Exception {
        try (StandIns env = new StandIns()) {
            // the remote config: a heartbeat every second, a read times out after two
            AppConfig.writeValue("push_tcp_enable", "1");
            AppConfig.writeValue("push_tcp_heartbeat", "1");
            AppConfig.writeValue("push_tcp_timeout", "2");
            AppConfig.writeValue("push_tcp_reconnect", "1");
            ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
            final TcpPushClient client = TcpPushClient.getInstance();
            StandIns.await(() -> client.isSocketConnected());
            Socket socket = client.getSocket();
            // 2.5 seconds is past the two-second read timeout and leaves room for about two
            // heartbeats. The same socket, still open, shows that no reconnect took place.
            Thread.sleep(2500);
            assertSame(socket, client.getSocket());
            assertFalse(socket.isClosed());
            service.destroy();
        } finally {
            // the intervals are kept for the whole process: back to the defaults
            AppConfig.writeValue("push_tcp_heartbeat", "60");
            AppConfig.writeValue("push_tcp_timeout", "180");
            DeviceInfo.applyConfig();
        }
    }
}
