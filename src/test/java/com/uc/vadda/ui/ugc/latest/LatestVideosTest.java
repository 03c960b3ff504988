package com.uc.vadda.ui.ugc.latest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LatestVideosTest {

    /** J18: the discover tab's "latest" entry opens a grid whose rows show each video's cover and upload time. */
    @Test
    public void latestEntryListsVideos() throws Exception {
        try (StandIns env = new StandIns()) {
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            NavigationUtils.openLatestVideos(from, "Latest", "discover", "");
            ActivityController<UGCVideoLatestActivity> screen = Robolectric.buildActivity(UGCVideoLatestActivity.class,
                    shadowOf(from).getNextStartedActivity()).setup();
            final RecyclerView grid = screen.get().findViewById(R.id.rv_ugc_videos);
            StandIns.await(() -> StandIns.texts(grid).contains(" ago"));
            assertTrue(grid.getChildAt(0).findViewById(R.id.iv_video_cover).getHeight() > 0);
            screen.pause().stop().destroy();
        }
    }
}
