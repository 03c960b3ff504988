package com.uc.vadda.ui.ugc.userinfo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.uc.vadda.R;
import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.author.UGCAuthorActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    /** J29: a profile shows the user's name, bio and follow counts from the server. */
    @Test
    public void profileShowsUserFromServer() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies replies = new Replies();
            UGCUserDetail user = (UGCUserDetail) replies.of(UserDetailRequest.create("1001", replies)).data;
            assertEquals("1001", user.mUserId);
            assertEquals("Asha", user.mUserName);
            assertEquals("Dance every day", user.mBiography);
            // Ravi and Meera follow Asha; Asha follows Meera.
            assertEquals(2, user.mFollowerNum);
            assertEquals(1, user.mFollowingNum);
        }
    }

    /** The older author screen, opened by its Intent (nothing in the app starts it), lists whom the user follows and who follows them. */
    @Test
    public void authorScreenListsTheUsersFollows() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<UGCAuthorActivity> screen = Robolectric.buildActivity(UGCAuthorActivity.class,
                    new Intent().putExtra("user_id", "1001")).setup();
            final List<Fragment> tabs = screen.get().getSupportFragmentManager().getFragments();
            StandIns.await(() -> StandIns.texts(tabs.get(2).getView()).contains("Meera"));
            assertEquals("|Follow|Asha|ID：1001|Dance every day", StandIns.texts(screen.get().findViewById(R.id.sl_header)));
            // Videos, following and followers counts.
            assertEquals("|2|1|2", StandIns.texts(screen.get().findViewById(R.id.sl_tabs)));
            assertEquals("|Meera|ID: 1003|Follow", StandIns.texts(tabs.get(1).getView()));
            assertEquals("|Ravi|ID: 1002|Follow|Meera|ID: 1003|Follow", StandIns.texts(tabs.get(2).getView()));
            screen.pause().stop().destroy();
        }
    }
}
