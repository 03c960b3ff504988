/*
 * Robolectric tests of the music picker opened from the recorder. The first test opens the
 * recorder, clicks its Music button and builds the picker from the intent that click started. It
 * then waits for the online tab to list a track, selects the row and clicks its add button.
 * Finally it checks that the picker finishes with a result intent holding the track's id, end time
 * and the path of a downloaded copy matching the server file. The second test recreates the picker
 * and checks that switching tabs still attaches a fragment.
 */
package com.uc.vadda.ui.ugc.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.ui.ugc.StandIns;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Robolectric runs the activities, views and main looper on the JVM, so clicks and lifecycle steps
 * happen without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMusicActivityTest {

    /** Online music listed by the stand-in, opened from the recorder's Music button, is picked, downloaded, and its local file handed back to the recorder. */
    @Test
    public void picksOnlineMusicAndHandsBackItsDownloadedFile() throws Exception {
        // StandIns is closed by try-with-resources after the test, even when an assertion fails.
        try (StandIns env = new StandIns()) {
            // Every media source reports a 3000 ms duration with no preparation delay, which gives
            // the row's 00:03 and music_end_time of 3000.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // Registers free blocks for the music directory so the download's free-space check can
            // pass.
            ShadowStatFs.registerStats(ServiceLocator.get(MusicRepository.class).getDefaultDir(), 1000, 1000, 1000);
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            recorder.get().findViewById(R.id.record_music).performClick();
            // The picker gets exactly the intent the recorder started, extras included.
            ActivityController<VideoMusicActivity> screen = Robolectric.buildActivity(VideoMusicActivity.class,
                    shadowOf(recorder.get()).getNextStartedActivity()).setup();
            ViewPager pager = screen.get().findViewById(R.id.ugc_music_list_viewpager);
            MusicChooseFragment online = (MusicChooseFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
            final RecyclerView list = online.getView().findViewById(R.id.ugc_music_list);
            StandIns.await(() -> StandIns.texts(list).contains("Dhol beat"));

            View row = list.getChildAt(2);
            assertEquals("|Dhol beat|Studio One|00:03", StandIns.texts(row));
            row.findViewById(R.id.ugc_music_item_container).performClick();
            // await polls until the add button shows after the row is selected.
            StandIns.await(() -> list.getChildAt(2).findViewById(R.id.ugc_music_add_btn_container).isShown());
            list.getChildAt(2).findViewById(R.id.ugc_music_add_btn_container).performClick();

            assertTrue(screen.get().isFinishing());
            Intent result = shadowOf(screen.get()).getResultIntent();
            assertEquals(4001, result.getIntExtra("music_id", 0));
            assertEquals(3000, result.getIntExtra("music_end_time", 0));
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/4001.mp3").toPath()),
                    Files.readAllBytes(new File(result.getStringExtra("music_path")).toPath()));
            screen.pause().stop().destroy();
            recorder.pause().stop().destroy();
        }
    }

    /** Recreated (as on rotation), the screen switches tabs on the fragments it shows. */
    @Test
    public void switchesTabsAfterRecreate() throws Exception {
        try (StandIns env = new StandIns()) {
            // recreate() destroys and rebuilds the activity, as a configuration change would.
            ActivityController<VideoMusicActivity> screen = Robolectric.buildActivity(VideoMusicActivity.class).setup().recreate();
            ViewPager pager = screen.get().findViewById(R.id.ugc_music_list_viewpager);
            pager.setCurrentItem(1);
            // isAdded shows the tab's fragment is attached to the rebuilt activity.
            assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1).isAdded());
            screen.pause().stop().destroy();
        }
    }
}
