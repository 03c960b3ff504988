/*
 * Builds PlayerActivity with an intent for a local file whose media the shadow MediaPlayer knows,
 * lets the main looper run, and checks that the MediaPlayerCore at the root of the content view
 * took the path and left the idle state.
 */
package com.uc.vadda.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A local file handed over by the PlayerActivity alias opens in the player and starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerActivityTest {

    @Test
    public void localFileOpensAndPlays() {
        String path = "/sdcard/DCIM/clip.mp4";
        // The shadow MediaPlayer only accepts data sources it has media info for; this registers
        // the path with a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("videoType", 6).putExtra("displayName", "clip").setData(Uri.parse(path));

        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The player core is the first child of the activity's content view, so it is found there
        // rather than by id.
        MediaPlayerCore core = (MediaPlayerCore) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(path, core.getVPath());
        // The start moves the state machine from idle (0) to opening the file (1).
        assertEquals(1, core.getCurrState());
        screen.pause().stop().destroy();
    }
}
