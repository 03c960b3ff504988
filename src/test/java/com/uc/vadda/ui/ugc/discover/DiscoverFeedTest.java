package com.uc.vadda.ui.ugc.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcPageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * J18: the discover tab gets its sections from the server, each row typed for its item view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DiscoverFeedTest {

    @Test
    public void discoverSectionsComeFromTheServer() throws Exception {
        try (StandIns env = new StandIns()) {
            Replies replies = new Replies();
            RequestTask.ParsedResult result = replies.of(DiscoverFeedRequest.createRequest(0, 1, replies));
            assertEquals(1, result.status);
            List<FeedState> rows = ((UgcPageResult) result.data).items;
            assertFalse(rows.isEmpty());
            for (FeedState row : rows) {
                // 0 latest, 1 activity entry, 3 hashtag header.
                assertTrue(row.getTotalPages() == 0 || row.getTotalPages() == 1 || row.getTotalPages() == 3);
                assertFalse(row.getSessionId().isEmpty());
            }
        }
    }
}
