/*
 * Drives PushService end to end through StandIns and its servers. The test logs a user in and
 * sends a signed-in request carrying the device's client id. It then turns on the TCP push switch
 * in AppConfig and creates the service. After the server's usermsgnotify for that uid, the app
 * should start PushService again with source tcp. The test replays that start intent through the
 * ServiceController and inspects the resulting notification, down to its layout and title text.
 */
package com.uc.base.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * PushService keeps a TCP connection, and a usermsgnotify on it starts the notice polls;
 * the trumpet poll then shows the server's trumpets as styled notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void usermsgnotifyFromTheServerRestartsThePollsThatPostTrumpets() throws Exception {
        try (StandIns env = new StandIns()) {
            Application app = RuntimeEnvironment.getApplication();
            env.login("robot-asha");
            // a signed-in request from this device ties its client id to the account
            ServerHost.post(env.servers.apiUrl() + "/v1/user_detail", "uid=" + AppConfig.readValue("uid")
                    + "&ticket=" + AppConfig.readValue("ticket") + "&clientid=" + AppConfig.readValue("clientid"));
            // the remote config's switch, as /v1/config hands it out
            AppConfig.writeValue("push_tcp_enable", "1");
            // create() runs onCreate only. Clearing the started services afterwards means the next
            // one found was started after this point.
            ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
            shadowOf(app).clearStartedServices();

            // the push connection registers, then the server's usermsgnotify starts a poll
            ServerHost.waitFor(() -> env.servers.notifyUser(AppConfig.readValue("uid")));
            Intent[] started = new Intent[1];
            // The one-element array lets the lambda hand back the intent it found.
            // getNextStartedService takes each intent from the queue only once.
            ServerHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
            Intent poll = started[0];
            assertEquals(PushService.class.getName(), poll.getComponent().getClassName());
            assertEquals("tcp", poll.getStringExtra("source"));

            // the restarted trumpet poll fetches the server's trumpets and posts them styled
            service.withIntent(poll).startCommand(0, 1);
            final ShadowNotificationManager notices = shadowOf(
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // The notification is posted asynchronously, so the test waits for it instead of
            // checking at once.
            StandIns.await(() -> notices.size() > 0);
            RemoteViews styled = notices.getAllNotifications().get(0).contentView;
            assertEquals(R.layout.push_notification_default, styled.getLayoutId());
            // apply inflates the RemoteViews into real views, so the title text can be read back.
            TextView title = styled.apply(app, null).findViewById(R.id.tv_notify_title);
            assertEquals("Welcome", title.getText().toString());
            service.destroy();
        }
    }
}
