/*
 * Builds a MediaPlayerCore inside a Robolectric activity, limited to the system player, and steps
 * it by calling its callbacks and click handler directly, checking getCurrState after each step.
 * The second test applies the same screen type twice and checks that the child count is unchanged
 * and that the first VideoSurfacePlayer no longer holds a surface view.
 */
package com.uc.vadda.mediaplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.surface.VideoSurfacePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The player's state machine: start opens the file, play and pause toggle, an error
 * leaves the playing state, and idle resets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaPlayerCoreStateTest {

    @Test
    public void startPauseResumeErrorAndReset() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = host.get();
        MediaPlayerCore core = new MediaPlayerCore(activity);
        core.setOnlySystemPlayer(true);
        core.applyScreenType(3);
        // Before any path is set the state is 0.
        assertEquals(0, core.getCurrState());

        core.setVPath("");
        core.reportPlayStart();
        // An empty path fails at once and returns to idle.
        assertEquals(0, core.getCurrState());

        // No file is created at this path; the moves from 1 to 3 come from calling onPrepared by
        // hand, not from decoding.
        core.setVPath("/sdcard/clip.mp4");
        core.reportPlayStart();
        assertEquals(1, core.getCurrState());
        core.onPrepared(null);
        assertEquals(3, core.getCurrState());

        View play = new View(activity);
        play.setId(R.id.play_btn);
        // onControlClick gets a new View carrying only the play_btn id; two clicks take the state
        // 3 to 4 and back to 3.
        core.onControlClick(play);
        assertEquals(4, core.getCurrState());
        core.onControlClick(play);
        assertEquals(3, core.getCurrState());

        core.onErrorOccurred(null, 1, 0);
        assertEquals(6, core.getCurrState());
        core.onDestroy();
        assertEquals(0, core.getCurrState());
        // Runs anything onDestroy posted to the main looper before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        host.pause().stop().destroy();
    }

    /** Applying a screen type again replaces the player: the earlier surface is released and its views leave. */
    @Test
    public void secondScreenTypeReleasesTheFirstSurface() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        MediaPlayerCore core = new MediaPlayerCore(host.get());
        core.setOnlySystemPlayer(true);
        core.applyScreenType(3);
        int children = core.getChildCount();
        // Read straight from the field so the replaced surface can still be checked afterwards.
        VideoSurfacePlayer first = core.videoSurface;

        core.applyScreenType(3);
        assertEquals(children, core.getChildCount());
        assertNull(first.getSurfaceView());
        core.onDestroy();
        host.pause().stop().destroy();
    }
}
