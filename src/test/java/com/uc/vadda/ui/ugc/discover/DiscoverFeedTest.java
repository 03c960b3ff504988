/*
 * Drives the discover tab end to end inside MainActivity. The test switches the home pager to the
 * tab and waits for the banner and the section entry to appear. It taps each one and checks which
 * activity each starts. The intent caught from the section entry then builds the latest-list
 * activity, after the main screen has been torn down. That list is polled until its rows are
 * bound.
 */
package com.uc.vadda.ui.ugc.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.latest.UGCVideoLatestActivity;
import com.uc.vadda.ui.ugc.topic.TopicActivity;
import com.ucweb.vmate.feed.MainDiscoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The discover tab shows the server's banner and sections; the banner opens its hashtag and
 * a section's "more" opens the latest list, which lists the server's videos, each row with its cover and upload time.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFeedTest {

    @Test
    public void discoverTabShowsBannerSectionsAndLatestList() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.putBoolean("auto_play", true); // not the first run: no video opens by itself
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // Declared outside the try, so the intent caught on the main screen can still start
            // the list after that screen is destroyed.
            Intent latest;
            try {
                MainActivity main = screen.get();
                final View tab = StandIns.tab(main, MainDiscoverView.class);
                ((ViewPager) tab.getParent()).setCurrentItem(2); // a swipe over to the third tab
                // The tab's content arrives after setup, so the test polls until both views exist
                // instead of looking them up at once.
                StandIns.await(() -> tab.findViewById(R.id.vpDiscoverBanner) != null && tab.findViewById(R.id.enter_view) != null);
                assertTrue(StandIns.texts(tab), StandIns.texts(tab).contains("Latest"));

                ViewPager banner = (ViewPager) tab.findViewById(R.id.vpDiscoverBanner);
                assertEquals(1, banner.getAdapter().getCount());
                assertTrue(banner.getHeight() > 0); // there to tap
                banner.getChildAt(0).performClick();
                // Robolectric hands out started intents in order and removes each one as it is
                // read. So this intent is the banner's, and the next one is the section entry's.
                Intent topic = shadowOf(main).getNextStartedActivity();
                assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());

                tab.findViewById(R.id.enter_view).performClick();
                latest = shadowOf(main).getNextStartedActivity();
                assertEquals(UGCVideoLatestActivity.class.getName(), latest.getComponent().getClassName());
            } finally {
                screen.pause().stop().destroy();
            }

            // The section entry tells the list which content to show through the more_param extra.
            assertEquals("latest", latest.getStringExtra("more_param"));
            ActivityController<UGCVideoLatestActivity> list = Robolectric.buildActivity(UGCVideoLatestActivity.class, latest).setup();
            try {
                final RecyclerView videos = (RecyclerView) list.get().findViewById(R.id.rv_ugc_videos);
                // At least six rows show that the adapter is filled. Text containing " ago" shows
                // that the rows are bound with their upload times.
                StandIns.await(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() >= 6 && StandIns.texts(videos).contains(" ago"));
                // A cover with a height shows that the first row was laid out, not only bound.
                assertTrue(videos.getChildAt(0).findViewById(R.id.iv_video_cover).getHeight() > 0);
            } finally {
                list.pause().stop().destroy();
            }
        }
    }
}
