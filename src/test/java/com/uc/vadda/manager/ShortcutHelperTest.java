/*
 * Checks that ShortcutHelper.createShortcut broadcasts the launcher's INSTALL_SHORTCUT request
 * only once. It clears the saved mark, calls the method twice, and counts the matching broadcasts
 * the application recorded.
 */
package com.uc.vadda.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.uc.vadda.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The home-screen shortcut to the launcher screen is asked for once only. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    /**
     * Keeps only the INSTALL_SHORTCUT broadcasts, so any other broadcast sent while the activity
     * was set up cannot change the count.
     */
    private static List<Intent> shortcutRequests(Activity activity) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void shortcutToTheWelcomeScreenIsRequestedOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as on a first run: an earlier test's welcome screen has asked for it already
        String mark = AppConfig.readValue("app_shortcut_mark");
        AppConfig.writeValue("app_shortcut_mark", "");
        ShortcutHelper.createShortcut(activity);
        ShortcutHelper.createShortcut(activity);
        // The earlier mark is put back before any assertion, so a failing assertion cannot leave
        // it cleared for the tests that follow.
        AppConfig.writeValue("app_shortcut_mark", mark);
        List<Intent> requests = shortcutRequests(activity);
        assertEquals(1, requests.size());
        // EXTRA_SHORTCUT_INTENT holds the intent the shortcut will launch; its component must be
        // the welcome screen.
        Intent target = requests.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.uc.vadda.welcome.WelcomeActivity", target.getComponent().getClassName());
    }
}
