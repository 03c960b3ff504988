package com.uc.vadda.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.uc.vadda.JobHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.me.MeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServers;

/** J1: the launcher's splash hands over to MainActivity, which shows its tabs and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void splashHandsOverToMainWithTabsAndDrawer() throws Exception {
        try (StubServers servers = JobHost.startServers()) {
            final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            JobHost.waitFor(() -> welcome.isFinishing());
            Intent next = shadowOf(welcome).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The welcome screen fetched the remote config meanwhile.
            JobHost.waitFor(() -> servers.apiUrl().equals(AppConfig.readValue("config_domain_app")));

            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
            final MainActivity main = screen.get();
            JobHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MeFragment.class.getSimpleName()) != null);
            ViewPager pages = (ViewPager) main.findViewById(R.id.vp_home);
            assertEquals(3, pages.getAdapter().getCount());
            assertNotNull(main.findViewById(R.id.me_menu));
            // the feed presenters leave the shared loaders as the screen goes
            screen.pause().stop().destroy();
        }
    }
}
