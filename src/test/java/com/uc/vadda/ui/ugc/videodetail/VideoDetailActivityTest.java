/*
 * Plays a video opened by id through the detail page under Robolectric. By hand, the test supplies
 * what the shadows lack: media info for the stream URL, a Surface for the player's SurfaceView,
 * touch sequences for swipes, and explicit draws to advance the closing slide. Each step waits
 * with StandIns.await for the asynchronous state it needs. The page is destroyed in finally,
 * whatever the outcome.
 */
package com.uc.vadda.ui.ugc.videodetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.userinfo.UserInfoActivity;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoActionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * The detail page opened with only a video id fetches the video from the server, plays it,
 * shows its uploader and title under it and reports the play; its swipes open the uploader or
 * close the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {

    private static void swipe(VideoDetailActivity page, float fromX, float toX) {
        // All three events share one down time, so the page sees a single gesture. The move comes
        // 50 ms after the press and the release at 60 ms, at a fixed y of 200; for example, 300 to
        // 100 is a 200-pixel drag left.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void openByIdPlaysAndShowsTheVideo() throws Exception {
        try (StandIns env = new StandIns()) {
            String url = env.servers.apiUrl() + "/files/2002.mp4";
            // ShadowMediaPlayer prepares only data sources it has info for. Here it is given a
            // 5000 ms duration with no preparation delay, so the player can prepare this URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
            // A link or notice hands the app only the id; the route opens the detail page with it.
            ActivityController<VideoDetailActivity> controller = VideoActionsTest.open(() -> NavigationUtils.openVideoDetailById("2002", "push"));
            final VideoDetailActivity activity = controller.get();
            try {
                final ViewGroup box = (ViewGroup) activity.findViewById(R.id.video_container);
                // The player opens the server's stream once the video is in.
                StandIns.await(() -> box.getChildCount() > 0 && ((MediaPlayerCore) box.getChildAt(0)).getCurrState() == 1);
                final MediaPlayerCore core = (MediaPlayerCore) box.getChildAt(0);
                assertEquals(url, core.getVPath());

                // The display hands the player its surface, as a device does once the view is shown.
                final Surface surface = new Surface(new SurfaceTexture(0));
                // getSurface is overridden so the callbacks receive a real Surface object instead
                // of the fake holder's default.
                ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                    public Surface getSurface() {
                        return surface;
                    }
                };
                SurfaceView view = (SurfaceView) core.getChildAt(0);
                // The callback list is copied before the loop, so a callback that adds or removes
                // itself during surfaceCreated cannot disturb the iteration.
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                StandIns.await(core::isPlaying);

                // Uploader and title sit under the video, one scroll down.
                final VideoDetailRecyclerView list = (VideoDetailRecyclerView) activity.findViewById(R.id.video_detail_recyclerview_id);
                // Position 1 is the row below the video; scrolling lays it out so texts can read
                // it.
                list.scrollToPosition(1);
                // A one-element array lets the lambda hand back the text it last saw, which then
                // serves as the failure message.
                final String[] shown = new String[1];
                StandIns.await(() -> (shown[0] = StandIns.texts(list)).contains("Golgappe"));
                assertTrue(shown[0], shown[0].contains("@Ravi:"));

                // Two seconds into the play the app reports it, and the server counts the view.
                StandIns.await(() -> "1".equals(VideoActionsTest.server("2002").getViewNum()));

                // A drag to the left opens the uploader's profile.
                swipe(activity, 300, 100);
                // The drag must start the profile from the page itself, carrying the uploader's id
                // 1002.
                Intent profile = shadowOf(activity).getNextStartedActivity();
                assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
                assertEquals("1002", profile.getStringExtra("user_id"));
                // A quick fling to the right slides the page away, frame by frame as the display
                // draws it, and closes it.
                swipe(activity, 20, 300);
                // Robolectric does not draw on its own, so each wait pass draws the decor view
                // into a 320x470 bitmap. This moves the slide-away forward until the page
                // finishes.
                final Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
                StandIns.await(() -> {
                    activity.getWindow().getDecorView().draw(frame);
                    return activity.isFinishing();
                });
            } finally {
                // Destroying in finally means the player and page do not outlive the test, even
                // after a failed wait.
                controller.pause().stop().destroy();
            }
        }
    }
}
