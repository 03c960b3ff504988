/*
 * Runs BlockedActivity against the stub servers. It logs in as guest, blocks user 1002 through
 * BlockService and waits until the server's banned list holds one entry. A fresh login then makes
 * the app fetch the list again, BlockedActivity shows its single row, and tapping the row's action
 * waits until the server list is empty. blockedOnServer posts the current uid and ticket straight
 * to the stub API, so it always reads the server, not the app's copy.
 */
package com.uc.vadda.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.manager.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServers;

/** The blocked users come from the server, and unblocking one there changes the server's list. */
@RunWith(RobolectricTestRunner.class)
public class BlockedActivityTest {

    /** How many users the server holds as blocked by the signed-in user. */
    private static int blockedOnServer(StubServers servers) throws Exception {
        // Counts the entries of the "list" array in the server's reply for the signed-in user.
        return new JSONObject(ServerHost.post(servers.apiUrl() + "/v1/user/getuserbannedlist",
                "uid=" + LoginManager.getUid() + "&ticket=" + LoginManager.getTicket())).getJSONArray("list").length();
    }

    @Test
    public void blockListIsReadFromTheServerAndUnblockReachesIt() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            // Creates the BlockService instance before any login in this test.
            BlockService.getInstance();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // Starts from no session, so the login below is a fresh one.
            LoginManager.clearUserSession();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(LoginManager::isLoggedIn);
            UGCUserDetail ravi = new UGCUserDetail();
            // Only the id is set; the name "Ravi" checked later must come from the server's data.
            ravi.mUserId = "1002";
            BlockService.getInstance().setBlocked(ravi, true);
            ServerHost.waitFor(() -> blockedOnServer(servers) == 1);

            // A new session forgets the local list and fetches it from the server.
            LoginManager.clearUserSession();
            LoginManager.loginWithAccount(host, "guest", "test", null, null);
            ServerHost.waitFor(() -> !BlockService.getInstance().getBlockedUsers().isEmpty());

            ActivityController<BlockedActivity> controller = Robolectric.buildActivity(BlockedActivity.class).setup();
            RecyclerView list = controller.get().findViewById(R.id.blocked_list);
            // The row appears only after the adapter has the server's list and the RecyclerView
            // lays it out.
            ServerHost.waitFor(() -> list.getChildCount() == 1);
            assertEquals("Ravi", ((TextView) list.getChildAt(0).findViewById(R.id.tv_user_name)).getText().toString());
            // the list is loaded at once: nothing spins under it
            assertFalse(controller.get().findViewById(R.id.loadingProgressBar).isShown());
            // The row's action_zone is the unblock control whose effect is polled on the server
            // below.
            list.getChildAt(0).findViewById(R.id.action_zone).performClick();
            ServerHost.waitFor(() -> blockedOnServer(servers) == 0);
            controller.pause().stop().destroy();
            // Leaves no session behind for later tests.
            LoginManager.clearUserSession();
        }
    }
}
