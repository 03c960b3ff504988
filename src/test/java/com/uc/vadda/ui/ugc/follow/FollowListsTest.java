package com.uc.vadda.ui.ugc.follow;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.api.request.FollowRequest;
import com.uc.vadda.api.request.FollowStatusRequest;
import com.uc.vadda.api.request.PagedListRequest;
import com.uc.vadda.api.request.PagedSearchRequest;
import com.uc.vadda.entity.UGCFollow;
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
public class FollowListsTest {

    private static Object run(RequestTask request, final List<Object> box) throws Exception {
        box.clear();
        request.execute();
        StandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return !box.isEmpty();
            }
        });
        return box.get(0);
    }

    private static RequestTask.ResultListener into(final List<Object> box) {
        return new RequestTask.ResultListener() {
            public void onSuccess(RequestTask.ParsedResult result) {
                box.add(result);
            }

            public void onError(Exception e) {
                box.add(e);
            }
        };
    }

    private static String names(Object result) {
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) ((RequestTask.ParsedResult) result).data) {
            out.add(((UGCFollow) o).mUserName + "=" + ((UGCFollow) o).mFollowFlag);
        }
        return out.toString();
    }

    /** J30: my following and followers lists, and a follow and unfollow that change them. */
    @Test
    public void listsFollowsAndFollowChangesThem() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            List<Object> box = new ArrayList<>();
            assertEquals("[Meera=1]", names(run(PagedSearchRequest.create(0, 1, 20, into(box)), box)));
            assertEquals("[Ravi=0, Meera=1]", names(run(PagedListRequest.create(0, 1, 20, into(box)), box)));

            RequestTask.ParsedResult follow = (RequestTask.ParsedResult) run(FollowRequest.createForUser("1002", 0, into(box)), box);
            assertEquals(1, follow.status);
            // The newest follow comes first.
            assertEquals("[Ravi=1, Meera=1]", names(run(PagedSearchRequest.create(0, 1, 20, into(box)), box)));

            run(FollowStatusRequest.create("1002", into(box)), box);
            assertEquals("[Meera=1]", names(run(PagedSearchRequest.create(0, 1, 20, into(box)), box)));
        }
    }
}
