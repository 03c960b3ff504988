/*
 * Signs a user in, opens video 2002's detail page through the navigation helper and taps its like
 * button twice. After each tap it polls the server's copy of the video until the like flag flips,
 * then compares the server's like count with the count read before the page opened. After the
 * first tap it also checks the count shown on the page. The page controller is torn down in
 * finally, even when an assertion fails.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Liking a video on the detail page changes what the server holds and the count shown, and
 * unliking undoes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLikeTest {

    /** A finger's tap on the like button. */
    private static void tap(View button) {
        // The click is wrapped in a pressed and released state, as a real touch leaves it.
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    @Test
    public void likeAndUnlikeReachTheServer() throws Exception {
        try (StandIns env = new StandIns()) {
            env.login("robot-meera");
            // Baseline taken before the page opens, and every later count is an offset from it:
            // with 5 likes the first tap expects 6 on the server and on screen, and the second tap
            // expects 5 again.
            final int likes = Integer.parseInt(VideoActionsTest.server("2002").getLikeNum());
            ActivityController<VideoDetailActivity> page = VideoActionsTest.open(() -> NavigationUtils.openVideoDetailById("2002", "push"));
            try {
                final View like = page.get().findViewById(R.id.tb_video_like_right);
                final TextView count = (TextView) page.get().findViewById(R.id.tv_video_like_right);
                StandIns.await(() -> String.valueOf(likes).equals(count.getText().toString()));

                tap(like);
                StandIns.await(() -> "1".equals(VideoActionsTest.server("2002").getLikeFlag()));
                assertEquals(likes + 1, Integer.parseInt(VideoActionsTest.server("2002").getLikeNum()));
                assertEquals(String.valueOf(likes + 1), count.getText().toString());

                tap(like);
                StandIns.await(() -> "0".equals(VideoActionsTest.server("2002").getLikeFlag()));
                assertEquals(likes, Integer.parseInt(VideoActionsTest.server("2002").getLikeNum()));
            } finally {
                page.pause().stop().destroy();
            }
        }
    }
}
