package com.uc.vadda.ui.ugc.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.record.VideoRecordActivity;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.videodetail.interaction.VideoActionsTest;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;
import com.uc.vadda.widgets.guide.UGCVideoRecordFilterGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The detail page's like guide shows on the first video watched, and not on the next; the
 * home page's record guide shows once and leads to the recorder; the recorder's filter guide
 * stops when hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeGuideTest {

    /** Watches a video for a while and tells whether the like guide was laid out on screen. */
    private static boolean guideShown(String id) throws Exception {
        ActivityController<VideoDetailActivity> page = VideoActionsTest.open(() -> NavigationUtils.openVideoDetailById(id, "push"));
        final View guide = page.get().findViewById(R.id.guide_layout);
        final boolean[] shown = new boolean[1];
        // The guide's animations may run within one step of the looper, so each layout pass is watched.
        guide.getViewTreeObserver().addOnGlobalLayoutListener(() -> shown[0] |= guide.isShown());
        // The follow button shows once the video is in; the guide comes two seconds later.
        final View follow = page.get().findViewById(R.id.ivFollow_right);
        StandIns.await(() -> follow.getVisibility() == View.VISIBLE);
        for (int i = 0; i < 100 && !shown[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        page.pause().stop().destroy();
        return shown[0];
    }

    @Test
    public void likeGuideShowsOnlyTheFirstTime() throws Exception {
        try (StandIns env = new StandIns()) {
            // the flag is an AppConfig key, whose in-memory values outlive a test
            GuideManager.setLikeGuideShown(false);
            assertTrue(guideShown("2001"));
            assertFalse(guideShown("2002"));
        }
    }

    @Test
    public void recordGuideShowsOnceAndOpensTheRecorder() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.putBoolean("auto_play", true); // not the first run: no video opens by itself
            GuideManager.setRecordBtnGuideShown(false);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            try {
                final ViewGroup page = (ViewGroup) screen.get().findViewById(R.id.flyt_main_content);
                StandIns.await(() -> page.getChildAt(page.getChildCount() - 1) instanceof UgcGuide);
                assertFalse(GuideManager.isRecordBtnGuideNeeded());
                // a tap on the bubble
                ((ViewGroup) page.getChildAt(page.getChildCount() - 1)).getChildAt(0).performClick();
                assertEquals(VideoRecordActivity.class.getName(),
                        shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
            } finally {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void filterGuideStartsNoCycleOnceHidden() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        UGCVideoRecordFilterGuide guide = new UGCVideoRecordFilterGuide(screen);
        screen.setContentView(guide);
        guide.show();
        // animations end within a looper step here: the cycle is over and the next is due 120 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        guide.hide();
        View hand = guide.findViewById(R.id.hand);
        hand.setRotation(45);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(45f, hand.getRotation(), 0f);
    }
}
