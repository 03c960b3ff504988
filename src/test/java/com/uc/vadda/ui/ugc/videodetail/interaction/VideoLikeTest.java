package com.uc.vadda.ui.ugc.videodetail.interaction;

import static org.junit.Assert.assertEquals;

import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.UgcVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * J20: liking a video on the detail page changes what the server holds, and unliking undoes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoLikeTest {

    private static void awaitLikeFlag(final String id, final String flag) throws Exception {
        StandIns.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return flag.equals(VideoActionsTest.server(id).getLikeFlag());
            }
        });
    }

    @Test
    public void likeAndUnlikeReachTheServer() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            UgcVideo video = VideoActionsTest.server("2002");
            int likes = Integer.parseInt(video.getLikeNum());
            VideoInteractionModel model = new VideoInteractionModel();
            model.bindVideo(video);

            // onShare sends the like and onComment the unlike.
            model.onShare();
            awaitLikeFlag("2002", "1");
            assertEquals(likes + 1, Integer.parseInt(VideoActionsTest.server("2002").getLikeNum()));

            model.onComment();
            awaitLikeFlag("2002", "0");
            assertEquals(likes, Integer.parseInt(VideoActionsTest.server("2002").getLikeNum()));
        }
    }
}
