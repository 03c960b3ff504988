package com.uc.vadda.ui.ugc.topic;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.api.request.HashtagHotRequest;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HashtagVideosTest {

    /** J24: a hashtag page's hot tab lists the videos posted under that hashtag. */
    @Test
    public void hotTabListsTheHashtagsVideos() throws Exception {
        try (StandIns env = new StandIns()) {
            final List<RequestTask.ParsedResult> results = new ArrayList<>();
            HashtagHotRequest.create(0, "3001", 1, "UGCVideoTopic", new RequestTask.ResultListener() {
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
                ids.add(v.getId());
            }
            java.util.Collections.sort(ids);
            assertEquals("[2001, 2004, 2006]", ids.toString());
        }
    }
}
