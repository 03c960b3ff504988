package com.uc.vadda.ui.ugc;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.api.request.MyVideoListRequest;
import com.uc.vadda.network.RequestTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyVideosTest {

    /** J32: "my videos" lists the signed-in user's own videos. */
    @Test
    public void listsTheSignedInUsersVideos() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-asha");
            final List<RequestTask.ParsedResult> results = new ArrayList<>();
            MyVideoListRequest.create(0, 1, new RequestTask.ResultListener() {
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
            List<String> ids = new ArrayList<>();
            for (UgcVideo v : ((FeedState) results.get(0).data).getVideos()) {
                ids.add(v.getId() + " " + v.getUploaderUid());
            }
            Collections.sort(ids);
            assertEquals("[2001 1001, 2004 1001]", ids.toString());
        }
    }
}
