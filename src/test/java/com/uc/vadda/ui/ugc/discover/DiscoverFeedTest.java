package com.uc.vadda.ui.ugc.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcPageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J18: the discover tab gets its sections from the server, each row typed for its item view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiscoverFeedTest {

    @Test
    public void discoverSectionsComeFromTheServer() throws Exception {
        try (StandIns env = new StandIns()) {
            final List<RequestTask.ParsedResult> results = new ArrayList<>();
            DiscoverFeedRequest.createRequest(0, 1, new RequestTask.ResultListener() {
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
            assertEquals(1, results.get(0).status);
            List<FeedState> rows = ((UgcPageResult) results.get(0).data).items;
            assertFalse(rows.isEmpty());
            for (FeedState row : rows) {
                // 0 latest, 1 activity entry, 3 hashtag header.
                assertTrue(row.getTotalPages() == 0 || row.getTotalPages() == 1 || row.getTotalPages() == 3);
                assertFalse(row.getSessionId().isEmpty());
            }
        }
    }
}
