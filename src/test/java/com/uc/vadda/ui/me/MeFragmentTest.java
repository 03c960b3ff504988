/*
 * Two MainActivity drawer tests against stub servers. The first serves a newer version through
 * SettingsActivityTest.serversOffering, sets stored config so the start counts as a later launch
 * that checks for an update, waits for the red point on drawer item 5, checks the drawer button's
 * drawable, then clicks the item and finds the settings intent with has_new_version. It clears the
 * sticky UpgradeEvent before and after and restores the changed config in finally. The second logs
 * in, saves a new nickname through a profile update request and waits for the drawer to show it.
 */
package com.uc.vadda.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.api.request.UserProfileUpdateRequest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.event.UpgradeEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServers;

/** A newer version found at start on mobile data is told by a red tip on the drawer's settings, which opens the settings with their update tip, and by a dot on the drawer button. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    @Test
    public void updateFoundOnMobileDataShowsTheSettingsRedTip() throws Exception {
        // A sticky UpgradeEvent left by another test would otherwise mark an update before this
        // one's check runs.
        EventBus.getDefault().removeStickyEvent(UpgradeEvent.class);
        AppConfig.putBoolean("auto_play", true); // not the first run: the feed opens no video by itself
        AppConfig.writeValue("appcreatever", "1.0"); // not the first launch: the start checks for an update
        // Read first so the finally block can put the old value back.
        String updateTime = AppConfig.readValue("update_time");
        AppConfig.putLong("update_time", 0);
        try (StubServers servers = SettingsActivityTest.serversOffering(new JSONObject())) {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            ListView menu = (ListView) main.findViewById(R.id.me_menu);
            // Asks the adapter for a fresh view of item 5 on each poll, so the red point is
            // checked even if that row is not laid out; the null check covers the time before the
            // adapter is set.
            ServerHost.waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getView(5, null, menu)
                    .findViewById(R.id.item_red_point).getVisibility() == View.VISIBLE);
            ImageView drawerButton = (ImageView) main.findViewById(R.id.ivNavDrawer);
            // getCreatedFromResId names the resource the drawable was loaded from, here the red
            // menu icon.
            assertEquals(R.drawable.btn_nav_menu_red, shadowOf(drawerButton.getDrawable()).getCreatedFromResId());

            menu.performItemClick(null, 5, 5);
            Intent next = shadowOf(main).getNextStartedActivity();
            // Skips intents started earlier, at the app's start, until the one for
            // SettingsActivity comes up.
            while (!SettingsActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = shadowOf(main).getNextStartedActivity();
            }
            assertTrue(next.getBooleanExtra("has_new_version", false));
            screen.pause().stop().destroy();
        } finally {
            EventBus.getDefault().removeStickyEvent(UpgradeEvent.class);
            // Clears the value this test set, so later starts count as a first launch again.
            AppConfig.writeValue("appcreatever", null);
            AppConfig.writeValue("update_time", updateTime);
        }
    }

    /** A profile saved on the server shows its new name in the drawer. */
    @Test
    public void savedProfileShowsInTheDrawer() throws Exception {
        AppConfig.putBoolean("auto_play", true);
        try (StubServers servers = ServerHost.startServers()) {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            LoginManager.loginWithAccount(screen.get(), "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);
            TextView name = (TextView) screen.get().findViewById(R.id.me_name);
            // Saves the nickname "Kiran" straight through the request, not through the UI; the
            // other fields stay null.
            UserProfileUpdateRequest.create(null, "Kiran", null, null, null, null, null, null).execute();
            // Passes once the drawer's name view follows the server-side change.
            ServerHost.waitFor(() -> "Kiran".equals(name.getText().toString()));
            screen.pause().stop().destroy();
            LoginManager.clearUserSession();
        }
    }
}
