/*
 * Opens a music banner's page through NavigationUtils from a plain activity and checks its list,
 * title and result. The page is built from the intent the caller started. The first tap on the add
 * button starts a download into the music repository's folder. A second tap, once the file is
 * complete, finishes the page with that file's path and an end time. The shadow media player
 * reports 6000 ms for every source.
 */
package com.uc.vadda.ui.ugc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.record.config.BannerConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class VideoMusicBannerActivityTest {

    /** A music banner's page lists the stand-in's music of that activity; a track is downloaded and handed back whole. */
    @Test
    public void bannerTrackIsDownloadedAndHandedBack() throws Exception {
        try (StandIns env = new StandIns()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
            ShadowStatFs.registerStats(ServiceLocator.get(MusicRepository.class).getDefaultDir(), 1000, 1000, 1000);
            // A bare Activity is enough as the caller, because only the intent it starts is read
            // back.
            Activity recorder = Robolectric.buildActivity(Activity.class).setup().get();
            BannerConfig.Banner banner = new BannerConfig.Banner();
            banner.subItemId = 2;
            banner.url = "punjab";
            NavigationUtils.openMusicBanner(recorder, 2, banner, "record");
            ActivityController<VideoMusicBannerActivity> screen = Robolectric.buildActivity(VideoMusicBannerActivity.class,
                    shadowOf(recorder).getNextStartedActivity()).setup();
            final RecyclerView list = screen.get().findViewById(R.id.ugc_music_list);
            StandIns.await(() -> StandIns.texts(list).contains("Harvest song"));
            assertEquals("Punjabi", ((TextView) screen.get().findViewById(R.id.title_tv)).getText().toString());

            // The download is expected under the track's title inside the repository folder.
            final String path = ServiceLocator.get(MusicRepository.class).getDefaultDir() + "/Harvest song";
            list.findViewById(R.id.ugc_music_add_btn_container).performClick();
            // Waiting until the file reaches 6000 bytes marks the download as finished before the
            // second tap.
            StandIns.await(() -> new File(path).length() == 6000);
            // findViewById returns the first add button in the list, the same one tapped before,
            // so this second tap picks the downloaded track.
            list.findViewById(R.id.ugc_music_add_btn_container).performClick();

            assertTrue(screen.get().isFinishing());
            assertEquals(path, shadowOf(screen.get()).getResultIntent().getStringExtra("music_path"));
            // The end time is the 6000 ms duration the shadow media player reports.
            assertEquals(6000, shadowOf(screen.get()).getResultIntent().getIntExtra("music_end_time", 0));
            screen.pause().stop().destroy();
        }
    }
}
