package com.uc.base.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.StandIns;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J42: PushService keeps a TCP connection, and a usermsgnotify on it starts the notice polls. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void usermsgnotifyFromTheServerRestartsThePolls() throws Exception {
        try (StandIns env = new StandIns()) {
            Application app = RuntimeEnvironment.getApplication();
            env.login("robot-asha");
            // a signed-in request from this device ties its client id to the account
            HttpURLConnection c = (HttpURLConnection) new URL(env.servers.apiUrl() + "/v1/user_detail").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("uid=" + AppConfig.readValue("uid") + "&ticket=" + AppConfig.readValue("ticket")
                        + "&clientid=" + AppConfig.readValue("clientid")).getBytes("UTF-8"));
            }
            c.getResponseCode();
            // the remote config's switch, as /v1/config hands it out
            AppConfig.writeValue("push_tcp_enable", "1");
            Robolectric.buildService(PushService.class).create();
            shadowOf(app).clearStartedServices();

            boolean notified = false;
            for (int i = 0; i < 100 && !notified; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
                notified = env.servers.notifyUser(AppConfig.readValue("uid"));
            }
            assertTrue("the push connection registered", notified);

            Intent poll = null;
            for (int i = 0; i < 100 && poll == null; i++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
                poll = shadowOf(app).getNextStartedService();
            }
            assertEquals(PushService.class.getName(), poll.getComponent().getClassName());
            assertEquals("tcp", poll.getStringExtra("source"));
        }
    }
}
