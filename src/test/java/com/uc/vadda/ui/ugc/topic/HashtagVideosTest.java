package com.uc.vadda.ui.ugc.topic;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.api.request.HashtagHotRequest;
import com.uc.vadda.ui.ugc.FeedState;
import com.uc.vadda.ui.ugc.Replies;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.ArrayList;
import java.util.List;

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
            Replies replies = new Replies();
            List<String> ids = new ArrayList<>();
            for (UgcVideo v : ((FeedState) replies.of(HashtagHotRequest.create(0, "3001", 1, "UGCVideoTopic", replies)).data).getVideos()) {
                ids.add(v.getId());
            }
            java.util.Collections.sort(ids);
            assertEquals("[2001, 2004, 2006]", ids.toString());
        }
    }
}
