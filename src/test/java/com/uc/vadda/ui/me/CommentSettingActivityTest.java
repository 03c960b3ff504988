/*
 * Logs in to the stub servers, picks follower-only commenting in CommentSettingActivity and waits
 * until comment_setting_state reads 2. It then resets that value to -1 and opens a second
 * activity, so the value can only return to 2 by being read back from the server.
 */
package com.uc.vadda.ui.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.util.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** Who may comment is sent to the server and read back from it on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class CommentSettingActivityTest {

    @Test
    public void chosenCommentRuleIsSentAndReadBack() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);

            CommentSettingActivity first = Robolectric.buildActivity(CommentSettingActivity.class).setup().get();
            // The follower-only choice is stored as 2.
            first.findViewById(R.id.comment_allow_follower).performClick();
            ServerHost.waitFor(() -> SharedPrefsHelper.getInt("comment_setting_state", -1) == 2);

            // Forget the local copy: the next visit reads the rule from the server.
            SharedPrefsHelper.putInt("comment_setting_state", -1);
            Robolectric.buildActivity(CommentSettingActivity.class).setup();
            // -1 is both the reset value and the default of this read, so 2 can only come from the
            // server's answer.
            ServerHost.waitFor(() -> SharedPrefsHelper.getInt("comment_setting_state", -1) == 2);
            assertEquals(2, SharedPrefsHelper.getInt("comment_setting_state", -1));
            // Ends the session so later tests start logged out.
            LoginManager.clearUserSession();
        }
    }
}
