package com.uc.vadda.manager.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.uc.vadda.JobHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** J6: a guest logs in, the session is kept, and logging out clears it. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @Test
    public void guestLoginKeepsTheSessionUntilLogout() throws Exception {
        try (StubServers servers = JobHost.startServers()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LoginManager.clearUserSession();
            assertFalse(LoginManager.isLoggedIn());
            LoginManager.loginWithAccount(activity, "guest", "test", null, null);
            JobHost.waitFor(LoginManager::isLoggedIn);
            assertTrue(LoginManager.isGuest());
            assertEquals(LoginManager.getUid(), LoginManager.getCurrentUser().getUid());

            LoginManager.clearUserSession();
            assertFalse(LoginManager.isLoggedIn());
        }
    }
}
