package com.uc.vadda.ui.ugc.userinfo;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDetailTest {

    /** J29: a profile shows the user's name, bio and follow counts from the server. */
    @Test
    public void profileShowsUserFromServer() throws Exception {
        try (StandIns env = new StandIns()) {
            final List<RequestTask.ParsedResult> results = new ArrayList<>();
            UserDetailRequest.create("1001", new RequestTask.ResultListener() {
                public void onSuccess(RequestTask.ParsedResult result) {
                    results.add(result);
                }

                public void onError(Exception e) {
                    throw new AssertionError(e);
                }
            }).execute();
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return !results.isEmpty();
                }
            });
            UGCUserDetail user = (UGCUserDetail) results.get(0).data;
            assertEquals("1001", user.mUserId);
            assertEquals("Asha", user.mUserName);
            assertEquals("Dance every day", user.mBiography);
            // Ravi and Meera follow Asha; Asha follows Meera.
            assertEquals(2, user.mFollowerNum);
            assertEquals(1, user.mFollowingNum);
        }
    }
}
